/*
 * Failure connecting to the fiscal device; being a FrkException, it reaches clients as an expected
 * device error rather than an unexpected one.
 */
package ru.seltevo.frk.server;

/**
 * Исключения с подключением к фискальнику
 */
public class PrinterConnectException extends FrkException {

    public PrinterConnectException(String msg) {
        super(msg);
    }

    public PrinterConnectException() {
    }

    public PrinterConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrinterConnectException(Throwable cause) {
        super(cause);
    }
}
