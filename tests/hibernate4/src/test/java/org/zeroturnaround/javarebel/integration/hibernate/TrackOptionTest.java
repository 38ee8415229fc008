package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertTrue;


import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

import test.model.Files;

/**
 * On Hibernate 4.3, run in its own JVM with rebel.hibernate.track set: a service registry
 * that is collected without having been destroyed is reported.
 */
public class TrackOptionTest {

  @Test
  public void registryNotDestroyedIsReported() throws Exception {
    String log = Files.stderrOf(() -> {
      // The registry is built and dropped without destroy, so it can only be reported once it is
      // collected.
      new StandardServiceRegistryBuilder()
          .applySettings(Files.h2(new Configuration(), "track", "update").getProperties())
          .build();
      // System.gc is only a request, so collection and finalization are retried up to 20 times
      // with 100 ms pauses, about 2 s in all.
      for (int i = 0; i < 20; i++) {
        System.gc();
        System.runFinalization();
        Thread.sleep(100);
      }
      return null;
    });

    // The report is expected on standard error.
    assertTrue(log.contains("was not closed properly"));
  }
}
