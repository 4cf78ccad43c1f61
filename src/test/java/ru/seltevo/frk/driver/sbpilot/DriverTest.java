/*
 * Starts two cash servers once for the class: one with the emulator driver acting as the slip
 * printer, and one with the card-terminal driver pointed at it, using a copy of the stub
 * executable in a temp folder. Each test sends commands through send, which opens a fresh client
 * per call. It then checks the arguments the stub was run with in the terminal server's output
 * (assertRun) and the slips in the printer's output. The printer must start first, because its
 * port goes into the terminal's settings.
 */
package ru.seltevo.frk.driver.sbpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;

/**
 * The cash server with the card terminal driver (needs a display): its dialog runs the terminal stand-in
 * stubs/sbpilot/sb_pilot, the operator (CloseButtonOperator) closes it, and the slip goes to a second cash server
 * with the emulator driver.
 */
public class DriverTest {

    /**
     * Holds the stub copy and the e and p paths given to the driver; declinedPayment places a
     * decline file here.
     */
    private static File terminalDir;
    private static CashServerProcess printer, terminal;

    @BeforeClass
    public static void start() throws Exception {
        terminalDir = Files.createTempDirectory("sbpilot").toFile();
        File bin = new File(terminalDir, "sb_pilot");
        Files.copy(new File("stubs/sbpilot/sb_pilot").toPath(), bin.toPath());
        // setExecutable marks the copy runnable, so the driver can start it.
        bin.setExecutable(true);
        printer = new CashServerProcess("ru.seltevo.frk.driver.emu.Driver", Collections.<String, String>emptyMap(), "-Dfile.encoding=UTF-8");
        Map<String, String> settings = new HashMap<>();
        settings.put("sbpilot.path.bin", bin.getAbsolutePath());
        settings.put("sbpilot.path.e", new File(terminalDir, "e").getAbsolutePath());
        settings.put("sbpilot.path.p", new File(terminalDir, "p").getAbsolutePath());
        // The driver sends slips to the printer server on its loopback port.
        settings.put("sbpilot.cashcheckserver.connector", "127.0.0.1:" + printer.port);
        settings.put("sbpilot.cashcheckserver.oppass", "0");
        settings.put("sbpilot.cashcheckserver.endcut", "1");
        // The assistive_technologies property makes AWT load CloseButtonOperator inside the
        // terminal JVM, where it closes the dialog.
        terminal = new CashServerProcess(Driver.class.getName(), settings, "-Dfile.encoding=UTF-8",
                "-Djavax.accessibility.assistive_technologies=" + CloseButtonOperator.class.getName());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each server is closed only if it was created, so a failed start still lets stop run.
        if (terminal != null) terminal.close();
        if (printer != null) printer.close();
    }

    @Test
    public void payment() throws Exception {
        // The reply is JSON holding the masked card number and the sum.
        JSONObject card = new JSONObject(send(true, "payment", "123.45"));
        assertEquals("4276********1234", card.getString("cardnum"));
        assertEquals("123.45", card.get("summa").toString());
        // The stub must have been run with 1 12345 0: the sum 123.45 appears as 12345, without the
        // point.
        assertRun("1 12345 0");
        String printed = printer.output();
        // (?s) lets .* span lines; the slip must be one printtext call with title, sum and masked
        // card in that order and the cut marker as its last parameter.
        assertTrue(printed, printed.matches("(?s).*driver emulator: printtext\\('0','ОПЛАТА','Сумма: 123.45 руб.','Карта: 4276\\*{8}1234',.*'!CUT%\\)'\\).*"));
    }

    @Test
    public void declinedPayment() throws Exception {
        File decline = new File(terminalDir, "decline");
        // With this file present, the stub's failure is expected to surface as error 4 with the
        // text Declined.
        Files.write(decline.toPath(), "4,Declined".getBytes(StandardCharsets.US_ASCII));
        try {
            // A declined payment is expected to leave no slip with its sum.
            assertEquals("Работа команды платежа завершилась ошибкой", send(false, "payment", "10.00"));
            assertTrue(terminal.output(), terminal.output().contains("sbpilot:status:Вернулась ошибка: Ошибка #4 (Declined)"));
            assertFalse(printer.output().contains("Сумма: 10.00"));
        } finally {
            // Deleted in finally, so later tests get approved payments.
            decline.delete();
        }
    }

    @Test
    public void reportsCancelRepeat() throws Exception {
        // Each report, cancel and repeat is checked against the stub's arguments; for example,
        // cancel of 123.45 for check 777 runs the stub with 13 12345 777.
        send(true, "X0");
        assertRun("9 0");
        send(true, "X1");
        assertRun("9 1");
        send(true, "Z");
        assertRun("7");
        send(true, "cancel", "123.45", "777");
        assertRun("13 12345 777");
        send(true, "repeat");
        assertRun("12");
        String printed = printer.output();
        for (String slip : new String[]{"'X-ОТЧЕТ краткий'", "'X-ОТЧЕТ полный'", "'Z-ОТЧЕТ (сверка итогов)'", "'ОТМЕНА (чек 777)','Сумма: 123.45 руб.'"}) {
            assertTrue(slip + " in " + printed, printed.contains(slip));
        }
        // Repeat prints the cancel slip again, so its title must appear at least twice.
        assertTrue(printed, printed.matches("(?s).*'ОТМЕНА \\(чек 777\\)'.*'ОТМЕНА \\(чек 777\\)'.*"));
    }

    private static String send(boolean ok, String command, Object... params) throws Exception {
        // A fresh client per command; ok says whether send is expected to succeed.
        try (CmdProtocolClient client = terminal.client()) {
            assertEquals(command + ": " + client.getReply(), ok, client.send(command, params));
            return client.getReply();
        }
    }

    private static void assertRun(String args) throws Exception {
        String out = terminal.output();
        // Matching the whole line, newline included, keeps 9 0 from matching a longer argument
        // list that starts the same way.
        assertTrue(out, out.contains("sbpilot:log:out: sb_pilot stand-in: " + args + "\n"));
    }
}
