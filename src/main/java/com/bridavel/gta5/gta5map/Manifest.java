/*
 * Holds one permission name as a constant string, nested under a permission class.
 */
package com.bridavel.gta5.gta5map;

public final class Manifest { 
  public static final class permission {
    public static final String MAPS_RECEIVE="com.bridavel.gta5.map.ActivityMap.permission.MAPS_RECEIVE";
  }
}
