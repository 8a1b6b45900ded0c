/*
 * Callback pair that is told when a page is shown or hidden.
 */
package com.rendalin.gifkiller.callback;

public interface VisibilityListener {

  void onShow();

  void onHide();
}
