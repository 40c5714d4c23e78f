// Stand-in for an activity result contract's parsing half: turns raw result data and its code into a value.
package contracts;

import android.content.Intent;

public interface ActivityResultParser {
    Object parseResult(Intent data, int requestCode);
}
