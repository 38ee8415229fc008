package org.zeroturnaround.javarebel.reloadinfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Stand-in for the host's class change comparisons. As the stand-in does not redefine classes,
 * current and old are the same class; what is compared is its class file before and after the
 * last change the reloader saw. Without both, nothing counts as changed.
 */
public class ReloadInfoIntegration {

  public boolean isClassHierarchyOrAnnotationsChanged(Class<?> current, Class<?> old) {
    ClassFile[] files = classFiles(current);
    return files != null && !hierarchy(files[0]).equals(hierarchy(files[1]));
  }

  public boolean isClassFieldsOrAnnotationsChanged(Class<?> current, Class<?> old) {
    ClassFile[] files = classFiles(current);
    return files != null && !members(files[0]).equals(members(files[1]));
  }

  private static ClassFile[] classFiles(Class<?> klass) {
    byte[][] bytes = ReloaderFactory.getInstance().getClassFiles(klass);
    if (bytes == null) return null;
    try {
      return new ClassFile[] { parse(bytes[0]), parse(bytes[1]) };
    } catch (IOException e) {
      return null;
    }
  }

  private static ClassFile parse(byte[] bytes) throws IOException {
    return new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
  }

  private static String annotations(Object attribute) {
    return String.valueOf(attribute);
  }

  private static List<String> hierarchy(ClassFile cf) {
    return Arrays.asList(cf.getSuperclass(), Arrays.toString(cf.getInterfaces()),
        annotations(cf.getAttribute(AnnotationsAttribute.visibleTag)));
  }

  /** Fields, and the annotations on fields and methods. */
  private static List<String> members(ClassFile cf) {
    List<String> result = new ArrayList<String>();
    for (FieldInfo f : cf.getFields()) {
      result.add(f.getAccessFlags() + " " + f.getName() + " " + f.getDescriptor() + " "
          + annotations(f.getAttribute(AnnotationsAttribute.visibleTag)));
    }
    for (MethodInfo m : cf.getMethods()) {
      Object a = m.getAttribute(AnnotationsAttribute.visibleTag);
      if (a != null) result.add(m.getName() + m.getDescriptor() + " " + annotations(a));
    }
    return result;
  }
}
