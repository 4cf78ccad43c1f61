/*
 * Declares the check-printing operations a device driver offers on top of IDeviceDriver; some hand
 * back a String result, the others only perform an action.
 */
package ru.seltevo.frk.driver;

import java.nio.charset.Charset;

import ru.seltevo.frk.server.FrkException;
import ru.seltevo.frk.server.IDeviceDriver;

/**
 * Operations a check-printing device driver provides. Every operation reports failure through
 * FrkException, and the String... methods accept any number of parameters.
 */
public interface ICashCheckDriver extends IDeviceDriver {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * cp866 Charset, looked up once when the interface is initialized.
     */
    Charset OFD_TAG_ENCODING = Charset.forName("cp866");

    void printtext(String ... params) throws FrkException;

    String name(String param) throws FrkException;

    String status(String param) throws FrkException;

    void xreport(String param) throws FrkException;

    void divreport(String param) throws FrkException;

    void zreport(String param) throws FrkException;

    String closecheck_fix(String param1, String param2) throws FrkException;

    void buzzer(String param) throws FrkException;

    /**
     * As a varargs method, a call with no arguments receives an empty array rather than null.
     */
    String check(String ... params) throws FrkException;

    String checkreturn(String ... params) throws FrkException;

    void openday(String param) throws FrkException;

    String returnscheck(String param1, String param2, String param3, String param4) throws FrkException;

    void repeatcheck(String param) throws FrkException;

    String purecommand(String command, String param) throws FrkException;

    void continueprint(String param) throws FrkException;

    void cancelcheck(String param) throws FrkException;
}
