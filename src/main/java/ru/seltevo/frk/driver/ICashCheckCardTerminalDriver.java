/*
 * Card terminal driver contract: a payment call that takes and returns a string, plus the commands
 * X0, X1, Z, cancel and repeat, all reporting failure through FrkException.
 */
package ru.seltevo.frk.driver;

import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.IDeviceDriver;

/**
 * Operations a bank card terminal driver provides.
 */
public interface ICashCheckCardTerminalDriver extends IDeviceDriver {

    String payment(String data) throws FrkException;

    void X0() throws FrkException;

    void X1() throws FrkException;

    void Z() throws FrkException;

    void cancel(String command, String data) throws FrkException;

    void repeat() throws FrkException;
}
