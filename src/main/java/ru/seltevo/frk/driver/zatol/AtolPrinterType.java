/*
 * Describes each supported cash-register model as a fixed set of properties that the driver reads.
 * Each constant has a display title, a data count, whether programming mode needs a password, the
 * printer line width in characters, and which of three hardware sensors the model has. Driver
 * picks one constant by its exact name from configuration and hands it to AtolPrinter. It also
 * uses the sensor flags to annotate its status report. UNKNOWN, used when probing ports, claims
 * every sensor and the largest data count.
 */
package ru.seltevo.frk.driver.zatol;

public enum AtolPrinterType {
    /**
     * Arguments in order are title, data count, password required, characters per line, paper
     * weight sensor, cover sensor and battery sensor. For example, this row is a 47-entry model
     * that needs the password, prints 40 characters per line and has no sensors.
     */
    Trium_F               ("Триум-Ф эталонной версии 01"                              , 47, true, 40, false, false, false),
    /**
     * The only named model that does not require entering programming mode with the password.
     */
    Mercury_140F          ("«Меркурий-140Ф» АТОЛ"                                     , 30, false, 24, false, false, false),
    FELIX_R_F             ("ФЕЛИКС-Р Ф эталонная версия 02"                           , 38, true, 20, false, false, false),
    FELIX_02K             ("ФЕЛИКС-02К эталонная версия 01"                           , 38, true, 20, false, false, false),
    TORNADO               ("ТОРНАДО (МЕРКУРИЙ-114.1Ф эталонная версия 04)"            , 66, true, 48, false, true, false),
    Mercury_MS_K          ("Меркурий MS-K эталонная версия 02"                        , 66, true, 39, false, true, false),
    FELIX_R_K             ("ФЕЛИКС-Р К эталонной версии 01"                           , 66, true, 38, false, false, true),
    FELIX_3CK             ("ФЕЛИКС-3СК эталонная версия 01"                           , 66, true, 38, false, true, false),
    /**
     * FPrint_01K and FPrint_02K are the only named models that report all three sensors.
     */
    FPrint_01K            ("FPrint-01K эталонная версия 01"                           , 66, true, 36,  true, true, true),
    FPrint_02K            ("FPrint-02K эталонная версия 02"                           , 66, true, 56,  true, true, true),
    FPrint_03K            ("FPrint-03K эталонная версия 01"                           , 66, true, 32, false, false, true),
    BIXOLON_01K           ("ККМ BIXOLON-01K"                                          , 36, true, 56, false, false, true),
    PayPPU_700K           ("PayPPU-700K"                                              , 66, true, 56, false, false, true),
    PayVKP_80K            ("PayVKP-80K"                                               , 66, true, 56, false, false, true),
    PayCTS_2000K          ("PayCTS-2000K"                                             , 96, true, 72, false, false, false),
    FPrint_88K            ("FPrint-88K"                                               , 66, true, 56, false, false, true),
    FPrint_5200K          ("FPrint-5200K"                                             , 66, true, 36, false, false, true),
    /**
     * Catch-all with every flag set: data count 512, password required, 20 characters per line and
     * all three sensors reported present.
     */
    UNKNOWN               ("Неизвестный"                                              ,512, true, 20, true, true, true);

    /**
     * Set only by the constructor; none of these fields is reassigned after the constants are
     * built.
     */
    private String  title;
    private int     dataN;
    private boolean mustAccessPassword;
    private int     strLen;
    private boolean sensorPaperWeight;
    private boolean sensorCover;
    private boolean sensorBatteries;

    /**
     * Runs once per constant when the enum class loads and only copies its arguments into the
     * fields.
     */
    AtolPrinterType(
            String  title,
            int     dataN,
            boolean mustAccessPassword,
            int     strLen,
            boolean sensorPaperWeight,
            boolean sensorCover,
            boolean sensorBatteries
    ) {
        this.title                  = title;
        this.dataN                  = dataN;
        this.mustAccessPassword     = mustAccessPassword;
        this.strLen                 = strLen;
        this.sensorPaperWeight      = sensorPaperWeight;
        this.sensorCover            = sensorCover;
        this.sensorBatteries        = sensorBatteries;
    }
    /**
     * Полное название
     */
    public String getTitle(){
        return title;
    }
    /**
     * Количество строк в таблице данных
     */
    public int getDataN(){
        return dataN;
    }
    /**
     * Требуется производить вход в режим программирования
     */
    public boolean isMustAccessPassword(){
        return mustAccessPassword;
    }
    /**
     * Количество символов в строке принтера
     */
    public int getStrLen(){
        return strLen;
    }
    /**
     * Есть ли встроенный в принтер весовой датчик бумаги ЧЛ
     */
    public boolean isSensorPaperWeight(){
        return sensorPaperWeight;
    }
    /**
     * Есть ли встроенный в принтер датчик состояния крышки
     */
    public boolean isSensorCover(){
        return sensorCover;
    }
    /**
     * Есть ли встроенный в принтер датчик напряжения батарейки
     */
    public boolean isSensorBatteries(){
        return sensorBatteries;
    }
    /**
     * Есть ли в модели ФН (перечисленные модели его не содержат; UNKNOWN считается содержащим)
     */
    public boolean isFN(){
        return this == UNKNOWN;
    }
}
