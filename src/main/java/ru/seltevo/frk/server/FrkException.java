/*
 * Base checked exception for device errors; the command server reports these and their subclasses,
 * when thrown by driver methods, as expected errors.
 */
package ru.seltevo.frk.server;

/**
 * Исключения, относящиеся к драйверу
 */
public class FrkException extends Exception {

    public FrkException() {
    }

    public FrkException(String message) {
        super(message);
    }

    public FrkException(String message, Throwable cause) {
        super(message, cause);
    }

    public FrkException(Throwable cause) {
        super(cause);
    }
}
