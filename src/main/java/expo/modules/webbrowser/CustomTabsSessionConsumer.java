/*
 * A Consumer that casts each value to a BrowserSession and hands it to
 * CustomTabsConnectionHelper.coolDown.
 */
package expo.modules.webbrowser;

import browser.BrowserSession;

import expo.modules.core.interfaces.Consumer;

public final class CustomTabsSessionConsumer implements Consumer {
    @Override
    public final void apply(Object obj) {
        CustomTabsConnectionHelper.coolDown((BrowserSession) obj);
    }
}
