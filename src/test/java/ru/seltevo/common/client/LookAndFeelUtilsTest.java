/*
 * Runs LookAndFeelUtils.main in a child JVM started from this JVM's own java.home with the test
 * class path. The child's merged output and errors go to a temporary file, and the test passes
 * only if the child ends within 60 seconds, exits with 0 and prints nothing.
 */
package ru.seltevo.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LookAndFeelUtilsTest
{
    /**
     * main applies every registered look and feel in its own JVM, with the options the README gives.
     */
    @Test
    public void mainAppliesEveryLookAndFeel() throws Exception
    {
        // The --add-exports options make the GTK and Motif look-and-feel packages of java.desktop
        // accessible to class-path code.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "--add-exports", "java.desktop/com.sun.java.swing.plaf.gtk=ALL-UNNAMED",
            "--add-exports", "java.desktop/com.sun.java.swing.plaf.motif=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path"), LookAndFeelUtils.class.getName()));
        File output = File.createTempFile("laf", ".txt");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        try
        {
            // waitFor returns false on timeout, which fails here before exitValue is called, since
            // exitValue throws while the process is still running.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
            assertEquals(text, 0, process.exitValue());
            assertEquals("", text);
        }
        finally
        {
            process.destroyForcibly();
            output.delete();
        }
    }
}
