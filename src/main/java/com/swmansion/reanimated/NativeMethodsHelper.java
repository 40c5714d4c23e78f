/*
 * Native view calls made for animations: scrolling a view to a position, smoothly or at once.
 */
package com.swmansion.reanimated;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public final class NativeMethodsHelper {
    private NativeMethodsHelper() {}

    // Scrolls the view to (x, y), animated where the view can animate its scrolling.
    static void smoothScrollTo(View view, int x, int y) {
        if (view instanceof ScrollView) {
            ((ScrollView) view).smoothScrollTo(x, y);
        } else if (view instanceof HorizontalScrollView) {
            ((HorizontalScrollView) view).smoothScrollTo(x, y);
        } else {
            view.scrollTo(x, y);
        }
    }

    // Scrolls the view to (x, y) at once.
    static void scrollTo(View view, int x, int y) {
        view.scrollTo(x, y);
    }
}
