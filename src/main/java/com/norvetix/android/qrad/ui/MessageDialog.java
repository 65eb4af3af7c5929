package com.norvetix.android.qrad.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.norvetix.android.qrad.R;

/**
 * A dialog displaying a text-only message.
 * 
 * <p>
 * Instances of this class have to be created on the Android UI thread.
 * 
 */
class MessageDialog {
  
  private static final String logTag =
      MessageDialog.class.getSimpleName() + " ";
  
  /**
   * A persistent modal dialog with the title <tt>App&trade;</tt> and the
   * specified message.
   * 
   * @see #MessageDialog(boolean, boolean, String, String, OnClickListener)
   * 
   * @param message
   *          the message
   */
  public MessageDialog(String message) {
    this(true, true, null, message, null);
  }
  
  /**
   * A modal dialog with no callback for reacting to button clicks.
   * 
   * @see #MessageDialog(boolean, boolean, String, String, OnClickListener)
   * 
   * @param persistent
   *          if {@code false}, the dialog can be dismissed
   * @param showTitle
   *          if {@code true}, a title is displayed
   * @param title
   *          the title, displayed if {@code showTitle} is {@code true}, or if
   *          null, <tt>App&trade;</tt> is used
   * @param message
   *          the message
   */
  public MessageDialog(boolean persistent, boolean showTitle, String title,
      String message) {
    this(persistent, showTitle, title, message, null);
  }
  
  /**
   * A modal dialog.
   * 
   * <p>
   * If a non-null value for {@code title} is not specified, the current context
   * is taken as a basis for the title.
   * 
   * <p>
   * A listener for the button clicks can be specified, or else a standard
   * listener is used (just dismissing the dialog).
   * 
   * @param persistent
   *          if {@code false}, the dialog can be dismissed
   * @param showTitle
   *          if {@code true}, a title is displayed
   * @param title
   *          the title, displayed if {@code showTitle} is {@code true}, or if
   *          null, <tt>App&trade;</tt> is used
   * @param message
   *          the message
   * @param clickListener
   *          the listener for the button, or null
   */
  public MessageDialog(boolean persistent, boolean showTitle, String title,
      String message, DialogInterface.OnClickListener clickListener) {
    
    // The dialog is built on whatever activity was last stored. If none is stored, the constructor
    // returns without showing anything.
    final Context context = ActivityHolder.getActivity();
    
    if (context == null) {
      return;
    }
    
    final TextView textView = new TextView(context);
    
    // Pixel paddings are derived from density-independent units. At density 2.0, 12 becomes 24 px
    // and 6 becomes 12 px. Math.round keeps small densities from truncating to zero.
    final float density = context.getResources().getDisplayMetrics().density;
    final int hPadding = Math.round(12f * density);
    final int vPadding = Math.round(6f * density);
    
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(context);
    
    // A persistent dialog ignores the back key and touches outside it. It closes only through its
    // button.
    builder.setCancelable(!persistent);
    
    if (showTitle) {
      // The title is resolved only when it will be shown, so a null title with showTitle false
      // stays unused.
      if (title == null) {
        // The default title is the app name with a trademark sign appended.
        title =
            context.getResources().getString(R.string.app_name) + "\u2122";
      }
      builder.setTitle(title);
    }
    
    builder.setMessage(message);
    
    // AlertDialog dismisses itself after a button click. The empty listener therefore still closes
    // the dialog, and a caller's listener runs before the dismissal.
    builder.setPositiveButton(R.string.button_ok_text,
        clickListener != null ? clickListener :
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
          });
    
    // The dialog is created before show so that its button views can be looked up by id.
    final AlertDialog dlg = builder.create();
    
    // This is all to tweak the space distribution a bit; the listener is
    // created but not registered with the dialog.
    
    new DialogInterface.OnShowListener() {
      
      @Override
      public void onShow(DialogInterface dialog) {
        
        final LinearLayout buttonLayout =
            (LinearLayout) dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
                .getParent();
        
        final Space space = (Space) buttonLayout.getChildAt(1);
        
        final ViewGroup viewGroup =
            (ViewGroup) buttonLayout.getParent();
        
        viewGroup.setPadding(0, 0, 0, 0);
        
        final ViewGroup layout = (ViewGroup) viewGroup.getParent();
        
        // builder.setTitle("some")
        final ViewGroup titleLayout = (ViewGroup) layout.getChildAt(0);
        titleLayout.setPadding(hPadding, vPadding, hPadding, vPadding);
        
        titleLayout.getChildAt(1).setVisibility(View.GONE);
        final ViewGroup titleLayout2 = (ViewGroup) titleLayout.getChildAt(0);
        titleLayout2.setPadding(0, 0, 0, 0);
        titleLayout2.getChildAt(0).setVisibility(View.GONE);
        // some
        ((TextView) titleLayout2.getChildAt(1)).setPadding(0, 0, 0, 0);
        
        // builder.setMessage("more")
        final ViewGroup contentLayout = (ViewGroup) layout.getChildAt(1);
        contentLayout.setPadding(hPadding, vPadding, hPadding, vPadding);
        final ViewGroup contentLayout2 = (ViewGroup) contentLayout.getChildAt(0);
        contentLayout2.setPadding(0, 0, 0, 0);
        final ViewGroup contentLayout3 = (ViewGroup) contentLayout2.getChildAt(0);
        contentLayout3.setPadding(0, 0, 0, 0);
        // more
        ((TextView) contentLayout3.getChildAt(1)).setPadding(0, 0, 0, 0);
        
        layout.setPadding(0, 0, 0, 0);
        
        final Drawable background = titleLayout.getBackground();
        layout.setBackgroundColor(background instanceof ColorDrawable ?
            ((ColorDrawable) background).getColor() : 0);
      }
    };
    
    // The dialog shows as a side effect of construction, and no reference to it is kept. The
    // instance itself cannot later close it.
    dlg.show();
  }
}
