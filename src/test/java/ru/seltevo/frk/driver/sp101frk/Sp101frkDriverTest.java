/*
 * Starts the sp101frk driver in a cash server with /dev/null as its port and checks that every
 * command, with or without extra parameters, is refused with the shared not-implemented text. It
 * reuses send and NOT_IMPLEMENTED from ShtrihDriversTest, so a change to the message or to send's
 * checks affects this test too.
 */
package ru.seltevo.frk.driver.sp101frk;

import static org.junit.Assert.assertEquals;
import static ru.seltevo.frk.driver.shtrih.ShtrihDriversTest.NOT_IMPLEMENTED;
import static ru.seltevo.frk.driver.shtrih.ShtrihDriversTest.send;

import java.util.Collections;

import org.junit.Test;

import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;

/**
 * The sp101frk driver starts in the cash server and answers every command as not implemented.
 */
public class Sp101frkDriverTest {

    @Test
    public void everyCommandNotImplemented() throws Exception {
        try (CashServerProcess server = new CashServerProcess("ru.seltevo.frk.driver.sp101frk.Driver",
                Collections.singletonMap("portName", "/dev/null"));
             CmdProtocolClient client = server.client()) {
            // Commands given one parameter are checked in a loop; those with more parameters
            // follow one by one, each in the form used in the other driver tests.
            for (String job : new String[] {"buzzer", "name", "status", "xreport", "divreport", "zreport", "continueprint",
                    "repeatcheck", "cancelcheck", "openday"}) {
                assertEquals(NOT_IMPLEMENTED, send(client, false, job, "1"));
            }
            assertEquals(NOT_IMPLEMENTED, send(client, false, "printtext", "1", "Строка 1"));
            assertEquals(NOT_IMPLEMENTED, send(client, false, "check", "1", "500.00", "123.45", "Товар 1", "1"));
            assertEquals(NOT_IMPLEMENTED, send(client, false, "checkreturn", "1", "0", "123.45", "Товар 1", "1"));
            assertEquals(NOT_IMPLEMENTED, send(client, false, "returnscheck", "1", "1", "123.45", "Товар 1"));
            assertEquals(NOT_IMPLEMENTED, send(client, false, "closecheck_fix", "1", "123.45"));
            assertEquals(NOT_IMPLEMENTED, send(client, false, "purecommand", "1", "00"));
        }
    }
}
