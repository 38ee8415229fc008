package org.zeroturnaround.javarebel.util;

/**
 * Stand-in for the host's framework version detectors; the plug-in only imports their name.
 */
public class FrameworkVersionDetectors {
}
