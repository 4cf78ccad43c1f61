package ru.seltevo.frkold.server;

/**
 * Исключения дралйвера
 */
public class DriverException extends FrkException {

    public DriverException(String message) {
        super(message);
    }

    public DriverException() {
    }
}
