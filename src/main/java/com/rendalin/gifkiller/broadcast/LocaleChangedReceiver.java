/*
 * Receives the app's own locale-change broadcast and passes the int extra "localeVal" to a
 * listener supplied at construction.
 */
package com.rendalin.gifkiller.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listen to change of language settings
 */
public class LocaleChangedReceiver extends BroadcastReceiver {
  public static final String ACTION_LOCALE_CHANGE = "LocaleChangedReceiver.ON_LOCALE_CHANGE";

  public interface LocaleListener {
    void onLocaleChanged(int localeVal);
  }

  public LocaleListener listener;

  public LocaleChangedReceiver(LocaleListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent i) {
    if(i == null || i.getAction() == null) return;
    if (i.getAction().equals(ACTION_LOCALE_CHANGE) && listener != null) {
      // -1 is the default for a missing extra, so an intent that omits it, or sends -1 itself,
      // never reaches the listener.
      int localeVal = i.getIntExtra("localeVal", -1);
      if(localeVal != -1 && listener != null) {
        listener.onLocaleChanged(localeVal);
      }
    }
  }
}
