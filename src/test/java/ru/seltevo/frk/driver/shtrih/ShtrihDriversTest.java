package ru.seltevo.frk.driver.shtrih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;
import ru.seltevo.frk.server.NotImplementedException;
import ru.seltevo.frk.standin.PtyPair;
import ru.seltevo.frk.standin.ShtrihDevice;

/**
 * The shtrih, shtrih2 and zshtrih drivers in the cash server, the Shtrih stand-in on the other end of a socat pty pair.
 */
public class ShtrihDriversTest {

    /**
     * Taken from a fresh exception, so the expected text is whatever message
     * NotImplementedException carries.
     */
    public static final String NOT_IMPLEMENTED = new NotImplementedException().getMessage();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shtrih() throws Exception {
        // shtrih and zshtrih implement returnscheck and refuse checkreturn; shtrih2 is the other
        // way round.
        jobs("ru.seltevo.frk.driver.shtrih.Driver", "returnscheck", "checkreturn");
    }

    @Test
    public void shtrih2() throws Exception {
        jobs("ru.seltevo.frk.driver.shtrih2.Driver", "checkreturn", "returnscheck");
    }

    @Test
    public void zshtrih() throws Exception {
        jobs("ru.seltevo.frk.driver.zshtrih.Driver", "returnscheck", "checkreturn");
    }

    /** testserver.sh --dotouch --driversSHTRIH lists /dev/ttyS92 (a link to the pty) and the stand-in's name on it */
    @Test
    public void shtrihTouch() throws Exception {
        // try-with-resources closes in reverse order: server, then device, then pty.
        try (PtyPair pty = new PtyPair(tmp.newFolder());
             ShtrihDevice device = new ShtrihDevice(pty.device, 30, 0);
             CashServerProcess server = new CashServerProcess("ru.seltevo.frk.driver.emu.Driver", new LinkedHashMap<String, String>())) {
            // The emulator server supplies only the folder and java command line; touch runs a
            // separate process that probes the Shtrih driver on the linked port.
            String log = server.touch("ru.seltevo.frk.driver.shtrih.Driver", pty.host, "/dev/ttyS92");
            assertTrue(log, log.contains("available serial ports:\n") && log.contains("\n/dev/ttyS92\n"));
            assertTrue(log, log.contains("/dev/ttyS92,BR:9600,DB:8,SB:1,P:None -> OK reaction; name: STAND-IN"));
        }
    }

    /** every job of the driver; returns: the refund job it implements, and the one it does not */
    private void jobs(String driver, String refund, String noRefund) throws Exception {
        try (PtyPair pty = new PtyPair(tmp.newFolder());
             ShtrihDevice device = new ShtrihDevice(pty.device, 30, 0)) {
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("portName", pty.host);
            settings.put("oneByteTimeout", "500");
            try (CashServerProcess server = new CashServerProcess(driver, settings);
                 CmdProtocolClient client = server.client()) {
                assertNull(send(client, true, "printtext", "30", "Строка 1", "!CUT%)"));
                assertEquals("STAND-IN (тип:ККМ/ФР, модель:19, протокол:1.12, язык:0(RU))", send(client, true, "name", "30"));
                assertTrue(send(client, true, "status", "30").contains("\nРежим ФР: #4 : "));
                for (String job : new String[] {"buzzer", "openday", "xreport", "divreport", "zreport", "continueprint", "repeatcheck", "cancelcheck"}) {
                    assertNull(send(client, true, job, "30"));
                }
                // two sales, 487.95 in all, 500.00 paid: the device gives the change
                assertEquals("12.05", send(client, true, "check", "30", "500.00", "STRING", "Договор 1", "", "123.45", "Товар 1", "1",
                        "364.50", "Товар 2", "2", "PAYOBJECT_ITEM", "1", "", "CUSTOMEREMAIL", "a@b.c", ""));
                // The two refund commands take differently shaped parameters, as sent here; the
                // implemented one replies 0.00.
                if (refund.equals("checkreturn")) {
                    assertEquals("0.00", send(client, true, "checkreturn", "30", "0", "0.29", "Товар 1", "1"));
                } else {
                    assertEquals("0.00", send(client, true, "returnscheck", "30", "1", "0.29", "Товар 1"));
                }
                // The other refund command must be refused with the not-implemented text.
                assertEquals(NOT_IMPLEMENTED, send(client, false, noRefund, "30", "1", "0.29", "Товар 1"));
                // closecheck_fix is expected to reply with the sum it was sent.
                assertEquals("0.29", send(client, true, "closecheck_fix", "30", "0.29"));
                // A raw command given in hex passes through, and the device's reply bytes come
                // back as spaced hex.
                assertEquals("1E C3 03 02 00 00 99 D8 00 00 00 00", send(client, true, "purecommand", "30", "10 1E 00 00 00"));

                // The value 1 in place of 30 is refused with error #79, a wrong-password error.
                assertEquals("#79: Неверный пароль (ФР)", send(client, false, "status", "1"));
                // 100.00 paid for 123.45 is refused, with both amounts in the text.
                assertEquals("Денег внесено (100.00) меньше суммы чека (123.45)",
                        send(client, false, "check", "30", "100.00", "123.45", "Товар 1", "1"));
            }
        }
    }

    /**
     * Asserts the expected success flag, showing the reply on a mismatch, and returns the reply
     * for either outcome.
     */
    public static String send(CmdProtocolClient client, boolean ok, String command, Object... params) throws IOException {
        boolean result = client.send(command, params);
        assertEquals(command + ": " + client.getReply(), ok, result);
        return client.getReply();
    }
}
