/*
 * Lets code queue OnLoadedListener callbacks, at once or after a delay, as messages on a handler
 * that holds the activity only weakly. The handler runs a callback only while the activity is
 * still reachable and is neither destroyed nor finishing. Late results from background work are
 * dropped instead of touching a closed screen.
 */
package com.rendalin.gifkiller.act;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.rendalin.gifkiller.dialog.AppUtils.OnLoadedListener;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class PostingAct extends BaseThemeAct
{
    /**
     * Built while the activity is constructed, so it uses the looper of the thread that creates
     * the activity.
     */
    private WeakHandler uiHandler = new WeakHandler(this);

    public void postDelayed(OnLoadedListener listener, Long timeMS)
    {
        // timeMS must not be null because it is unboxed here; a zero or negative delay posts at
        // once.
        if (timeMS <= 0)
        {
            post(listener);
            return;
        }
        Message msg = Message.obtain();
        msg.obj = listener;
        uiHandler.sendMessageDelayed(msg, timeMS);
    }

    public void post(OnLoadedListener listener)
    {
        Message msg = Message.obtain();
        msg.obj = listener;
        uiHandler.sendMessage(msg);
    }

    public WeakHandler getUiHandler()
    {
        return uiHandler;
    }

    public static class WeakHandler extends Handler
    {
        private WeakReference<PostingAct> activity;

        WeakHandler(PostingAct activity)
        {
            this.activity = new WeakReference<>(activity);
        }

        @Override public void dispatchMessage(Message msg)
        {
            // The default dispatch runs first; the listener runs only if the weak reference is
            // still set and the activity is alive.
            super.dispatchMessage(msg);
            PostingAct act = this.activity.get();
            if (act == null)
            {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed())
            {
                return;
            }
            if (act.isFinishing())
            {
                return;
            }
            if (msg != null && msg.obj instanceof OnLoadedListener)
            {
                ((OnLoadedListener) msg.obj).onLoaded();
            }
        }
    }
}
