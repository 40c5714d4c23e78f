/*
 * Holds the custom tabs session opened with the browser, and gives the browser hints about the
 * url that will be opened next.
 */
package expo.modules.webbrowser;

import android.net.Uri;

import browser.BrowserClient;
import browser.BrowserSession;

public class CustomTabsConnectionHelper {
    // the session the connected browser opened, null until then
    BrowserSession session;

    // The browser opened a session: it is kept for later hints.
    static void keepSession(CustomTabsConnectionHelper helper, BrowserSession session) {
        helper.session = session;
    }

    // Cools the session down: the url hinted before is withdrawn.
    static void coolDown(BrowserSession session) {
        session.mayLaunchUrl(null);
    }

    // Warms the browser up and tells it, through a new session, that the url will likely open.
    static void warmUp(Uri uri, BrowserClient client) {
        client.warmup(0L);
        BrowserSession session = client.newSession();
        if (session != null) {
            session.mayLaunchUrl(uri);
        }
    }
}
