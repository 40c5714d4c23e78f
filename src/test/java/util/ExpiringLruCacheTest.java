/*
 * Checks ExpiringLruCache in the roles its constructors select: a size-bounded LRU map with
 * overridable sizeOf and entryRemoved hooks, an adaptive timeout driven by a NetworkStateProvider
 * and uptime, a maximum duration capped by connectivity, and a task completion listener.
 * currentSize holds the cache's total weight in the LRU role and a recorded start time in the
 * timeout role, so each test reads it only in its own role.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import errors.ErrorResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import network.NetworkStateProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import tasks.CancelableTask;

@RunWith(RobolectricTestRunner.class)
public class ExpiringLruCacheTest {

    /**
     * Weighs a String by its length and anything else as 1, and records every removal as
     * "key=value".
     */
    static class Cache extends ExpiringLruCache {
        final List<String> removed = new ArrayList<>();

        Cache(long maxSize) {
            super(maxSize);
        }

        @Override
        public int sizeOf(Object value) {
            return value instanceof String ? ((String) value).length() : 1;
        }

        @Override
        public void entryRemoved(Object key, Object value) {
            removed.add(key + "=" + value);
        }
    }

    @Test
    public void evictsLeastRecentlyUsedAndFetchRefreshes() {
        Cache cache = new Cache(3);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // Fetching a makes it the most recent, so b becomes the eldest entry.
        assertEquals(1, cache.fetch("a"));
        // d takes the total weight to 4 of 3, so the eldest entry, b, is evicted.
        cache.put("d", 4);
        assertEquals("[b=2]", cache.removed.toString());
        assertNull(cache.fetch("b"));
        // e evicts c because a was refreshed and d is newer, leaving a, d and e at weight 3.
        cache.put("e", 5);
        assertEquals("[b=2, c=3]", cache.removed.toString());
        assertEquals(3, cache.currentSize);
        assertEquals(1, cache.fetch("a"));

        // A null mapping weighs nothing and is evicted in its turn.
        Cache nulls = new Cache(2);
        nulls.put("n", null);
        nulls.put("x", 1);
        nulls.put("y", 2);
        nulls.put("z", 3);
        // z pushes the weight over 2, so eviction runs from the eldest end, first n and then x,
        // leaving y and z.
        assertEquals("[n=null, x=1]", nulls.removed.toString());
        assertEquals(2, nulls.currentSize);
        assertEquals(2, nulls.fetch("y"));
    }

    @Test
    public void rejectsOversizeAndReplacesBySize() {
        Cache cache = new Cache(5);
        // A value weighing the whole capacity (5 of 5) is not kept: put returns null, the entry is
        // reported removed at once and the weight stays 0.
        assertNull(cache.put("big", "fives"));
        assertNull(cache.fetch("big"));
        assertEquals("[big=fives]", cache.removed.toString());
        assertEquals(0, cache.currentSize);

        cache.put("k", "abc");
        // Putting an equal value returns the old one without reporting a removal or counting its
        // weight twice.
        assertEquals("abc", cache.put("k", "abc"));
        assertEquals(3, cache.currentSize);
        assertEquals(1, cache.removed.size());
        // A different value replaces the old one, reports k=abc as removed and sets the weight to
        // the new length, 2.
        assertEquals("abc", cache.put("k", "xy"));
        assertEquals(2, cache.currentSize);
        assertEquals("[big=fives, k=abc]", cache.removed.toString());
    }

    @Test
    public void adaptiveTimeoutFollowsConnectivityAndUptime() {
        boolean[] online = {false};
        NetworkStateProvider provider = () -> online[0];
        ExpiringLruCache timeouts = new ExpiringLruCache(provider, 0);
        // Offline the timeout is 700 ms, and -1 shows no online start time has been recorded yet.
        assertEquals(700, timeouts.getAdaptiveTimeout());
        assertEquals(-1, timeouts.currentSize);
        online[0] = true;
        assertEquals(1000, timeouts.getAdaptiveTimeout());
        // Going online records a start time, and later probes leave it unchanged.
        long started = timeouts.currentSize;
        ShadowSystemClock.advanceBy(Duration.ofMillis(120000));
        assertEquals(1000, timeouts.getAdaptiveTimeout());
        ShadowSystemClock.advanceBy(Duration.ofMillis(30000));
        // Timeline: 1000 ms up to 120 s online, 2000 ms at 150 s, and 4000 ms just past 300 s
        // (300.001 s).
        assertEquals(2000, timeouts.getAdaptiveTimeout());
        ShadowSystemClock.advanceBy(Duration.ofMillis(150001));
        assertEquals(4000, timeouts.getAdaptiveTimeout());
        assertEquals(started, timeouts.currentSize);
        online[0] = false;
        // Going offline drops the timeout back to 700 ms.
        assertEquals(700, timeouts.getAdaptiveTimeout());
    }

    @Test
    public void maxDurationIsCappedByConnectivity() {
        boolean[] online = {true};
        NetworkStateProvider provider = () -> online[0];
        // Online, a request of 20000 ms is kept, while 0 and any request above 1800000 ms (30
        // minutes) give 1800000.
        assertEquals(20000, new ExpiringLruCache(provider, 20000).getMaxDuration());
        assertEquals(1800000, new ExpiringLruCache(provider, 0).getMaxDuration());
        assertEquals(1800000, new ExpiringLruCache(provider, 5000000).getMaxDuration());
        online[0] = false;
        // Offline the cap is 10000 ms: 20000 is cut to it, 5000 is kept and -1 gives 10000.
        assertEquals(10000, new ExpiringLruCache(provider, 20000).getMaxDuration());
        assertEquals(5000, new ExpiringLruCache(provider, 5000).getMaxDuration());
        assertEquals(10000, new ExpiringLruCache(provider, -1).getMaxDuration());
    }

    static CancelableTask task(boolean cancelled, boolean successful, Object result) {
        CancelableTask task = new CancelableTask() {
            @Override
            public boolean isSuccessful() {
                return successful;
            }

            @Override
            public Object getResult() {
                return result;
            }
        };
        // The cancelled flag is set directly on the task rather than through any cancel call.
        task.cancelled = cancelled;
        return task;
    }

    @Test
    public void onCompleteReportsCancelledErrorOrSuccess() {
        List<String> records = new ArrayList<>();
        // The two numbers given here, 11 and 22, are passed unchanged with every status.
        ExpiringLruCache listener = new ExpiringLruCache((status, first, second) ->
                records.add(status + "/" + first + "/" + second), 11, 22);
        listener.onComplete(task(true, false, null));
        listener.onComplete(task(false, false, new ErrorResponse(503)));
        listener.onComplete(task(false, true, "ok"));
        // A cancelled task reports 201, a failed one reports its ErrorResponse code (503) and a
        // successful one reports 0.
        assertEquals("[201/11/22, 503/11/22, 0/11/22]", records.toString());
        // A failed task with a null result throws NullPointerException, and no record is added for
        // it.
        assertThrows(NullPointerException.class, () -> listener.onComplete(task(false, false, null)));
        assertEquals(3, records.size());
    }
}
