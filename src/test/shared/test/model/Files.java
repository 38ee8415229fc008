package test.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.EntityType;

import org.hibernate.cfg.Configuration;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;

/**
 * What the tests do to an application: set up its configuration, change its files on disk and
 * wait for the next check.
 */
public class Files {

  /**
   * DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last connection closes. A
   * rebuilt factory then sees the old factory's tables and rows. The db name keeps tests apart.
   */
  public static Configuration h2(Configuration cfg, String db, String hbm2ddl) {
    return cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        .setProperty("hibernate.connection.url", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1")
        .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        .setProperty("hibernate.hbm2ddl.auto", hbm2ddl);
  }

  /** A copy of a class path resource in the directory. */
  public static File copy(String resource, File dir) throws Exception {
    // Named after the last path segment: "test/model/Person.hbm.xml" becomes Person.hbm.xml in
    // dir. REPLACE_EXISTING allows copying the same resource twice.
    File f = new File(dir, resource.substring(resource.lastIndexOf('/') + 1));
    InputStream in = Files.class.getClassLoader().getResourceAsStream(resource);
    try {
      java.nio.file.Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      in.close();
    }
    return f;
  }

  /** Replaces text in the file, gives it a later time stamp and waits for the next check. */
  public static void edit(File f, String from, String to) throws Exception {
    String s = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    // Replaces every occurrence of from. A file with no match is rewritten unchanged and still
    // touched.
    java.nio.file.Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    touch(f);
  }

  /** Gives the file a later time stamp and waits for the next check. */
  public static void touch(File f) throws Exception {
    // Moves the stamp 5 s past its own value, not to now, so it is later even for a file written
    // moments ago.
    f.setLastModified(f.lastModified() + 5000);
    waitForCheck();
  }

  /** Waits until the watchers have looked more than once. */
  public static void waitForCheck() throws Exception {
    // Five check intervals, 2500 ms by default. This reads the same property the watchers'
    // interval comes from.
    Thread.sleep(5 * Integer.getInteger("rebel.check_interval", 500));
  }

  /** The class file the class was loaded from. */
  public static File classFile(Class<?> c) throws Exception {
    // Only for a top-level class loaded from a directory. A class in a jar gives a URI that File
    // rejects.
    return new File(c.getResource(c.getSimpleName() + ".class").toURI());
  }

  /** Writes an entity class test.model.Late with only a generated id into the class path. */
  public static File writeLateEntity() throws Exception {
    ClassPool cp = new ClassPool(true);
    CtClass late = cp.makeClass("test.model.Late");
    late.getClassFile().setMajorVersion(ClassFile.JAVA_8);
    ConstPool constPool = late.getClassFile().getConstPool();
    // Runtime-visible, so the annotations can be read by reflection once the class is loaded.
    AnnotationsAttribute entity = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
    entity.addAnnotation(new Annotation("javax.persistence.Entity", constPool));
    late.getClassFile().addAttribute(entity);
    CtField id = CtField.make("private Long id;", late);
    AnnotationsAttribute idAnnotations = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
    idAnnotations.addAnnotation(new Annotation("javax.persistence.Id", constPool));
    idAnnotations.addAnnotation(new Annotation("javax.persistence.GeneratedValue", constPool));
    id.getFieldInfo().addAttribute(idAnnotations);
    late.addField(id);
    // Written next to test/model/Item.class under the same class path root, where a scan of that
    // root finds it. The caller deletes it.
    File file = new File(new File(Item.class.getResource("/").toURI()), "test/model/Late.class");
    java.nio.file.Files.write(file.toPath(), late.toBytecode());
    return file;
  }

  /** Whether the factory's metamodel has an entity of that name. */
  public static boolean hasEntity(EntityManagerFactory emf, String name) {
    for (EntityType<?> type : emf.getMetamodel().getEntities()) {
      if (type.getName().equals(name)) return true;
    }
    return false;
  }

  /** What the action writes to standard error while it runs. */
  public static String stderrOf(Callable<?> action) throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush, so each println reaches the buffer at once.
    System.setErr(new PrintStream(out, true));
    try {
      action.call();
    } finally {
      // The old stream is restored even when the action throws. Its output is then lost, because
      // the exception propagates.
      System.setErr(err);
    }
    return out.toString();
  }
}
