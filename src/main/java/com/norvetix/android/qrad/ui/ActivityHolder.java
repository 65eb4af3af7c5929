package com.norvetix.android.qrad.ui;

import android.app.Activity;

/**
 * This class holds a single static slot for the current activity, which any thread may read.
 */
final class ActivityHolder {
  
  private static final String logTag =
      ActivityHolder.class.getSimpleName() + " ";
  
  private ActivityHolder() {}
  
  /**
   * Returns null before the first set and after a matching clear, so callers must check for null.
   */
  public static Activity getActivity() {
    return activity;
  }
  
  /**
   * Overwrites unconditionally, so the most recent caller wins.
   */
  public static void setActivity(Activity activity) {
    ActivityHolder.activity = activity;
  }
  
  /*
   * Clears the stored activity only if it is the given one, so that an
   * activity that has since replaced it stays stored.
   */
  public static void clearActivity(Activity activity) {
    if (ActivityHolder.activity == activity) {
      ActivityHolder.activity = null;
    }
  }
  
  private static volatile Activity activity = null;
}
