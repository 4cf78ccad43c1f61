package ru.seltevo.frkold.driver.atol;

/**
 * Типы принтеров компании «АТОЛ».
 */
public enum AtolPrinterType {
    /**
     * Argument order: title, data field length, access password required, characters per line,
     * then the paper, cover and battery sensor flags.
     */
    Trium_F("Триум-Ф эталонной версии 01",   47, true,   40, false, false, false),
    Mercury_140F("«Меркурий-140Ф» АТОЛ",    30, false,  24, false, false, false),
    FELIX_R_F("ФЕЛИКС-Р Ф эталонная версия 02", 38, true, 20, false, false, false),
    FELIX_02K("ФЕЛИКС-02К эталонная версия 01", 38, true, 20, false, false, false),
    TORNADO("ТОРНАДО (МЕРКУРИЙ-114.1Ф эталонная версия 04)", 66, true, 48, false, true, false),
    Mercury_MS_K("Меркурий MS-K эталонная версия 02", 66, true, 39, false, true, false),
    FELIX_R_K("ФЕЛИКС-Р К эталонной версии 01", 66, true, 38, false, false, true),
    FELIX_3CK("ФЕЛИКС-3СК эталонная версия 01", 66, true, 38, false, true, false),
    FPrint_01K("FPrint-01K эталонная версия 01", 66, true, 36, true, true, true),
    FPrint_02K("FPrint-02K эталонная версия 02", 66, true, 56, true, true, true),
    FPrint_03K("FPrint-03K эталонная версия 01", 66, true, 32, false, false, true),
    BIXOLON_01K("ККМ BIXOLON-01K", 36, true, 56, false, false, true),
    PayPPU_700K("PayPPU-700K", 66, true, 56, false, false, true),
    PayVKP_80K("PayVKP-80K", 66, true, 56, false, false, true),
    PayCTS_2000K("PayCTS-2000K", 96, true, 72, false, false, false),
    FPrint_88K("FPrint-88K", 66, true, 56, false, false, true),
    FPrint_5200K("FPrint-5200K", 66, true, 36, false, false, true),
    /**
     * UNKNOWN has the largest data field length, 512, and reports the password and every sensor as
     * present.
     */
    UNKNOWN("Неизвестный", 512, true, 20, true, true, true);


    /**
     * These fields are set only by the constructor and have no setters, so each constant's
     * characteristics stay fixed.
     */
    private String  title;
    private int     dataN;
    private boolean mustAccessPassword;
    private int     strLen;
    private boolean isSensorPaperWeight; // наличие датчика бумаги
    private boolean isSensorCover; // наличие датчика крышки
    private boolean isSensorBatteries; // наличие датчика заряда батарей

    /**
     * Конструктор с инициализацией всех характеристик фискального регистратора.
     *
     * @param title наименование
     * @param dataN длина поля данных
     * @param mustAccessPassword требуется ли пароль доступа
     * @param strLen количество символов в строке
     * @param isSensorPaperWeight имеется ли в модели принтера датчик бумаги
     * @param isSensorCover имеется ли в модели принтера датчик крышки
     * @param isSensorBatteries имеется ли в модели принтера датчик заряда батарей
     */
    AtolPrinterType(String title, int dataN, boolean mustAccessPassword, int strLen, boolean isSensorPaperWeight, boolean isSensorCover, boolean isSensorBatteries) {
        this.title = title;
        this.dataN = dataN;
        this.mustAccessPassword = mustAccessPassword;
        this.strLen = strLen;
        this.isSensorPaperWeight = isSensorPaperWeight;
        this.isSensorCover = isSensorCover;
        this.isSensorBatteries = isSensorBatteries;
    }

    public String getTitle() {
        return title;
    }

    public int getDataN() {
        return dataN;
    }

    public boolean isMustAccessPassword() {
        return mustAccessPassword;
    }

    public int getStrLen() {
        return strLen;
    }

    public boolean isSensorPaperWeight() {
        return isSensorPaperWeight;
    }

    public boolean isSensorCover() {
        return isSensorCover;
    }

    public boolean isSensorBatteries() {
        return isSensorBatteries;
    }
}
