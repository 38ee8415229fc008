package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.ejb.Ejb3Configuration;
import org.junit.Test;

import test.model.UnitInfo;

/**
 * Job 12 on Hibernate 3.6 with the JBoss AS 7 annotation scanner: the annotation index of a
 * persistence unit is kept across a second configure, and the new one is merged into it.
 */
public class JBossAs7IndexTest {

  /** A persistence unit as AS 7 describes it, with its annotation index per root. */
  static class IndexedUnit extends UnitInfo {
    private Map<Object, Object> annotationIndex;

    IndexedUnit(Map<Object, Object> annotationIndex) {
      super("as7");
      this.annotationIndex = annotationIndex;
    }
  }

  static class Index {
    final List<Object> merged = new ArrayList<Object>();

    void updateIndex(Object newer) {
      merged.add(newer);
    }
  }

  @Test
  public void indexIsKeptAndMergedAcrossConfigure() throws Exception {
    Index kept = new Index();
    Index newer = new Index();
    Object added = new Object();
    Map<Object, Object> first = new HashMap<Object, Object>(Collections.singletonMap("root", kept));
    new Ejb3Configuration().configure(new IndexedUnit(first), new HashMap<Object, Object>());
    Map<Object, Object> second = new HashMap<Object, Object>();
    second.put("root", newer);
    second.put("jar", added);
    IndexedUnit again = new IndexedUnit(second);

    new Ejb3Configuration().configure(again, new HashMap<Object, Object>());

    assertSame(first, again.annotationIndex);
    assertEquals(Collections.singletonList(newer), kept.merged);
    assertSame(added, first.get("jar"));
  }
}
