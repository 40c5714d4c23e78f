/*
 * Checks that LocationRequestCallback rejects its promise on both paths: cancellation gives
 * E_LOCATION_REQUEST_CANCELLED with no cause, and failure gives E_LOCATION_UNAVAILABLE with the
 * exception kept as the cause.
 */
package expo.modules.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import expo.modules.RecordingPromise;
import org.junit.Test;

public class LocationRequestCallbackTest {

    @Test
    public void cancelAndFailureRejectThePromise() {
        RecordingPromise cancelled = new RecordingPromise();
        new LocationRequestCallback(cancelled).onCanceled();
        assertEquals("E_LOCATION_REQUEST_CANCELLED", cancelled.code);
        assertNull(cancelled.cause);

        RecordingPromise failed = new RecordingPromise();
        Exception error = new IllegalStateException("no fix");
        new LocationRequestCallback(failed).onFailure(error);
        assertEquals("E_LOCATION_UNAVAILABLE", failed.code);
        // The message is "Location request failed: " followed by the exception's own message.
        assertEquals("Location request failed: no fix", failed.message);
        assertSame(error, failed.cause);
    }
}
