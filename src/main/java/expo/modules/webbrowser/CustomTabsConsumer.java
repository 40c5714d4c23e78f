/*
 * A Consumer with two roles chosen by kind, in which it pairs the stored target with each consumed
 * value and forwards both to a static method of CustomTabsConnectionHelper.
 */
package expo.modules.webbrowser;

import android.net.Uri;

import browser.BrowserClient;
import browser.BrowserSession;

import expo.modules.core.interfaces.Consumer;

public final class CustomTabsConsumer implements Consumer {
    // a CustomTabsConnectionHelper for kind 0, a Uri otherwise
    public final Object target;
    public final int kind;
    public CustomTabsConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void apply(Object obj) {
        switch (this.kind) {
            case 0:
                // Kind 0 needs a BrowserSession value, while every other kind needs a
                // BrowserClient value and a Uri target; a mismatch throws ClassCastException.
                CustomTabsConnectionHelper.keepSession((CustomTabsConnectionHelper) this.target, (BrowserSession) obj);
                break;
            default:
                CustomTabsConnectionHelper.warmUp((Uri) this.target, (BrowserClient) obj);
                break;
        }
    }
}
