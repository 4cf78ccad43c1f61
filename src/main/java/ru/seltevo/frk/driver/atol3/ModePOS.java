/*
 * Turns the numeric mode and submode codes reported by the device into named constants. Each
 * constant carries a mode title, a submode title and the two codes. Callers get a constant from a
 * code pair through the static getMode(int, int), which throws PrinterAtolErrorException for any
 * pair not in the table. toString then renders the constant as a readable status line. No method
 * assigns the fields after the constructor.
 */
package ru.seltevo.frk.driver.atol3;

/**
 * Constant names follow m_<mode>_<submode>, so m_3_5 is mode 3, submode 5; getMode's switch cases
 * must stay in step with these names and codes.
 */
public enum ModePOS {

    /**
     * Mode 0 has only submode 0, so getMode(0, n) for any n other than 0 throws.
     */
    m_0_0("Выбор", "Выбор", 0, 0),

    m_1_0("Регистрация", "Ожидание команды", 1, 0),
    m_1_1("Регистрация", "Ввод пароля", 1, 1),
    m_1_2("Регистрация", "Ожидание ввода секции", 1, 2),
    m_1_3("Регистрация", "Ожидание сторно по штрих-коду", 1, 3),
    m_1_4("Регистрация", "Прием платежей", 1, 4),
    m_1_5("Регистрация", "Ожидание печати отложенного документа", 1, 5),
    m_1_6("Регистрация", "Печать отложенного документа", 1, 6),
    m_1_7("Регистрация", "Формирование документа", 1, 7),

    m_2_0("Х-отчеты", "Ожидание команды", 2, 0),
    m_2_1("Х-отчеты", "Ввод пароля", 2, 1),
    m_2_2("Х-отчеты", "Идет печать Х-отчета (или предварительная обработка контрольной ленты)", 2, 2),
    m_2_3("Х-отчеты", "Формирование служебного отчета", 2, 3),

    m_3_0("Z-отчеты", "Ожидание команды", 3, 0),
    m_3_1("Z-отчеты", "Ввод пароля", 3, 1),
    m_3_2("Z-отчеты", "Идет печать Z-отчета или контрольной ленты", 3, 2),
    m_3_3("Z-отчеты", "Подтверждение гашения", 3, 3),
    m_3_4("Z-отчеты", "Ввод даты с клавиатуры", 3, 4),
    m_3_5("Z-отчеты", "Ожидание подтверждения общего гашения", 3, 5),
    m_3_6("Z-отчеты", "Идет общее гашение", 3, 6),
    /**
     * Titles carrying the bracketed marker are still ordinary constants, and getMode returns them
     * for their codes (3.7 here, 5.2 below).
     */
    m_3_7("Z-отчеты", "[УДАЛЕНО] Процесс ввода положения точки", 3, 7),

    m_4_0("Программирование", "Ожидание команды", 4, 0),
    m_4_1("Программирование", "Ввод пароля", 4, 1),

    m_5_0("Ввод ЗН", "Ожидание команды", 5, 0),
    m_5_1("Ввод ЗН", "Ввод пароля", 5, 1),
    m_5_2("Ввод ЗН", "[УДАЛЕНО] Печать отчета", 5, 2),
    m_5_3("Ввод ЗН", "Ввод данных", 5, 3),
    m_5_4("Ввод ЗН", "Подтверждение ввода", 5, 4),

    m_6_0("Доступ к ФН", "Ожидание команды", 6, 0),
    m_6_1("Доступ к ФН", "Ввод пароля", 6, 1),
    m_6_2("Доступ к ФН", "Ввод данных", 6, 2),
    m_6_3("Доступ к ФН", "Идет печать отчета (ФН)", 6, 3),

    /**
     * Mode 7 starts at submode 1: there is no m_7_0, so getMode(7, 0) throws.
     */
    m_7_1("Дополнительный", "Идет обнуление таблиц и гашение операционных регистров", 7, 1),
    m_7_2("Дополнительный", "Выполняется тестовый прогон", 7, 2),
    m_7_3("Дополнительный", "Режим ввода времени с клавиатуры", 7, 3),
    m_7_4("Дополнительный", "Режим тестов (для технологической ККМ)", 7, 4),
    m_7_5("Дополнительный", "Ввод даты после замены ядра/сбоя часов", 7, 5),
    m_7_6("Дополнительный", "Ввод времени после замены ядра/сбоя часов", 7, 6),
    m_7_7("Дополнительный", "Начальная инициализация ККМ/ККТ", 7, 7),
    m_7_8("Дополнительный", "Ожидание подтверждения обнуления таблиц", 7, 8),
    m_7_9("Дополнительный", "Разные накопители памяти", 7, 9),
    m_7_10("Дополнительный", "ККТ не инициализирована", 7, 10),
    m_7_11("Дополнительный", "ККТ заблокирована при вводе даты, меньшей даты последней записи ФН", 7, 11),
    m_7_12("Дополнительный", "Подтверждение ввода даты", 7, 12),
    m_7_13("Дополнительный", "Оповещение о переводе часов на летнее/зимнее время", 7, 13),
    m_7_14("Дополнительный", "Блокировка при ошибке ФН", 7, 14),
    m_7_15("Дополнительный", "Блокировка при аппаратных ошибках", 7, 15);

    /**
     * The titles are display text only; they are read by their getters and by toString, never by
     * the lookup.
     */
    private String modeTitle; // название режима
    private String submodeTitle; // название подрежима

    /**
     * getMode does not read these code fields. It matches by hard-coded switch cases, so a new
     * constant is reachable from a code pair only once a matching case is also added.
     */
    private int mode; // код режима
    private int submode; // код подрежима

    private ModePOS(String modeTitle, String submodeTitle, int mode, int submode) {
        this.modeTitle = modeTitle;
        this.submodeTitle = submodeTitle;

        this.mode = mode;
        this.submode = submode;
    }

    public String getModeTitle() {
        return modeTitle;
    }

    public String getSubmodeTitle() {
        return submodeTitle;
    }

    public int getMode() {
        return mode;
    }

    public int getSubmode() {
        return submode;
    }

    @Override
    public String toString() {
        // For example, m_4_1 renders as "#4.1 Программирование : Ввод пароля".
        return "#" + mode + "." + submode + " " + modeTitle + " : " + submodeTitle;
    }

    /**
     * The outer switch picks the mode and the inner switch picks the submode. A matching inner
     * case returns at once. An unmatched submode falls out of the inner switch to that mode's
     * break, which leaves the outer switch and reaches the throw. For example, getMode(4, 2)
     * enters case 4, finds no submode 2, breaks and throws "error mode 4.2". Mode codes above 7 or
     * below 0 match no outer case and throw directly.
     */
    public static ModePOS getMode(int modeCode, int submodeCode) throws PrinterAtolErrorException {
        switch (modeCode) {
            case 0:
                switch (submodeCode) {
                    case 0:
                        return m_0_0;
                }
                // Each break is needed: without it an unmatched submode would fall through into
                // the next mode's switch, so getMode(0, 3) would return m_1_3 instead of throwing.
                break;
            // Режим Регистрация
            case 1:
                switch (submodeCode) {
                    case 0:
                        return m_1_0;
                    case 1:
                        return m_1_1;
                    case 2:
                        return m_1_2;
                    case 3:
                        return m_1_3;
                    case 4:
                        return m_1_4;
                    case 5:
                        return m_1_5;
                    case 6:
                        return m_1_6;
                    case 7:
                        return m_1_7;
                }
                break;
            // Режим X-отчеты
            case 2:
                switch (submodeCode) {
                    case 0:
                        return m_2_0;
                    case 1:
                        return m_2_1;
                    case 2:
                        return m_2_2;
                    case 3:
                        return m_2_3;
                }
                break;
            // Режим Z-отчеты
            case 3:
                switch (submodeCode) {
                    case 0:
                        return m_3_0;
                    case 1:
                        return m_3_1;
                    case 2:
                        return m_3_2;
                    case 3:
                        return m_3_3;
                    case 4:
                        return m_3_4;
                    case 5:
                        return m_3_5;
                    case 6:
                        return m_3_6;
                    case 7:
                        return m_3_7;
                }
                break;
            // Режим Программирование
            case 4:
                switch (submodeCode) {
                    case 0:
                        return m_4_0;
                    case 1:
                        return m_4_1;
                }
                break;
            // Режим Ввод ЗН
            case 5:
                switch (submodeCode) {
                    case 0:
                        return m_5_0;
                    case 1:
                        return m_5_1;
                    case 2:
                        return m_5_2;
                    case 3:
                        return m_5_3;
                    case 4:
                        return m_5_4;
                }
                break;

            // Режим Доступ к ФН
            case 6:
                switch (submodeCode) {
                    case 0:
                        return m_6_0;
                    case 1:
                        return m_6_1;
                    case 2:
                        return m_6_2;
                    case 3:
                        return m_6_3;
                }
                break;

            // Режим Дополнительный
            case 7:
                // There is no case 0 here, matching the absent m_7_0.
                switch (submodeCode) {
                    case 1:
                        return m_7_1;
                    case 2:
                        return m_7_2;
                    case 3:
                        return m_7_3;
                    case 4:
                        return m_7_4;
                    case 5:
                        return m_7_5;
                    case 6:
                        return m_7_6;
                    case 7:
                        return m_7_7;
                    case 8:
                        return m_7_8;
                    case 9:
                        return m_7_9;
                    case 10:
                        return m_7_10;
                    case 11:
                        return m_7_11;
                    case 12:
                        return m_7_12;
                    case 13:
                        return m_7_13;
                    case 14:
                        return m_7_14;
                    case 15:
                        return m_7_15;
                }
                break;
        }
        // Reached for every pair that has no constant. The message writes the codes as
        // "mode.submode", the same form toString uses after "#".
        throw new PrinterAtolErrorException("error mode " + modeCode + "." + submodeCode);
    }
}
