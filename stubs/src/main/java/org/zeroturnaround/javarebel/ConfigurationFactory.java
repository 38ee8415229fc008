package org.zeroturnaround.javarebel;

/**
 * Stand-in for the host's configuration: every setting is a system property. The check interval
 * is read from "rebel.check_interval" (ms, default 500).
 */
public class ConfigurationFactory {

  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = System.getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 500);
  }
}
