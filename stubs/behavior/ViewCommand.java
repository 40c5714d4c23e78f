// Stand-in for an accessibility action performed on a view; true when it was performed.
package behavior;

import android.view.View;

public interface ViewCommand {
    boolean perform(View view);
}
