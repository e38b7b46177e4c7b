/*
 * Pairs a level or category name with a flag saying whether it is logged. LogManager matches these
 * names without regard to case.
 */
package com.alrero.backupcmd;

/**
 * A log level or menu category with whether it is logged.
 */
public final class LogCategory
{
  private final String name;
  private final boolean enabled;

  public LogCategory(String name, boolean enabled)
  {
    this.name = name;
    this.enabled = enabled;
  }

  public String getName()
  {
    return name;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public String toString()
  {
    // Prints as, for example, "INFO=true".
    return name + "=" + enabled;
  }
}
