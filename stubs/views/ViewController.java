// Stand-in for a controller of one view: invalidate redraws it.
package views;

import android.view.View;

public class ViewController {
    public final View view;

    public ViewController(View view) {
        this.view = view;
    }

    public void invalidate() {
        view.invalidate();
    }
}
