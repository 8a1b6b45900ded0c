/*
 * A base screen that applies its subclass's window style once, right after the parent's creation
 * work.
 */
package com.rendalin.gifkiller.act;

import android.annotation.SuppressLint;
import android.os.Bundle;

/**
 * A screen that sets up its own window look once it is created.
 */
@SuppressLint("Registered")
public abstract class BaseAct extends PostingAct
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate, so it comes before anything a subclass does after its own
        // super call, setContentView included.
        applyWindowStyle();
    }

    public abstract void applyWindowStyle();
}
