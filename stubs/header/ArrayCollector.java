// Stand-in for the collector of a string array argument of the metadata header: mode 0 data, mode 1 strings.
package header;

import app.callbacks.DispatchCallback;
import binaryclass.AnnotationArrayArgumentVisitor;

import java.util.ArrayList;
import java.util.List;

public class ArrayCollector implements AnnotationArrayArgumentVisitor {
    private final DispatchCallback owner;
    private final int mode;
    private final List<String> values = new ArrayList<>();

    public ArrayCollector(DispatchCallback owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void visit(Object value) {
        if (value instanceof String) {
            values.add((String) value);
        }
    }

    // The collected strings go to the header reader the owner reads into.
    @Override
    public void visitEnd() {
        String[] array = values.toArray(new String[0]);
        HeaderReader reader = (HeaderReader) owner.payload;
        if (mode == 0) {
            reader.data = array;
        } else {
            reader.strings = array;
        }
    }
}
