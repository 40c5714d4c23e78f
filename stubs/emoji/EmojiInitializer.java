// Stand-in for the emoji start-up initializer: holds the context emoji loading starts from.
package emoji;

import android.content.Context;

public class EmojiInitializer {
    public final Context context;

    public EmojiInitializer(Context context) {
        this.context = context;
    }
}
