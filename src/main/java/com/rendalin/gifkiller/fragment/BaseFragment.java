/*
 * A fragment base whose subclasses decide how a refresh is held until the page is next shown.
 */
package com.rendalin.gifkiller.fragment;

import android.support.v4.app.Fragment;

/**
 * A tab page that can queue a refresh for when it is next shown.
 */
public abstract class BaseFragment extends Fragment {

  public abstract void queueRefresh();
}
