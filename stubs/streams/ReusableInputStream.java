// Stand-in for a reusable buffered stream: a FilterInputStream whose available and reset throw no checked exception.
package streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class ReusableInputStream extends FilterInputStream {
    public ReusableInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int available() {
        try {
            return in.available();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void reset() {
        try {
            in.reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
