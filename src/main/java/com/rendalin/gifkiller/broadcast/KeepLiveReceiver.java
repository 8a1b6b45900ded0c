/*
 * Keeps a fixed list of system broadcast actions, such as boot completion, time ticks, screen on
 * and off and package changes, and receives broadcasts as a BroadcastReceiver; onReceive looks up
 * each incoming action in that list.
 */
package com.rendalin.gifkiller.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * 保活广播
 */
public class KeepLiveReceiver extends BroadcastReceiver {

    /**
     * Static, so one list is shared by every instance; the block below fills it once when the
     * class loads.
     */
    private static ArrayList<String> keepLiveActions = new ArrayList<String>();

    static {
        keepLiveActions.add(Intent.ACTION_BOOT_COMPLETED);
        keepLiveActions.add(Intent.ACTION_TIME_CHANGED);
        keepLiveActions.add(Intent.ACTION_TIME_TICK);
        keepLiveActions.add(Intent.ACTION_DATE_CHANGED);
        keepLiveActions.add(Intent.ACTION_TIMEZONE_CHANGED);
        keepLiveActions.add(Intent.ACTION_BATTERY_CHANGED);
        keepLiveActions.add(Intent.ACTION_MEDIA_EJECT);
        keepLiveActions.add(Intent.ACTION_MEDIA_BUTTON);
        keepLiveActions.add(Intent.ACTION_SCREEN_ON);
        keepLiveActions.add(Intent.ACTION_SCREEN_OFF);
        keepLiveActions.add(Intent.ACTION_PACKAGE_ADDED);
        keepLiveActions.add(Intent.ACTION_PACKAGE_REMOVED);
        keepLiveActions.add(Intent.ACTION_USER_PRESENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        keepLiveActions.contains(intent.getAction());
    }
}
