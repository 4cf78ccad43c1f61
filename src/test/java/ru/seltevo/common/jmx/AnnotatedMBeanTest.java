/*
 * Tests the annotation-driven JMX adapter: a plain object with annotated members is registered
 * with the platform MBean server, then read, written and invoked by name with string values.
 * Counter shows the member shapes the adapter handles: a getter with a setter, a same-named reader
 * and writer, a public field, a void method without arguments, and an operation. The second test
 * calls the adapter's JMX attribute-list methods directly, without registering it.
 */
package ru.seltevo.common.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

import org.junit.Test;

public class AnnotatedMBeanTest {

    public static class Counter {
        private int limit = 5;
        private int level;
        private int touched;

        /**
         * Only the getter is annotated, yet the info shows limit as writable, so the setter is
         * found from the getter.
         */
        @MBeanAttribute(description = "upper limit")
        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        /**
         * level() and level(int) together form the attribute "level", and without a description
         * the info shows its name.
         */
        @MBeanAttribute
        public int level() {
            return level;
        }

        @MBeanAttribute
        public void level(int level) {
            this.level = level;
        }

        /**
         * A void method without arguments; the info below shows it is not an attribute.
         */
        @MBeanAttribute
        public void touch() {
            touched++;
        }

        @MBeanAttribute
        public String mode = "a";

        @MBeanOperation(description = "resets the limit")
        public String reset() {
            limit = 0;
            return "done";
        }
    }

    @Test
    public void annotatedBeanIsReadWrittenAndInvokedThroughThePlatformServer() throws Exception {
        Counter counter = new Counter();
        // The name is built from the package and the simple class name.
        ObjectName name = AnnotatedMBean.register(counter);
        try {
            String n = name.toString();
            assertEquals("ru.seltevo.common.jmx:type=Counter", n);
            // mbeanGet and mbeanSet take and return values as strings, converting "9" to the int 9
            // and returning the new value.
            assertEquals("5", AnnotatedMBean.mbeanGet(n, "limit"));
            assertEquals("9", AnnotatedMBean.mbeanSet(n, "limit", "9"));
            assertEquals("7", AnnotatedMBean.mbeanSet(n, "level", "7"));
            assertEquals("b", AnnotatedMBean.mbeanSet(n, "mode", "b"));
            // The operation changes the very object that was registered, as counter.limit shows.
            assertEquals("done", AnnotatedMBean.mbeanInvoke(n, "reset"));
            assertEquals(0, counter.limit);

            String info = AnnotatedMBean.mbeanInfo(n);
            // The info line holds two leading spaces, the name, two tabs, the type, the current
            // value (0 after reset), "writable, " and the description.
            assertTrue(info, info.contains("  limit\t\tint\t0\twritable, upper limit"));
            assertTrue(info, info.contains("  level\t\tint\t7\twritable, level"));
            // a void method without arguments is no attribute, and reading the info calls nothing
            assertFalse(info, info.contains("touch"));
            assertEquals(0, counter.touched);
        } finally {
            // Unregistering in finally matters because the platform server refuses a second
            // registration under the same name.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
    }

    @Test
    public void attributeListsHoldOnlyWhatWasAskedForAndSet() throws Exception {
        AnnotatedMBean mbean = AnnotatedMBean.newInstance(new Counter());
        AttributeList read = mbean.getAttributes(new String[] { "limit" });
        assertEquals(1, read.size());
        // At this level the value comes back as an Integer 5, not as a string.
        assertEquals(5, read.asList().get(0).getValue());
        AttributeList set = new AttributeList();
        set.add(new Attribute("limit", 9));
        set.add(new Attribute("missing", 1));
        // The unknown "missing" is left out of the result, which lists only limit.
        assertEquals(Arrays.asList(new Attribute("limit", 9)), mbean.setAttributes(set).asList());
    }
}
