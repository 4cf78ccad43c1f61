/*
 * Runs the cash server with the fop driver in a separate JVM for each test and drives it over the
 * command protocol, checking replies and waiting for printed PDFs to appear. start packs the fop
 * config and font into a temporary jar, then launches CashServerProcess with printer, xsl, jobName
 * and method settings. send and assertError wrap client.send for the success and failure paths.
 * Each test uses its own job name, so awaitPdfs counts only that test's files.
 */
package ru.seltevo.frk.driver.fop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;

/**
 * The cash server with the fop driver printing on the CUPS queue PDF (cups-pdf writes to ~/PDF). FOUtils reads its
 * config and font from a jar, as the program runs: the test packs them into one and appends it to the server's boot
 * class path, ahead of the classes folder.
 */
public class DriverTest {

    @Test
    public void method1() throws Exception {
        // The nanoTime suffix makes the job name unique per run, so PDFs left by earlier runs do
        // not pass awaitPdfs' name filter.
        String job = "fopcheck" + System.nanoTime();
        try (CashServerProcess server = start("1", job); CmdProtocolClient client = server.client()) {
            // Before any check has been printed, repeatcheck is expected to be refused.
            assertError(client, "repeatcheck", "Повтор чека делается после чека", "0");
            // Paid 1000.00 against one item of 750.00, so the reply is the change: 1000.00 -
            // 750.00 = 250.00; the STRING, text and empty parameters are sent ahead of the item.
            assertEquals("250.00", send(client, "check", "0", "1000.00", "STRING", "Договор 123", "", "750.00", "Абонентская плата", "1"));
            awaitPdfs(job, 1);
            // After a printed check, repeatcheck succeeds and adds a second PDF of the same job.
            send(client, "repeatcheck", "0");
            awaitPdfs(job, 2);
            // 100 paid for 750.00 is refused, with both amounts quoted as they were sent.
            assertError(client, "check", "Денег внесено (100) меньше суммы чека (750.00)", "0", "100", "750.00", "Абонентская плата", "1");

            assertEquals("PDF", send(client, "name", "0"));
            assertTrue(send(client, "status", "0").startsWith("Атрибуты:\n"));
            assertNull(send(client, "buzzer", "0"));
            assertError(client, "printtext", "команда не реализована в драйвере", "0", "текст");
            // After the refused check, repeatcheck is refused again, even though a check was
            // printed earlier in the session.
            assertError(client, "repeatcheck", "Повтор чека делается после чека", "0");
        }
    }

    @Test
    public void method2() throws Exception {
        String job = "fopcheck" + System.nanoTime();
        try (CashServerProcess server = start("2", job); CmdProtocolClient client = server.client()) {
            // Exact payment with method 2: 750.00 paid for 750.00 gives 0.00 change.
            assertEquals("0.00", send(client, "check", "0", "750.00", "750.00", "Абонентская плата", "1"));
            awaitPdfs(job, 1);
        }
    }

    private static CashServerProcess start(String method, String job) throws Exception {
        // A fresh temp jar for each start; entries whose names end in a slash are directory
        // entries and get no data.
        File jar = File.createTempFile("fop-resources", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[]{"fop-conf/", "fop-conf/fop.xconf", "ru/", "ru/seltevo/", "ru/seltevo/fonts/", "ru/seltevo/fonts/DejaVuSansMono.ttf"}) {
                out.putNextEntry(new JarEntry(name));
                if (!name.endsWith("/")) {
                    // Each file entry is copied from the test class path under the same name.
                    try (InputStream in = DriverTest.class.getResourceAsStream("/" + name)) {
                        byte[] b = new byte[8192];
                        // Copies in 8192-byte chunks until read returns -1 at the end of the
                        // stream.
                        for (int n; (n = in.read(b)) > 0; ) {
                            out.write(b, 0, n);
                        }
                    }
                }
            }
        }
        Map<String, String> settings = new HashMap<>();
        settings.put("printer", "PDF");
        settings.put("xsl", new File("conf/check.xsl").getAbsolutePath());
        settings.put("jobName", job);
        settings.put("method", method);
        // -Xbootclasspath/a appends the jar to the boot class path of the server JVM.
        return new CashServerProcess(Driver.class.getName(), settings, "-Xbootclasspath/a:" + jar, "-Dfile.encoding=UTF-8");
    }

    /** waits for count PDFs of the job (the text is drawn as shapes, so it is not read back) in cups-pdf's output folder */
    private static void awaitPdfs(String job, int count) throws Exception {
        File dir = new File(System.getProperty("user.home"), "PDF");
        // Polls up to 60 times at 500 ms, about 30 s, for exactly count matching files; more than
        // count also keeps the loop going and ends in the error.
        for (int i = 0; i < 60; i++) {
            // listFiles gives null while the folder does not exist, which counts as not found yet.
            File[] pdfs = dir.listFiles((d, name) -> name.startsWith(job) && name.endsWith(".pdf"));
            if (pdfs != null && pdfs.length == count) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no PDF number " + count + " of " + job + " in " + dir);
    }

    private static String send(CmdProtocolClient client, String command, Object... params) throws Exception {
        // The failure message carries the server's reply, which holds its error text.
        assertTrue(command + ": " + client.getReply(), client.send(command, params));
        return client.getReply();
    }

    private static void assertError(CmdProtocolClient client, String command, String reply, Object... params) throws Exception {
        // The command must be refused and its reply must only begin with the expected text, so any
        // trailing detail may vary.
        assertFalse(command, client.send(command, params));
        assertTrue(client.getReply(), client.getReply().startsWith(reply));
    }
}
