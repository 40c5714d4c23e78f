// Stand-in for the holder of the handler a web message listener passes its messages to.
package web;

public class MessageTarget {
    public Object handler;

    public MessageTarget(Object handler) {
        this.handler = handler;
    }
}
