package com.dalnobex.app;

/**
 * Mirrors the platform permission name; the string must match the system value exactly.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to allow rendering over other apps
     */
    public static final String SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW";
  }
}
