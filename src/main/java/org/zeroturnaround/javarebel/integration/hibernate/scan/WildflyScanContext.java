/*
 * Collects, per thread, the class directories and RebelSource locations seen during a Hibernate
 * scan on Wildfly, and turns them into one watcher for entity classes. create() installs an empty
 * context on the current thread, and the addScanned overloads record into it. They are ignored
 * when no context is active. complete() detaches the context and builds a DirWatcher per recorded
 * location, each accepting only class files whose bytes name the JPA Entity annotation.
 */
package org.zeroturnaround.javarebel.integration.hibernate.scan;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class WildflyScanContext {
    private static final ThreadLocal<WildflyScanContext> context = new ThreadLocal<WildflyScanContext>();

    private static final PathFilter classFilePathFilter = new ClassFilePathFilter();

    private static final ResourceByteFilter entityClassFilter = new EntityClassFilter();

    private final List<File> files = new ArrayList<File>();
    private final List<RebelSource> rebelSources = new ArrayList<RebelSource>();

    public static void create() {
        context.set(new WildflyScanContext());
    }

    /**
     * Must follow create() on the same thread; otherwise get() returns null and the first loop
     * throws NullPointerException.
     */
    public static Watcher complete() {
        WildflyScanContext sc = get();
        // Detached before building, so later addScanned calls on this thread are dropped until the
        // next create().
        context.set(null);
        List<Watcher> watchers = new ArrayList<Watcher>();
        for (File f : sc.files) {
            watchers.add(DirWatcher.make(f, classFilePathFilter, entityClassFilter, true));
        }
        for (RebelSource rs : sc.rebelSources) {
            // A RebelSource directory also passes through its own RebelSourcePathFilter, combined
            // with the class-file filter.
            watchers.add(DirWatcher.make(rs.getDir(),
                    MultiPathFilter.make(new PathFilter[]{classFilePathFilter, new RebelSourcePathFilter(rs)}), entityClassFilter,
                    true));
        }

        return MultiWatcher.make(watchers);
    }

    private static WildflyScanContext get() {
        return context.get();
    }

    

    public static void addScanned(File dir) {
        WildflyScanContext sc = get();
        if (sc == null) {
            return;
        }
        // Anything that is not an existing directory, such as a jar file, is skipped; duplicates
        // are kept.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        sc.files.add(dir);
    }


    public static void addScanned(URL url) {
        addScanned(ResourceUtil.getFileFromURL(url));
    }

    public static void addScanned(RebelSource rs) {
        WildflyScanContext sc = get();
        if (sc == null) {
            return;
        }
        sc.rebelSources.add(rs);
    }

    private static class EntityClassFilter implements ResourceByteFilter {
        public boolean accept(String path, byte[] bytes) {
            if (path.endsWith(".class")) {
                try {
                    // ISO-8859-1 maps each byte to exactly one char, so the descriptor can be
                    // found as a substring of the raw constant pool bytes.
                    String s = new String(bytes, "ISO-8859-1");
                    return s.contains("Ljavax/persistence/Entity;");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return false;
        }
    }

}
