package org.zeroturnaround.javarebel.util;

/**
 * Stand-in for the host's framework version type; the plug-in only imports its name.
 */
public class MajorMinorOnlyFrameworkVersion {
}
