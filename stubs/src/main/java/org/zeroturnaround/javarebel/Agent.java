package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.net.URL;

/**
 * Stand-in for the host's java agent. Its argument names the plug-in classes, comma-separated.
 * Each is loaded from the system class loader, asked checkDependencies and, when that says yes,
 * preinit; then the registered processors, and the host's own one for Jandex's Index, run on their
 * classes as these load.
 */
public class Agent {

  private static final Logger log = LoggerFactory.getLogger("Agent");

  public static void premain(String args, Instrumentation inst) throws Exception {
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    if (args != null) {
      for (String name : args.split(",")) {
        Plugin plugin = (Plugin) Class.forName(name.trim(), true, cl).newInstance();
        if (plugin.checkDependencies(cl, new LoaderResourceSource(cl))) {
          log.info("Starting plug-in {}", plugin.getId());
          plugin.preinit();
        } else {
          log.info("Plug-in {} is not needed here", plugin.getId());
        }
      }
    }
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.jandex.Index", new JandexIndexCBP());
    ReloaderFactory.getInstance().start(inst);
    inst.addTransformer(IntegrationFactory.getInstance());
  }

  /**
   * The resources a class loader can see.
   */
  public static class LoaderResourceSource implements ClassResourceSource {

    private final ClassLoader loader;

    public LoaderResourceSource(ClassLoader loader) {
      this.loader = loader;
    }

    public Resource getClassResource(String className) {
      return getLocalResource(className.replace('.', '/') + ".class");
    }

    public Resource getLocalResource(String name) {
      URL url = loader.getResource(name);
      return url == null ? null : new UrlResource(url);
    }

    public Resource[] getLocalResources(String name) {
      Resource r = getLocalResource(name);
      return r == null ? new Resource[0] : new Resource[] { r };
    }
  }

  static class UrlResource implements Resource {

    private final URL url;

    UrlResource(URL url) {
      this.url = url;
    }

    public long lastModified() {
      try {
        return url.openConnection().getLastModified();
      } catch (java.io.IOException e) {
        return 0;
      }
    }
  }
}
