package ru.seltevo.frkold.utils;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import ru.seltevo.frkold.server.DriverException;

/**
 * Набор различных полезных функций
 */
public class FrkUtils {

    /**
     * Команда обрезки текста
     */
    public static final String cutTextCommand = "!CUT%)";

    static final String PATH_ROOT_DRIVER = "ru/seltevo/frkold/driver/"; 
    
    /**
     * Парсит данные, вернет значение по умолчанию если не удалось распарсить
     *
     * @param val исходные данные
     * @param defaultValue значение по умолчанию
     * @return результат
     */
    public static int parseInt(String val, int defaultValue) {
        // Any failure, including null input, yields defaultValue.
        int ival = defaultValue;
        try {
            ival = Integer.parseInt(val);
        } catch (Exception e) {
        }
        return ival;
    }

    /**
     * Парсит данные, вернет значение по умолчанию если не удалось распарсить
     *
     * @param val исходные данные
     * @param defaultValue значение по умолчанию
     * @return результат
     */
    public static boolean parseBoolean(final String val, final boolean defaultValue) {
        // Case-insensitive, so "yes" counts as true. Null and unknown words give the default.
        final String v = val != null ? val.toUpperCase() : null;
        if ("0".equals(v) || "FALSE".equals(v) || "NO".equals(v)) {
            return false;
        } else if ("1".equals(v) || "TRUE".equals(v) || "YES".equals(v)) {
            return true;
        } else {
            return defaultValue;
        }
    }

    /**
     * Парсит данные, в случае неудачи кидает ошибку драйвера
     *
     * @param val исходные данные
     * @return результат
     * @throws DriverException в случае ошибки парсинга
     */
    public static int parseInt(final String val) throws DriverException {
        try {
            return Integer.parseInt(val);
        } catch (final Exception e) {
            throw new DriverException("значение '" + val + "' не является целым числом");
        }
    }

    /**
     * Парсит данные, в случае неудачи кидает ошибку драйвера
     *
     * @param val исходные данные
     * @return результат
     * @throws DriverException в случае ошибки парсинга
     */
    public static BigDecimal parseBigDecimal(final String val) throws DriverException {
        try {
            // Null input also ends in a DriverException.
            return new BigDecimal(val);
        } catch (final Exception e) {
            throw new DriverException("значение '" + val + "' не является числом");
        }
    }

    /**
     * Проверка указанного бита в байте
     *
     * @param b байт целиком
     * @param n номер проверяемого бита
     * @return результат проверки
     */
    public static boolean testBit(final byte b, final int n) {
        // Bits count from the low bit 0, e.g. testBit(0x05, 2) is true.
        if ((b & (1 << n)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Функция для вывода числа num с указанным минимальным кол-вом цифр width,
     * при нехватке разрядов, недостающие заполняются нулями
     *
     * @param num номер для вывода
     * @param width минамальное количество цифр
     * @return искомая строка
     */
    public static final String fn(final int num, final int width) {
        final StringBuffer sb = new StringBuffer(width);
        final String numStr = String.valueOf(num);
        // Longer numbers are not cut, e.g. fn(7, 3) is "007" and fn(1234, 3) is "1234".
        for (int i = numStr.length(); i < width; i++) {
            sb.append("0");
        }
        sb.append(numStr);
        return sb.toString();
    }

    /**
     * функция для вывода строки из width пробелов
     *
     * @param width требуемая ширина строки
     * @return искомая строка
     */
    public static final String spaces(final int width) {
        final StringBuffer sb = new StringBuffer(width);
        for (int i = 0; i < width; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * преобразовывает число клопеек в строку, разделенную рублями и копейками
     *
     * @param total число, подлежащее преобразованию
     * @return готовая строка
     */
    public static String formatMDE(long total) {
        final StringBuilder sb = new StringBuilder();
        // For non-negative totals, e.g. 12345 gives "123 руб. 45 коп." and 5 gives "0 руб. 05
        // коп.".
        sb.append(total / 100) // рубли
                .append(" руб. ")
                // копейки
                .append(total % 100 > 9 ? "" : "0")
                .append(total % 100)
                .append(" коп.");
        return sb.toString();
    }
    
    /**
     * Возвращает список классов драйверов доступных приложению
     * @return набор классов
     */
    public static Set<Class<?>> driversTouch() {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            // Every classpath root that contains the driver package yields one URL, so drivers
            // from several jars and folders are merged.
            Enumeration<URL> urls = ClassLoader.getSystemResources(PATH_ROOT_DRIVER);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // Each root gets its own loader with the context loader as parent. It is closed
                // when this block ends.
                try(URLClassLoader classLoader = new URLClassLoader(new URL[]{url}, contextClassLoader)){
                    // URLs with any other protocol are ignored.
                    if ("file".equals(url.getProtocol())) {
                       try{
                            File f = new File(url.toURI());
                            File[] files = f.listFiles();
                            // Only files inside direct subfolders of the driver root are loaded
                            // here. Class files lying in the root itself or deeper are skipped,
                            // unlike the jar branch, which takes every entry under the prefix.
                            for(File folder : files){ 
                                if(folder.exists() && folder.isDirectory()){
                                    File[] fs = folder.listFiles();
                                    for(File file : fs){
                                        if(file.exists() && file.isFile() && file.getCanonicalPath().endsWith(".class")){
                                            // Cut everything before the package root so the name
                                            // starts at "ru/seltevo/frkold/driver/" and becomes a fully
                                            // qualified class name after the slash replacement.
                                            String path = file.getCanonicalPath().replace(File.separatorChar, '/');
                                            String name = path.substring(path.indexOf(PATH_ROOT_DRIVER));
                                            name = name.replace('/', '.');
                                            
                                            // Drop the 6 chars of ".class", e.g.
                                            // "ru.seltevo.frkold.driver.x.Foo.class" becomes
                                            // "ru.seltevo.frkold.driver.x.Foo".
                                            name = name.substring(0, name.length() - 6);
                                            Class<?> c = classLoader.loadClass(name);
                                            classes.add(c);
                                        }
                                    }
                                } 
                            }
                       }catch(Exception ex){
                           ex.printStackTrace();
                       }
                    }else if ("jar".equals(url.getProtocol())) {
                        // A jar URL file part looks like
                        // "file:/opt/app.jar!/ru/seltevo/frkold/driver/". Skipping 5 chars drops
                        // "file:" and stopping 2 before the root drops "!/", leaving
                        // "/opt/app.jar".
                        String fname = url.getFile().substring(5, url.getFile().indexOf(PATH_ROOT_DRIVER) - 2);
                        try (final JarFile jarFile = new JarFile(fname)) {
                            Enumeration<JarEntry> entries = jarFile.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry entry = entries.nextElement();
                                if (entry.getName().startsWith(PATH_ROOT_DRIVER) && 
                                        entry.getName().endsWith(".class")) {
                                    String name = entry.getName().replace('/', '.');
                                    name = name.substring(0, name.length() - 6);
                                    Class<?> c = classLoader.loadClass(name);
                                    classes.add(c);
                                    
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return classes;
    }
    
    /**
     * Возвращает информацию о времени работы приложения
     *
     * @param _startTime время старта приложения
     * @return готовая строка
     */
    public static String getUpTime(final long _startTime) {
        final StringBuilder report = new StringBuilder(100);
        
        report.append("started: ");
        // A new formatter per call, because SimpleDateFormat must not be shared between threads.
        final DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // DateFormat formats a Number as epoch milliseconds.
        report.append(format.format(_startTime));
        report.append(",\t");
        
        // Whole seconds since start, e.g. 90061 s gives "1 d 01:01:01". Days appear only when
        // above zero.
        long delta = (System.currentTimeMillis() - _startTime) / 1000;
        final int days = (int) (delta / (24 * 60 * 60));
        delta -= days * (24 * 60 * 60);
        final int hours = (int) (delta / (60 * 60));
        delta -= hours * (60 * 60);
        final int min = (int) (delta / 60);
        delta -= min * 60;
        final int sec = (int) (delta);
        final DecimalFormat dfTime = new DecimalFormat("00");
        
        report.append("uptime: ");
        if (days > 0) {
            report.append(days);
            report.append(" d ");
        }
        report.append(dfTime.format(hours));
        report.append(":");
        report.append(dfTime.format(min));
        report.append(":");
        report.append(dfTime.format(sec));
        
        return report.toString();
    }

    /**
     * Возвращает информацию о состоянии памяти
     *
     * @return строка вида: "memory total: 12 456,\tmax: 12 456,\tfree: 1 245"
     */
    public static final String getMemoryStatus() {
        final StringBuilder report = new StringBuilder(50);
        
        final DecimalFormat df = new DecimalFormat("###,###,###,###");
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // A fixed space separator keeps the output the same in every locale, e.g. 12456 as "12
        // 456".
        dfs.setGroupingSeparator(' ');
        df.setDecimalFormatSymbols(dfs);
        final Runtime r = Runtime.getRuntime();
        report.append("memory total: ");
        report.append(df.format(r.totalMemory()));
        report.append(",\tmax: ");
        report.append(df.format(r.maxMemory()));
        report.append(",\tfree: ");
        report.append(df.format(r.freeMemory()));
        
        return report.toString();
    }
    
    /**
     * Формирует сообщение об ошибке. Если включен cause, опеределяет 
     * сообщение для этого cause. 
     */
    public static String getExceptionMessage(Throwable t, boolean includeClassname) {
        // With the class name, toString gives "Class: message". Otherwise a null message falls
        // back to the simple class name.
        String message = includeClassname ? t.toString() : t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        // The self-cause check stops endless recursion. The chain is joined outermost first, e.g.
        // "A <= B <= C".
        if (t.getCause() != null && t.getCause() != t) {
            message += " <= " + getExceptionMessage(t.getCause(), includeClassname);
        }
        return message;
    }
}
