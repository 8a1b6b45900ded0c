/*
 * Receives the app's favorite and unfavorite broadcasts for Tenor GIFs and reports to one listener
 * the GIF id from the "tid" extra and whether the GIF was favorited.
 */
package com.rendalin.gifkiller.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Listens to new tenor favorite events
 */
public class TenorFavChangedReceiver extends BroadcastReceiver {

  public interface FavListener {
    void onFavChanged(String id, boolean favorited);
  }

  public static final String ACTION_FAV = "TenorGifFavChangedReceiver.ON_TENOR_FIF_FAV";
  public static final String ACTION_UNFAV = "TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV";

  public FavListener listener;

  public TenorFavChangedReceiver(FavListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent i) {
    if(i == null || i.getAction() == null) return;
    if ((i.getAction().equals(ACTION_FAV) || i.getAction().equals(ACTION_UNFAV))
            && listener != null) {
      String tid = i.getStringExtra("tid");
      // A missing or empty id is dropped; otherwise the flag is true only for ACTION_FAV, since
      // ACTION_UNFAV compares unequal to it.
      if(!TextUtils.isEmpty(tid)) {
        listener.onFavChanged(tid, i.getAction().compareTo(ACTION_FAV) == 0);
      }
    }
  }
}
