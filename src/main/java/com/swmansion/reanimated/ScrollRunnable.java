package com.swmansion.reanimated;

import android.view.View;

/**
 * Runnable that defers one of two NativeMethodsHelper calls on a view with two int arguments. Mode
 * 0 picks smoothScrollTo, and any other value picks scrollTo.
 */
public final class ScrollRunnable implements Runnable {
    public final int mode;
    public final View view;
    public final int x;
    public final int y;

    public ScrollRunnable(View view, int x, int y, int mode) {
         // The mode is the last parameter but the first field. Callers pass view, x, y, then
         // mode.
         this.mode = mode;
         this.view = view;
         this.x = x;
         this.y = y;
    }

    // The mode selects which NativeMethodsHelper call runs on the view.
    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                NativeMethodsHelper.smoothScrollTo(this.view, this.x, this.y);
                return;
            // Every mode except 0 lands here, including negative and unexpected values.
            default:
                NativeMethodsHelper.scrollTo(this.view, this.x, this.y);
        }
    }
}
