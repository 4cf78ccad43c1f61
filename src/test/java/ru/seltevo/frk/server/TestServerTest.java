/*
 * Starts an emulator-backed cash server, then launches a second JVM from that server's own command
 * line, with the TCP server's main class swapped for TestServer, to run its diagnostics and its
 * touch pass. The touch pass is limited to the emulator driver. The diagnostics' stdout goes to a
 * file, which is read once the process exits or after two minutes. Each expected milestone text is
 * then asserted in that file. The server's own output is checked last for the printtext call that
 * reached the emulator.
 */
package ru.seltevo.frk.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * testserver.sh --dotest --dotouch against a running emulator server (RXTX native from librxtx-java).
 */
public class TestServerTest {

    @Test
    public void diagnosticsRunToTheEnd() throws Exception {
        try (CashServerProcess server = new CashServerProcess("ru.seltevo.frk.driver.emu.Driver", Collections.<String, String>emptyMap(), "-Dfile.encoding=UTF-8")) {
            // The logging configuration is copied from the project directory into the server's
            // directory before the diagnostics start.
            Files.copy(Paths.get("log4j-cashcheck.xml"), new File(server.dir, "log4j-cashcheck.xml").toPath());
            File out = new File(server.dir, "testserver.out");
            ProcessBuilder pb = server.java(new String[]{"-Dfile.encoding=UTF-8"}, "--dotest");
            List<String> cmd = pb.command();
            // server.java builds the command that runs CmdTcpServer; replacing that one entry
            // keeps the same JVM options and classpath for TestServer. If the class name is
            // absent, indexOf gives -1 and set throws.
            cmd.set(cmd.indexOf(CmdTcpServer.class.getName()), TestServer.class.getName());
            cmd.add("--dotouch");
            // the serial drivers' touch probes every port at every speed: touch the emulator alone
            cmd.add("--driversru.seltevo.frk.driver.emu.Driver");
            Process p = pb.redirectOutput(out).start();
            // waitFor returns false when the process is still running after 120 s; it is then
            // killed, so the log is still read and the assertions show how far it got.
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
            String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            // Each assertion passes the whole log as its message, so a failure prints everything
            // the diagnostics wrote.
            assertTrue(log, log.contains("nativeGetVersion="));
            assertTrue(log, log.contains("DRIVERS TOUCH"));
            assertTrue(log, log.contains("emulator is always ready"));
            assertTrue(log, log.contains("driver(s) skiped"));
            assertTrue(log, log.contains("getted device name: 'driver-emulator'"));
            assertTrue(log, log.contains("OK, result=true, reply=driver-emulator"));
            assertTrue(log, log.contains("status: CmdTcpServer v "));
            assertTrue(log, log.contains("TEST COMPLETED. THE END."));
            // server.output() is the server process's own output, separate from the diagnostics
            // log read above.
            assertTrue(server.output(), server.output().contains("driver emulator: printtext('0','тесттест"));
        }
    }
}
