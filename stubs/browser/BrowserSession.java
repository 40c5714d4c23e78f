// Stand-in for a custom tabs session with the browser.
package browser;

import android.net.Uri;

public interface BrowserSession {
    // Tells the browser the url will likely be opened; a null url withdraws the hint.
    boolean mayLaunchUrl(Uri url);
}
