/*
 * Makes Hibernate's entity manager factory rebuildable in place, as long as it declares
 * `getMetamodel`. The class gets the `JrEntityManagerFactory` interface. Its constructors report
 * the built session factory to `WatcherUtil`, and the super-calling ones register the factory with
 * that session factory. The `metamodel` field loses `final` and becomes `volatile`. A generated
 * `jrReconfigure(Object)` then rebuilds the metamodel from a Hibernate `Configuration`, or clears
 * it when generation is disabled. That method's source is assembled from whichever setting check
 * and `buildMetamodel` signature the loaded Hibernate classes offer.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.hibernate.JrSessionFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.JrEntityManagerFactory;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EntityManagerFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without `getMetamodel` are returned unchanged, with no interface or method added.
    if ( !JavassistUtil.hasDeclaredMethod( ctClass, "getMetamodel" ) ) {
      return;
    }

    cp.importPackage( "org.hibernate" );

    ctClass.addInterface( cp.get( JrEntityManagerFactory.class.getName() ) );

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    // This only logs; the loop below still edits every constructor.
    if ( constructors.length > 1 ) {
      log.warn( "Warning: More than one constructors found for EntityManagerFactoryImpl" );
    }
    for ( CtConstructor c : constructors ) {
      c.instrument(new ExprEditor() {
        @Override
        public void edit( MethodCall m ) throws CannotCompileException {
          if ( "buildSessionFactory".equals( m.getMethodName() ) ) {
            m.replace(
                "$_ = $proceed($$);" +
                WatcherUtil.class.getName() + ".setBuilderOld($_);");
          }
        }
      });
      // Only constructors that call `super` get this, so a `this(...)` chain registers once; it
      // runs at the end, after `sessionFactory` is set, and a factory that is not a
      // `JrSessionFactory` throws `ClassCastException`.
      if ( c.callsSuper() ) {
        c.insertAfter(
            "((" + JrSessionFactory.class.getName() +
            ") this.sessionFactory).addEntityManagerFactory(this);" );
      }
    }


    CtField f = ctClass.getDeclaredField( "metamodel" );
    // `&` binds tighter than `|`, so this is (mods & ~FINAL) | VOLATILE; for example, private
    // final (0x12) becomes 0x02 | 0x40 = 0x42, private volatile, which lets `jrReconfigure` assign
    // the field and other threads see the new value.
    f.setModifiers( f.getModifiers() & ~Modifier.FINAL | Modifier.VOLATILE );
    String methodBody = "";

    // Each branch opens exactly one `if` block, which the `} else {` added in `jrReconfigure`
    // closes. The newer form declares a `jpaMetaModelPopulationSetting` local from the enum. The
    // older form compares a property with "disabled", ignoring case.
    if ( JavassistUtil.hasDeclaredMethod( ctClass, "determineJpaMetaModelPopulationSetting" ) ) {
      methodBody +=
          ctClass.getName() +
          "$JpaMetaModelPopulationSetting jpaMetaModelPopulationSetting = " +
          "determineJpaMetaModelPopulationSetting(cfg);" +
          "if (" + ctClass.getName() +
          "$JpaMetaModelPopulationSetting.DISABLED != jpaMetaModelPopulationSetting) {";
    } else {
      methodBody +=
          "if (!\"disabled\".equalsIgnoreCase(cfg.getProperty(\"hibernate.ejb.metamodel.generation\"))) {";
    }

    // The newer `MetamodelImpl` is preferred; if neither class exists, `cp.get` throws
    // `NotFoundException`.
    CtClass metamodelImplClass = cp.getOrNull( "org.hibernate.jpa.internal.metamodel.MetamodelImpl" );
    // Fall back to the older metamodel implementation class.
    if ( metamodelImplClass == null ) {
      metamodelImplClass = cp.get( "org.hibernate.ejb.metamodel.MetamodelImpl" );
    }
    methodBody += "this.metamodel = " + metamodelImplClass.getName() + ".buildMetamodel(";

    // The candidate parameter lists are tried in order, from newest to oldest. The first and last
    // forms pass a flag that compares `jpaMetaModelPopulationSetting`, which only the enum branch
    // above declares.
    if ( JavassistUtil.hasDeclaredMethod(
        cp, metamodelImplClass, "buildMetamodel",
        new String[] {
            Iterator.class.getName(), "org.hibernate.engine.spi.SessionFactoryImplementor",
            boolean.class.getName() } ) ) {
      methodBody +=
          "cfg.getClassMappings(), (org.hibernate.engine.spi.SessionFactoryImplementor) sessionFactory, " +
          ctClass.getName() +
          "$JpaMetaModelPopulationSetting.IGNORE_UNSUPPORTED == jpaMetaModelPopulationSetting";
    } else if ( JavassistUtil.hasDeclaredMethod(
        cp, metamodelImplClass, "buildMetamodel",
        new String[] {
            Iterator.class.getName(), "org.hibernate.engine.spi.SessionFactoryImplementor" } ) ) {
      methodBody +=
          "cfg.getClassMappings(), (org.hibernate.engine.spi.SessionFactoryImplementor)sessionFactory";
    } else if ( JavassistUtil.hasDeclaredMethod(cp, metamodelImplClass, "buildMetamodel",
        new String[] { Iterator.class.getName(), "org.hibernate.engine.SessionFactoryImplementor" } ) ) {
      methodBody +=
          "cfg.getClassMappings(), (org.hibernate.engine.SessionFactoryImplementor) sessionFactory";
    } else {
      methodBody += "cfg.getClassMappings(), cfg.getMappedSuperclassMappingsCopy(), sessionFactory, " +
          ctClass.getName() +
          "$JpaMetaModelPopulationSetting.IGNORE_UNSUPPORTED == jpaMetaModelPopulationSetting";
    }

    methodBody += ");";

    // The parameter is typed `Object` and cast inside, so the interface needs no Hibernate type;
    // when generation is disabled, the metamodel is set to null.
    ctClass.addMethod(CtMethod.make(
        "public void jrReconfigure(Object __cfg) {" +
        "  org.hibernate.cfg.Configuration cfg = (org.hibernate.cfg.Configuration) __cfg;" +
        methodBody +
        "  } else {" +
        "    this.metamodel = null;" +
        "  }" +
        "}", ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Which `MetamodelImpl` resolves changes the generated source, so cached output is keyed on
    // it.
    return CachingPolicy.keyOnClasses(cp, new String[] { "org.hibernate.jpa.internal.metamodel.MetamodelImpl" } );
  }

}
