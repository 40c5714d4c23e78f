// Stand-in for a client bound to the browser's custom tabs service.
package browser;

public interface BrowserClient {
    // Asks the browser to start its process ahead of use; true if the request was accepted.
    boolean warmup(long flags);

    // Opens a session with the browser, or null if none could be opened.
    BrowserSession newSession();
}
