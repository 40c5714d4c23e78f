// Stand-in for a future of a list of results, completed through the completer attached to it.
package futures;

import concurrent.Completer;

public class ListFuture {
    public Completer completer;
}
