/*
 * Starts Boot in a separate JVM on a fresh working folder. It checks that Boot brings up the
 * command TCP server with the emulator driver, that the server answers a name request, and that it
 * stops with exit code 0. The folder gets lib/ with links to the test's jars, classes/ linked to
 * the compiled classes, boot/ with copies of only the bootstrap classes, and conf/ with the server
 * config.
 */
package ru.seltevo.common.bootstrap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CmdTcpServer;

/**
 * Boot starts the cash server from lib/ and classes/ of the working folder, with only Boot and conf/ on -cp.
 */
public class BootTest {

    @Test
    public void bootStartsTheServer() throws Exception {
        File dir = Files.createTempDirectory("boot").toFile();
        File lib = new File(dir, "lib");
        lib.mkdir();
        // Each jar on the test classpath is linked into lib/ under its own file name; directories
        // on the classpath are skipped.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            if (f.isFile() && f.getName().endsWith(".jar")) {
                Files.createSymbolicLink(new File(lib, f.getName()).toPath(), f.toPath());
            }
        }
        // classes/ points at the location the server class was loaded from.
        File classes = new File(CmdTcpServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createSymbolicLink(new File(dir, "classes").toPath(), classes.toPath());
        Path boot = dir.toPath().resolve("boot/ru/seltevo/common/bootstrap");
        Files.createDirectories(boot);
        // Only the bootstrap package is copied into boot/. Together with conf/, it forms the
        // child's whole -cp.
        for (File c : new File(classes, "ru/seltevo/common/bootstrap").listFiles()) {
            Files.copy(c.toPath(), boot.resolve(c.getName()));
        }
        int port;
        // Port 0 lets the OS pick a free port; the port number is read, and the socket is released
        // so the server can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        new File(dir, "conf").mkdir();
        Files.write(new File(dir, "conf/setupfrk.config").toPath(),
                ("driver: ru.seltevo.frk.driver.emu.Driver\nport: " + port + "\n").getBytes(StandardCharsets.UTF_8));

        // Server output and errors both go to cashserver.out, which is shown if the server never
        // answers.
        Process server = boot(dir, "start").redirectOutput(new File(dir, "cashserver.out")).start();
        try {
            // The loop makes up to 151 tries, 200 ms apart, about 30 s in all. An IOException
            // means the server is not listening yet. A wrong reply fails at once, because the
            // AssertionError is not caught here.
            for (int i = 0; ; i++) {
                try (CmdProtocolClient client = new CmdProtocolClient("127.0.0.1", port)) {
                    client.connect();
                    client.send("name", "0");
                    assertEquals("driver-emulator", client.getReply());
                    break;
                } catch (java.io.IOException e) {
                    // A server process that has exited ends the wait early.
                    if (i == 150 || !server.isAlive()) {
                        throw new AssertionError(new String(Files.readAllBytes(new File(dir, "cashserver.out").toPath())), e);
                    }
                    Thread.sleep(200);
                }
            }
        } finally {
            // stop runs even after a failure, so the server is not left running; if stop hangs,
            // both processes are killed.
            Process stop = boot(dir, "stop").redirectOutput(new File(dir, "stop.out")).start();
            if (!stop.waitFor(30, TimeUnit.SECONDS)) {
                stop.destroyForcibly();
                server.destroyForcibly();
                throw new AssertionError("stop did not end in 30 s");
            }
            if (!server.waitFor(10, TimeUnit.SECONDS)) {
                server.destroyForcibly().waitFor();
            }
        }
        // 0 is the exit code expected from the server once stop has ended it.
        assertEquals(0, server.exitValue());
    }

    private static ProcessBuilder boot(File dir, String command) {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", "boot" + File.pathSeparator + "conf", Boot.class.getName(),
                CmdTcpServer.class.getName(), command).directory(dir).redirectErrorStream(true);
    }
}
