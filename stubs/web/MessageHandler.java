// Stand-in for the handler a web message listener passes each message's data and source origin to.
package web;

public interface MessageHandler {
    void onMessage(String data, String origin);
}
