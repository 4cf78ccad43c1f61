/*
 * Enumerates every mode/submode pair a device can report. Each constant carries a mode-group
 * title, a submode title and the two numbers. The static getMode turns a raw pair of integers into
 * the matching constant through nested switches. Callers that read the two numbers get a typed
 * value whose toString gives a readable label. Pairs with no constant make getMode throw
 * PrinterAtolErrorException rather than return null.
 */
package ru.seltevo.frk.driver.zatol;

import ru.seltevo.frk.driver.atol3.PrinterAtolErrorException;

/**
 * Constant names follow m_<mode>_<submode> and mirror the last two constructor arguments. getMode
 * keeps that pairing in step by hand, so any new constant also needs its own case there.
 */
public enum ModePOS {
  m_0_0("Выбор", "Выбор", 0, 0),
  m_1_0("Регистрация", "Ожидание команды", 1, 0),
  m_1_1("Регистрация", "Ввод пароля", 1, 1),
  m_1_2("Регистрация", "Ожидание ввода секции", 1, 2),
  m_1_3("Регистрация", "Ожидание сторно по штрих-коду", 1, 3),
  m_1_4("Регистрация", "Прием платежей", 1, 4),
  m_1_5("Регистрация", "Ожидание печати отложенного документа", 1, 5),
  m_1_6("Регистрация", "Печать отложенного документа", 1, 6),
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
  m_3_7("Z-отчеты", "Процесс ввода положения точки", 3, 7),
  m_4_0("Программирование", "Ожидание команды", 4, 0),
  m_4_1("Программирование", "Ввод пароля", 4, 1),
  m_5_0("Доступ к ФП/Ввод ЗН", "Ожидание команды", 5, 0),
  m_5_1("Доступ к ФП/Ввод ЗН", "Ввод пароля", 5, 1),
  m_5_2("Доступ к ФП/Ввод ЗН", "Печать отчета", 5, 2),
  m_5_3("Доступ к ФП/Ввод ЗН", "Ввод данных", 5, 3),
  m_5_4("Доступ к ФП/Ввод ЗН", "Подтверждение входа в режим/Подтверждение ввода", 5, 4),
  m_6_0("Доступ к ЭКЛЗ/ФН", "Ожидание команды", 6, 0),
  m_6_1("Доступ к ЭКЛЗ/ФН", "Ввод пароля", 6, 1),
  m_6_2("Доступ к ЭКЛЗ/ФН", "Идет печать отчета (ЭКЛЗ)/Ввод данных (ФН)", 6, 2),
  m_6_3("Доступ к ЭКЛЗ/ФН", "Идет печать отчета (ФН)", 6, 3),
  /**
   * Mode 7 starts at submode 1: there is no m_7_0, so getMode(7, 0) falls through to the
   * exception.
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
  m_7_10("Дополнительный", "ККМ/ККТ не инициализирована", 7, 10),
  m_7_11("Дополнительный", "ККМ/ККТ заблокирована при вводе даты, меньшей даты последней записи ФП/ФН", 7, 11),
  m_7_12("Дополнительный", "Подтверждение ввода даты", 7, 12),
  m_7_13("Дополнительный", "Оповещение о переводе часов на летнее/зимнее время", 7, 13),
  m_7_14("Дополнительный", "Блокировка при ошибке ЭКЛЗ/ФН", 7, 14),
  /**
   * The trailing comma before the semicolon is legal Java and adds no constant.
   */
  m_7_15("Дополнительный", "Блокировка при аппаратных ошибках", 7, 15),;

  /**
   * These are set only by the constructor and never change afterwards, since the enum has no
   * setters.
   */
  private String modeTitle;
  private String submodeTitle;
  private int mode;
  private int submode;

  ModePOS(String modeTitle, String submodeTitle, int mode, int submode) {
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
    // For m_3_2 this yields "#3.2 " followed by the mode title, " : " and the submode title.
    return "#" + mode + "." + submode + " " + modeTitle + " : " + submodeTitle;
  }

  /**
   * Looks up the constant for a mode (mode1) and submode (mode2) pair. Each outer case returns
   * from its inner switch on a known submode. An unknown submode hits break and leaves the outer
   * switch, as does any mode1 outside 0 to 7. Example: getMode(2, 3) returns m_2_3, while
   * getMode(2, 4) breaks out and throws.
   */
  public static ModePOS getMode(int mode1, int mode2) throws PrinterAtolErrorException{
    switch (mode1) {
      case 0    : switch (mode2) {
        case 0    : return m_0_0;
      }
      break;
      // The inner switches have no default, so an unmatched submode reaches the break below rather
      // than falling into the next outer case.
      case 1    : switch (mode2) {
        case 0    : return m_1_0;
        case 1    : return m_1_1;
        case 2    : return m_1_2;
        case 3    : return m_1_3;
        case 4    : return m_1_4;
        case 5    : return m_1_5;
        case 6    : return m_1_6;
      }
      break;
      case 2    : switch (mode2) {
        case 0    : return m_2_0;
        case 1    : return m_2_1;
        case 2    : return m_2_2;
        case 3    : return m_2_3;
      }
      break;
      case 3    : switch (mode2) {
        case 0    : return m_3_0;
        case 1    : return m_3_1;
        case 2    : return m_3_2;
        case 3    : return m_3_3;
        case 4    : return m_3_4;
        case 5    : return m_3_5;
        case 6    : return m_3_6;
        case 7    : return m_3_7;
      }
      break;
      case 4    : switch (mode2) {
        case 0    : return m_4_0;
        case 1    : return m_4_1;
      }
      break;
      case 5    : switch (mode2) {
        case 0    : return m_5_0;
        case 1    : return m_5_1;
        case 2    : return m_5_2;
        case 3    : return m_5_3;
        case 4    : return m_5_4;
      }
      break;
      case 6    : switch (mode2) {
        case 0    : return m_6_0;
        case 1    : return m_6_1;
        case 2    : return m_6_2;
        case 3    : return m_6_3;
      }
      break;
      case 7    : switch (mode2) {
        case 1    : return m_7_1;
        case 2    : return m_7_2;
        case 3    : return m_7_3;
        case 4    : return m_7_4;
        case 5    : return m_7_5;
        case 6    : return m_7_6;
        case 7    : return m_7_7;
        case 8    : return m_7_8;
        case 9    : return m_7_9;
        case 10    : return m_7_10;
        case 11    : return m_7_11;
        case 12    : return m_7_12;
        case 13    : return m_7_13;
        case 14    : return m_7_14;
        case 15    : return m_7_15;
      }
      break;
    }
    // Reached for every unmatched pair; the message carries both numbers, for example "error mode
    // 4.2".
    throw new PrinterAtolErrorException("error mode " + mode1 + "." + mode2);
  }
}
