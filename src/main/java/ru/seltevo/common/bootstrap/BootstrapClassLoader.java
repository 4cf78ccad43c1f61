package ru.seltevo.common.bootstrap;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Classloader с поддержкой .jar файлов в заданной директории.
 *
 *
 */
public class BootstrapClassLoader
        extends URLClassLoader {

    private static final FileFilter JAR_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // The suffix check is case-sensitive, so "X.JAR" is ignored.
            return file.isFile() && file.getName().endsWith(".jar");
        }
    };

    private static final FileFilter DIR_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /**
     * Конструктор.
     *
     * @param libs   путь к библиотекам jar
     * @param urls   url список
     * @param parent родительский ClassLoader
     */
    public BootstrapClassLoader(String libs, URL[] urls, ClassLoader parent) {
        super(collectUrls(libs, urls), parent);
    }

    /**
     * Возвращает URLs
     *
     * @param libDirPath относительный путь к каталогу с библиотеками
     * @param urls
     * @return необходимые для формирования пути URLs
     */
    private static URL[] collectUrls(String libDirPath, URL[] urls) {
        // Entries already on the system class path are dropped so this loader does not define
        // those classes a second time. The filter applies only when the system loader is a
        // URLClassLoader.
        final URL[] libURLs = getJars(new File(libDirPath), true);
        // A LinkedHashSet keeps insertion order, so if a class exists in two jars, the earlier
        // entry loads.
        final Set<URL> allURLs = new LinkedHashSet<URL>();
        final Set<URL> loadedURLs = new HashSet<>();
        final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        if (systemClassLoader instanceof URLClassLoader) {
            loadedURLs.addAll(Arrays.asList(((URLClassLoader) systemClassLoader).getURLs()));
        }

        /**
         * Дедупликация
         */
        for (int i = 0; i < libURLs.length; i++) {
            if (!loadedURLs.contains(libURLs[i])) {
                allURLs.add(libURLs[i]);
            }
        }
        for (int i = 0; i < urls.length; i++) {
            if (!loadedURLs.contains(urls[i])) {
                allURLs.add(urls[i]);
            }
        }

        return allURLs.toArray(new URL[allURLs.size()]);
    }

    /**
     * Поиск jar файлов в подкаталогах первого уровня
     *
     * @param pathFiles
     * @param dir
     */
    private static void collectJars(List<File> pathFiles, File dir) {
        // The search goes only one level deep; jars in deeper subdirectories are not found.
        File[] dirList = dir.listFiles(DIR_FILTER);
        for (File packageFile : dirList) {
            File[] jars = packageFile.listFiles(JAR_FILTER);
            if (jars != null) {
                Collections.addAll(pathFiles, jars);
            }
        }
    }

    /**
     * Список jar файлов в указанной dir.
     *
     * @param dir       каталог с файлами
     * @param recursive true - искать также в подкаталогах
     * @return URL[]
     */
    public static URL[] getJars(File dir, boolean recursive) {
        // A path to a single jar yields just that jar. A path that is neither a jar nor a
        // directory, such as a missing lib, throws.
        if (JAR_FILTER.accept(dir)) {
            try {
                return new URL[]{dir.toURI().toURL()};
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return new URL[0];
            }
        } else if (dir.isDirectory()) {
            List<File> pathFiles = new ArrayList<File>();
            Collections.addAll(pathFiles, dir.listFiles(JAR_FILTER));
            if (recursive) {
                collectJars(pathFiles, dir);
            }
            List<URL> urls = new ArrayList<URL>();
            for (File file : pathFiles) {
                try {
                    urls.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    // A jar whose URL cannot be built is left out.
                    e.printStackTrace();
                }
            }
            return urls.toArray(new URL[urls.size()]);
        } else {
            throw new IllegalArgumentException("Unknown path to jars!");
        }
    }
}
