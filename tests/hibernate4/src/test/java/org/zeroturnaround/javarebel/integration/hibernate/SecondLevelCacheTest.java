/*
 * Both tests build a cached factory from a private copy of Person's mapping with statistics turned
 * on. One edits the mapping and checks that the rebuilt factory keeps the cache region factory and
 * the connection provider. The other touches Person's class file and counts cache puts.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cache.spi.RegionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.ServiceRegistry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.model.Files;
import test.model.Person;

/**
 * On Hibernate 4.3 with EhCache: the second-level cache lives through a rebuild, and the
 * cached entries of a reloaded entity class count as missing.
 */
public class SecondLevelCacheTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File hbm;

  private SessionFactory cachedFactory(String db, String regionFactory) throws Exception {
    // The mapping is copied into the temporary folder, so edits never touch the class-path
    // original; the rule gives each test a fresh folder.
    hbm = Files.copy("test/model/Person.hbm.xml", tmp.getRoot());
    // Statistics are switched on because putsOfQuery reads the second-level cache put count from
    // them.
    return Files.h2(new Configuration(), db, "update")
        .setProperty("hibernate.cache.use_second_level_cache", "true")
        .setProperty("hibernate.cache.region.factory_class", regionFactory)
        .setProperty("hibernate.generate_statistics", "true")
        .addFile(hbm)
        .setCacheConcurrencyStrategy(Person.class.getName(), "read-write")
        .buildSessionFactory();
  }

  private static Long save(SessionFactory sf, String name) {
    Session s = sf.openSession();
    s.beginTransaction();
    Person p = new Person();
    p.setName(name);
    s.save(p);
    s.getTransaction().commit();
    s.close();
    return p.getId();
  }

  private static ServiceRegistry registry(SessionFactory sf) {
    return ((SessionFactoryImplementor) sf).getServiceRegistry();
  }

  @Test
  public void cacheAndConnectionsMoveToTheRebuiltFactory() throws Exception {
    SessionFactory sf = cachedFactory("cache", "org.hibernate.cache.ehcache.EhCacheRegionFactory");
    Long id = save(sf, "Ann");
    // The services are taken before the edit so that assertSame can show the rebuilt factory
    // reuses these instances rather than new ones.
    RegionFactory regionFactory = registry(sf).getService(RegionFactory.class);
    ConnectionProvider connections = registry(sf).getService(ConnectionProvider.class);

    Files.edit(hbm, "<property name=\"name\"/>", "<property name=\"name\"/><property name=\"email\"/>");

    Session s = sf.openSession();
    // The row saved before the edit must still load through the rebuilt factory.
    assertEquals("Ann", ((Person) s.get(Person.class, id)).getName());
    s.close();
    assertSame(regionFactory, registry(sf).getService(RegionFactory.class));
    assertSame(connections, registry(sf).getService(ConnectionProvider.class));
    sf.close();
  }

  private static long putsOfQuery(SessionFactory sf) {
    // Clearing the statistics first makes the returned count cover only this one query.
    sf.getStatistics().clear();
    Session s = sf.openSession();
    s.createQuery("from Person").list();
    s.close();
    return sf.getStatistics().getSecondLevelCachePutCount();
  }

  @Test
  public void entriesOfReloadedClassAreReplacedOnLoad() throws Exception {
    // This test uses its own database name, separate from the other test's, and the singleton
    // variant of the EhCache region factory.
    SessionFactory sf = cachedFactory("cacheexpiry", "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory");
    save(sf, "Bob");
    // The first query fills the cache, so its count is ignored. The second finds Bob's entry
    // already cached and puts nothing.
    putsOfQuery(sf);
    assertEquals(0, putsOfQuery(sf));

    Files.touch(Files.classFile(Person.class));

    // After the touch, the cached entry of the reloaded class counts as missing, so loading the
    // single row Bob puts exactly one entry again.
    assertEquals(1, putsOfQuery(sf));
    sf.close();
  }
}
