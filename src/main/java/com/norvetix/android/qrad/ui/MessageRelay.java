package com.norvetix.android.qrad.ui;

import android.os.Handler;

/**
 * Convenience class for lightweight access to UI functionality.
 * 
 * <p>
 * The main target for a call to a method in this class is a non-UI thread.
 * 
 */
public final class MessageRelay {
  
  private static final String logTag =
      MessageRelay.class.getSimpleName() + " ";
  
  private MessageRelay() {}
  
  /**
   * The Handler binds to the looper of the calling thread, so init must run on the UI thread for
   * posted dialogs to appear there.
   */
  static void init(ActivityMain activity) {
    handler = new Handler();
    MessageRelay.activity = activity;
  }
  
  public static void showMessage(final String message) {
    // Messages sent before init are dropped silently.
    if (handler == null) {
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        new MessageDialog(message);
      }
    };
    // Posting moves dialog creation onto the UI thread that MessageDialog requires.
    handler.post(runnable);
  }
  
  private static Handler handler = null;
  private static ActivityMain activity = null;
}
