/*
 * Rewrites Hibernate's EJB3 configuration class with Javassist as it loads, so that configuring
 * and building a persistence unit can be watched and repeated. Both `configure` overloads are
 * edited so that the URLs they scan are passed to `ScanContext.addScanned`. Each session factory
 * built from `buildEntityManagerFactory` is handed to `WatcherUtil.setBuilderOld`. When the class
 * declares no `buildSessionFactory`, one is generated, and its body is chosen by which registry
 * classes the pool can resolve. JBoss 7 annotation-index handling and stopwatches are then added.
 * The caching policy keys the result on the three classes whose presence selects these branches.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.hibernate.ScanContext;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class Ejb3ConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below use simple names such as `Map`,
    // `SessionFactory`, `Logger` and `MiscUtil`, so they must be registered before any of that
    // source is compiled.
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.ejb");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // In `configure(String, Map)`, each `getJarURLFromURLEntry` call still runs with its own
    // arguments (`$proceed($$)`) and returns its own value (`$_`); the returned URL is then also
    // recorded as scanned.
    ctClass.getDeclaredMethod(
        "configure",
        cp.get(new String[] {String.class.getName(), Map.class.getName()})).instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getJarURLFromURLEntry".equals(m.getMethodName())) {
              m.replace("$_ = $proceed($$);" +
                  ScanContext.class.getName() + ".addScanned($_);");
            }
          }});

    // In `configure(PersistenceUnitInfo, Map)` it is the first argument of each `url(...)` call
    // (`$1`) that gets recorded, not the value the call returns.
    ctClass.getDeclaredMethod( "configure", cp.get(new String[] {
        "javax.persistence.spi.PersistenceUnitInfo", Map.class.getName()
    }) ).instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("url".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
                ScanContext.class.getName() + ".addScanned($1);");
          }
        }
      }
    );

    // This runs after the edits above, so the prologue it inserts into `configure` is not touched
    // by them; it logs its own compile and lookup failures, so they do not stop the steps below.
    patchJboss7( cp, cl, ctClass );

    CtMethod method = null;
    // The overload that takes a `BootstrapServiceRegistryBuilder` is preferred, and the no-arg one
    // is the fallback; if neither exists, the `NotFoundException` leaves `process`.
    try {
      method = JavassistUtil.getDeclaredMethodByDescriptor(
          ctClass,
          "buildEntityManagerFactory",
          "(Lorg/hibernate/service/BootstrapServiceRegistryBuilder;)" );
    } catch (NotFoundException e) {
      method = ctClass.getDeclaredMethod( "buildEntityManagerFactory", new CtClass[] { } );
    }

    // Every `buildSessionFactory` call inside that method keeps its result, and the factory it
    // returns is also reported to `WatcherUtil`.
    method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ( "buildSessionFactory".equals(m.getMethodName()) ) {
            m.replace(
                "$_ = $proceed($$);" +
                WatcherUtil.class.getName() + ".setBuilderOld($_);");
          }
        }
      }
    );

    // If the class declares no method at all named `buildSessionFactory`, it is treated as the
    // Hibernate 4 layout, and a method of that name is added below.
    boolean isHibernate4 = false;
    try {
      ctClass.getDeclaredMethod( "buildSessionFactory" );
    } catch (NotFoundException e) {
      isHibernate4 = true;
    }

    if ( isHibernate4 ) {
      cp.importPackage("java.util");
      cp.importPackage("org.hibernate.service");
      cp.importPackage("org.hibernate.ejb.event");

      try {
        // `cp.get` throws `NotFoundException` when the builder class is absent, which sends
        // control to the other body; both generated bodies set `overridenClassLoader` as the
        // thread's context loader for the build, restore the old loader in `finally`, and call
        // `configure((Properties) null, null)`, where the cast picks that overload.
        cp.get("org.hibernate.service.BootstrapServiceRegistryBuilder");
        // BootstrapServiceRegistryBuilder is available: build the registry through it.
        ctClass.addMethod(CtNewMethod.make(
            "public SessionFactory buildSessionFactory() {" +
            "  BootstrapServiceRegistryBuilder builder = new BootstrapServiceRegistryBuilder();" +
            "  Thread thread = null;" +
            "  ClassLoader contextClassLoader = null;" +
            "  if (this.overridenClassLoader != null) {" +
            "    thread = Thread.currentThread();" +
            "    contextClassLoader = thread.getContextClassLoader();" +
            "    thread.setContextClassLoader( this.overridenClassLoader );" +
            "  }" +
            "  try {" +
            "    configure((Properties) null, null);" +
            "    SessionFactory sf = this.cfg.buildSessionFactory(" +
            "       buildLifecycleControledServiceRegistry(builder));" +
            "    " + WatcherUtil.class.getName() + ".setBuilderOld(sf);" +
            "    return sf;" +
            "  }" +
            "  finally {" +
            "    if (thread != null) thread.setContextClassLoader( contextClassLoader );" +
            "  }" +
            "}", ctClass));
      } catch (NotFoundException e) {
        // Without the bootstrap builder, the registry is built from the configuration's properties
        // before the context loader is switched, and a `JpaIntegrator` is added to its
        // `IntegratorService` before the factory is built.
        cp.importPackage("org.hibernate.integrator.spi");
        ctClass.addMethod(CtNewMethod.make(
            "public SessionFactory buildSessionFactory() {" +
            "  ServiceRegistry serviceRegistry = new ServiceRegistryBuilder(" +
            "      this.cfg.getProperties()).buildServiceRegistry();" +
            "  Thread thread = null;" +
            "  ClassLoader contextClassLoader = null;" +
            "  if (this.overridenClassLoader != null) {" +
            "    thread = Thread.currentThread();" +
            "    contextClassLoader = thread.getContextClassLoader();" +
            "    thread.setContextClassLoader( this.overridenClassLoader );" +
            "  }" +
            "  try {" +
            "    configure((Properties)null, null);" +
            "    ((IntegratorService) serviceRegistry.getService(IntegratorService.class))" +
            "        .addIntegrator(new JpaIntegrator());" +
            "    SessionFactory sf = this.cfg.buildSessionFactory(serviceRegistry);" +
            "    " + WatcherUtil.class.getName() + ".setBuilderOld(sf);" +
            "    return sf;" +
            "  }" +
            "  finally {" +
            "    if (thread != null) thread.setContextClassLoader( contextClassLoader );" +
            "  }" +
            "}", ctClass));
      }
    }

    addPerfLogging( ctClass );
  }

  /**
   * Adds JBoss 7 support to `configure(PersistenceUnitInfo, Map)` and `addXMLEntities`; a
   * `CannotCompileException` or `NotFoundException` is logged and skips the remaining steps
   * without failing the caller.
   */
  private void patchJboss7( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    try {
      log.info( "Patching jboss 7" );

      // First, find out what class to patch...
      CtClass scanner =
          cp.getOrNull("org.jboss.as.jpa.hibernate3.HibernateAnnotationScanner");
      // The hibernate3 scanner is tried first, and either of the two field names is accepted.
      CtField field =
          JavassistUtil.getFirstExistingField( scanner, new String[] {
              "PERSISTENCE_UNIT_METADATA_TLS", "persistenceUnitMetadataTLS"
          });
      // With no field found, both the scanner and the field are looked up again in the hibernate4
      // scanner, so the checks below test the result of this second lookup.
      if ( field == null ) {
        scanner =
            cp.getOrNull("org.jboss.as.jpa.hibernate4.HibernateAnnotationScanner");
        field = JavassistUtil.getFirstExistingField( scanner, new String[] {
            "PERSISTENCE_UNIT_METADATA_TLS", "persistenceUnitMetadataTLS"
        });
      }
      // Returning here leaves `configure` with only the `url` edit and adds no index map.
      if (scanner == null) {
        log.info( "Suitable scanner not found" );
        return;
      }
      if (field == null) {
        log.info( "Suitable field not found" );
        return;
      }
      log.info( "Scanner: " + scanner.getName() );
      log.info( "Field: " + field.getName() );

      cp.importPackage("java.lang.reflect");
      cp.importPackage("java.util");

      // Second, add storage for indexes.
      ctClass.addField( CtField.make(
          "public static final Map jrAnnotationIndexes = " +
          "Collections.synchronizedMap(new HashMap());", ctClass ) );

      // Then, alter the configure method.
      CtMethod method = ctClass.getDeclaredMethod(
          "configure",
          cp.get(new String[] {
              "javax.persistence.spi.PersistenceUnitInfo", "java.util.Map"
          })
      );
      // The prologue runs before every `configure` call. The key joins unit name and root URL, for
      // example "pu@file:/app/". The unit is put into the scanner's static ThreadLocal. For the
      // first non-null `annotationIndex` of a key, that index is stored in `jrAnnotationIndexes`.
      // Otherwise the stored index is written back into the unit, and any new index is merged into
      // it. `Throwable` is caught, so `configure` always proceeds.
      method.insertBefore(
          "{" +
          "  Logger jrLogger = LoggerFactory.getLogger(\"Hibernate\");" +
          "  try {" +
          "    String key = $1.getPersistenceUnitName() + \"@\" + $1.getPersistenceUnitRootUrl();" +
          "    Class scanClass = " + scanner.getName() + ".class; " +
          "    Field field=scanClass.getDeclaredField(\"" + field.getName() + "\"); " +
          "    field.setAccessible(true); " +
          "    ThreadLocal f = (ThreadLocal) field.get(null); " +
          "    f.set($1); " +
          "    Field indexField = $1.getClass().getDeclaredField(\"annotationIndex\"); " +
          "    indexField.setAccessible(true); " +
          "    Map indexVal = (Map)indexField.get($1); " +
          "    Map oldIndexVal = (Map)jrAnnotationIndexes.get(key); " +
          "    if (indexVal != null && oldIndexVal == null) { " +
          "      jrLogger.info(\"Setting annotationIndex for {} to {}\", key, indexVal);" +
          "      jrAnnotationIndexes.put(key, indexVal); " +
          "    } " +
          "    else { " +
          "      jrLogger.info(\"Getting annotationIndex for {} to {}\", key, oldIndexVal);" +
          "      indexField.set($1, oldIndexVal); " +
          "      if (indexVal != null) { " +
          "        " + Ejb3ConfigurationCBP.class.getName() + ".indexMergeIntoOld(oldIndexVal, indexVal); " +
          "      } " +
          "    } " +
          "  } " +
          "  catch (Throwable e) { " + // Not only exceptions, but also various Errors ...
          "    jrLogger.warn(\"AnnotationIndex failed: \" + MiscUtil.identityToString($0) + " +
          "        \" with target \" + MiscUtil.identityToString($1), e);" +
          "  } " +
          "}" );

      // Third, monitor the XML mapping resources that get loaded.
      ctClass.getDeclaredMethod("addXMLEntities").instrument(
          new ExprEditor() {
            // Each `getResourceAsStream` call that returns a stream also registers the URL of the
            // same resource, looked up on the same target (`$0`) with the same name (`$1`), so
            // that XML file is watched.
            public void edit(MethodCall m) throws CannotCompileException {
              if ("getResourceAsStream".equals(m.getMethodName())) {
                m.replace(
                    "$_ = $proceed($$);" +
                    "if ($_ != null) { " +
                    "  " + MonitoredResourceManager.class.getName() +
                    ".registerConf($0.getResource($1));" +
                    "}"
                );
              }
            }
          }
      );

      log.info( "Successfully patched jboss 7" );
    }
    catch (CannotCompileException e) { log.error( e ); }
    catch (NotFoundException e)      { log.error( e ); }
  }

  /**
   * Updates `older` in place. For each key of `older` whose value in `newer` is non-null, the old
   * value's own declared `updateIndex(Object)` is invoked with the new value; a missing method
   * throws `NoSuchMethodException`. Keys found only in `newer` are then added. Example: older
   * {A:a1,B:b1} and newer {B:b2,C:c2} give b1.updateIndex(b2) and older {A:a1,B:b1,C:c2}.
   */
  public static void indexMergeIntoOld( Map<Object, Object> older, Map<?, ?> newer ) throws Exception {
    for ( Map.Entry<?, ?> entry : older.entrySet() ) {
      Object indexNew = newer.get( entry.getKey() );
      if ( indexNew != null ) {
        Object indexOld = entry.getValue();
        Method updateMethod =
            indexOld.getClass().getDeclaredMethod( "updateIndex", Object.class );
        updateMethod.setAccessible( true );
        updateMethod.invoke( indexOld, indexNew );
      }
    }

    // Working on a copy keeps `newer` unchanged, and `older` is only added to after the loop over
    // its entries has finished.
    Map<?, ?> m = new HashMap( newer );
    m.keySet().removeAll(older.keySet());
    older.putAll( m );
  }

  /**
   * Wraps the scanning and metadata methods in stopwatches; a method the class does not declare is
   * skipped.
   */
  private static void addPerfLogging( CtClass ctClass )
        throws CannotCompileException, NotFoundException {
    addPerfLogging(ctClass, "addScannedEntries");
    addPerfLogging(ctClass, "addMetadataFromScan");
  }

  private static void addPerfLogging( CtClass ctClass, String methodName )
        throws CannotCompileException, NotFoundException {
    // A null result means the method is absent, and the check lets that case pass without an
    // exception.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, methodName);
    if (m != null) {
      JavassistUtil.createMethodStopWatch(m, "Hibernate", "Hibernate#" + methodName);
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // These three classes decide which bodies and patches `process` produces, so a cached result
    // is reused only when they resolve the same way.
    return CachingPolicy.keyOnClasses(
        cp, new String[] {
            "org.hibernate.service.BootstrapServiceRegistryBuilder",
            "org.jboss.as.jpa.hibernate3.HibernateAnnotationScanner",
            "org.jboss.as.jpa.hibernate4.HibernateAnnotationScanner" } );
  }

}
