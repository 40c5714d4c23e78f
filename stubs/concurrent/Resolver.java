// Stand-in for the resolver of a callback-to-future adapter: gets the completer, returns a tag for the future.
package concurrent;

public interface Resolver {
    Object attachCompleter(Completer completer);
}
