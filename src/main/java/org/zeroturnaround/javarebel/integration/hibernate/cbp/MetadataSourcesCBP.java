/*
 * Rewrites the loaded Hibernate metadata-sources class with Javassist so that it remembers the
 * resources it was given and can reload and monitor them. The instrumented addResource records
 * each distinct name in a new list. The added jrReinit drops the parsed roots for those names and
 * adds them again. The added jrRegisterResources hands each located resource and each entry of
 * annotatedClasses to MonitoredResourceManager. The jaxbHelper field also loses its final
 * modifier.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MetadataSourcesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the injected source strings against this pool, so these imports let them
    // use short names such as List, JaxbRoot, LoggerFactory and MonitoredResourceManager.
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.metamodel");
    cp.importPackage("org.hibernate.metamodel.source.internal");
    cp.importPackage("org.hibernate.internal.jaxb");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    
    // add resourcesList field, where we store all the resource names
    ctClass.addField(CtField.make("private final List resourcesList = new ArrayList();", ctClass));

    CtField jaxbHelperField = ctClass.getDeclaredField("jaxbHelper");
    // Once final is cleared, the jaxbHelper field can be assigned after construction.
    if(Modifier.isFinal(jaxbHelperField.getModifiers())) {
      jaxbHelperField.setModifiers(jaxbHelperField.getModifiers() & ~Modifier.FINAL);
    }
    
    // store all the resource names
    CtMethod addResourceMethod = ctClass.getDeclaredMethod("addResource");
    // insertAfter runs only after addResource returns normally, and $1 is its first argument. The
    // contains check keeps each name in the list once.
    addResourceMethod.insertAfter("if (!resourcesList.contains($1)) " + 
      " { LoggerFactory.getLogger(\"Hibernate\").trace(\"addResource: {}\", $1); " + 
      " resourcesList.add($1);" +
      "}");
    
    // For each recorded name, jrReinit removes every jaxbRootList entry whose origin has that name
    // and type RESOURCE, then calls addResource again. Because the contains check finds the name
    // already recorded, resourcesList does not grow while this loop walks it.
    ctClass.addMethod(
        CtNewMethod.make("public void jrReinit() {" +
            "  for (int i = 0; i < resourcesList.size(); i++) {" +
            "    String name = (String) resourcesList.get(i);" + 
            "    for (Iterator it = jaxbRootList.iterator(); it.hasNext();) { " +
            "      JaxbRoot jaxbRoot = (JaxbRoot)it.next();" + 
            "      Origin o = jaxbRoot.getOrigin(); " +
            "      if (name.equals(o.getName()) && SourceType.RESOURCE.equals(o.getType())) {" +  
            "        it.remove();" + 
            "      }" + 
            "    } " +
            "    addResource(name);" + 
            "  }" + 
            "}", 
            ctClass)
    );

    // register the stored resources and the annotated classes for monitoring
    ctClass.addMethod(
        CtNewMethod.make("public void jrRegisterResources() {" +
            "  for (int i = 0; i < resourcesList.size(); i++) {" +
            "    MonitoredResourceManager.registerConf( classLoaderService().locateResource((String)resourcesList.get(i)) ); " +
            "  }" +
            "  for (Iterator it = annotatedClasses.iterator();it.hasNext();){" +
            "    MonitoredResourceManager.registerConf((Class)it.next()); " +
            "  }"+
            "}", 
            ctClass)
    );
  }
}
