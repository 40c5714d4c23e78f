// Stand-in for Material's swipe-to-dismiss behaviour: the swipe direction (0 start to end, 1 end to start, 2 any) and which views may go.
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior<V extends View> {
    private int swipeDirection = 2;

    public int getSwipeDirection() {
        return swipeDirection;
    }

    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
    }

    // Every view may be dismissed unless a subclass says otherwise.
    public boolean canSwipeDismissView(View view) {
        return true;
    }
}
