// Stand-in for the emoji helper of an EditText: the text field whose input it watches.
package emoji;

import android.widget.EditText;

public class EditTextHelper {
    public final EditText editText;

    public EditTextHelper(EditText editText) {
        this.editText = editText;
    }
}
