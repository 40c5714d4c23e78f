/*
 * Tests DispatchCallback, one class that acts as a different callback depending on the target and
 * integer kind it is built with: Glide fetcher and loader factory, swipe-dismiss action, location
 * request router, single-segment index, digest updater, metadata visitor, web message listener,
 * and recording or cancel handler. Robolectric supplies the Android framework classes. Stubs
 * append what they see to the shared calls list, and the assertions compare that list in order.
 * The recording binder is shared by the location client stub and the remote listener proxy, so
 * their transactions appear there as "code/flags" strings.
 */
package app.callbacks;

import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.view.View;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.material.behavior.SwipeDismissBehavior;
import header.HeaderReader;
import java.lang.reflect.InvocationHandler;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import loaders.ModelLoader;
import locationapi.LocationClient;
import locationapi.LocationService;
import names.Name;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import recording.Recorder;
import tasks.TaskSource;

@RunWith(RobolectricTestRunner.class)
public class DispatchCallbackTest {
    /**
     * Robolectric's application context, used for the content resolver, assets, resources and
     * views.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each method, so this list starts empty in every test.
     */
    private final List<Object> calls = new ArrayList<>();

    // A remote binder that records each call's code and flags.
    private final Binder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Stores "code/flags": "89/0" means transaction code 89 with flags 0, and a one-way
            // call shows Binder.FLAG_ONEWAY as the flags.
            calls.add(code + "/" + flags);
            // Returning true reports the transaction as handled, so callers see no failure.
            return true;
        }
    };

    @Test
    public void buildsFetchersAndLoadersByKind() {
        DispatchCallback factory = new DispatchCallback(context.getContentResolver(), 0);
        assertTrue(factory.buildFetcher(Uri.parse("content://x/y")) instanceof com.bumptech.glide.load.data.LocalUriFetcher);
        assertTrue(factory.buildFetcher(context.getAssets(), "a.png") instanceof com.bumptech.glide.load.data.AssetPathFetcher);
        ModelLoader assets = new DispatchCallback(context.getAssets(), 19).build((m, d) -> null);
        assertTrue(assets.handles(Uri.parse("file:///android_asset/a.png")));
        ModelLoader resources = new DispatchCallback(context.getResources(), 20).build((m, d) -> {
            calls.add(m.getSimpleName() + ">" + d.getSimpleName());
            return new loaders.UriLoader(uri -> {
                calls.add(uri);
                return null;
            });
        });
        // The fetcher returned here is ignored; only the two recorded entries are checked.
        resources.buildFetcher(android.R.drawable.ic_delete);
        assertEquals("Uri>AssetFileDescriptor", calls.get(0));
        assertEquals("android.resource://android/drawable/ic_delete", calls.get(1).toString());
        // Kind 3 accepts content URIs and rejects http ones.
        ModelLoader uris = new DispatchCallback(context.getContentResolver(), 3).build((m, d) -> null);
        assertTrue(uris.handles(Uri.parse("content://x/y")) && !uris.handles(Uri.parse("http://x/y")));
        assertTrue(uris.buildFetcher(Uri.parse("content://x/y")) instanceof com.bumptech.glide.load.data.LocalUriFetcher);
    }

    @Test
    public void swipeDismissOffsetsByDirectionAndLayoutDirection() {
        // Each row is {swipe direction, layout direction, expected left}. Direction 0 in
        // left-to-right layout moves the view right by its width (300); right-to-left flips it to
        // -300; direction 1 reverses both signs.
        int[][] cases = {{0, 0, 300}, {0, 1, -300}, {1, 0, -300}, {1, 1, 300}};
        for (int[] c : cases) {
            SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior<>();
            behavior.setSwipeDirection(c[0]);
            // Overriding getLayoutDirection forces the direction without configuring RTL support.
            View view = new View(context) {
                @Override
                public int getLayoutDirection() {
                    return c[1];
                }
            };
            // Width 300 makes the expected offset equal to the view's width.
            view.layout(0, 0, 300, 10);
            // A successful dismiss both shifts the view by its width and fades it to alpha 0.
            assertTrue(new DispatchCallback(behavior, 0).perform(view));
            assertEquals(c[2], view.getLeft());
            assertEquals(0f, view.getAlpha(), 0f);
        }
        // When the behavior refuses the view, perform returns false and leaves position and alpha
        // untouched.
        SwipeDismissBehavior<View> refusing = new SwipeDismissBehavior<View>() {
            @Override
            public boolean canSwipeDismissView(View v) {
                return false;
            }
        };
        View view = new View(context);
        view.layout(0, 0, 300, 10);
        assertFalse(new DispatchCallback(refusing, 0).perform(view));
        assertEquals(0, view.getLeft());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    /**
     * The service wraps the recording binder so remote calls land in calls; hasFeature answers the
     * given flag for any feature; getLastLocation records the request object itself.
     */
    private LocationClient client(boolean feature) {
        return new LocationClient() {
            public Object getService() {
                return new LocationService(remote);
            }

            public boolean hasFeature(com.google.android.gms.common.Feature f) {
                return feature;
            }

            public void getLastLocation(LastLocationRequest request, TaskSource source) {
                calls.add(request);
            }
        };
    }

    @Test
    public void routesLocationRequestsByKind() {
        LastLocationRequest last = new LastLocationRequest();
        // Kind 1 hands the request to getLastLocation, so the request object becomes the first
        // entry.
        new DispatchCallback(last, 1).accept(client(true), new TaskSource());
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("fix"), PendingIntent.FLAG_IMMUTABLE);
        // Kind 2 with a PendingIntent sends transaction 89 when the feature is present and 59 when
        // it is absent, both with flags 0.
        new DispatchCallback(intent, 2).accept(client(true), new TaskSource());
        new DispatchCallback(intent, 2).accept(client(false), new TaskSource());
        // Kind 3 with a settings request sends transaction 63.
        new DispatchCallback(new com.google.android.gms.location.LocationSettingsRequest.Builder().build(), 3)
            .accept(client(true), new TaskSource());
        assertEquals(List.of(last, "89/0", "59/0", "63/0"), calls);
        // A null settings request with kind 3 fails before any transaction, with this exact
        // message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new DispatchCallback(null, 3).accept(client(true), new TaskSource()));
        assertEquals("locationSettingsRequest can't be null", e.getMessage());
    }

    @Test
    public void answersAsASingleSegmentIndexAndUpdatesDigests() throws Exception {
        // Kind 0 over a SegmentUri makes the callback answer as a one-segment index: any time maps
        // to segment 0, the duration is the period duration passed in, the count is 1, and the URL
        // is the same object.
        segments.SegmentUri uri = new segments.SegmentUri("seg.mp4", 0, 10);
        DispatchCallback index = new DispatchCallback(uri, 0);
        assertEquals(0, index.getSegmentNum(5_000, 9_000));
        assertEquals(9_000, index.getDurationUs(0, 9_000));
        assertEquals(1, index.getSegmentCount(9_000));
        assertSame(uri, index.getSegmentUrl(0));

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Feeds the byte array, then the long as 8 big-endian bytes (ByteBuffer's default order),
        // matching the expected digest built below.
        new DispatchCallback(24).update(new byte[] {7}, 1L, digest);
        MessageDigest expected = MessageDigest.getInstance("SHA-256");
        expected.update(new byte[] {7});
        expected.update(ByteBuffer.allocate(8).putLong(1L).array());
        assertArrayEquals(expected.digest(), digest.digest());
    }

    @Test
    public void visitsMetadataAnnotationArguments() {
        HeaderReader reader = new HeaderReader();
        DispatchCallback visitor = new DispatchCallback(reader, 0);
        // An int array for "version" is stored; a String for the same name and an int for
        // "multifileClassName" leave the fields as they were.
        visitor.visit(Name.identifier("version"), new int[] {1, 9});
        visitor.visit(Name.identifier("version"), "2");
        visitor.visit(Name.identifier("multifileClassName"), 5);
        assertArrayEquals(new int[] {1, 9}, reader.version);
        assertNull(reader.multifileClassName);
        // Array arguments named data or strings collect their visited strings into the reader
        // field of the same name.
        for (String name : new String[] {"data", "strings"}) {
            binaryclass.AnnotationArrayArgumentVisitor array = visitor.visitArray(Name.identifier(name));
            array.visit(name + "!");
            array.visitEnd();
        }
        assertArrayEquals(new String[] {"data!"}, reader.data);
        assertArrayEquals(new String[] {"strings!"}, reader.strings);
        // Names other than data and strings get no array visitor.
        assertNull(visitor.visitArray(Name.identifier("other")));
    }

    @Test
    public void forwardsWebMessagesToTheHandler() {
        // getData answers "hi" and any other method answers an empty handler array; the reply
        // handler calls the Callable passed as its first argument.
        InvocationHandler message = (p, m, a) -> m.getName().equals("getData") ? "hi" : new InvocationHandler[0];
        InvocationHandler reply = (p, m, a) -> ((Callable<?>) a[0]).call();
        DispatchCallback listener = new DispatchCallback(
            new web.MessageTarget((web.MessageHandler) (d, o) -> calls.add(d + "@" + o)), 0);
        listener.onPostMessage(new android.webkit.WebView(context), message, Uri.parse("https://a.test"), true, reply);
        assertEquals(List.of("hi@https://a.test"), calls);
        assertArrayEquals(new String[] {"WEB_MESSAGE_LISTENER"}, listener.getSupportedFeatures());
    }

    @Test
    public void endsRecordingsAndCancelsByKind() {
        imaging.ImageHandle image = new imaging.ImageHandle();
        // Kind 6 closes the image handle when the future fails.
        new DispatchCallback(image, 6).onFailure(new Exception());
        assertTrue(image.isClosed());

        Recorder recorder = new Recorder();
        DispatchCallback ends = new DispatchCallback(recorder, 5);
        // With no active recording, the kind-5 failure handler throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ends.onFailure(new Exception()));
        Exception cause = new Exception("encoder");
        recorder.activeRecording = "rec";
        // With an active recording and a cause that differs from lastError, the recording finishes
        // with error 8.
        ends.onFailure(cause);
        assertEquals(8, recorder.finishedError);
        // Set again so the next failure also has an active recording; a cause equal to lastError
        // gives error 6.
        recorder.activeRecording = "rec";
        recorder.lastError = cause;
        ends.onFailure(cause);
        assertEquals(6, recorder.finishedError);
        recorder.pendingError = 4;
        // On success the recording finishes with the pending error, here 4.
        ends.onSuccess(null);
        assertEquals(4, recorder.finishedError);

        futures.ListFuture future = new futures.ListFuture();
        DispatchCallback resolver = new DispatchCallback(future, 0);
        concurrent.Completer completer = new concurrent.Completer(null);
        resolver.attachCompleter(completer);
        // A completer can be attached only once; the second attach throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> resolver.attachCompleter(completer));

        // Cancelling sends transaction 2 through the remote binder as a one-way call.
        new DispatchCallback(new remote.RemoteListenerProxy(remote), 0).onCanceled();
        assertEquals(List.of("2/" + Binder.FLAG_ONEWAY), calls);
    }
}
