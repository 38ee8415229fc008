/*
 * Rewrites the class's three-argument processVirtualFile method so that Hibernate archive scanning
 * also reads class files from the directories that RebelXmlIntegrationFactory lists for the
 * archive URL, and skips the archive's own copies of those paths. Two edited copies of the
 * original method are added first; the original body is then replaced with code that feeds each
 * rebel file through one copy and the remaining archive entries through the other. A private
 * marker field makes the processing run at most once per class.
 */
package org.zeroturnaround.javarebel.integration.hibernate.cbp;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.hibernate.ScanContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VirtualFileSystemArchiveDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Java source text for a logger lookup, spliced into the generated code rather than evaluated
   * here.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Hibernate-CP\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Marker field; if it already exists the class has been processed
    try {
      // addField throws DuplicateMemberException when the field is already present, so a second
      // pass returns before adding duplicate methods.
      ctClass.addField(CtField.make("private boolean processed;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    // These imports let the source strings below use short names such as VirtualFile, VFS,
    // RebelSource and ArrayList.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("org.jboss.vfs.util");

    final CtMethod m = ctClass.getDeclaredMethod("processVirtualFile", cp.get(new String[] {"org.jboss.vfs.VirtualFile", String.class.getName(), "org.hibernate.jpa.boot.archive.spi.ArchiveContext" }));

    // Both copies must be taken before setBody below so that they keep the original scanning
    // logic; the added Collection is the fourth parameter, read as $4 and kept in a local for the
    // edited calls.
    final CtMethod copyMethod = CtNewMethod.copy(m, "__processVirtualFile", ctClass, null);
    copyMethod.addParameter(cp.get(Collection.class.getName()));
    copyMethod.addLocalVariable("__rebelPaths", cp.get(Collection.class.getName()));
    copyMethod.insertBefore("__rebelPaths = $4;");
    ctClass.addMethod(copyMethod);

    copyMethod.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("processVirtualFile".equals(m.getMethodName())) {
          // Nested .jar and .war entries go to the unmodified method; other recursive calls stay
          // in this copy and pass the same path set down.
          m.replace("if ($2.endsWith(\".jar\") || $2.endsWith(\".war\")) {  $proceed($$);}else {  __processVirtualFile($$, __rebelPaths);}");
        } else if ("getChildren".equals(m.getMethodName())) {
          // The child list is copied into an ArrayList before removal; a child is dropped when the
          // method's path variable plus its path relative to the parent is a rebel path.
          m.replace("$_ = new ArrayList();" +
                    "$_.addAll($proceed($$));" +
                    "for (Iterator classesIter = $_.iterator(); classesIter.hasNext();) {" +
                    "  VirtualFile classFile = (VirtualFile) classesIter.next();" +
                    "  String classFilePathName = path + classFile.getPathNameRelativeTo($0);" +
                    "  if (__rebelPaths.contains(classFilePathName)) {" +
                    "    classesIter.remove();" +
                    "  }" +
                    "  " + LOG + ".trace(\"Found original '\" + classFilePathName + \"' ignore=\" + __rebelPaths.contains(classFilePathName));" +
                    "}");
        }
      }
    });

    // This second copy scans only the files it is handed, because its getChildren call is replaced
    // by the passed collection.
    final CtMethod rebelCopyMethod = CtNewMethod.copy(m, "__processVirtualFileRebel", ctClass, null);
    rebelCopyMethod.addParameter(cp.get(Collection.class.getName()));
    rebelCopyMethod.addLocalVariable("__rebelFiles", cp.get(Collection.class.getName()));
    rebelCopyMethod.insertBefore("__rebelFiles = $4;");
    ctClass.addMethod(rebelCopyMethod);

    rebelCopyMethod.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("getChildren".equals(m.getMethodName())) {
          m.replace("$_ = new ArrayList();" + "$_.addAll(__rebelFiles);");
        }
      }
    });

    // For each non-directory rebel path, the first source that lists it wins, and later duplicates
    // only increase similarNum for the warning. The base path is the text before the last slash,
    // so "com/a/B.class" is scanned under "com/a" and "B.class" under "". Once every source is
    // done, the original arguments plus a copy of the collected path set go to
    // __processVirtualFile, which skips those paths in the archive.
    m.setBody("{  Map __rebelFilesMap = new HashMap();  URL u = $1.toURL();  " +
              ScanContext.class.getName() + ".addScanned(u);  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);  " +
              LOG + ".info(\"Scanning classes from '{}'\", u);  if (sources != null) {    for (int i = 0; i < sources.length; i++) {      RebelSource source = sources[i];      " +
              ScanContext.class.getName() + ".addScanned(source);      File rebelDir = source.getDir();" +
              "      Set rebelPaths = source.getAllPaths();      int similarNum = 0;" +
              "      for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
              "        String filePath = (String) iter.next();" +
              "        File rebelFile = new File(rebelDir, filePath);" +
              "        if (!rebelFile.isDirectory()) {" +
              "          VirtualFile newVF = VFS.getChild(rebelFile.getPath());" +
              "          if (!__rebelFilesMap.containsKey(filePath)) {" +
              "            __rebelFilesMap.put(filePath, newVF);" +
              "            int idx = filePath.lastIndexOf('/');" +
              "            String basePath = \"\";" +
              "            if (idx != -1) {" +
              "              basePath = filePath.substring(0, idx);" +
              "            }" +
              "            List files = new ArrayList();" +
              "            files.add(newVF);" +
              "            " + LOG + ".trace(\"Found rebel '\" + rebelFile + \"' base='\" + basePath + \"'\");" +
              "            __processVirtualFileRebel($1, basePath, $3, files);" +
              "          }" +
              "          else {            similarNum++;" +
              "          }        }" +
              "      }      if (similarNum > 0)        " +
              LOG + ".warn(similarNum + \" similar class file path names found!\");    }  }  __processVirtualFile($$, new HashSet(__rebelFilesMap.keySet()));}");
  }

}
