/*
 * Tests VirtualPrinter, the window that follows a server's output text and renders the receipts it
 * finds into a text area. The first test opens the window on a live emulator server's output file
 * through main. It sends a check and a printtext through a protocol client, then polls the text
 * area on the event thread until the closing line appears. The second test stops the printer's
 * Swing timer and calls doTimer by hand, writing one output line in two pieces between calls, so a
 * line split across two reads must still print once complete. Both tests stop the timer through
 * reflection and dispose the window before asserting.
 */
package ru.seltevo.frk.vprinter;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;

/**
 * VirtualPrinter tails the emulator server's output and shows its receipts (needs a display: xvfb-run).
 */
public class VirtualPrinterTest {

    @Test
    public void showsEmulatorReceipts() throws Exception {
        try (CashServerProcess server = new CashServerProcess("ru.seltevo.frk.driver.emu.Driver", Collections.<String, String>emptyMap(), "-Dfile.encoding=UTF-8");
             CmdProtocolClient client = server.client()) {
            // main creates and shows the window itself, so the printer is found afterwards among
            // all frames; the last visible VirtualPrinter wins, and if none is found printer stays
            // null and the lookup below throws.
            VirtualPrinter.main(new String[]{"--encoding=UTF-8", server.out.getPath()});
            VirtualPrinter printer = null;
            for (Frame f : Frame.getFrames()) {
                if (f instanceof VirtualPrinter && f.isVisible()) {
                    printer = (VirtualPrinter) f;
                }
            }
            // as the billing side builds it: keyword groups (tax, document id, check type) and "1000.00;0"
            Check check = new Check(Check.Type.PAYMENT);
            check.addString("Договор 123");
            check.addPayment(new BigDecimal("500.00"), "Абонентская плата", 1);
            check.addPayment(new BigDecimal("250.00"), "Подключение", 1);
            check.setTax(1);
            check.setDocumentId(7);
            check.setPaymentType(0);
            // Payments of 500.00 and 250.00 make a total of 750.00; the client pays 1000.00, so
            // the receipt must show change of 250.00, as the pattern below expects.
            client.send("check", "0", check.makeClientsumma(new BigDecimal("1000.00")), check.getPlines());
            client.send("printtext", "0", "Спасибо!");
            final JTextArea receipts = firstTextArea(printer.getContentPane());
            final String[] text = new String[1];
            // Polls up to 50 times with 200 ms pauses, about 10 s in all, reading the text on the
            // event dispatch thread through invokeAndWait; if the line never appears the loop ends
            // and the assertions fail showing the last text.
            for (int i = 0; i < 50; i++) {
                SwingUtilities.invokeAndWait(() -> text[0] = receipts.getText());
                if (text[0].contains("Спасибо!")) {
                    break;
                }
                Thread.sleep(200);
            }
            // The private timer is stopped through reflection so that no further tick runs while
            // or after the window is disposed.
            Field timer = VirtualPrinter.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(printer)).stop();
            printer.dispose();
            assertTrue(text[0], text[0].contains("ПРОДАЖА"));
            // (?s) lets .* cross line breaks; the pattern needs the total line immediately
            // followed by the cash and change lines, and the closing text followed by at least one
            // space at a line end.
            assertTrue(text[0], text[0].matches("(?s).*\nИТОГ +750\\.00\n наличными +1000\\.00\n сдача +250\\.00\n.*\nСпасибо! +\n.*"));
        }
    }

    @Test
    public void lineWrittenInTwoParts() throws Exception {
        // The temporary file starts empty, so the printer's reader begins at the first byte
        // written below.
        File log = File.createTempFile("cashserver", ".out");
        log.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(log)) {
            final VirtualPrinter printer = new VirtualPrinter(new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8)));
            Field timer = VirtualPrinter.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(printer)).stop();
            // The first piece has no closing quote, parenthesis or newline, so the first tick sees
            // only an incomplete line.
            out.write("driver emulator: printtext('0','".getBytes(StandardCharsets.UTF_8));
            SwingUtilities.invokeAndWait(printer::doTimer);
            out.write("Спасибо!')\n".getBytes(StandardCharsets.UTF_8));
            SwingUtilities.invokeAndWait(printer::doTimer);
            final String[] text = new String[1];
            SwingUtilities.invokeAndWait(() -> text[0] = firstTextArea(printer.getContentPane()).getText());
            printer.dispose();
            // The area must begin with the whole text followed by a space, showing that both
            // pieces were joined into one printed line.
            assertTrue(text[0], text[0].startsWith("Спасибо! "));
        }
    }

    /**
     * Depth-first search through nested containers that returns the first JTextArea in component
     * order, or null when there is none.
     */
    private static JTextArea firstTextArea(Container c) {
        for (Component child : c.getComponents()) {
            JTextArea found = child instanceof JTextArea ? (JTextArea) child : child instanceof Container ? firstTextArea((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
