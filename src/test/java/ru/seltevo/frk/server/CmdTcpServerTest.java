/*
 * Tests the cash server end to end with the emulator driver. One test runs the status command
 * beside a live server and checks that nothing listens after stop. The other sends each protocol
 * command through one client, comparing replies and the emulator's output log. assertReply
 * requires success and an exact reply.
 */
package ru.seltevo.frk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.seltevo.frk.client.CmdProtocolClient;

/**
 * The cash server with the emulator driver: start/status/stop, and every command through CmdProtocolClient.
 */
public class CmdTcpServerTest {

    static final String EMU = "ru.seltevo.frk.driver.emu.Driver";

    @Test
    public void startStatusStop() throws Exception {
        // Not in try-with-resources, because the object is still needed after close to read its
        // output and port.
        CashServerProcess server = new CashServerProcess(EMU, Collections.<String, String>emptyMap());
        try {
            File statusOut = new File(server.dir, "status.out");
            // status runs as its own JVM in the server's folder, so it reads the same config.
            Process statusProcess = server.java(new String[0], "status").redirectOutput(statusOut).start();
            if (!statusProcess.waitFor(30, TimeUnit.SECONDS)) {
                statusProcess.destroyForcibly();
                fail("status did not end in 30 s");
            }
            assertEquals(0, statusProcess.exitValue());
            String status = new String(Files.readAllBytes(statusOut.toPath()), StandardCharsets.UTF_8);
            assertTrue(status, status.contains("CmdTcpServer v "));
            assertTrue(status, status.contains("\ndevice driver: " + EMU + "@"));
            assertTrue(status, status.contains("\ndevice status: good (:"));
            assertTrue(status, status.contains("\tuptime: "));
            assertTrue(status, status.contains("\nmemory total: "));
        } finally {
            server.close();
        }
        // The emulator logs #shutdown() when the server stops it.
        assertTrue(server.output(), server.output().contains("driver emulator: #shutdown()"));
        // A connection after stop must be refused.
        try (Socket s = new Socket("127.0.0.1", server.port)) {
            fail("server still listens after stop");
        } catch (IOException e) {
            // stopped
        }
    }

    @Test
    public void emulatorCommands() throws Exception {
        try (CashServerProcess server = new CashServerProcess(EMU, Collections.<String, String>emptyMap(), "-Dfile.encoding=UTF-8");
             CmdProtocolClient client = server.client()) {
            // A newline inside one parameter comes out as two printtext lines, as the log shows.
            assertTrue(client.send("printtext", "0", "Строка 1\nСтрока 2", "!CUT%)"));
            assertNull(client.getReply());
            assertTrue(server.output(), server.output().contains("driver emulator: printtext('0','Строка 1','Строка 2','!CUT%)')"));
            assertReply(client, "driver-emulator", "name", "0");
            assertReply(client, "Состояние: OK", "status", "0");
            for (String cmd : new String[]{"buzzer", "xreport", "divreport", "zreport", "openday", "repeatcheck", "continueprint", "cancelcheck"}) {
                assertReply(client, null, cmd, "0");
            }
            // Paid 1000.00 for 500.00 + 250.00, so the change is 250.00.
            assertReply(client, "250.00", "check", "0", "1000.00", "STRING", "Договор 123", "", "500.00", "Абонентская плата", "1", "250.00", "Подключение", "1");
            assertReply(client, "?", "checkreturn", "0", "750.00", "750.00", "Абонентская плата", "1");
            assertReply(client, "123456789.0", "returnscheck", "1", "750.00", "Абонентская плата", "123");
            assertReply(client, "123456789.0", "closecheck_fix", "750.00", "");
            assertReply(client, "emulator ;)", "purecommand", "00", "");

            // 100 against 750.00 is refused, with the amounts quoted as sent.
            assertFalse(client.send("check", "0", "100", "750.00", "Абонентская плата", "1"));
            assertEquals("Денег внесено (100) меньше суммы чека (750.00)", client.getReply());
            try {
                // An unknown command gets no status line, and the client throws IOException on the
                // missing status.
                client.send("nosuchcommand", "0");
                fail("an unknown command ends the connection");
            } catch (IOException e) {
                assertEquals("send: protocol error - unknown reply result status <null>", e.getMessage());
            }
            // the driver's lifecycle is no command: shutdown ends the connection as an unknown command does
            try (CmdProtocolClient other = server.client()) {
                // A second connection, since the first ended; shutdown must not reach the driver,
                // so the log must lack #shutdown().
                other.send("shutdown");
                fail("shutdown is no command");
            } catch (IOException e) {
                assertFalse(server.output(), server.output().contains("#shutdown()"));
            }
        }
    }

    /**
     * Shows the reply when send fails, then compares the reply exactly, null included.
     */
    private static void assertReply(CmdProtocolClient client, String reply, String command, Object... params) throws IOException {
        assertTrue(command + ": " + client.getReply(), client.send(command, params));
        assertEquals(command, reply, client.getReply());
    }
}
