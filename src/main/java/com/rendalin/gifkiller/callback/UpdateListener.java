/*
 * Callback with a single no-argument notification that something was updated.
 */
package com.rendalin.gifkiller.callback;

public interface UpdateListener {

  void onUpdate();
}
