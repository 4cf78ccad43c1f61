/*
 * Starts an application through its own class loader: boot may first move update jars into
 * lib/app, then init builds a BootstrapClassLoader over the jars under lib plus the classes
 * directory, installs it as the thread's context loader and takes args[0] as the main class. That
 * class's static main is invoked reflectively with the remaining arguments. exit later calls its
 * static exit through the same loader, so main must run first.
 */
package ru.seltevo.common.bootstrap;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Файл начальной загрузки.
 *
 * Формирует classLoader и вызывает инициализацию.
 *
 */
public class Boot {

    /**
     * Префикс для системных свойств, зарезервированый под bootstrap
     */
    public static final String PREFIX = "ru.seltevo.common.bootstrap.";

    /**
     * Порт админского интерфейса
     */
    public static final String ADMIN_PORT = PREFIX + "adminPort";

    /**
     * Файл настроек для инициализации зависимостей
     */
    public static final String BOOTSTRAP_BUNDLE = PREFIX + "bootstrapBundle";

    /**
     * Текущий
     */
    protected static Boot bootstrap;

    protected String mainClass;

    protected ClassLoader classLoader;

    /**
     * Директория с jar приложения
     */
    public static final String LIB_APP_DIR = "lib/app";

    /**
     * Директория с jar`ами обновления
     */
    public static final String LIB_APP_UPDATE_DIR = "lib.app.update";

    /**
     * Функция для обработки кастомных параметров
     *
     * @param args
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws MalformedURLException
     */
    protected String[] init(String[] args)
            throws SecurityException, IllegalArgumentException, MalformedURLException {
        final ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
        // The loader scans lib for jars, including its first-level subdirectories such as lib/app,
        // and adds the classes directory after them.
        final BootstrapClassLoader bootstrapLoader = new BootstrapClassLoader("lib", new URL[]{
                new File("classes").toURI().toURL()}, contextCL);
        Thread.currentThread().setContextClassLoader(bootstrapLoader);
        // Accepts only a non-null, non-empty first argument; any other case falls through to the
        // exception.
        if (args.length > 0 && args[0] != null && args[0].length() != 0) {
            this.mainClass = args[0];
            this.classLoader = bootstrapLoader;
            // Drops the class name, e.g. {"app.Main", "start"} becomes {"start"}.
            return Arrays.copyOfRange(args, 1, args.length);
        }
        throw new IllegalArgumentException("Main class not specified!");
    }

    /**
     * Moves every entry of the update directory into lib/app, replacing a file of the same name;
     * does nothing unless the update directory is readable and lib/app is writable.
     */
    private void updateLibraries() {
        final File libDir = new File(LIB_APP_DIR);
        final File libUpdateDir = new File(LIB_APP_UPDATE_DIR);
        if (libUpdateDir.exists() && libUpdateDir.canRead() && libDir.exists() && libDir.canWrite()) {
            for (final File updateFile : libUpdateDir.listFiles()) {
                final String destFile = libDir.getAbsolutePath() + File.separator + updateFile.getName();
                File oldFile = new File(destFile);
                if (oldFile.exists()) {
                    // The old jar is deleted first because File.renameTo may not overwrite an
                    // existing file on some platforms.
                    oldFile.delete();
                }
                updateFile.renameTo(new File(destFile));
                System.out.println("Updated " + updateFile.getName());
            }
        }
    }

    private void printRuntimeInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("java.vendor"));
        sb.append(" ");
        sb.append(System.getProperty("java.vm.name"));
        sb.append(" [");
        sb.append(System.getProperty("java.version"));
        sb.append("] ");
        sb.append(System.getProperty("java.home"));
        System.out.println("Java Runtime: " + sb.toString());
        RuntimeMXBean runtimeMB = ManagementFactory.getRuntimeMXBean();
        if (runtimeMB != null) {
            System.out.println("  Runtime name: " + runtimeMB.getName());
        }
        System.out.println("  Java endorsed dirs: " + System.getProperty("java.endorsed.dirs"));
        System.out.println("  OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ["
                + System.getProperty("os.arch") + "], file.encoding: " + System.getProperty("file.encoding")
                + ", user.name: " + System.getProperty("user.name"));
        sb = new StringBuilder();
        sb.append("current=");
        // Values are in bytes and are shown in KiB: 268435456 prints as 262144k.
        sb.append(Runtime.getRuntime().totalMemory() / 1024L);
        sb.append("k  free=");
        sb.append(Runtime.getRuntime().freeMemory() / 1024L);
        sb.append("k  max=");
        sb.append(Runtime.getRuntime().maxMemory() / 1024L);
        sb.append("k");
        System.out.println("  Heap sizes: " + sb.toString());
    }

    protected void boot(String[] args) throws ClassNotFoundException, SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException, MalformedURLException {
        // && binds tighter than ||, so updating happens when log4j.configuration is set or when
        // the first application argument (args[1]) is start or -estart.
        if (System.getProperty("log4j.configuration") != null
                 || args.length > 1 && ("start".equals(args[1]) || "-estart".equals(args[1]))) {
            // Runs before init so the new jars are already in lib/app when the class loader lists
            // them.
            updateLibraries();
        }
        String[] appArgs = init(args);
        // Runtime info is printed only when boot.info is set to something other than "0".
        if (!"0".equals(System.getProperty("boot.info", "0"))) {
            printRuntimeInfo();
        }
        // Initializing through the bootstrap loader makes the class and its dependencies resolve
        // from the collected jars.
        final Class<?> cmd = Class.forName(mainClass, true, classLoader);
        final Method m = cmd.getMethod("main", new Class[]{String[].class});
        // appArgs is wrapped in an Object[] so it arrives as the single String[] parameter instead
        // of being spread as varargs.
        m.invoke(null, new Object[]{appArgs});
    }

    protected boolean exitImpl() {
        try {
            final Class<?> cmd = Class.forName(mainClass, true, this.classLoader);
            final Method m = cmd.getMethod("exit");
            m.invoke(null);
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Заполнение System.properties из файла
     *
     * @param classLoader
     * @param properties
     */
    protected void loadProperies(ClassLoader classLoader, String properties) {

        try {
            // A missing bundle throws MissingResourceException, which the catch below ignores.
            final ResourceBundle headProperties = ResourceBundle.getBundle(properties, Locale.getDefault(),
                    classLoader);

            for (Enumeration<String> names = headProperties.getKeys(); names.hasMoreElements(); ) {
                final String name = names.nextElement();
                final String value = headProperties.getString(name);
                // Existing system properties, such as -D options, take priority; blank values are
                // skipped.
                if (!System.getProperties().containsKey(name) && value != null && value.trim().length() > 0) {
                    System.setProperty(name, value);
                }
            }
        } catch (Exception exc) {
            /**
             * Файла настроек может не быть, пропускаем
             */
        }
    }

    public static void main(String[] args) {
        try {
            bootstrap = new Boot();
            // Exceptions thrown by the application's main arrive wrapped in
            // InvocationTargetException; any failure ends the JVM with status 1.
            bootstrap.boot(args);
        } catch (Exception exc) {
            exc.printStackTrace();
            System.exit(1);
        }
    }

    public static void exit() {
        bootstrap.exitImpl();
    }
}
