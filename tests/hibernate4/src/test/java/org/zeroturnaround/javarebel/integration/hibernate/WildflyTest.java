/*
 * One test boots a unit through WildFly's two-phase bootstrap and expects a later entity class to
 * appear after a reload. The other builds a directory archive whose rebel.xml points at a second
 * directory, visits it through the VFS archive descriptor and records what each entry's content
 * reads as.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.hibernate.jpa.boot.archive.spi.ArchiveContext;
import org.hibernate.jpa.boot.archive.spi.ArchiveEntry;
import org.hibernate.jpa.boot.archive.spi.ArchiveEntryHandler;
import org.hibernate.jpa.boot.spi.PersistenceUnitDescriptor;
import org.jboss.as.jpa.hibernate4.TwoPhaseBootstrapImpl;
import org.jboss.as.jpa.hibernate4.VirtualFileSystemArchiveDescriptor;
import org.jboss.vfs.VFS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.model.UnitInfo;

/**
 * WildFly's two-phase bootstrap rebuilds with new entity classes, and its archive
 * descriptor reads the directories that an archive's rebel.xml names.
 */
public class WildflyTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void twoPhaseBootstrapRebuildsWithNewEntity() throws Exception {
    // The bootstrap gets the unit named wildfly and an empty map of extra properties.
    EntityManagerFactory emf = new TwoPhaseBootstrapImpl(new UnitInfo("wildfly"), new HashMap<Object, Object>()).build();
    File late = test.model.Files.writeLateEntity();
    try {
      test.model.Files.touch(late);
      emf.createEntityManager().close();

      assertTrue(test.model.Files.hasEntity(emf, "Late"));
    } finally {
      late.delete();
      emf.close();
    }
  }

  private static void write(File f, String content) throws Exception {
    // mkdirs creates nested entry directories such as a/ before the write.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void archiveIsReadFromItsRebelXmlDirectories() throws Exception {
    File archive = tmp.newFolder("archive");
    File classes = tmp.newFolder("classes");
    // The same entry name holds different text in the archive and in the classes directory, so the
    // recorded text shows which copy was read.
    write(new File(archive, "a/A.class"), "archived copy");
    write(new File(classes, "a/A.class"), "working copy");
    // The rebel.xml at the archive root names the classes directory as a class path directory.
    write(new File(archive, "rebel.xml"), "<application><classpath><dir name=\"" + classes.getPath() + "\"/></classpath></application>");
    final Map<String, String> seen = new HashMap<String, String>();
    // The context reports itself as the root URL and gives every entry a handler that records the
    // entry's start under its name within the archive.
    ArchiveContext context = new ArchiveContext() {
      public PersistenceUnitDescriptor getPersistenceUnitDescriptor() {
        return null;
      }

      public boolean isRootUrl() {
        return true;
      }

      public ArchiveEntryHandler obtainArchiveEntryHandler(ArchiveEntry entry) {
        return new ArchiveEntryHandler() {
          public void handleEntry(ArchiveEntry entry, ArchiveContext context) {
            try (InputStream in = entry.getStreamAccess().accessInputStream()) {
              byte[] bytes = new byte[100];
              // read returns -1 for an empty entry, and Math.max turns that into a zero-length
              // string. For "working copy", read returns 12, giving the whole text.
              seen.put(entry.getNameWithinArchive(), new String(bytes, 0, Math.max(0, in.read(bytes)), StandardCharsets.UTF_8));
            } catch (Exception e) {
              // handleEntry cannot throw checked exceptions, so any failure is rethrown unchecked
              // and fails the test.
              throw new IllegalStateException(e);
            }
          }
        };
      }
    };

    // The descriptor gets the archive's directory as a VFS file and an empty entry base.
    new VirtualFileSystemArchiveDescriptor(VFS.getChild(archive.getPath()), "").visitArchive(context);

    assertEquals("working copy", seen.get("a/A.class"));
  }
}
