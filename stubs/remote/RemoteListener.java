// Stand-in for a remote task listener interface (binder IInterface).
package remote;

import android.os.IInterface;

public interface RemoteListener extends IInterface {
}
