package org.zeroturnaround.javarebel.integration.support;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;

/**
 * Stand-in for the host's caching processor: the result for the same class file is reused while
 * the caching policy gives the same key. With duplicate patching protection a class that already
 * went through this processor is left as it is.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  private static final Map<String, byte[]> CACHE = Collections.synchronizedMap(new HashMap<String, byte[]>());

  private String patchedMark;

  public CacheAwareJavassistClassBytecodeProcessor withDuplicatePatchingProtection() {
    patchedMark = "Patched-" + getClass().getName();
    return this;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return getCachingPolicy(cp);
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnFlags();
  }

  protected byte[] process(ClassPool cp, ClassLoader loader, CtClass ctClass, byte[] bytecode) throws Exception {
    ClassFile cf = ctClass.getClassFile();
    if (patchedMark != null && cf.getAttribute(patchedMark) != null) return bytecode;
    String key = getClass().getName() + ":" + getCachingPolicy(cp, loader).key + ":"
        + new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytecode)).toString(16);
    byte[] result = CACHE.get(key);
    if (result == null) {
      process(cp, loader, ctClass);
      if (patchedMark != null) cf.addAttribute(new AttributeInfo(cf.getConstPool(), patchedMark, new byte[0]));
      result = ctClass.toBytecode();
      CACHE.put(key, result);
    }
    return result;
  }

  /**
   * What the processor's output depends on besides the class file.
   */
  public static class CachingPolicy {
    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      StringBuilder sb = new StringBuilder();
      for (boolean flag : flags) {
        sb.append(flag ? 't' : 'f');
      }
      return new CachingPolicy(sb.toString());
    }

    /** Keyed on which of the named classes the pool can find. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      boolean[] flags = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        flags[i] = cp.getOrNull(classNames[i]) != null;
      }
      return keyOnFlags(flags);
    }
  }
}
