/*
 * Registers bytecode processors for Hibernate, JPA, Spring, JBoss, Grails and Liferay classes so
 * that a session factory can be rebuilt when mappings or entity classes change, as getDescription
 * states. checkDependencies decides from the class resources present whether the plugin applies at
 * all, and preinit attaches each processor to the class names it handles. The static constants are
 * shared with HibernateWrapper: the logger prefix, and the switch that picks the
 * class-structure-based up-to-date checker.
 */
package org.zeroturnaround.javarebel.integration.hibernate;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AbstractCollectionPersisterCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AbstractLazyInitializerCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AbstractPersistentCollectionCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AbstractReadWriteEhcacheAccessStrategyCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AbstractScannerImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AbstractServiceRegistryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AggregatedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.AnnotationSessionFactoryBean3CBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.CollectionsCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.ConfigurableLocalSessionFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.ConfigurationCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.ConfigurationMappingsImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.DriverManagerConnectionProviderCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.EhCacheRegionFactoryCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.Ejb3ConfigurationCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.EntityManagerFactoryBuilderImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.EntityManagerFactoryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.HackCEMFBuilderCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.HibernateJBossCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.HibernatePersistenceCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.HibernateServiceCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.InheritanceStateCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.JavassistClassTransformerCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.JavassistProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.JpaSchemaGeneratorCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.LegacyCallbackProcessorCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.LocalSessionFactoryBean3CBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.MetadataContextCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.MetadataImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.MetadataSourceQueueCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.MetadataSourcesCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.NamedQueryDefinitionCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.NativeScannerCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.PortalHibernateConfigurationCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.PortletHibernateConfigurationCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.SessionFactoryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.SessionFactoryObjectFactoryCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.SpringHibernateJpaPersistenceProviderCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.StandardCacheEntryImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.StatefulPersistenceContextCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.TwoPhaseBootstrapImplCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.TypeSafeActivatorCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.VirtualFileSystemArchiveDescriptorCBP;
import org.zeroturnaround.javarebel.integration.hibernate.cbp.WrapSessionFactoryInMethodsCBP;

/**
 * Plugin entry point with no instance state, so each method's result depends only on its arguments
 * and the configuration.
 */
public class HibernatePlugin implements Plugin {

  /**
   * HibernateWrapper passes this prefix to the logger factory, so its log lines carry this product
   * label.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Hibernate";
  
  public static final String PROPERTY_HIBERNATE_TRACK = "rebel.hibernate.track";

  /** Check hibernate class structure and only reload when something important changes. */
  public static final boolean CHECK_CLASS_STRUCTURE = ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.check_class_structure", false);

  /**
   * Registers every processor in one pass; where an array of names is given, the same processor
   * instance is passed for all of them, so any state it keeps is shared between those names.
   */
  public void preinit() {
    // The plugin's own class loader, handed to most registrations; the three org.jboss.as.jpa
    // entries below use the overload without it.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Both session factory implementation names map to one processor, so whichever package the
    // loaded Hibernate uses gets patched; the same pattern repeats below for the persistence
    // context, collections and entity manager factory.
    integration.addIntegrationProcessor(cl, new String[] {
        "org.hibernate.impl.SessionFactoryImpl",
        "org.hibernate.internal.SessionFactoryImpl" },
        new SessionFactoryImplCBP());

    // Spring's hibernate4 LocalSessionFactoryBuilder is patched by the same processor as
    // Hibernate's own configuration classes.
    integration.addIntegrationProcessor(cl, new String[] {
          "org.hibernate.cfg.AnnotationConfiguration",
          "org.hibernate.cfg.Configuration",
          "org.springframework.orm.hibernate4.LocalSessionFactoryBuilder"},
        new ConfigurationCBP());

    // Nested class of Configuration, named in binary form with a dollar sign; it gets its own
    // processor, separate from the outer class registered above.
    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.Configuration$MappingsImpl", new ConfigurationMappingsImplCBP());

    // The hibernate3 LocalSessionFactoryBean and AnnotationSessionFactoryBean each have their own
    // processor, even though the second is a Spring subclass of the first.
    integration.addIntegrationProcessor(cl, "org.springframework.orm.hibernate3.LocalSessionFactoryBean",
        new LocalSessionFactoryBean3CBP());

    integration.addIntegrationProcessor(cl, "org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean",
        new AnnotationSessionFactoryBean3CBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jmx.HibernateService",
        new HibernateServiceCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.impl.SessionFactoryObjectFactory",
        new SessionFactoryObjectFactoryCBP());

    integration.addIntegrationProcessor(cl, "org.jboss.hibernate.jmx.Hibernate",
        new HibernateJBossCBP());

    // Both persistence provider class names share one processor.
    integration.addIntegrationProcessor(cl, new String[]{
        "org.hibernate.ejb.HibernatePersistence",
        "org.hibernate.jpa.HibernatePersistenceProvider"},
        new HibernatePersistenceCBP());


    // Spring's JPA and EJB provider names share one processor, distinct from the Hibernate
    // provider processor above.
    integration.addIntegrationProcessor(cl, new String[]{
        "org.springframework.orm.jpa.vendor.SpringHibernateJpaPersistenceProvider",
        "org.springframework.orm.jpa.vendor.SpringHibernateEjbPersistenceProvider"},
        new SpringHibernateJpaPersistenceProviderCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.ejb.Ejb3Configuration", new Ejb3ConfigurationCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.hibernate.ejb.EntityManagerFactoryImpl",
        "org.hibernate.jpa.internal.EntityManagerFactoryImpl"},
        new EntityManagerFactoryImplCBP());

    integration.addIntegrationProcessor("org.jboss.as.jpa.hibernate4.TwoPhaseBootstrapImpl", new TwoPhaseBootstrapImplCBP());

    integration.addIntegrationProcessor(cl, new String[] {
        "org.hibernate.engine.StatefulPersistenceContext",
        "org.hibernate.engine.internal.StatefulPersistenceContext"},
        new StatefulPersistenceContextCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.proxy.AbstractLazyInitializer", new AbstractLazyInitializerCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.metamodel.MetadataSources", new MetadataSourcesCBP());
        
    integration.addIntegrationProcessor(cl, "org.hibernate.metamodel.source.internal.MetadataImpl", new MetadataImplCBP());
    
    integration.addIntegrationProcessor("org.jboss.as.jpa.scanner.HackCEMFBuilder", new HackCEMFBuilderCBP().withDuplicatePatchingProtection());
    
    // The Liferay portal configuration and the portlet configuration further down are registered
    // with separate processors.
    integration.addIntegrationProcessor(cl, "com.liferay.portal.spring.hibernate.PortalHibernateConfiguration",
            new PortalHibernateConfigurationCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.service.internal.AbstractServiceRegistryImpl", new AbstractServiceRegistryImplCBP());
    
    // Targets an inner class of EntityManagerFactoryBuilderImpl; the outer class gets a different
    // processor on the next registration, so both entries are needed.
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl$4", new WrapSessionFactoryInMethodsCBP());
    
    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl", new EntityManagerFactoryBuilderImplCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.engine.spi.NamedQueryDefinition", new NamedQueryDefinitionCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.internal.schemagen.JpaSchemaGenerator", new JpaSchemaGeneratorCBP());

    integration.addIntegrationProcessor("org.jboss.as.jpa.hibernate4.VirtualFileSystemArchiveDescriptor", new VirtualFileSystemArchiveDescriptorCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.ejb.packaging.NativeScanner", new NativeScannerCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.boot.scan.spi.AbstractScannerImpl", new AbstractScannerImplCBP());

    // One processor instance for both EhCache region factory names, wrapped with
    // withDuplicatePatchingProtection as is the HackCEMFBuilder processor above.
    integration.addIntegrationProcessor(cl, new String[] {"org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory",
                                                          "org.hibernate.cache.ehcache.EhCacheRegionFactory"}, new EhCacheRegionFactoryCBP().withDuplicatePatchingProtection());

    integration.addIntegrationProcessor(cl, "org.hibernate.cache.ehcache.internal.strategy.AbstractReadWriteEhcacheAccessStrategy", new AbstractReadWriteEhcacheAccessStrategyCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.cache.spi.entry.StandardCacheEntryImpl", new StandardCacheEntryImplCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.bytecode.internal.javassist.JavassistClassTransformer", new JavassistClassTransformerCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.persister.collection.AbstractCollectionPersister", new AbstractCollectionPersisterCBP());

    // The persistent-collection processor is added only when rebel.hibernate.collection_debug
    // reads true at the moment preinit runs; otherwise that class is left unpatched.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.collection_debug")) {
      integration.addIntegrationProcessor(cl, "org.hibernate.collection.AbstractPersistentCollection", new AbstractPersistentCollectionCBP());
    }

    integration.addIntegrationProcessor(cl, new String[] {
        "org.hibernate.engine.Collections",
        "org.hibernate.engine.internal.Collections"},
        new CollectionsCBP());

    // checkDependencies turns the whole plugin off when ForkedGrailsProcess or SpringResource is
    // present, so this Grails processor takes effect only in setups without those classes.
    integration.addIntegrationProcessor(cl, "org.grails.orm.hibernate.ConfigurableLocalSessionFactoryBean", new ConfigurableLocalSessionFactoryBeanCBP());

    integration.addIntegrationProcessor(cl, "com.liferay.portal.spring.hibernate.PortletHibernateConfiguration",
            new PortletHibernateConfigurationCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.connection.DriverManagerConnectionProvider",
            new DriverManagerConnectionProviderCBP());

    // A nested class, named in binary form with the outer class and a dollar sign, as the other
    // nested entries are.
    integration.addIntegrationProcessor(cl, "org.hibernate.boot.registry.classloading.internal.ClassLoaderServiceImpl$AggregatedClassLoader",
            new AggregatedClassLoaderCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.beanvalidation.TypeSafeActivator",
            new TypeSafeActivatorCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.Configuration$MetadataSourceQueue",
            new MetadataSourceQueueCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.InheritanceState", new InheritanceStateCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.internal.metamodel.MetadataContext",
            new MetadataContextCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.jpa.event.internal.jpa.LegacyCallbackProcessor",
            new LegacyCallbackProcessorCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.proxy.pojo.javassist.JavassistProxyFactory",
            new JavassistProxyFactoryCBP());
   }

  /**
   * Returns true only when SessionFactoryBuilderImpl is absent, at least one marker class is found
   * and neither Grails class is present. Because && binds tighter than ||, LocalSessionFactoryBean
   * counts only together with org.hibernate.SessionFactory. Example: resources holding
   * org.hibernate.internal.SessionFactoryImpl and nothing else give true; adding
   * SessionFactoryBuilderImpl gives false before any marker is looked up.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {

    // The plugin does not apply when SessionFactoryBuilderImpl is present.
    if (crs.getClassResource("org.hibernate.boot.internal.SessionFactoryBuilderImpl") != null) {
      // The exclusion is checked first, so its presence overrides every marker class below.
      return false;
    } else {
      // Dependencies
      if (crs.getClassResource("org.hibernate.impl.SessionFactoryImpl") != null ||
              crs.getClassResource("org.hibernate.internal.SessionFactoryImpl") != null ||
              crs.getClassResource("org.springframework.orm.hibernate3.LocalSessionFactoryBean") != null && crs.getClassResource("org.hibernate.SessionFactory") != null ||
              crs.getClassResource("org.hibernate.jmx.HibernateService") != null ||
              crs.getClassResource("org.hibernate.impl.SessionFactoryObjectFactory") != null ||
              crs.getClassResource("org.jboss.hibernate.jmx.Hibernate") != null ||
              crs.getClassResource("org.hibernate.ejb.HibernatePersistence") != null ||
              crs.getClassResource("org.jboss.as.jpa.scanner.HackCEMFBuilder") != null)  {

        //Are we running in Grails forked mode, skip Hibernate plugin
        if (crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") != null) return false;
        //When running GrailsApp this class will not be loadable
        if (crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") != null) return false;

        // All is fine..
        return true;
      }
    }

    // Reached only when no marker class is found; the Grails checks never run in that case.
    return false;
  }

  /**
   * Constant identifier, separate from the display name returned by getName.
   */
  public String getId() {
    return "hibernate_plugin";
  }

  public String getName() {
    return "Hibernate plugin";
  }

  /**
   * Returns concatenated HTML list items with no enclosing ul or ol tag around them.
   */
  public String getDescription() {
    return 
      "<li>Enables configuration reloading (rebuilding of Hibernate's SessionFactory) when updates" +
      " are detected to underlying configuration resources (either XML mapping files or model" +
      " classes with JPA annotations).</li>" +
      "<li>Enables automatic schema updating if hibernate.hbm2ddl.auto=update or schemaUpdate=true on" +
      " org.springframework.orm.hibernate3.LocalSessionFactoryBean.</li>" +
      "<li><em>Limitations:</em> The SessionFactory rebuilding works when it is being built through classes " +
      "HibernatePersistence, HibernateService, org.jboss.hibernate.jmx.Hibernate " +
      "or org.springframework.orm.hibernate3.LocalSessionFactoryBean. All classes that create SessionFactory" +
      " instances have to be handled separately. If user creates SessionFactory in his own code, the " +
      "integration won't capture that.</li>";
  }

  /**
   * No author is given; null is returned rather than an empty string.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * No website either; callers receive null.
   */
  public String getWebsite() {
    return null;
  }

}
