/*
 * Edits the Hibernate 4.3 entity-manager-factory builder so that mapping files are watched and
 * persistence-unit roots are recorded as scanned. The class is left unchanged unless
 * `buildMappingFileDescriptor` exists. A `_log` field is added for the inserted code. Each
 * mapping-file descriptor that is constructed has its `url` registered with
 * `MonitoredResourceManager`. `buildDeploymentResources` gets a prologue that registers every
 * located mapping file and the unit root. Its `locateResource` calls are edited to record the
 * directory that holds each resource found.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.hibernate.ScanContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EntityManagerFactoryBuilderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public static final Logger LOGGER = LoggerFactory.getLogger( "Hibernate" );

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This method serves as the version probe: without it, the class is left as it is and only an
    // info message is logged.
    try
    {
      ctClass.getDeclaredMethod( "buildMappingFileDescriptor" );
    }
    catch ( NotFoundException nfe )
    {
      LOGGER.info( "Cannot apply {}: Hibernate version 4.3 is expected.", EntityManagerFactoryBuilderImplCBP.class.getName() );
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.ResourceUtil");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager");
    cp.importPackage("org.hibernate.jpa.boot.spi.MappingFileDescriptor");
    cp.importPackage("java.net");
    cp.importPackage("java.io.File");
    cp.importPackage("java.util.Iterator");
    cp.importPackage("java.util.Set");

    // The field must exist before the edits below are compiled, because every inserted snippet
    // logs through `_log`.
    ctClass.addField(CtField.make("private Logger _log = LoggerFactory.getLogger(\"Hibernate\");", ctClass));

    try {
      CtMethod method = ctClass.getDeclaredMethod( "buildMappingFileDescriptor" );
      // After each descriptor whose class name contains "MappingFileDescriptorImpl" is
      // constructed, the name `url` must resolve where the snippet is compiled; a
      // `CannotCompileException` is not caught here and leaves `process`.
      method.instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          if ( e.getClassName().contains("MappingFileDescriptorImpl") ) {
            e.replace("$_ = $proceed($$);" +
                "MonitoredResourceManager.registerConf(url);" +
                "_log.info(\"Monitoring mapping at {}\", url);");
          }
        }
      });
    } catch (NotFoundException e) {
      LOGGER.warn("Can't patch EntityManagerFactoryBuilderImpl", e);
    }


    try {
      CtMethod method = ctClass.getDeclaredMethod( "buildDeploymentResources" );
      // `_set` is added as a method-level local before `insertBefore`; the other temporaries are
      // declared inside the inserted block itself.
      method.addLocalVariable("_set", cp.get("java.util.Set"));
      // Each stream name is treated as a file path and turned into a URL for monitoring; a
      // `MalformedURLException` only logs a warning and skips that file. After the loop, the
      // unit's root URL is recorded as scanned.
      method.insertBefore(
          "_set = $1.getLocatedMappingFiles();" +
          "Iterator _it = _set.iterator();" +
          "while (_it.hasNext()) {" +
          "  MappingFileDescriptor mfd = (MappingFileDescriptor)_it.next();" +
          "  String _resource = mfd.getStreamAccess().getStreamName();" +
          "  File _f = new File(_resource);" +
          "  try {" +
          "    URL _url = ResourceUtil.makeURL(_f);" +
          "    MonitoredResourceManager.registerConf(_url);" +
          "    _log.info(\"Monitoring mapping at {}\", _url);" +
          "  } catch(MalformedURLException _ex) { " +
          "    _log.warn(\"Not monitoring mapping at {}\", _resource);" +
          "  }" +
          "}" + ScanContext.class.getName() + ".addScanned(this.persistenceUnit.getPersistenceUnitRootUrl());");

      // For a file URL found by `locateResource`, backslashes become slashes, and when the path
      // ends with the requested name its prefix is recorded. Example: "META-INF/orm.xml" found at
      // "/app/classes/META-INF/orm.xml" adds "/app/classes/".
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("locateResource".equals(m.getMethodName())) {
            m.replace(
                "$_ = $proceed($$);" +
                "if ($_ != null && ResourceUtils.isFileURL($_)) {" +
                "  String path = ResourceUtils.getFile($_).getAbsolutePath().replace('\\\\', '/');" +
                "  if (path.endsWith($1)) {" +
                "    " + ScanContext.class.getName() +
                ".addScanned(new File(path.substring(0, path.length() - $1.length())));" +
                "  }" +
                "}");
          }
        }
      });
    } catch (NotFoundException e) {
      LOGGER.warn("Can't patch EntityManagerFactoryBuilderImpl", e);
    }
  }

}
