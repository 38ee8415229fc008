package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

import test.model.Files;

/**
 * Job 20 on Hibernate 4.3, run in its own JVM with rebel.hibernate.track set: a service registry
 * that is collected without having been destroyed is reported.
 */
public class TrackOptionTest {

  @Test
  public void registryNotDestroyedIsReported() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      new StandardServiceRegistryBuilder()
          .applySettings(Files.h2(new Configuration(), "track", "update").getProperties())
          .build();
      for (int i = 0; i < 50 && !out.toString().contains("was not closed properly"); i++) {
        System.gc();
        System.runFinalization();
        Thread.sleep(100);
      }
    } finally {
      System.setErr(err);
    }
    assertTrue(out.toString(), out.toString().contains("was not closed properly"));
  }
}
