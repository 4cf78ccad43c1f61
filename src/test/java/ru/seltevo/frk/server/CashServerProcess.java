/*
 * Launches the cash server in a child JVM for a test and tears it down again. The constructor
 * writes conf/setupfrk.config in a fresh temp folder, picks a port and starts the start command
 * with output in cashserver.out. It then blocks until the port accepts connections. java builds
 * every command line, so start, stop, status and the touch probe share the folder and class path;
 * close runs stop and then waits for the server process to end.
 */
package ru.seltevo.frk.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import ru.seltevo.frk.client.CmdProtocolClient;

/**
 * Starts the cash server as its start script does: a JVM of its own running
 * CmdTcpServer start, with a setupfrk.config folder on the class path, on a free loopback port.
 */
public class CashServerProcess implements AutoCloseable {

    public final File dir;
    public final File out;
    public final int port;
    private final Process process;

    public CashServerProcess(String driver, Map<String, String> settings, String... jvmOptions) throws Exception {
        dir = Files.createTempDirectory("cashserver").toFile();
        out = new File(dir, "cashserver.out");
        // Binding port 0 yields a free port; the probe socket is closed so the server can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // For driver D with portName /dev/x the file reads: driver: D, port: 5000, D: {, four
        // spaces then portName: /dev/x, and }, one per line; values are written unquoted.
        StringBuilder cfg = new StringBuilder("driver: " + driver + "\nport: " + port + "\n" + driver + ": {\n");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            cfg.append("    ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        cfg.append("}\n");
        File conf = new File(dir, "conf");
        conf.mkdir();
        Files.write(new File(conf, "setupfrk.config").toPath(), cfg.toString().getBytes(StandardCharsets.UTF_8));
        // Output goes to a file, so the child never blocks on a full pipe; java merges stderr into
        // it.
        process = java(jvmOptions, "start").redirectOutput(out).start();
        // Waits up to 30 s, retrying every 200 ms; a dead process ends the wait at once, and the
        // error carries its output.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("cash server did not start:\n" + output());
                }
                Thread.sleep(200);
            }
        }
    }

    /** java -cp conf:<test class path> CmdTcpServer command, run in the server's folder */
    public ProcessBuilder java(String[] jvmOptions, String command) {
        // Uses the same java installation as the test JVM.
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(javaBin);
        for (String o : jvmOptions) {
            cmd.add(o);
        }
        cmd.add("-cp");
        // conf is relative to dir, the working folder, which puts the folder holding
        // setupfrk.config on the class path ahead of the test classes.
        cmd.add("conf" + File.pathSeparator + System.getProperty("java.class.path"));
        cmd.add(CmdTcpServer.class.getName());
        cmd.add(command);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    }

    /** testserver.sh --dotouch --drivers<driver> in the server's folder, port linked as link (e.g. /dev/ttyS91) meanwhile: its output */
    public String touch(String driver, String port, String link) throws Exception {
        // The log configuration is copied from the project folder into dir.
        Files.copy(Paths.get("log4j-cashcheck.xml"), new File(dir, "log4j-cashcheck.xml").toPath());
        ProcessBuilder pb = java(new String[] {"-Dfile.encoding=UTF-8"}, "--dotouch");
        // Swaps the main class for TestServer, keeping the options and class path, and adds
        // --drivers with the driver after --dotouch.
        pb.command().set(pb.command().indexOf(CmdTcpServer.class.getName()), TestServer.class.getName());
        pb.command().add("--drivers" + driver);
        File touchOut = new File(dir, "touch.out");
        // The link is made before the probe and deleted in finally; creating it throws if link
        // already exists.
        Files.createSymbolicLink(Paths.get(link), Paths.get(port));
        try {
            Process touch = pb.redirectOutput(touchOut).start();
            // Waits up to 120 s and kills the probe on timeout.
            if (!touch.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) {
                touch.destroyForcibly();
                throw new IllegalStateException("TestServer --dotouch did not end in 120 s");
            }
        } finally {
            Files.delete(Paths.get(link));
        }
        return new String(Files.readAllBytes(touchOut.toPath()), StandardCharsets.UTF_8);
    }

    public CmdProtocolClient client() throws Exception {
        // Each call opens a new connection, which the caller must close.
        CmdProtocolClient client = new CmdProtocolClient("127.0.0.1", port);
        client.connect();
        return client;
    }

    public String output() throws IOException {
        // Empty before the server has written anything.
        return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Override
    public void close() throws Exception {
        // stop runs as its own JVM on the same folder and config; if it hangs, both it and the
        // server are killed.
        Process stop = java(new String[0], "stop").redirectOutput(new File(dir, "stop.out")).start();
        if (!stop.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
            stop.destroyForcibly();
            process.destroyForcibly();
            throw new IllegalStateException("stop did not end in 30 s:\n" + output());
        }
        // The server gets 10 s to exit after stop, then is killed and awaited.
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
