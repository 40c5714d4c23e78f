/*
 * Checks ScrollRunnable under Robolectric: a non-zero mode sets the scroll position at once, while
 * mode 0 on a laid-out ScrollView starts a smooth scroll that reaches its target only after the
 * looper clock moves on and computeScroll applies it.
 */
package com.swmansion.reanimated;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScrollRunnableTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void modeZeroScrollsSmoothlyAndOtherModesAtOnce() {
        View plain = new View(context);
        // Mode 1 is the fourth argument, so x 5 and y 7 hold straight after run().
        new ScrollRunnable(plain, 5, 7, 1).run();
        assertEquals(5, plain.getScrollX());
        assertEquals(7, plain.getScrollY());

        ScrollView scroll = new ScrollView(context);
        View content = new View(context);
        // A content height of 1000 in a 100 px viewport leaves 900 px of scroll range, so a target
        // of 300 is not clamped.
        content.setMinimumHeight(1000);
        scroll.addView(content);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 100);
        // Runs the work that layout posted before the scroll starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        new ScrollRunnable(scroll, 0, 300, 0).run();
        // the scroll moves on as frames are drawn
        assertEquals(0, scroll.getScrollY());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The scroller has finished after one second, and computeScroll copies its final position,
        // 300, into the view.
        scroll.computeScroll();
        assertEquals(300, scroll.getScrollY());
    }
}
