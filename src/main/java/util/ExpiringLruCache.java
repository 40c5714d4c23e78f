/*
 * One class with three roles chosen by the constructor, which decides what store holds and how
 * maxSize and currentSize are read. As a cache over an access-ordered LinkedHashMap, put and fetch
 * keep a running total of entry sizes and trimToSize evicts from the least recently used end.
 * Built with a NetworkStateProvider, it turns connectivity and elapsed uptime into timeout values.
 * Built with a Recorder, it reports a finished task's status along with the two stored numbers.
 * Every method casts store, so a method meant for another role throws ClassCastException.
 */
package util;

import tasks.CancelableTask;
import tasks.CompleteListener;
import tasks.Task;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import errors.ErrorResponse;

import checks.Checks;

import network.NetworkStateProvider;

import metrics.Recorder;

public class ExpiringLruCache implements CompleteListener {
    // Holds the first call time instead of a size when built with a NetworkStateProvider.
    public long currentSize;
    public final long maxSize;
    // A LinkedHashMap, NetworkStateProvider or Recorder, depending on the constructor used.
    public final Object store;

    public ExpiringLruCache(long maxSize) {
        // The true flag orders entries by access, so get and put move a key to the tail and the
        // head is the next eviction candidate.
        this.store = new LinkedHashMap(100, 0.75f, true);
        this.maxSize = maxSize;
    }

    public synchronized Object fetch(Object key) {
        SizedEntry sizedEntry = (SizedEntry) ((LinkedHashMap) this.store).get(key);
        // A missing key and a key mapped to null both return null.
        return sizedEntry != null ? sizedEntry.value : null;
    }

    public int getAdaptiveTimeout() {
        if (!((NetworkStateProvider) this.store).isConnected()) {
            return 700;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        // -1 is the constructor's unset marker, so the first connected call starts the clock;
        // disconnected calls return before they can start it.
        if (this.currentSize == -1) {
            this.currentSize = uptimeMillis;
        }
        long elapsed = uptimeMillis - this.currentSize;
        if (elapsed <= 120000) {
            return 1000;
        }
        // If the clock started at uptime 50000 and this call happens at 200000, elapsed is 150000,
        // which is above 120000 but not above 300000, so the result is 2000.
        return elapsed <= 300000 ? 2000 : 4000;
    }

    public int getMaxDuration() {
        if (((NetworkStateProvider) this.store).isConnected()) {
            long max = this.maxSize;
            // A positive maxSize can only lower the cap: maxSize 20000 gives 20000 when connected
            // and 10000 when not, and 0 or less falls back to the cap itself.
            return max > 0 ? Math.min((int) max, 1800000) : 1800000;
        }
        long max = this.maxSize;
        return max > 0 ? Math.min((int) max, 10000) : 10000;
    }

    /**
     * Each entry weighs 1 unless a subclass overrides this, so by default maxSize counts entries.
     */
    public int sizeOf(Object value) {
        return 1;
    }

    /**
     * Called for rejected, replaced and evicted entries, and does nothing here.
     */
    public void entryRemoved(Object key, Object value) {
    }

    public synchronized Object put(Object key, Object value) {
        int sizeOf = sizeOf(value);
        // An entry as large as maxSize is never stored: it goes straight to entryRemoved, the map
        // is left untouched and null is returned; with the default weight, maxSize 1 rejects every
        // put.
        if (sizeOf >= this.maxSize) {
            entryRemoved(key, value);
            return null;
        }
        if (value != null) {
            // A null value is kept as a null mapping that adds nothing to the total.
            this.currentSize += sizeOf;
        }
        SizedEntry previous = (SizedEntry) ((LinkedHashMap) this.store).put(key, value == null ? null : new SizedEntry(value, sizeOf));
        if (previous != null) {
            // The replaced entry's size is subtracted before trimming, so the key is not counted
            // twice.
            this.currentSize -= previous.size;
            // Putting an equal value again replaces it quietly; only a different value is reported
            // as removed.
            if (!previous.value.equals(value)) {
                entryRemoved(key, previous.value);
            }
        }
        // With weight 1 and maxSize 3, after putting a, b and c the total is 3; putting d raises
        // it to 4 and a is evicted, unless a was fetched in the meantime, in which case b goes
        // instead.
        trimToSize(this.maxSize);
        return previous != null ? previous.value : null;
    }

    // Evicts the least recently used entries until the total size fits.
    public synchronized void trimToSize(long size) {
        while (this.currentSize > size) {
            // A fresh iterator on each pass always begins at the least recently used entry.
            Iterator iterator = ((LinkedHashMap) this.store).entrySet().iterator();
            Map.Entry entry = (Map.Entry) iterator.next();
            SizedEntry sizedEntry = (SizedEntry) entry.getValue();
            // A null mapping weighs nothing and is evicted like any other entry.
            if (sizedEntry != null) {
                this.currentSize -= sizedEntry.size;
            }
            Object key = entry.getKey();
            iterator.remove();
            // The hook runs after removal, so it sees the map without that entry.
            entryRemoved(key, sizedEntry != null ? sizedEntry.value : null);
        }
    }

    @Override // tasks.CompleteListener
    public void onComplete(Task task) {
        int status;
        Recorder recorder = (Recorder) this.store;
        // maxSize and currentSize pass on, unchanged, the two numbers given to the Recorder
        // constructor.
        long first = this.maxSize;
        long second = this.currentSize;
        // The task must be a CancelableTask; a cancelled task reports 201 before success or
        // failure is checked.
        if (((CancelableTask) task).cancelled) {
            status = 201;
        } else if (!task.isSuccessful()) {
            ErrorResponse errorResponse = (ErrorResponse) task.getResult();
            Checks.requireNonNull(errorResponse);
            // A failed task's result must be a non-null ErrorResponse, and its status code is what
            // gets reported; a successful task reports 0.
            status = errorResponse.statusCode;
        } else {
            status = 0;
        }
        recorder.record(status, first, second);
    }

    public ExpiringLruCache(NetworkStateProvider networkStateProvider, long maxSize) {
        this.store = networkStateProvider;
        this.currentSize = -1L;
        this.maxSize = maxSize;
    }

    public ExpiringLruCache(Recorder recorder, long first, long second) {
        this.store = recorder;
        this.maxSize = first;
        this.currentSize = second;
    }
}
