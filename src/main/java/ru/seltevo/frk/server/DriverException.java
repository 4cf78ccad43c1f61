/*
 * Driver-level error; as a FrkException subclass, it reaches clients as an expected device error
 * when thrown by a driver method.
 */
package ru.seltevo.frk.server;

/**
 * Исключения дралйвера
 */
public class DriverException extends FrkException {

    public DriverException(String message) {
        super(message);
    }

    public DriverException() {
    }

    public DriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
