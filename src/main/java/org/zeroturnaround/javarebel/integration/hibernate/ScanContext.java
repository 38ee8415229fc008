/*
 * Collects, per thread, the directories and RebelSource objects found during one scan and turns
 * them into a Watcher. create() starts a context on the current thread, each addScanned call adds
 * to it, and complete() removes the context and passes the collected items to
 * WatcherUtil.makeWatcher. Without a prior create(), addScanned does nothing and complete()
 * returns null.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class ScanContext {
  private static final ThreadLocal<ScanContext> context = new ThreadLocal<ScanContext>();
  /**
   * A set, so a directory scanned twice is kept once.
   */
  private final Collection<File> files = new HashSet<File>();
  private final List<RebelSource> rebelSources = new ArrayList<RebelSource>();

  public static void create() {
    context.set(new ScanContext());
  }

  public static Watcher complete() {
    ScanContext sc = get();
    if (sc == null) return null;
    // Cleared before building the Watcher, so a second complete() returns null.
    context.set(null);
    return WatcherUtil.makeWatcher(sc.files, sc.rebelSources);
  }

  private static ScanContext get() {
    return context.get();
  }

  public static void addScanned(File f) {
    ScanContext sc = get();
    if (sc == null) return;
    // only directories can be monitored
    if (f != null && f.isDirectory()) {
      sc.files.add(f);
    }
  }

  public static void addScanned(URL url) {
    // If the URL yields null or a path that is not a directory, nothing is added.
    addScanned(ResourceUtil.getFileFromURL(url));
  }

  public static void addScanned(RebelSource rs) {
    ScanContext sc = get();
    if (sc == null) return;
    sc.rebelSources.add(rs);
  }

}
