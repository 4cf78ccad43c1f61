/*
 * Driver error for a command the driver lacks; an optional detail is appended to a fixed Russian
 * prefix.
 */
package ru.seltevo.frk.server;

/**
 * Команда не реализована в драйвере
 */
public class NotImplementedException extends DriverException {

    public NotImplementedException() {
        super("команда не реализована в драйвере");
    }

    public NotImplementedException(String message) {
        super("команда не реализована в драйвере: " + message);
    }
}
