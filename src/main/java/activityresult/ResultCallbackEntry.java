/*
 * What the registry keeps for a started key: the parser that turns raw data into a result and the
 * callback that receives it.
 */
package activityresult;

import contracts.ActivityResultParser;

public final class ResultCallbackEntry {
    public final ActivityResultParser parser;
    public final ResultCallback callback;

    public ResultCallbackEntry(ActivityResultParser parser, ResultCallback callback) {
        this.parser = parser;
        this.callback = callback;
    }
}
