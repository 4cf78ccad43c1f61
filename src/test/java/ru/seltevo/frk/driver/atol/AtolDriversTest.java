/*
 * Drives the atol, zatol and atol3 drivers inside a cash server process through CmdProtocolClient
 * against an AtolDevice on a pty pair, checking each job's success flag and reply text. jobs runs
 * one shared script per driver; only the refund job and its reply differ, chosen by the refund and
 * noRefund arguments. zatolTouch instead has the server list serial ports and probe the device
 * through a link path.
 */
package ru.seltevo.frk.driver.atol;

import static org.junit.Assert.assertEquals;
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
import ru.seltevo.frk.standin.AtolDevice;
import ru.seltevo.frk.standin.PtyPair;

/**
 * The atol, zatol and atol3 drivers in the cash server, the ATOL stand-in on the other end of a socat pty pair.
 * The mode password 1003 (BCD 00 00 10 03) and the serial number 98100398 (BCD 98 10 03 98) need DLE masking
 * both ways and BCD digits above 7.
 */
public class AtolDriversTest {

    /**
     * Reply for any job a driver does not implement, taken from the exception itself so it matches
     * what the server sends.
     */
    static final String NOT_IMPLEMENTED = new NotImplementedException().getMessage();
    /**
     * Sent with nearly every job; jobs also sets it on the device as a number, and a job sent with
     * "1" instead must fail.
     */
    static final String PW = "1003";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void atol() throws Exception {
        jobs("ru.seltevo.frk.driver.atol.Driver", "returnscheck", "checkreturn", "(сумма возврата: 0.29)");
    }

    @Test
    public void zatol() throws Exception {
        jobs("ru.seltevo.frk.driver.zatol.Driver", "returnscheck", "checkreturn", "(сумма возврата: 0.29)");
    }

    @Test
    public void atol3() throws Exception {
        jobs("ru.seltevo.frk.driver.atol3.Driver", "checkreturn", "returnscheck", "-0.29");
    }

    /** testserver.sh --dotouch --driversZATOL lists /dev/ttyS91 (a link to the pty) and the stand-in's name on it */
    @Test
    public void zatolTouch() throws Exception {
        // Resources close in reverse order: server, then device, then the pty pair.
        try (PtyPair pty = new PtyPair(tmp.newFolder());
             AtolDevice device = new AtolDevice(pty.device).start();
             CashServerProcess server = new CashServerProcess("ru.seltevo.frk.driver.emu.Driver", new LinkedHashMap<String, String>())) {
            // The probe goes through /dev/ttyS91, and the log must show that name both in the port
            // list and in the probe line.
            String log = server.touch("ru.seltevo.frk.driver.zatol.Driver", pty.host, "/dev/ttyS91");
            assertTrue(log, log.contains("available serial ports:\n") && log.contains("\n/dev/ttyS91\n"));
            assertTrue(log, log.contains("/dev/ttyS91,BR:9600,DB:8,SB:1,P:None -> ok transfer; name: STAND-IN"));
        }
    }

    /** every job of the driver; refund: the refund job it implements, noRefund: the one it does not */
    private void jobs(String driver, String refund, String noRefund, String refundReply) throws Exception {
        // The device is started only after its password is set, so the first job is already
        // checked against 1003.
        try (PtyPair pty = new PtyPair(tmp.newFolder());
             AtolDevice device = new AtolDevice(pty.device)) {
            device.password = Long.parseLong(PW);
            device.start();
            // Driver settings: the host end of the pty at 9600 baud, with type UNKNOWN.
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("portName", pty.host);
            settings.put("baudRate", "9600");
            settings.put("type", "UNKNOWN");
            try (CashServerProcess server = new CashServerProcess(driver, settings, "-Dfile.encoding=UTF-8");
                 CmdProtocolClient client = server.client()) {
                send(client, true, "printtext", PW, "Строка 1", "!CUT%)");
                device.badLrcOnce = true; // the driver NAKs the reply and takes the resent one
                String name = send(client, true, "name", PW);
                assertTrue(name, name.startsWith("STAND-IN (тип:'ККМ'") && name.contains("режим(ы):'On-Line;'"));
                String status = send(client, true, "status", PW);
                assertTrue(status, status.contains("\nЗаводской номер: 98100398\n"));
                // These jobs are checked only for success, not for reply text.
                for (String job : new String[] {"buzzer", "openday", "xreport", "divreport", "zreport"}) {
                    send(client, true, job, PW);
                }
                // two sales, 223.45 in all, 500.00 paid: the change comes back
                assertEquals("276.55", send(client, true, "check", PW, "500.00", "123.45", "Товар 1", "1", "100.00", "Товар 2", "2"));
                // atol3 implements checkreturn and replies with a negative sum, while atol and
                // zatol implement returnscheck and reply in words; each must refuse the other
                // name. The argument lists differ: checkreturn takes a leading 0 and a trailing
                // quantity 1, returnscheck a leading 1 and no quantity.
                if (refund.equals("checkreturn")) {
                    assertEquals(refundReply, send(client, true, "checkreturn", PW, "0", "0.29", "Товар 1", "1"));
                    assertEquals(NOT_IMPLEMENTED, send(client, false, noRefund, PW, "1", "0.29", "Товар 1"));
                } else {
                    assertEquals(refundReply, send(client, true, "returnscheck", PW, "1", "0.29", "Товар 1"));
                    assertEquals(NOT_IMPLEMENTED, send(client, false, noRefund, PW, "0", "0.29", "Товар 1", "1"));
                }
                // The reply to the raw 4D command comes back as space-separated hex bytes.
                assertEquals("4D 00 00 00 00 02 23 16", send(client, true, "purecommand", PW, "4D"));
                for (String job : new String[] {"repeatcheck", "continueprint", "cancelcheck"}) {
                    assertEquals(NOT_IMPLEMENTED, send(client, false, job, PW));
                }
                assertEquals(NOT_IMPLEMENTED, send(client, false, "closecheck_fix", PW, "0.29"));

                // A wrong password fails with the device's error 140 in the form #code: text.
                assertEquals("#140: Неверный пароль", send(client, false, "xreport", "1"));
                // Paying 100.00 against a 123.45 check fails with a message naming both sums.
                assertEquals("Денег внесено (100.00) меньше суммы чека (123.45)", send(client, false, "check", PW, "100.00", "123.45", "Товар 1", "1"));
                // From here the device answers with the given error code, and the driver reports
                // it as #code: text.
                device.errorCode = 104;
                assertEquals("#104: Нет связи с принтером чеков", send(client, false, "printtext", PW, "Строка 1"));
                if (refund.equals("checkreturn")) { // atol3 reads register 55 on error 238
                    device.errorCode = 238;
                    assertEquals("Расширенная ошибка регистра 55 (00 00 00 00 00 00 00 00): Нераспознанная ошибка",
                            send(client, false, "printtext", PW, "Строка 1"));
                }
            }
        }
    }

    /**
     * Asserts the success flag against ok, putting the reply in the failure message, and returns
     * the reply for further checks.
     */
    static String send(CmdProtocolClient client, boolean ok, String command, Object... params) throws IOException {
        boolean result = client.send(command, params);
        assertEquals(command + ": " + client.getReply(), ok, result);
        return client.getReply();
    }
}
