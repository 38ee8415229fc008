package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

/**
 * Stand-in for the host's reflection helpers: fields are looked up in the class and its
 * superclasses.
 */
public class ReflectionUtil {

  private static Field field(Object o, String name) throws NoSuchFieldException {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static Object getFieldValue(Object o, String name) {
    try {
      return field(o, name).get(o);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static void setFieldValue(Object o, String name, Object value) {
    try {
      field(o, name).set(o, value);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
