/*
 * Maps Rackspace data-center regions to their three-letter codes and to readable city names. parse
 * finds a constant by code, and toString returns the city.
 */
package com.ixdaria.afc.cloud;

public enum RackspaceLocation
{
  LOCATION_NORTHERN_VIRGINIA("IAD"), LOCATION_DALLAS_FT_WORTH("DFW"), LOCATION_CHICAGO("ORD"), LOCATION_LONDON("LON"), LOCATION_HONG_KONG("HKG"), LOCATION_SYDNEY("SYD");
  
  private String code;
  
  /**
   * Returns a fresh array of all six constants.
   */
  public static RackspaceLocation[] getAll()
  {
    return values().clone();
  }
  
  private RackspaceLocation(String locationCode)
  {
    code = locationCode;
  }
  
  public final String getCode()
  {
    return code;
  }
  
  /**
   * Matches the code exactly and case-sensitively: "LON" gives LOCATION_LONDON, while "lon" or
   * null throws RuntimeException.
   */
  public static RackspaceLocation parse(String code)
  {
    RackspaceLocation[] locations = getAll();
    int j = locations.length;
    for (int i = 0; i < j; i++)
    {
      RackspaceLocation location = locations[i];
      if (location.code.equals(code)) {
        return location;
      }
    }
    throw new RuntimeException("[" + RackspaceLocation.class.getSimpleName() + ".parse] sLocation " + code + " does not exist");
  }
  
  @Override
  public final String toString()
  {
    switch (this)
    {
    case LOCATION_NORTHERN_VIRGINIA:
      return "Northern Virginia";
    case LOCATION_DALLAS_FT_WORTH:
      return "Dallas/Ft. Worth";
    case LOCATION_CHICAGO:
      return "Chicago";
    case LOCATION_LONDON:
      return "London";
    case LOCATION_HONG_KONG:
      return "Hong Kong";
    case LOCATION_SYDNEY:
      return "Sydney";
    }
    return super.toString();
  }
}
