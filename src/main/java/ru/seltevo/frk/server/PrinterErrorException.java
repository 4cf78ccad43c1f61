/*
 * Device error carrying an optional numeric code; when a code is set, the message is built from
 * the code and any text is ignored.
 */
package ru.seltevo.frk.server;

/**
 * Исключения, не относящиеся к подключению к фискальнику
 */
public class PrinterErrorException extends FrkException {

    /**
     * Integer.MIN_VALUE marks "no code"; only the int constructor sets a code.
     */
    private int errornum = Integer.MIN_VALUE;

    public PrinterErrorException(int errornum) {
        this.errornum = errornum;
    }

    public PrinterErrorException(String message) {
        super(message);
    }

    public PrinterErrorException() {
    }

    /**
     * Получение сообщения
     */
    @Override
    public String getMessage() {
        // With a code, the text comes from getMessageString, for example code 5 gives "#5:
        // Неизвестная ошибка"; without one, the text given at construction is returned, or null.
        switch (errornum) {
            case Integer.MIN_VALUE:
                return super.getMessage();
            default:
                return getMessageString(errornum);
        }
    }

    final public int getErrornum() {
        return errornum;
    }

    /**
     * Сообщение по коду ошибки: #errornum: Неизвестная ошибка
     */
    protected String getMessageString(int errornum) {
        // Subclasses can override this to map codes to their own texts; getMessage calls it only
        // when a code was set.
        return ("#" + errornum + ": Неизвестная ошибка");
    }
}
