/*
 * Tests the log4j extensions: a rolling file appender that gzips its backups, a filter on the
 * nested context, System.out and System.err redirected into the log, a PrintWriter that logs each
 * line, a helper that configures log4j from a named file, and a SOAP handler that logs client
 * traffic. ListAppender captures events as "LEVEL message" strings so the tests can compare them.
 * Tests that change global state (System streams, system properties, the context class loader)
 * restore it in finally blocks.
 */
package ru.seltevo.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggingTest {

    static class ListAppender extends AppenderSkeleton {
        /**
         * Synchronized, so that appends and reads from different threads do not corrupt the list.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        protected void append(LoggingEvent event) {
            messages.add(event.getLevel() + " " + event.getRenderedMessage());
        }

        public void close() {
        }

        /**
         * Messages are taken already rendered, so no layout is needed.
         */
        public boolean requiresLayout() {
            return false;
        }
    }

    private static ListAppender attach(Logger logger) {
        ListAppender appender = new ListAppender();
        logger.addAppender(appender);
        return appender;
    }

    private static String gunzip(File file) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns no more bytes, then decodes the text as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Test
    public void appenderRollsOverIntoGzipBackups() throws Exception {
        File dir = Files.createTempDirectory("roll").toFile();
        String fileName = new File(dir, "app.log").getPath();
        // Neither backup ends up holding this line.
        Files.write(Paths.get(fileName), "left from an earlier start\n".getBytes()); // a restart starts the file empty
        CompressingRollingFileAppender appender = new CompressingRollingFileAppender();
        appender.setLayout(new PatternLayout("%m%n"));
        appender.setFile(fileName);
        // A 20-byte size limit, with at most two numbered backups, .1.gz and .2.gz.
        appender.setMaxFileSize("20");
        appender.setMaxBackupIndex(2);
        appender.activateOptions();
        Logger logger = Logger.getLogger("roll.test");
        // Without this, messages would also go to the root logger's appenders.
        logger.setAdditivity(false);
        logger.addAppender(appender);
        // Traced: "first message 1\n" is 16 bytes and "second message 2\n" brings the total to 33,
        // at or above 20, so the file rolls to .1.gz. "third message 3\n" (16) and "fourth\n" (7)
        // make 23, so the file rolls again, the old .1 shifting to .2. The live file is left
        // empty.
        for (String message : Arrays.asList("first message 1", "second message 2", "third message 3", "fourth")) {
            logger.info(message);
        }
        // Closing flushes output before the files are read.
        appender.close();
        // a roll follows the event that reaches 20 bytes
        assertEquals("third message 3\nfourth\n", gunzip(new File(fileName + ".1.gz")));
        assertEquals("first message 1\nsecond message 2\n", gunzip(new File(fileName + ".2.gz")));
        // The index stops at 2, so there is no third backup.
        assertFalse(new File(fileName + ".3.gz").exists());
        assertEquals(0, new File(fileName).length());
    }

    @Test
    public void mdcFilterPassesOnlyListedNestedContexts() {
        Logger logger = Logger.getLogger("mdc.test");
        ListAppender appender = attach(logger);
        Log4JMDCFilter filter = new Log4JMDCFilter();
        filter.setKey(NestedContext.KEY);
        // The value is a comma-separated list; "job2" still matches after the space.
        filter.setValue("job1, job2");
        appender.addFilter(filter);

        // An event with no nested context passes the filter.
        logger.info("no context");
        NestedContext.push("job2");
        logger.info("in job2");
        NestedContext.push("other");
        // Dropped even though job2 is lower on the stack, so only the innermost context is
        // compared.
        logger.info("in other");
        NestedContext.pop();
        assertEquals("job2", NestedContext.get());
        // The last pop empties the context, so nothing carries over to later logging on this
        // thread.
        NestedContext.pop();
        assertEquals(Arrays.asList("INFO no context", "INFO in job2"), appender.messages);
    }

    @Test
    public void printStreamsAndWriterGoToTheLog() {
        ListAppender root = attach(Logger.getRootLogger());
        // The original streams are kept so finally can restore them after assignToOutput replaces
        // them.
        PrintStream out = System.out, err = System.err;
        try {
            LoggingPrintStream.assignToOutput();
            System.out.println("to out");
            System.err.println("to err");
        } finally {
            System.setOut(out);
            System.setErr(err);
            Logger.getRootLogger().removeAppender(root);
        }
        ListAppender appender = attach(Logger.getLogger("writer.test"));
        // Logs to writer.test at WARN; System.out is passed to the constructor as well.
        LoggingPrintWriter writer = new LoggingPrintWriter(System.out, Logger.getLogger("writer.test"), Level.WARN);
        writer.print("a");
        // println(1) ends the line begun by print("a"), giving the one message "a1".
        writer.println(1);
        writer.print("b");
        // Text from print("b") is logged as its own message before println("c") logs "c".
        writer.println("c");
        // System.out lines are logged at INFO and System.err lines at ERROR on the root logger.
        assertEquals(Arrays.asList("INFO to out", "ERROR to err"), root.messages);
        assertEquals(Arrays.asList("WARN a1", "WARN b", "WARN c"), appender.messages);
    }

    @Test
    public void log4jHelperConfiguresFromTheNamedFile() throws Exception {
        File dir = Files.createTempDirectory("log4j").toFile();
        File log = new File(dir, "out.log");
        File config = new File(dir, "config.xml");
        // The configuration writes to out.log with the pattern "%p %m%n" and sets the root level
        // to info.
        Files.write(config.toPath(), ("<?xml version=\"1.0\"?><!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">"
                + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<appender name=\"f\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + log.getPath() + "\"/>"
                + "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%p %m%n\"/></layout></appender>"
                + "<root><level value=\"info\"/><appender-ref ref=\"f\"/></root></log4j:configuration>").getBytes(StandardCharsets.UTF_8));
        // The old value is kept so finally can restore or clear it.
        String old = System.getProperty("log4j.configuration");
        System.setProperty("log4j.configuration", config.getPath());
        // a class loader of its own, so that log4j and the helper start unconfigured
        List<URL> urls = new ArrayList<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The parent is the system loader's parent, so classes on the class path are loaded again
        // here, separate from the test's own copies.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            Thread.currentThread().setContextClassLoader(loader);
            // Called by reflection, because the Log4j class from this loader is a different Class
            // from the one the test sees.
            Class.forName(Log4j.class.getName(), true, loader).getMethod("init").invoke(null);
            // The logger "any" comes from the new loader and inherits the configured root.
            Object logger = loader.loadClass(Logger.class.getName()).getMethod("getLogger", String.class).invoke(null, "any");
            logger.getClass().getMethod("info", Object.class).invoke(logger, "configured");
        } finally {
            Thread.currentThread().setContextClassLoader(context);
            if (old == null) {
                System.clearProperty("log4j.configuration");
            } else {
                System.setProperty("log4j.configuration", old);
            }
        }
        // The line in the file shows the configuration was read from the file named in the
        // property.
        assertEquals("INFO configured\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        // The helper's init also set the TransformerFactory system property to the Xalan
        // implementation.
        assertEquals("org.apache.xalan.processor.TransformerFactoryImpl", System.getProperty("javax.xml.transform.TransformerFactory"));
    }

    /**
     * The published service; its service name defaults to the class name plus "Service".
     */
    @WebService(targetNamespace = "http://test.logging/")
    public static class EchoService {
        @WebMethod
        public String echo(String text) {
            return "echo " + text;
        }
    }

    /**
     * A client view of the same port type, matched through the name and namespace.
     */
    @WebService(name = "EchoService", targetNamespace = "http://test.logging/")
    public interface Echo {
        @WebMethod
        String echo(String text);
    }

    @Test
    public void soapHandlerLogsRequestAndResponse() throws Exception {
        int port;
        // Binding to port 0 and closing the socket yields a free port for the endpoint.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/echo";
        Endpoint endpoint = Endpoint.publish(address, new EchoService());
        try {
            // Fetches the WSDL from the running endpoint and names the default service
            // "EchoServiceService".
            Service service = Service.create(new URL(address + "?wsdl"), new QName("http://test.logging/", "EchoServiceService"));
            Echo echo = service.getPort(Echo.class);
            Logger logger = Logger.getLogger("soap.test");
            ListAppender appender = attach(logger);
            List<Handler> chain = new ArrayList<>();
            // The handler receives the service, the logger and the level it logs at.
            chain.add(new LoggingSOAPHandlerClient(service, logger, Level.INFO));
            ((BindingProvider) echo).getBinding().setHandlerChain(chain);
            assertEquals("echo hi", echo.echo("hi"));
            // Three messages: one that starts with the WSDL address and "->", the request holding
            // arg0, and the response holding return.
            assertEquals(3, appender.messages.size());
            assertTrue(appender.messages.get(0), appender.messages.get(0).startsWith("INFO " + address + "?wsdl -> "));
            assertTrue(appender.messages.get(1), appender.messages.get(1).contains("<arg0>hi</arg0>"));
            assertTrue(appender.messages.get(2), appender.messages.get(2).contains("<return>echo hi</return>"));
        } finally {
            // Stopping the endpoint in finally frees the port even when an assertion fails.
            endpoint.stop();
        }
    }
}
