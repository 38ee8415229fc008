/*
 * Describes a JPA persistence unit in code, without any persistence.xml. The constructor fills the
 * Hibernate connection and schema properties, and every getter returns a fixed answer or the
 * current thread's loader. Item is the one listed managed class.
 */
package test.model;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

/**
 * A persistence unit as a container describes it: the test classes' root with Item in it, on an
 * in-memory H2 database.
 */
public class UnitInfo implements PersistenceUnitInfo {

  private final String name;
  private final Properties properties = new Properties();

  public UnitInfo(String name) {
    this.name = name;
    properties.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
    // The unit name is also the H2 database name. DB_CLOSE_DELAY=-1 keeps the in-memory database
    // alive after its last connection closes, so two units with the same name share data.
    properties.setProperty("hibernate.connection.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
    properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    properties.setProperty("hibernate.hbm2ddl.auto", "update");
    properties.setProperty("hibernate.archive.autodetection", "class");
  }

  public String getPersistenceUnitName() { return name; }
  public String getPersistenceProviderClassName() { return null; }
  public PersistenceUnitTransactionType getTransactionType() { return PersistenceUnitTransactionType.RESOURCE_LOCAL; }
  /**
   * No data source is given, so connections come from the driver and URL in the properties.
   */
  public DataSource getJtaDataSource() { return null; }
  public DataSource getNonJtaDataSource() { return null; }
  public List<String> getMappingFileNames() { return Collections.emptyList(); }
  public List<URL> getJarFileUrls() { return Collections.emptyList(); }
  /**
   * Resolves "/" through this class's loader, the same lookup Files.writeLateEntity makes through
   * Item to place Late.class.
   */
  public URL getPersistenceUnitRootUrl() { return UnitInfo.class.getResource("/"); }
  public List<String> getManagedClassNames() { return Arrays.asList(Item.class.getName()); }
  /**
   * true: only the classes that getManagedClassNames lists belong to the unit, whatever else the
   * root holds.
   */
  public boolean excludeUnlistedClasses() { return true; }
  public SharedCacheMode getSharedCacheMode() { return SharedCacheMode.UNSPECIFIED; }
  public ValidationMode getValidationMode() { return ValidationMode.NONE; }
  public Properties getProperties() { return properties; }
  public String getPersistenceXMLSchemaVersion() { return "2.0"; }
  /**
   * This is read again on each call, so it follows whatever loader the calling thread has at that
   * moment.
   */
  public ClassLoader getClassLoader() { return Thread.currentThread().getContextClassLoader(); }
  /**
   * Transformers the provider hands over are dropped, so no class is rewritten through this unit.
   */
  public void addTransformer(ClassTransformer transformer) { }
  /**
   * Returns the same loader, not a separate one, so classes loaded through it stay in that loader.
   */
  public ClassLoader getNewTempClassLoader() { return getClassLoader(); }
}
