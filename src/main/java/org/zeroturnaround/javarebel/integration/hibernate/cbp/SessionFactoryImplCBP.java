/*
 * Rewrites Hibernate's session factory implementation class with Javassist so that a running
 * factory can rebuild itself in place. process() injects fields and imports, patches the
 * constructors and close(), and generates copy(), reload() and checkReload(). It also prefixes
 * public instance methods with checkReload(). reload() builds a fresh target through the builder
 * and copies the target's fields into every factory in the shared __instances set, so references
 * already handed out see the new mappings. While a reload is in progress, ReloadContext tells the
 * patched constructor code to skip schema create and drop, the region factory start and the named
 * query check.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.JrAbstractServiceRegistry;
import org.hibernate.JrSessionFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.JrEntityManagerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactoryListener;
import org.zeroturnaround.javarebel.hibernate.JrWrappableSessionFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;
import org.zeroturnaround.javarebel.integration.hibernate.JrRegionFactory;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SessionFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Java source strings compiled below use short names such as Logger,
    // ReloadContext, Collections or SessionFactoryImpl.
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("java.lang.annotation");
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate\");", ctClass));
    ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    // Timestamp of the last reload check; checkReload uses it to decide whether CHECK_INTERVAL has
    // passed.
    ctClass.addField(CtField.make("private volatile long lastReload = System.currentTimeMillis();", ctClass));
    // Synchronized set of every factory generation sharing one reload chain; reload() hands the
    // same set to each new target, and the generated getters, setters and checkReload lock on it.
    ctClass.addField(CtField.make("private volatile transient Collection __instances = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));
    // Entity manager factories registered through addEntityManagerFactory; after a reload each one
    // is reconfigured, and close() clears the set.
    ctClass.addField(CtField.make("private volatile transient Collection __entityManagerFactories = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));

    // The order matters: the fields added up to genCopyMethod are copied by copy(), since it
    // snapshots the declared fields when it runs. addReloadChecks must run after the getters,
    // setters and reload() exist so that its name exclusions see them. wrap() is added afterwards,
    // so it gets no checkReload() call.
    implementJrSessionFactory(cp, ctClass);
    preserveCache(cp, ctClass);
    patchSchemaExport(cp, ctClass);
    patchSchemaDropOnReload(cp, ctClass);
    genCopyMethod(ctClass);
    genReloadMethod(cp, ctClass);
    addReloadChecks(ctClass);
    addMonitorClass(cp, ctClass);
    cleanUpOnClose(cp, ctClass);
    rememberConf(ctClass);

    addMetrics(cp, ctClass);

    ctClass.addInterface(cp.get(JrWrappableSessionFactory.class.getName()));
    // Registers the builder for this factory with WatcherUtil and returns the factory itself
    // rather than a wrapper.
    ctClass.addMethod(CtMethod.make(
        "public Object wrap(WatchableBuilder builder) {" +
        "  " + WatcherUtil.class.getName() + ".setBuilder(builder, this, null);" +
        "  return this;" +
        "}", ctClass));
  }

  private void addMetrics(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Reports the hibernate-orm package version from the constructors, using the runtime class of
    // the instance being built.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"hibernate-orm\", getClass());");
  }

  /**
   * Saves the Configuration argument into the active ReloadContext so that reload() can later pass
   * it to jrReconfigure on each entity manager factory.
   */
  private void rememberConf(CtClass ctClass) throws CannotCompileException, NotFoundException {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper() && c.getSignature().contains("/Configuration;")) {
        CtClass[] params = c.getParameterTypes();
        int confIdx = -1;
        for (int i = 0; i < params.length; i ++) {
          if (params[i].getName().endsWith(".Configuration")) {
            // Javassist numbers parameters from $1, so a Configuration in the first slot (index 0)
            // becomes $1.
            confIdx = i + 1;
            break;
          }
        }

        // Stays -1 when no parameter type name ends in ".Configuration", and then the constructor
        // is left unpatched.
        if (confIdx != -1) {
          c.insertBefore("ReloadContext rc = ReloadContext.current();" +
          "if (rc != null) " +
          " rc.setConfiguration($" + confIdx + ");");
        }
      }
    }
  }

  private void implementJrSessionFactory(ClassPool cp, CtClass ctClass) throws Exception {
    cp.importPackage(JrEntityManagerFactory.class.getName());

    // The builder, upToDate and listener fields added here drive checkReload and reload.
    ctClass.addInterface(cp.get(JrSessionFactory.class.getName()));
    addFieldWithSetter(cp, ctClass, Builder.class, "builder");
    addFieldWithSetter(cp, ctClass, UpdateChecker.class, "upToDate");
    addFieldWithSetter(cp, ctClass, JrSessionFactoryListener.class, "listener");
    ctClass.addMethod(CtMethod.make("public void addEntityManagerFactory(JrEntityManagerFactory emf) {" +
                                    "  __entityManagerFactories.add(emf);" +
                                    "}", ctClass));
    ctClass.addMethod(CtMethod.make("public Collection getEntityManagerFactories() {" +
                                    "  return __entityManagerFactories;" +
                                    "}", ctClass));
  }

  private void preserveCache(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage(ReloadContext.class.getName());
    cp.importPackage(JrRegionFactory.class.getName());
    // The presence of CacheImplementor is the version test; on those versions the region factory
    // start is not intercepted.
    boolean hibernate41 = cp.getOrNull("org.hibernate.engine.spi.CacheImplementor") != null;
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor c : constructors) {
      if (c.callsSuper()) {
        c.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // During a reload on older versions, the new Settings gets the previous factory's
            // region factory via reflection instead of starting a new one. A JrRegionFactory is
            // restarted with the original start arguments, so cache regions survive the rebuild.
            if (!hibernate41 && "start".equals(m.getMethodName()) && isRegionFactoryClass(m.getClassName())) {
              m.replace("if (ReloadContext.isReloading()) { " +
                "java.lang.reflect.Field f = this.settings.getClass().getDeclaredField(\"regionFactory\");" +
                " f.setAccessible(true);" +
                " f.set(this.settings, ReloadContext.current().getRegionFactory());" +
                " if (ReloadContext.current().getRegionFactory() instanceof JrRegionFactory) {" +
                "   ((JrRegionFactory) ReloadContext.current().getRegionFactory()).jrRestart($1, $2);" +
                " }" +
                "}else { $proceed($$); }");
            } else if ("isNamedQueryStartupCheckingEnabled".equals(m.getMethodName())) {
              // Skip the named query startup check while reloading
              m.replace("if (ReloadContext.isReloading()) { " +
                "$_ = false;" +
                "}else { $_ = $proceed($$); }");
            }
          }
        });
      }
    }
  }

  private void cleanUpOnClose(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Fails with NotFoundException if the class declares no close().
    CtMethod close = ctClass.getDeclaredMethod("close");
    close.insertBefore("{jrLogger.info(\"closing session factory\");}");
    close.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeInstance".equals(m.getMethodName()) || "removeSessionFactory".equals(m.getMethodName())) {
          // After the original removal, the same call is repeated for every other generation in
          // __instances using that factory's uuid. Its name is passed only the first time it is
          // seen; the set is seeded with the closing factory's name. For example, an older
          // generation whose name equals the closing factory's name gets a null name, and
          // removeInstance also receives that factory's properties.
          m.replace(
            "$proceed($$);" +
            "Set s = new HashSet();" +
            "s.add($2);" +
            "for (Iterator i = __instances.iterator(); i.hasNext(); ) {" +
            "  SessionFactoryImpl sf = (SessionFactoryImpl) i.next();" +
            "  if (sf != this) {" +
            "    $1 = sf.uuid;" +
            "    if (s.add(sf.name)) {" +
            "      $2 = sf.name;" +
            "      " + ("removeInstance".equals(m.getMethodName()) ? "$3 = sf.properties;" : "") +
            "    } else {" +
            "      $2 = null;" +
            "    }" +
            "    $proceed($$);" +
            "  }" +
            "}");
        }
      }
    });

    // The absence of a fetchProfiles field marks the older line, where the connection provider is
    // closed explicitly.
    boolean hibernate33 = !JavassistUtil.hasDeclaredField(ctClass, "fetchProfiles");
    close.insertAfter("__entityManagerFactories.clear();" +
                      (hibernate33 ? "this.settings.getConnectionProvider().close();" : ""));
  }

  private boolean isRegionFactoryClass(String className) {
    return "org.hibernate.cache.RegionFactory".equals(className) || "org.hibernate.cache.spi.RegionFactory".equals(className);
  }

  private void patchSchemaExport(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("org.hibernate.service.jta.platform.spi");
    cp.importPackage("org.hibernate.engine.transaction.jta.platform.spi");

    // Set on every path that reaches it: the first check either assigns false or returns, and the
    // second overwrites the value only when serviceRegistry exists.
    boolean hibernate4;
    try {
      cp.get("javax.transaction.TransactionManager");
      hibernate4 = false;
    } catch (NotFoundException e) {
      // Without the JTA API on the class path, neither getJrTransactionManager nor the schema
      // export patch is added.
      return;
    }
    try {
      ctClass.getDeclaredField("serviceRegistry");
      CtClass jtaPlatform = cp.getOrNull("org.hibernate.service.jta.platform.spi.JtaPlatform");
      if (jtaPlatform == null) {
        jtaPlatform = cp.getOrNull("org.hibernate.engine.transaction.jta.platform.spi.JtaPlatform");
      }
      // Both JtaPlatform packages are probed; finding either one selects the service-registry
      // lookup.
      hibernate4 = jtaPlatform != null;
    } catch (NotFoundException e) {
    }

    // The service-registry variant turns any lookup failure into null, which later disables
    // suspension.
    if (hibernate4) {
      log.info("Added SessionFactoryImpl.getJrTransactionManager() hibernate4");
      ctClass.addMethod(CtMethod.make(
        "private Object getJrTransactionManager() {" +
        "  try {" +
        "    return ((JtaPlatform) serviceRegistry.getService(JtaPlatform.class)).retrieveTransactionManager();" +
        "  } catch (Exception e) {" +
        "    return null;" +
        "  }" +
        "}"
      , ctClass));
    } else {
      log.info("Added SessionFactoryImpl.getJrTransactionManager() hibernate3");
      ctClass.addMethod(CtMethod.make(
        "private Object getJrTransactionManager() {" +
        "  if (settings.getTransactionManagerLookup() != null) {" +
        "    return settings.getTransactionManagerLookup().getTransactionManager(properties);" +
        "  } else {" +
        "    return null;" +
        "  }" +
        "}"
      , ctClass));
    }

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      final CtConstructor c = constructors[i];
      // Only constructors that call super are instrumented, so constructors delegating to
      // this(...) are not patched twice.
      if (c.callsSuper()) {
        c.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (("create".equals(m.getMethodName()) && "org.hibernate.tool.hbm2ddl.SchemaExport".equals(m.getClassName()))
              || ("execute".equals(m.getMethodName()) && "org.hibernate.tool.hbm2ddl.SchemaUpdate".equals(m.getClassName()))) {
              log.info("Patching " + m.getClassName() + "." + m.getMethodName() + " to suspend transaction during schema export");
              // Any current JTA transaction is suspended around schema creation or update and
              // resumed afterwards, even when they throw; a manager that refuses suspension leaves
              // __tx null, so nothing is resumed.
              m.replace(
                "Object __manager = getJrTransactionManager();" +
                "jrLogger.info(\"TransactionManager: {}\", __manager);" +
                "Object __tx = null;" +
                "if (__manager != null) {" +
                "  jrLogger.info(\"Suspending transaction\");" +
                "  try {" +
                "    __tx = ((javax.transaction.TransactionManager)__manager).suspend();" +
                "    jrLogger.info(\"Suspended transaction: {}\", __tx);" +
                "  } catch (UnsupportedOperationException ex) {" +
                "    jrLogger.info(\"TransactionManager suspending not allowed for : {}\", __manager);" +
                "  }" +
                "}" +
                "try {" +
                "  $proceed($$);" +
                "} finally {" +
                "  if (__manager != null && __tx != null) {" +
                "    jrLogger.info(\"Resuming transaction\");" +
                "    ((javax.transaction.TransactionManager)__manager).resume((javax.transaction.Transaction)__tx);" +
                "    jrLogger.info(\"Resumed transaction\");" +
                "  }" +
                "}");
            }
          }
        });
      }
    }
  }

  private void patchSchemaDropOnReload(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage(ReloadContext.class.getName());

    // During a reload, create is reported as false and update as true if either flag is on. A
    // create configuration therefore updates the existing schema instead of dropping and
    // recreating it; outside a reload both calls behave as before.
    ExprEditor updateSchema = new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("org.hibernate.cfg.Settings".equals(m.getClassName())) {
          if ("isAutoCreateSchema".equals(m.getMethodName())) {
            m.replace("if (ReloadContext.isReloading()) {" +
                "  $_ = false;" +
                "}else { $_ = $proceed($$); }");
          } else if ("isAutoUpdateSchema".equals(m.getMethodName())) {
            m.replace("if (ReloadContext.isReloading()) { $_ = $proceed($$) || $0.isAutoCreateSchema();" +
                "}else { $_ = $proceed($$); }");
          }
        }
      }
    };
    // getConstructors returns only public constructors, unlike the getDeclaredConstructors used by
    // the other patches.
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      ctConstructors[i].instrument(updateSchema);
    }

    ctClass.getDeclaredMethod("close").instrument(
        new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Suppresses the schema drop in close() while a reload is running.
            if ("org.hibernate.cfg.Settings".equals(m.getClassName()) && "isAutoDropSchema".equals(m.getMethodName())) {
              m.replace("if (ReloadContext.isReloading()) {" +
                  "  $_ = false;" +
                  "}else { $_ = $proceed($$); }");
            }
          }
        });
  }

  /**
   * For fieldName "upToDate" this adds a transient field with setUpToDate and getUpToDate. Both
   * lock __instances, which checkReload also holds around reload, so the values cannot change
   * mid-reload.
   */
  private void addFieldWithSetter(ClassPool cp, CtClass ctClass, Class<?> fieldClass, String fieldName) throws CannotCompileException, NotFoundException {
    String fieldClassName = fieldClass.getName();
    CtField ctField = new CtField(cp.get(fieldClassName), fieldName, ctClass);
    ctField.setModifiers(ctField.getModifiers() | Modifier.TRANSIENT);
    ctClass.addField(ctField);
    String baseName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    ctClass.addMethod(CtNewMethod.make(
        "public void set"+ baseName +"("+ fieldClassName +" value) {" +
        "  synchronized(__instances) {" +
        "    $0." + fieldName + " = value;" +
        "  }" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public " + fieldClassName + " get" + baseName + "() {" +
        "  synchronized(__instances) {" +
        "    return " + fieldName + ";" +
        "  }" +
        "}", ctClass));
  }

  private void genCopyMethod(CtClass ctClass) throws CannotCompileException {
    // Reads the fields declared at this point, so fields injected later in process() are not part
    // of copy().
    CtField[] fields = ctClass.getDeclaredFields();
    List<String> copyFields = new ArrayList<String>(fields.length);
    for (int i = 0; i < fields.length; i++) {
      CtField f = fields[i];
      // name and uuid stay per instance, so each generation keeps its own identity; static fields
      // are shared anyway.
      if (!Modifier.isStatic(f.getModifiers()) &&
        !"name".equals(f.getName()) &&
        !"uuid".equals(f.getName())) {
        if (Modifier.isFinal(f.getModifiers())) {
          // final is removed so that copy() can assign the field after construction.
          f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
        }
        copyFields.add(f.getName());
      }
    }
    StringBuilder sb = new StringBuilder(1024);
    for (String fieldName : copyFields) {
      // The guard covers only the next assignment: an existing context whose simple class name is
      // SpringSessionContext is kept, while a null or other context is overwritten.
      if ("currentSessionContext".equals(fieldName)) {
        sb.append("if ($0.currentSessionContext == null || ");
        sb.append("!\"SpringSessionContext\".equals($0.currentSessionContext.getClass().getSimpleName()))");
      }
      sb.append("$0." + fieldName + " = source." + fieldName + ";");
    }
    ctClass.addMethod(CtNewMethod.make("public void copy(SessionFactoryImpl source) {"+ sb.toString() +"}", ctClass));
  }

  private void genReloadMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage(ReloadContext.class.getName());
    cp.importPackage(JrEntityManagerFactory.class.getName());
    // These probes decide which version-specific statements go into reload(), so it only
    // references members the class has.
    boolean hasRegionFactory = JavassistUtil.hasMethodOnField(ctClass, "settings", "getRegionFactory");
    boolean hasSettingsConnectionProvider = JavassistUtil.hasMethodOnField(ctClass, "settings", "getConnectionProvider");
    boolean hasServiceRegistry = JavassistUtil.hasDeclaredField(ctClass, "serviceRegistry");
    boolean hasColPersisters = JavassistUtil.hasDeclaredField(ctClass, "collectionPersisters");

    // reload() registers itself, enters a ReloadContext and saves the service registry and region
    // factory for the constructor patches. It builds the target, shares both sets with it and
    // moves services to the new registry before destroying the old one. It then links collection
    // persisters to their reloaded versions, copies the target into every instance and adds the
    // target. Errors are logged, not rethrown, and the context is always exited.
    ctClass.addMethod(CtNewMethod.make("public void reload() {" +
      "  __instances.add(this);" +
      "  StopWatch sw = jrLogger.createStopWatch(\"Hibernate#reload\");" +
      "  ReloadContext rc = ReloadContext.enter();" +
      "  " + ReloadInfo.class.getName() + ".beginRebuild(builder);" +
      "  try {" +
      (hasServiceRegistry ?
        "rc.setServiceRegistry(this.serviceRegistry);"
          : ""
      ) +
      (hasRegionFactory ?
        "rc.setRegionFactory(this.settings.getRegionFactory());"
          : ""
      ) +
      "    SessionFactoryImpl target = (SessionFactoryImpl) builder.__buildTarget();" +
      "    target.__instances = __instances;" +
      "    target.__entityManagerFactories = __entityManagerFactories;" +
        (hasServiceRegistry ?
          "((" + JrAbstractServiceRegistry.class.getName() + ") this.serviceRegistry).jrReinjectServices((Object) target.serviceRegistry);" +
            "this.observer.sessionFactoryClosed(this);" + // we replace a session factory
            "this.serviceRegistry.destroy();"
            : ""
        ) +
      (hasSettingsConnectionProvider ?
          "this.settings.getConnectionProvider().close();"
             : ""
      ) +

      (hasColPersisters ?
          "  Iterator itr = collectionPersisters.keySet().iterator();" +
          "  while (itr.hasNext()) {" +
          "    String key = (String)itr.next();" +
          "    if (target.getCollectionPersister(key) instanceof JrAbstractCollectionPersister && collectionPersisters.get(key) instanceof JrAbstractCollectionPersister) {" +
          "      ((JrAbstractCollectionPersister)collectionPersisters.get(key)).setReloadedVersion((JrAbstractCollectionPersister)(target.getCollectionPersister(key)));" +
          "    }" +
          "  }"
        : ""
       ) +


      "    for (Iterator i = __instances.iterator(); i.hasNext(); ) {" +
      "      SessionFactoryImpl sf = (SessionFactoryImpl) i.next();" +
      "      sf.copy(target);" +
      "    }" +
      "    __instances.add(target);" +
      "    if (listener != null)" +
      "      listener.__afterSessionFactoryCreation();" +
      " Object cfg = rc.getConfiguration(); \n" +
      "if (cfg != null) { \n" +
      "  for (Iterator i = __entityManagerFactories.iterator(); i.hasNext(); ) { \n" +
      "    JrEntityManagerFactory emf = (JrEntityManagerFactory) i.next(); \n" +
      "    emf.jrReconfigure(cfg); \n" +
      "  } \n" +
      "} \n" +
      "  }" +
      "  catch (Throwable t) {" +
      "    jrLogger.error(t);" +
      "  }" +
      "  finally {" +
      "    "+ ReloadInfo.class.getName() +".endRebuild();" +
      "    ReloadContext.exit();" +
      "    sw.stop();" +
      "  }" +
      "}", ctClass));
    // Versions without an isClosed field compile the test against the constant false.
    String isClosed = JavassistUtil.hasDeclaredField(ctClass, "isClosed") ? "isClosed" : "false";

    // Throttled by CHECK_INTERVAL; for example, with an interval of 3000 ms and lastReload at
    // 10000, a call at 12000 returns at once, while a call at 13500 checks. lastReload is
    // refreshed after each check even when nothing changed, and a check only reloads if a builder
    // and an upToDate checker are both set.
    ctClass.addMethod(CtNewMethod.make("public void checkReload() {" +
     "  if (lastReload + CHECK_INTERVAL > System.currentTimeMillis()) {" +
     "    return;" +
     "  }" +
     "  if (!"+ isClosed +" && builder != null && upToDate != null) {" +
      "    synchronized (__instances) {" +
     "      if (upToDate.updated()) {" +
     "        jrLogger.debug(\"Reload triggered.\");" +
      "        reload();" +
     "      }" +
      "    }" +
     "  }" +
     "  lastReload = System.currentTimeMillis();" +
     "}", ctClass));
  }

  private void addReloadChecks(CtClass ctClass) throws CannotCompileException {
    // close, reload and checkReload are skipped; a check inside checkReload or reload would call
    // back into itself.
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())
          && !"close".equals(m.getName())
          && !"reload".equals(m.getName())
          && !"checkReload".equals(m.getName())
          )
        m.insertBefore("checkReload();");
    }
  }

  private void addMonitorClass(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Registers each persister's mapped class with WatcherUtil. createEntityPersister
            // returns the persister ($_), while for createClassPersister the mapped class is taken
            // from the first argument ($1).
            if ("createEntityPersister".equals(m.getMethodName()) || "createClassPersister".equals(m.getMethodName())) {
              String var = "createEntityPersister".equals(m.getMethodName()) ? "$_": "$1";
              m.replace("$_ = $proceed($$);" + WatcherUtil.class.getName() + ".registerClass("+ var +".getMappedClass());");
            }
          }
        });
      }
    }
  }

  private boolean isHibernate435orNewer(ClassPool cp) {
    // Detects the newer service registry by the autoCloseRegistry field declared on
    // AbstractServiceRegistryImpl.
    return JavassistUtil.hasDeclaredField(cp, "org.hibernate.service.internal.AbstractServiceRegistryImpl", "autoCloseRegistry");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The generated bytecode depends on these four class-path probes, so a cached result is reused
    // only when all four flags match.
    return CachingPolicy.keyOnFlags(
        JavassistUtil.hasClass(cp, "javax.transaction.TransactionManager"),
        JavassistUtil.hasClass(cp, "org.hibernate.service.jta.platform.spi.JtaPlatform"),
        JavassistUtil.hasClass(cp, "org.hibernate.engine.spi.CacheImplementor"),
        isHibernate435orNewer(cp)
        );
  }
}
