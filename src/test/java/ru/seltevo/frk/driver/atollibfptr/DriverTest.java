/*
 * Runs the libfptr10 driver inside one cash server process that all tests share, started in start
 * and closed in stop. Each test sends jobs through CmdProtocolClient and then searches the server
 * output for the calls the binding logged, each with the parameter map the driver set. Because the
 * server is shared, state can carry across tests; reportsAndShift checks the shift state only
 * right after its own zreport and openday.
 */
package ru.seltevo.frk.driver.atollibfptr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;

/**
 * The cash server with the libfptr10 driver over the stand-in binding (stubs/), which prints each command with the
 * parameters the driver set for it.
 */
public class DriverTest {

    private static CashServerProcess server;
    private static CmdProtocolClient client;

    @BeforeClass
    public static void start() throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        // StandInError makes beep fail with code 68 and this text, which errorCodeIsError expects
        // as the buzzer reply.
        settings.put("Model", "500");
        settings.put("defaultCashierName", "Кассир");
        settings.put("StandInError", "beep,68,Смена превысила 24 часа");
        server = new CashServerProcess(Driver.class.getName(), settings, "-Dfile.encoding=UTF-8");
        client = server.client();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each is checked for null, since start may have failed before creating it.
        if (client != null) client.close();
        if (server != null) server.close();
    }

    @Test
    public void printtextNameStatus() throws Exception {
        send(true, "printtext", "0", "Строка 1", "!CUT%)");
        // assertOutput adds the prefix only in front of the first call, so every later call in a
        // sequence carries the prefix written out.
        assertOutput("open() {}\nlibfptr10 stand-in: printText() {65536=Строка 1}\nlibfptr10 stand-in: cut() {}\nlibfptr10 stand-in: close() {}");
        assertEquals("libfptr10 stand-in (1) stand-in", send(true, "name", "0"));
        assertOutput("queryData() {65587=17}");
        // The status text is expected to start with cashier number 0.
        assertTrue(send(true, "status", "0").startsWith("Номер кассира: 0\n"));
        assertOutput("queryData() {65587=0}");
    }

    @Test
    public void reportsAndShift() throws Exception {
        send(true, "xreport", "0");
        assertOutput("report() {65546=1}");
        send(true, "zreport", "0");
        assertOutput("operatorLogin() {1021=Кассир}\nlibfptr10 stand-in: report() {65546=0}\nlibfptr10 stand-in: checkDocumentClosed() {}");
        assertTrue(send(true, "status", "0").contains("\nСостояние смены: 0\n"));
        send(true, "openday", "0");
        assertOutput("operatorLogin() {1021=Кассир}\nlibfptr10 stand-in: openShift() {}\nlibfptr10 stand-in: checkDocumentClosed() {}");
        assertTrue(send(true, "status", "0").contains("\nСостояние смены: 1\n"));
    }

    @Test
    public void checkReturnCancel() throws Exception {
        // 1000.00 paid for one 750.00 item: the reply is the change, 250.0.
        assertEquals("250.0", send(true, "check", "0", "1000.00", "STRING", "Договор 123", "", "750.00", "Абонентская плата", "1"));
        assertOutput("operatorLogin() {1021=Кассир}\nlibfptr10 stand-in: openReceipt() {65545=1}\n"
                + "libfptr10 stand-in: printText() {65536=Договор 123, 65537=1}\n"
                + "libfptr10 stand-in: registration() {65568=1, 65569=0, 65631=Абонентская плата, 65632=750.0, 65633=1, 65654=true}\n"
                + "libfptr10 stand-in: payment() {65564=0, 65565=1000.0}\nlibfptr10 stand-in: closeReceipt() {}\n"
                + "libfptr10 stand-in: checkDocumentClosed() {}\nlibfptr10 stand-in: close() {}");
        // A refund sent with 0 paid is expected to pay 750.0, the item's sum, and openReceipt gets
        // 2 where the sale got 1.
        send(true, "checkreturn", "0", "0", "TAX", "2", "", "750.00", "Абонентская плата", "1");
        assertOutput("openReceipt() {65545=2}");
        assertOutput("registration() {65568=1, 65569=2, 65631=Абонентская плата, 65632=750.0, 65633=1, 65654=true}");
        assertOutput("payment() {65564=0, 65565=750.0}");
        send(true, "cancelcheck", "0");
        assertOutput("cancelReceipt() {}");
    }

    @Test
    public void continueRepeatPurecommand() throws Exception {
        send(true, "continueprint", "0");
        assertOutput("continuePrint() {}");
        send(true, "repeatcheck", "0");
        assertOutput("report() {65546=2}");
        // The purecommand reply echoes the spaced hex, while runCommand receives it with the space
        // removed.
        assertEquals("0A FF", send(true, "purecommand", "0", "0A FF"));
        assertOutput("runCommand() {65556=10000, 65557=0AFF}");
    }

    @Test
    public void errorCodeIsError() throws Exception {
        assertEquals("#68: Смена превысила 24 часа", send(false, "buzzer", "0"));
        assertOutput("beep() {}\nlibfptr10 stand-in: close() {}");
    }

    /**
     * Asserts the success flag against ok, with the previous reply in the message, and returns the
     * new reply.
     */
    private static String send(boolean ok, String command, Object... params) throws Exception {
        assertEquals(command + ": " + client.getReply(), ok, client.send(command, params));
        return client.getReply();
    }

    /**
     * Reads the whole server output and only checks that the expected calls appear somewhere in
     * it.
     */
    private static void assertOutput(String calls) throws Exception {
        String out = server.output();
        assertTrue(out, out.contains("libfptr10 stand-in: " + calls));
    }
}
