/*
 * Immutable holder of three logging settings. The two lists are stored as passed, not copied, so a
 * caller that later changes a list also changes what the getters return.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * The logging settings the routine job and the log manager work with: whether logging is on, the
 * log levels and the menu categories logged.
 */
public final class RoutineJobParams
{
  private final boolean enabled;
  private final ArrayList logLevels;
  private final ArrayList menuCategories;

  public RoutineJobParams(boolean enabled, ArrayList logLevels, ArrayList menuCategories)
  {
    this.enabled = enabled;
    this.logLevels = logLevels;
    this.menuCategories = menuCategories;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public ArrayList getLogLevels()
  {
    return logLevels;
  }

  public ArrayList getMenuCategories()
  {
    return menuCategories;
  }
}
