/*
 * Exposes an arbitrary object as a JMX dynamic MBean by reflecting over its methods and public
 * fields that carry the MBeanOperation and MBeanAttribute annotations. It also offers static
 * helpers that register such beans and that read, set, invoke and dump MBeans on the platform
 * server by ObjectName string. newInstance builds sorted maps of attribute and operation entries.
 * The instance then serves getAttribute, setAttribute, invoke and getMBeanInfo by looking up those
 * maps and calling through reflection. registerBean calls newInstance, derives an ObjectName from
 * the class's package and simple name, and registers the result.
 */
package ru.seltevo.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class AnnotatedMBean implements DynamicMBean {

    private static final Logger log = Logger.getLogger(AnnotatedMBean.class);

    final private Object bean;
    /**
     * Keyed by attribute name. Iteration follows the map's key order, so getMBeanInfo lists
     * attributes sorted by name when the map comes from newInstance.
     */
    final private SortedMap<String, AttributeEntry> attributes;
    /**
     * Keyed by bare method name, so overloaded annotated methods share one key and the one put
     * last in newInstance replaces the others.
     */
    final private SortedMap<String, OperationEntry> operations;

    /**
     * Pairs an annotated method with its annotation description; the MBeanOperationInfo
     * constructor used reads the parameter list and return type from the Method itself.
     */
    static class OperationEntry {
        Method method;
        String description;

        public MBeanOperationInfo toMBeanOperationInfo() {
            return new MBeanOperationInfo(description, method);
        }
    }

    /**
     * Collects the accessors found for one attribute name across the passes in newInstance. Any of
     * getter, setter and field may be null, and reads and writes prefer the method over the field.
     */
    static class AttributeEntry {

        String name;
        Method getter, setter;
        Field field;
        String description;

        /**
         * Writes through the setter when one exists, else straight to the field. Any reflection
         * failure, including an exception thrown by the setter itself, surfaces as
         * ReflectionException, and an entry with neither accessor gives
         * AttributeNotFoundException.
         */
        public void setValue(Object bean, Object value) throws ReflectionException, AttributeNotFoundException {
            if (setter != null) {
                try {
                    setter.invoke(bean, value);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                } catch (InvocationTargetException e) {
                    throw new ReflectionException(e);
                }
            } else if (field != null) {
                try {
                    field.set(bean, value);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                }
            } else
                throw new AttributeNotFoundException("Set attribute not supported for " + name);
        }

        /**
         * Mirrors setValue: the getter first, then the field, else AttributeNotFoundException
         * carrying just the name.
         */
        public Object getValue(Object bean) throws AttributeNotFoundException, ReflectionException {
            if (getter != null) {
                try {
                    return getter.invoke(bean);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                } catch (InvocationTargetException e) {
                    throw new ReflectionException(e);
                }
            } else if (field != null) {
                try {
                    return field.get(bean);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                }
            } else
                throw new AttributeNotFoundException(name);
        }

        /**
         * Takes the type from the first accessor present, in the order getter, field, setter
         * parameter. Every attribute is declared readable. Writable means a setter exists or the
         * field is not final, and the is-getter flag follows the getter's name prefix. A blank
         * description is replaced by the attribute name.
         */
        public MBeanAttributeInfo toMBeanAttributeInfo() {
            Class type;
            if (getter != null)
                type = getter.getReturnType();
            else if (field != null)
                type = field.getType();
            else
                type = setter.getParameterTypes()[0];
            boolean writable = setter != null || (field != null && (field.getModifiers() & Modifier.FINAL) == 0);
            return new MBeanAttributeInfo(name, type.getName(), Utils.notEmptyString(description) ? description : name, true, writable, getter != null && getter.getName().startsWith("is"));
        }

    }


    /**
     * Stores the maps as given, without copying; registerBean reads their sizes directly to decide
     * whether to register.
     */
    public AnnotatedMBean(Object bean, SortedMap<String, AttributeEntry> attributes, SortedMap<String, OperationEntry> operations) {
        this.bean = bean;
        this.attributes = attributes;
        this.operations = operations;
    }


    /**
     * Builds the entries in three passes. The first takes annotated methods, the second takes
     * unannotated public methods of the bean's class that complete an already-known attribute, and
     * the third takes annotated public fields. A method carrying MBeanOperation becomes an
     * operation and is never also considered as an attribute.
     */
    public static AnnotatedMBean newInstance(Object bean) {
        Class beanClass = bean.getClass();
        SortedMap<String, AttributeEntry> attributes = new TreeMap<String, AttributeEntry>();
        SortedMap<String, OperationEntry> operations = new TreeMap<String, OperationEntry>();

        // The insertion-ordered set collapses equal Methods returned at several levels while
        // keeping the order seen: a class's interface methods come before its own public methods,
        // and a subclass comes before its superclass.
        Set<Method> classMethods = Collections.newSetFromMap(new LinkedHashMap<Method, Boolean>());

        Class clazz = beanClass;
        // Walking the superclass chain matters because Method objects with different declaring
        // classes are not equal. An annotation on an interface or superclass method is therefore
        // seen even when the bean's class overrides that method without the annotation.
        while (clazz != null && !clazz.equals(Object.class)) {
            Class[] beanInterfaces = clazz.getInterfaces();
            for (Class iface : beanInterfaces)
                classMethods.addAll(Arrays.asList(iface.getMethods()));
            classMethods.addAll(Arrays.asList(clazz.getMethods()));
            clazz = clazz.getSuperclass();
        }

        for (Method method : classMethods) {
            MBeanOperation operationAnnotation = method.getAnnotation(MBeanOperation.class);
            if (operationAnnotation != null) {
                OperationEntry operation = new OperationEntry();
                operation.method = method;
                operation.description = operationAnnotation.description();
                // put replaces, so when several annotated methods share a name, the one met last
                // in set order wins.
                operations.put(method.getName(), operation);
                continue;
            }

            MBeanAttribute attributeAnnotation = method.getAnnotation(MBeanAttribute.class);
            if (attributeAnnotation != null) {
                boolean getter = false, setter = false;
                String methodName = method.getName();
                // Name rules are tried in order. getMaxSize becomes the getter of maxSize, and
                // isEnabled becomes the getter of enabled. Any other non-void no-argument method
                // is a getter under its own name, so size stays size. setMaxSize becomes the
                // setter of maxSize whatever its parameter count, and any other void one-argument
                // method is a setter under its own name.
                if (methodName.startsWith("get") && methodName.length() > 3 && Character.isUpperCase(methodName.codePointAt(3)) && method.getParameterTypes().length == 0) {
                    methodName = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
                    getter = true;
                } else if (methodName.startsWith("is") && Character.isUpperCase(methodName.codePointAt(2)) && method.getParameterTypes().length == 0) {
                    methodName = methodName.substring(2, 3).toLowerCase() + methodName.substring(3);
                    getter = true;
                } else if (method.getReturnType() != void.class && method.getParameterTypes().length == 0) {
                    getter = true;
                } else if (methodName.startsWith("set") && methodName.length() > 3 && Character.isUpperCase(methodName.codePointAt(3))) {
                    methodName = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
                    setter = true;
                } else if (method.getReturnType() == void.class && method.getParameterTypes().length == 1) {
                    setter = true;
                }

                // Anything else, such as a void method with two parameters, is dropped without
                // notice.
                if (!getter && !setter)
                    continue;

                // Getter and setter of one attribute meet here under the derived name: with
                // getMaxSize and setMaxSize both annotated, both land on the maxSize entry.
                AttributeEntry attribute = attributes.get(methodName);
                if (attribute == null) {
                    attribute = new AttributeEntry();
                    attribute.name = methodName;
                    attributes.put(methodName, attribute);
                }
                if (getter)
                    attribute.getter = method;
                else
                    attribute.setter = method;
                // The first non-blank annotation description met is kept; later ones for the same
                // attribute do not replace it.
                if (Utils.isBlankString(attribute.description))
                    attribute.description = attributeAnnotation.description();
            }
        }

        // Applies the same name rules to every public method of the bean's own class, annotated or
        // not, but only to fill names already found. Annotating just getMaxSize therefore also
        // picks up a plain setMaxSize and makes maxSize writable. Assignments here overwrite those
        // of the first pass, so the bean class's most specific public method takes the role.
        for (Method method : beanClass.getMethods()) {
            boolean getter = false, setter = false;
            String methodName = method.getName();
            // As in the annotated pass, a getter must take no parameters.
            if (methodName.startsWith("get") && methodName.length() > 3 && Character.isUpperCase(methodName.codePointAt(3)) && method.getParameterTypes().length == 0) {
                methodName = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
                getter = true;
            } else if (methodName.startsWith("is") && Character.isUpperCase(methodName.codePointAt(2)) && method.getParameterTypes().length == 0) {
                methodName = methodName.substring(2, 3).toLowerCase() + methodName.substring(3);
                getter = true;
            }
            else if (method.getReturnType() != void.class && method.getParameterTypes().length == 0) {
                getter = true;
            }

            else if (methodName.startsWith("set") && methodName.length() > 3 && Character.isUpperCase(methodName.codePointAt(3))) {
                methodName = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
                setter = true;
            } else if (method.getReturnType() == void.class && method.getParameterTypes().length == 1) {
                setter = true;
            }

            if (!getter && !setter)
                continue;

            AttributeEntry attribute = attributes.get(methodName);
            // Unknown names are skipped, so unannotated accessors never create attributes on their
            // own.
            if (attribute == null)
                continue;
            if (getter)
                attribute.getter = method;
            else
                attribute.setter = method;
        }


        // Only public fields, inherited ones included, are considered. A field whose name matches
        // a method-derived attribute joins that entry, where the getter and setter still take
        // precedence when reading and writing.
        for (Field field : beanClass.getFields()) {
            MBeanAttribute annotation = field.getAnnotation(MBeanAttribute.class);
            if (annotation != null) {
                AttributeEntry attribute = attributes.get(field.getName());
                if (attribute == null) {
                    attribute = new AttributeEntry();
                    attribute.name = field.getName();
                    attributes.put(field.getName(), attribute);
                }
                attribute.field = field;
                if (Utils.isBlankString(attribute.description))
                    attribute.description = annotation.description();
            }
        }

        return new AnnotatedMBean(bean, attributes, operations);
    }


    /**
     * Uses the platform server with unique naming, so a second bean of the same class gets a
     * numbered name instead of failing.
     */
    public static ObjectName register(Object bean) {
        return register(ManagementFactory.getPlatformMBeanServer(), bean);
    }

    /**
     * With extra key properties the name is used once: a clash is not retried, registerBean logs
     * it, and null is returned.
     */
    public static ObjectName register(Object bean, String extName) {
        return registerBean(ManagementFactory.getPlatformMBeanServer(), bean, extName, false);
    }

    public static ObjectName register(MBeanServer mbeanServer, Object bean) {
        return registerBean(mbeanServer, bean, null, true);
    }

    /**
     * Returns the registered ObjectName, or null when the bean has nothing to expose, when every
     * numbered name is taken, or when any step throws, in which case the error is logged. For
     * example, class p.q.Cache with extName id=1 yields p.q:type=Cache,id=1.
     */
    private static ObjectName registerBean(MBeanServer mbeanServer, Object bean, String extName, boolean unique) {
        try {
            AnnotatedMBean dynamicMBean = AnnotatedMBean.newInstance(bean);
            if (dynamicMBean.attributes.size() == 0 && dynamicMBean.operations.size() == 0)
                return null;
            Class beanClass = bean.getClass();
            String packageName = beanClass.getPackage().getName();

            String beanName;
            // A blank simple name occurs for anonymous classes; the binary name minus the package
            // prefix and its dot is used instead, so p.q.Outer$1 yields type=Outer$1.
            if (Utils.isBlankString(beanClass.getSimpleName()))
                beanName = packageName + ":type=" + beanClass.getName().substring(beanClass.getPackage().getName().length() + 1);
            else
                beanName = packageName + ":type=" + beanClass.getSimpleName();
            if (Utils.notBlankString(extName))
                beanName = beanName + "," + extName;

            if (!unique) {
                ObjectName name = new ObjectName(beanName);
                log.info("Register MBean " + beanName);
                mbeanServer.registerMBean(dynamicMBean, name);
                return name;
            } else {
                // Tries type=Cache first, then type=Cache-1 up to type=Cache-99. Only
                // InstanceAlreadyExistsException moves on to the next number; any other error
                // leaves through the outer catch.
                for (int i = 0; i < 100; i++) {
                    try {
                        ObjectName name = new ObjectName(beanName + (i > 0 ? "-" + i : ""));
                        mbeanServer.registerMBean(dynamicMBean, name);
                        log.info("Register MBean " + beanName);
                        return name;
                    } catch (InstanceAlreadyExistsException e) {
                        // skip and try next number
                    }
                }
            }
            // Reached only when all 100 candidate names are already registered.
            return null;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }


    /**
     * Uses the same lookup order as AttributeEntry.getValue: the getter, then the public field. An
     * attribute known only by its setter passes the first check but ends at the final throw.
     */
    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        AttributeEntry attr = attributes.get(attribute);
        if (attr == null)
            throw new AttributeNotFoundException(attribute);
        if (attr.getter != null) {
            try {
                return attr.getter.invoke(bean);
            } catch (IllegalArgumentException e) {
                throw new ReflectionException(e);
            } catch (IllegalAccessException e) {
                throw new ReflectionException(e);
            } catch (InvocationTargetException e) {
                throw new ReflectionException(e);
            }
        } else if (attr.field != null) {
            try {
                return attr.field.get(bean);
            } catch (IllegalArgumentException e) {
                throw new ReflectionException(e);
            } catch (IllegalAccessException e) {
                throw new ReflectionException(e);
            }
        }

        throw new AttributeNotFoundException(attribute);
    }


    /**
     * Unknown names fail before any write. The value reaches the setter or field unconverted, so a
     * type mismatch shows as ReflectionException wrapping IllegalArgumentException.
     */
    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        AttributeEntry attr = attributes.get(attribute.getName());
        if (attr == null)
            throw new AttributeNotFoundException(attribute.getName());
        attr.setValue(bean, attribute.getValue());
    }


    /**
     * Returns the requested attributes. Attributes that are unknown or fail to
     * read are logged and left out.
     */
    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList result = new AttributeList();
        for (String name : attributes) {
            try {
                // Each name is read through getAttribute, so the result keeps the request order
                // and may be shorter than the request.
                result.add(new Attribute(name, getAttribute(name)));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return result;
    }


    /**
     * Returns only the attributes that were set. Failures are logged and left out.
     */
    @Override
    public AttributeList setAttributes(AttributeList list) {
        AttributeList result = new AttributeList();
        // Each attribute is written on its own. A failure neither stops later writes nor undoes
        // earlier ones, and the returned list echoes the values as given rather than reading them
        // back.
        for (Attribute attribute : list.asList()) {
            try {
                AttributeEntry attr = this.attributes.get(attribute.getName());
                if (attr == null)
                    throw new AttributeNotFoundException(attribute.getName());
                attr.setValue(bean, attribute.getValue());
                result.add(attribute);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Dispatches by name only and never consults the signature, so params must fit the single
     * stored method. Any failure, including an exception thrown inside the operation, becomes
     * ReflectionException.
     */
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        OperationEntry operation = operations.get(actionName);
        if (operation == null)
            throw new ReflectionException(new NoSuchMethodException(actionName));
        try {
            return operation.method.invoke(bean, params);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Built anew on every call from the current maps; an entry whose conversion throws is logged
     * and omitted instead of failing the whole description. No constructors or notifications are
     * advertised, and the class name is the bean's runtime class.
     */
    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
        List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
        for (Map.Entry<String, AttributeEntry> entry : this.attributes.entrySet()) {
            try {
                attributes.add(entry.getValue().toMBeanAttributeInfo());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        for (Map.Entry<String, OperationEntry> entry : this.operations.entrySet()) {
            try {
                operations.add(entry.getValue().toMBeanOperationInfo());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        MBeanInfo beanInfo = new MBeanInfo(bean.getClass().getName(), "description", attributes.toArray(new MBeanAttributeInfo[attributes.size()]), new MBeanConstructorInfo[0], operations.toArray(new MBeanOperationInfo[operations.size()]), new MBeanNotificationInfo[0]);
        return beanInfo;
    }

    /**
     * Renders the value with String.valueOf, so a null attribute comes back as the text null;
     * failures are logged and rethrown.
     */
    public static String mbeanGet(String name, String attribute) throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            return String.valueOf(mbs.getAttribute(new ObjectName(name), attribute));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Converts the text to the attribute's declared type before writing. It then returns the value
     * read back through mbeanGet, so the caller sees what the MBean holds after the write.
     */
    public static String mbeanSet(String name, String attribute, String value) throws Exception {
        log.info("mbeanSet " + name + " " + attribute + " to " + value);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {

            // Stays empty when the MBeanInfo lists no attribute of that name; no conversion then
            // applies and the raw string is sent.
            String attributeType = "";

            MBeanAttributeInfo[] attrs = mbs.getMBeanInfo(new ObjectName(name)).getAttributes();
            for (MBeanAttributeInfo attr : attrs) {
                if (attribute.equals(attr.getName())) {
                    attributeType = attr.getType();
                    break;
                }
            }

            // The checks are substring matches tried in order (the int check is exact), and the first
            // match wins. Any other type receives the string as given.
            Object parsedValue = value;
            // For example, declared type double with value 2.5 goes through Utils.parseDouble,
            // long goes through Utils.parseLong, and java.lang.String matches no check and keeps
            // the text.
            if (attributeType.contains("java.lang.Double") || attributeType.contains("double")) {
                parsedValue = Utils.parseDouble(value, 0);
            } else if (attributeType.contains("java.lang.Float") || attributeType.contains("float")) {
                parsedValue = Utils.parseFloat(value, 0);
            } else if (attributeType.contains("java.lang.Boolean") || attributeType.contains("boolean")) {
                parsedValue = Utils.parseBoolean(value, false);
            } else if (attributeType.contains("java.lang.Integer") || attributeType.equals("int")) {
                parsedValue = Utils.parseInt(value);
            } else if (attributeType.contains("java.lang.Long") || attributeType.contains("long")) {
                parsedValue = Utils.parseLong(value);
            }

            log.info("Setting " + name + " " + attribute + " to " + parsedValue + " (" + parsedValue.getClass().getName() + ")");
            mbs.setAttribute(new ObjectName(name), new Attribute(attribute, parsedValue));
            return mbeanGet(name, attribute);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Only operations without parameters can be called this way, since empty argument and
     * signature arrays are sent; the result is rendered with String.valueOf.
     */
    public static String mbeanInvoke(String name, String operation) throws Exception {
        log.info("mbeanInvoke " + name + " " + operation);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        return String.valueOf(mbs.invoke(new ObjectName(name), operation, new Object[0], new String[0]));
    }


    /**
     * Produces the same text block as one entry of mbeanQuery, without a trailing newline.
     */
    public static String mbeanInfo(String name) throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName mbeanName = new ObjectName(name);
        StringBuilder sb = new StringBuilder();
        appendMBeanInfo(mbs, mbeanName, sb);
        return sb.toString();
    }


    /**
     * Appends a header line and then one tab-separated line per attribute: name, type, the current
     * value or notReadable or notSupported, writability and description. One line per operation
     * follows, giving name, return type and description. Values are fetched live, and a read that
     * throws prints notSupported instead of aborting the dump.
     */
    private static void appendMBeanInfo(MBeanServer mbs, ObjectName mbeanName, StringBuilder sb) throws Exception {
        MBeanInfo info = mbs.getMBeanInfo(mbeanName);
        sb.append("MBean ").append(mbeanName).append('\n');

        sb.append("Attributes:\n");
        for (MBeanAttributeInfo attrInfo : info.getAttributes()) {
            sb.append("  ").append(attrInfo.getName()).append("\t\t").append(attrInfo.getType()).append('\t');
            if (attrInfo.isReadable()) {
                try {
                    sb.append(mbs.getAttribute(mbeanName, attrInfo.getName())).append('\t');
                } catch (Exception e) {
                    sb.append("notSupported").append('\t');
                }
            } else {
                sb.append("notReadable").append('\t');
            }
            if (attrInfo.isWritable())
                sb.append("writable, ");
            else
                sb.append("notWritable, ");
            sb.append(attrInfo.getDescription()).append('\n');
        }

        sb.append("Operations:\n");
        for (MBeanOperationInfo operationInfo : info.getOperations()) {
            sb.append("  ").append(operationInfo.getName()).append("\t\t").append(operationInfo.getReturnType()).append('\t');
            sb.append(operationInfo.getDescription()).append('\n');
        }
        // The last thing appended is always the Operations header or an operation line, so the
        // character trimmed is that final newline.
        sb.setLength(sb.length() - 1);
    }


    /**
     * A blank query falls back to the pattern ru.*:*, which matches every MBean whose domain
     * starts with ru. followed by anything.
     */
    public static String mbeanQuery(String query) throws Exception {
        StringBuilder result = new StringBuilder();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = null;
        if (Utils.notBlankString(query))
            objectName = new ObjectName(query);
        else
            objectName = new ObjectName("ru.*:*");

        // Each block is followed by two newlines and one character is trimmed at the end. Two
        // MBeans thus give block one, a blank line, block two and a single closing newline.
        for (ObjectName name : mbs.queryNames(objectName, null /* any */)) {
            appendMBeanInfo(mbs, name, result);
            result.append("\n\n");
        }

        if (result.length() > 0)
            result.setLength(result.length() - 1);

        return result.toString();
    }

    /**
     * Prints the dump of every MBean on the platform server, since *:* matches all names.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(mbeanQuery("*:*"));
    }

}
