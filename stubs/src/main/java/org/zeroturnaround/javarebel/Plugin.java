package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's plug-in contract: the agent calls checkDependencies, then preinit.
 */
public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
