/*
 * Stand-in for the serial cable between the cash server and a fiscal printer: a pseudo-terminal pair made
 * by socat (Debian package socat). The driver opens one end (its portName), a device stand-in the other.
 * The same as: socat pty,raw,echo=0,link=DIR/ttyA pty,raw,echo=0,link=DIR/ttyB
 */
package ru.seltevo.frk.standin;

import java.io.File;

public class PtyPair implements AutoCloseable {

    /** the end the driver opens, and the end the device stand-in opens */
    public final String host, device;
    private final Process socat;

    public PtyPair(File dir) throws Exception {
        host = new File(dir, "ttyA").getPath();
        device = new File(dir, "ttyB").getPath();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (!new File(host).exists() || !new File(device).exists()) {
            if (!socat.isAlive() || System.currentTimeMillis() > end) {
                socat.destroy();
                throw new IllegalStateException("socat made no pty pair in " + dir);
            }
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
    }
}
