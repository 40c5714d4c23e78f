package com.swmansion.reanimated;

import android.view.View;

/**
 * Runnable that defers one of two NativeMethodsHelper calls on a view with two int arguments. Mode
 * 0 picks a, and any other value picks b.
 */
public final class a implements Runnable {
    public final int V;
    public final View W;
    public final int X;
    public final int Y;

    public a(View view, int tag, int value, int mode) {
         // The mode is the last parameter but is stored in V. Callers pass view, tag, value, then
         // mode.
         this.V = mode;
         this.W = view;
         this.X = tag;
         this.Y = value;
    }

    // V selects which NativeMethodsHelper call runs on the view.
    @Override
    public final void run() {
        switch(this.V) {
            case 0:
                NativeMethodsHelper.a(this.W, this.X, this.Y);
                return;
            // Every mode except 0 lands here, including negative and unexpected values.
            default:
                NativeMethodsHelper.b(this.W, this.X, this.Y);
        }
    }
}
