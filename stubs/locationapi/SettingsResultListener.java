// Stand-in for the binder interface the location service answers a settings check to.
package locationapi;

import android.os.IInterface;

public interface SettingsResultListener extends IInterface {
}
