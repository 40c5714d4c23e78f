/*
 * Checks the Custom Tabs consumers: index 0 stores a session on the connection helper, index 1
 * warms up a browser client and passes the URL hint to a new session, and the session consumer
 * clears the hint.
 */
package expo.modules.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import browser.BrowserClient;
import browser.BrowserSession;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsConsumersTest {
    private final List<Object> calls = new ArrayList<>();
    /**
     * The fake session records each URL it is given, or "cleared" for null.
     */
    private final BrowserSession session = url -> calls.add(url == null ? "cleared" : url);

    @Test
    public void consumerKeepsTheSessionOrWarmsUpForTheUrl() {
        CustomTabsConnectionHelper helper = new CustomTabsConnectionHelper();
        // Index 0 stores the given session on the helper.
        new CustomTabsConsumer(helper, 0).apply(session);
        assertSame(session, helper.session);

        Uri uri = Uri.parse("https://127.0.0.1/trip");
        BrowserClient client = new BrowserClient() {
            public boolean warmup(long flags) {
                return calls.add("warmup " + flags);
            }

            public BrowserSession newSession() {
                return session;
            }
        };
        new CustomTabsConsumer(uri, 1).apply(client);
        // The order shows warmup(0) runs first, then the new session gets the URI as its hint.
        assertEquals(List.of("warmup 0", uri), calls);
    }

    @Test
    public void sessionConsumerWithdrawsTheHint() {
        // Passing null as the URL is how the hint is withdrawn.
        new CustomTabsSessionConsumer().apply(session);
        assertEquals(List.of("cleared"), calls);
    }
}
