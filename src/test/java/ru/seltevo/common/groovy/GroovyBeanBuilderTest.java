/*
 * Tests that a Groovy configuration script builds beans: names mapped to a class are instantiated
 * and filled from the script, and initial variables are preset. A block form sets properties, a
 * named-argument call sets properties from its map, and a call with one positional argument uses
 * the matching constructor. The static creation counter shows how many beans were built.
 */
package ru.seltevo.common.groovy;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import groovy.util.ConfigObject;
import org.junit.Test;

public class GroovyBeanBuilderTest {

    public static class Server {
        /**
         * Counts every construction; the String constructor delegates through this(), so it counts
         * as well. The counter is never reset, so the final check of 3 holds only if nothing else
         * in the same class loader creates Server.
         */
        static final AtomicInteger created = new AtomicInteger();
        private String name;
        private int port;

        public Server() {
            created.incrementAndGet();
        }

        public Server(String name) {
            this();
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

    @Test
    public void scriptDefinesBeansAndRunsEachBodyOnce() throws Exception {
        // Three definition forms: a block setting port and name, a call with a named port
        // argument, and a call with a computed string argument nested inside the settings block.
        String script = "server {\n  port = 8080\n  name = \"main\"\n}\n"
                + "backup(port: 8081)\n"
                + "settings {\n  cache(\"cache-\" + 1)\n}\n";
        // Each mapped name tells the builder which class to create for that script name, and
        // settings starts out bound to "preset".
        GroovyBeanBuilder builder = new GroovyBeanBuilder()
                .setMappedClass("server", Server.class)
                .setMappedClass("backup", Server.class)
                .setMappedClass("cache", Server.class)
                .setInitialVariable("settings", "preset");
        ConfigObject config = builder.load(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));

        Server server = (Server) config.get("server");
        assertEquals("main", server.getName());
        assertEquals(8080, server.getPort());
        assertEquals(8081, ((Server) config.get("backup")).getPort());
        // "cache-" + 1 is evaluated to "cache-1" and lands in the name, so the single argument
        // went to the Server(String) constructor.
        assertEquals("cache-1", ((Server) config.get("cache")).getName());
        // The settings block leaves the preset value in place instead of replacing it.
        assertEquals("preset", config.get("settings"));
        // One Server each for server, backup and cache, so each body ran only once.
        assertEquals(3, Server.created.get());
    }
}
