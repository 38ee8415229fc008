package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.ejb.Ejb3Configuration;
import org.jboss.jandex.DotName;
import org.jboss.jandex.Index;
import org.jboss.jandex.Indexer;
import org.junit.Test;

import test.model.Files;
import test.model.Item;
import test.model.Person;
import test.model.UnitInfo;

/**
 * On Hibernate 3.6 with the JBoss AS 7 annotation scanner: the annotation index of a
 * persistence unit is kept across a second configure, and the new one is merged into it.
 */
public class JBossAs7IndexTest {

  /** A persistence unit as AS 7 describes it, with its annotation index per root. */
  static class IndexedUnit extends UnitInfo {
    /**
     * The test checks this field by identity after configure, to see which map the unit ends up
     * holding.
     */
    private Map<Object, Object> annotationIndex;

    IndexedUnit(Map<Object, Object> annotationIndex) {
      super("as7");
      this.annotationIndex = annotationIndex;
    }
  }

  /** The Jandex index of the classes' class files. */
  static Index index(Class<?>... classes) throws Exception {
    Indexer indexer = new Indexer();
    for (Class<?> c : classes) {
      InputStream in = new FileInputStream(Files.classFile(c));
      try {
        indexer.index(in);
      } finally {
        in.close();
      }
    }
    return indexer.complete();
  }

  @Test
  public void indexIsKeptAndMergedAcrossConfigure() throws Exception {
    Index kept = index(Item.class);
    Object added = new Object();
    // A mutable copy, since configure merges later indexes into this map.
    Map<Object, Object> first = new HashMap<Object, Object>(Collections.singletonMap("root", kept));
    new Ejb3Configuration().configure(new IndexedUnit(first), new HashMap<Object, Object>());
    Map<Object, Object> second = new HashMap<Object, Object>();
    // The same root now indexes Person as well, and a new root appears beside it.
    second.put("root", index(Item.class, Person.class));
    second.put("jar", added);
    IndexedUnit again = new IndexedUnit(second);

    new Ejb3Configuration().configure(again, new HashMap<Object, Object>());

    // The second unit gets the first map, the first root keeps its Index instance while that
    // instance now knows Person, and the new root has been added to the kept map.
    assertSame(first, again.annotationIndex);
    assertSame(kept, first.get("root"));
    assertNotNull(kept.getClassByName(DotName.createSimple(Person.class.getName())));
    assertSame(added, first.get("jar"));
  }
}
