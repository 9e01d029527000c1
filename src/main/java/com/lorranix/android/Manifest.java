/*
 * Constant holder for two custom permission name strings, usable wherever a permission name is
 * required.
 */
package com.lorranix.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lorranix.android.bhhstx.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.lorranix.android.bhhstx.permission.MAPS_RECEIVE";
  }
}
