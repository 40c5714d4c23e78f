/*
 * Acts as one multi-purpose callback: the kind integer chosen at construction decides which of its
 * many interface roles it plays, and payload holds the object that role works on. Constructors
 * either take the payload or build one, such as a ScaleSpec, an 8-byte ByteBuffer, a HashSet or an
 * EditTextHelper. Each method then casts payload to the type its role expects, so calling a method
 * on an instance built for another role fails with ClassCastException. Several methods switch on
 * kind again to pick a variant, as in location requests, loader factories and recorder callbacks.
 * The segment-index methods return fixed values, and some visitor methods do nothing.
 */
package app.callbacks

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.IBinder
import android.os.RemoteException
import android.view.View
import android.webkit.WebView
import android.widget.EditText

import androidx.media3.common.C
import androidx.work.impl.WorkDatabase

import api.ListenerNotifier
import api.RemoteCall

import behavior.ViewCommand

import binaryclass.AnnotationArgumentVisitor
import binaryclass.AnnotationArrayArgumentVisitor

import binder.RemoteProxy

import boundary.BoundaryProxies

import cache.ScaleSpec

import com.bumptech.glide.load.data.AssetPathFetcher
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.LocalUriFetcher
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.zzo
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.common.util.concurrent.FutureCallback

import concurrent.Completer
import concurrent.Resolver

import constants.ClassLiteral

import dash.SegmentIndex

import descriptors.ClassDescriptor
import descriptors.SourceElement

import emoji.EditTextHelper

import futures.ListFuture

import graph.Neighbors

import header.ArrayCollector
import header.HeaderReader

import holders.ValueHolder

import imaging.ImageHandle

import java.lang.reflect.InvocationHandler
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest

import loaders.AssetFetcherFactory
import loaders.ModelLoader
import loaders.ModelLoaderFactory
import loaders.MultiModelLoaderFactory
import loaders.ResourceLoader
import loaders.UriFetcherFactory
import loaders.UriLoader

import locationapi.BinderProxy
import locationapi.LegacyStatusCallback
import locationapi.LegacyUpdateRequest
import locationapi.LocationCallbackHolder
import locationapi.LocationClient
import locationapi.LocationService
import locationapi.ParcelWriter
import locationapi.SettingsCallback
import locationapi.SettingsResultListener
import locationapi.StatusCallback
import locationapi.UpdateRequest

import mapping.ClassMapper

import names.ClassId
import names.Name

import options.CacheKeyUpdater

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface

import packagefragments.JvmPackageFragment

import recording.Recorder

import remote.Checks
import remote.RemoteListener
import remote.RemoteListenerProxy

import segments.SegmentUri

import support.Logs
import support.PeerFactory
import support.Preconditions

import tasks.CanceledListener
import tasks.TaskSource

import web.MessageHandler
import web.MessageTarget

import work.WorkHandle

/**
 * Implements every listed interface at once; what any call does depends on kind and payload, not
 * on the interface it came through.
 */
class DispatchCallback : WebMessageListenerBoundaryInterface, RemoteCall, ListenerNotifier, CanceledListener,
    FutureCallback<Any?>, Neighbors, Resolver, CacheKeyUpdater, SegmentIndex, ModelLoaderFactory, AssetFetcherFactory,
    UriFetcherFactory, ViewCommand, WorkHandle, SourceElement, AnnotationArgumentVisitor
{
    // Selects which of the merged behaviours this instance performs
    @JvmField
    val kind: Int

    // Role-specific state, set by the constructors and cast by each method to the type it needs; a
    // wrong pairing of kind and payload only shows up at that cast.
    @JvmField
    var payload: Any? = null

    // Leaves payload null, so it only suits roles whose methods never read payload.
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(payload: Any?, kind: Int) {
        this.kind = kind
        this.payload = payload
    }

    // Fixes kind 28, the value toString checks before printing the fragment with its binary class
    // keys.
    constructor(packageFragment: JvmPackageFragment) {
        this.kind = 28
        this.payload = packageFragment
    }

    constructor(workDatabase: WorkDatabase) {
        this.kind = 7
        this.payload = workDatabase
    }

    // Wraps the field at construction, so payload holds the EditTextHelper and not the EditText
    // itself.
    constructor(text: EditText) {
        this.kind = 22
        this.payload = EditTextHelper(text)
    }

    // Builds a default payload for the kind: 16 gets ScaleSpec(5, 1.0f, false), 24 gets the 8-byte
    // buffer that update reuses for every frame number, and every other kind gets an empty
    // HashSet.
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            16 -> payload = ScaleSpec(5, 1.0f, false)
            24 -> payload = ByteBuffer.allocate(8)
            else -> {
                payload = HashSet<Any>()
            }
        }
    }

    // Casts payload to ContentResolver, so only instances built with a resolver payload can create
    // URI fetchers.
    override fun buildFetcher(uri: Uri): DataFetcher<*> {
        return LocalUriFetcher(1, uri, payload as ContentResolver)
    }

    // Uses neither kind nor payload; the path and manager go straight into the fetcher.
    override fun buildFetcher(manager: AssetManager, path: String): DataFetcher<*> {
        return AssetPathFetcher(path, 1, manager)
    }

    // Class literal arguments are ignored here, as enum arguments are in visitEnum.
    override fun visitClassLiteral(name: Name, value: ClassLiteral) {
    }

    // Kind 19 wraps the AssetManager payload together with this instance. Kind 20 asks the
    // multi-factory for a Uri-to-AssetFileDescriptor loader and wraps it with the Resources
    // payload. Any other kind returns a UriLoader built around this instance.
    override fun build(factory: MultiModelLoaderFactory): ModelLoader {
        when (kind) {
            19 -> {
                val manager = payload as AssetManager
                return ResourceLoader(manager, this, 0)
            }
            20 -> {
                val loader = factory.build(Uri::class.java, AssetFileDescriptor::class.java)
                val resources = payload as Resources
                return ResourceLoader(resources, loader)
            }
            else -> return UriLoader(this)
        }
    }

    // Dismisses the view only if the behaviour allows it: the view moves by one full width,
    // becomes transparent and the method returns true. Otherwise the view is left untouched and
    // the method returns false.
    override fun perform(view: View): Boolean {
        val behavior = payload as SwipeDismissBehavior<*>
        val canDismiss = behavior.canSwipeDismissView(view)
        var rtl = 0
        if (canDismiss) {
            if (view.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                rtl = 1
            }
            val direction = behavior.swipeDirection
            // Direction 0 under RTL, or direction 1 under LTR, moves the view left by its width;
            // every other combination moves it right. For example, direction 1 with LTR and width
            // 300 gives an offset of -300.
            view.offsetLeftAndRight(
                if (direction == 0 && rtl != 0 || direction == 1 && rtl == 0) -view.width else view.width
            )
            view.alpha = 0.0f
            return true
        }
        return false
    }

    // Starts a location-client call whose result reaches taskSource: kind 1 fetches the last
    // location, kind 2 sends a PendingIntent-based update request, and every other kind checks
    // location settings.
    override fun accept(client: Any?, source: Any?) {
        val taskSource = source as TaskSource
        val locationClient = client as LocationClient
        when (kind) {
            1 -> {
                locationClient.getLastLocation(payload as LastLocationRequest, taskSource)
                return
            }
            2 -> {
                val intent = payload as PendingIntent
                // When the client reports this feature, the request is sent over the binder as a
                // raw transaction with code 89. Otherwise it goes through updateLocation with a
                // LegacyUpdateRequest and a LegacyStatusCallback.
                if (locationClient.hasFeature(zzo.zzj)) {
                    val proxy: BinderProxy = locationClient.getService() as LocationService
                    val request = UpdateRequest(3, null, null, intent, null)
                    val callback = StatusCallback(null, taskSource)
                    val parcel = proxy.obtainParcel()
                    // The request is written before the callback binder, and the transaction
                    // carries them in that order.
                    ParcelWriter.writeParcelable(parcel, request)
                    parcel.writeStrongBinder(callback)
                    proxy.transact(89, parcel)
                } else {
                    val service = locationClient.getService() as LocationService
                    val callback = LegacyStatusCallback(null, taskSource)
                    service.updateLocation(LegacyUpdateRequest(2, null, null, null, intent, callback, null))
                }
                return
            }
            else -> {
                // A null payload is caught by checkArgument before any parcel is obtained or
                // written.
                val request = payload as LocationSettingsRequest?
                Checks.checkArgument("locationSettingsRequest can't be null", request != null)
                val proxy: BinderProxy = locationClient.getService() as LocationService
                val callback: SettingsResultListener = SettingsCallback(taskSource)
                val parcel = proxy.obtainParcel()
                ParcelWriter.writeParcelable(parcel, request)
                parcel.writeStrongBinder(callback.asBinder())
                // A null string follows the callback binder and completes the parcel sent with
                // code 63.
                parcel.writeString(null)
                proxy.transact(63, parcel)
                return
            }
        }
    }

    // Describes a single segment: its duration always equals the period, segment number and start
    // time are 0, the counts are 1, and the next-available time is C.TIME_UNSET.
    override fun getDurationUs(segmentNum: Long, periodDurationUs: Long): Long {
        return periodDurationUs
    }

    // Maps each supertype's class descriptor through the ClassMapper payload and falls back to the
    // descriptor itself when the mapper returns null. Supertypes whose classifier is not a
    // ClassDescriptor are left out, so the result can be shorter than the supertype list.
    override fun getNeighbors(current: Any?): Iterable<Any?> {
        val supertypes = (current as ClassDescriptor).typeConstructor.supertypes
        val list = ArrayList<ClassDescriptor>()
        for (type in supertypes) {
            val classifier = type.constructor.declarationDescriptor
            var result: ClassDescriptor? = null
            val classDescriptor = classifier?.original as? ClassDescriptor
            if (classDescriptor != null) {
                result = (payload as ClassMapper).map(classDescriptor)
                if (result == null) {
                    result = classDescriptor
                }
            }
            if (result != null) {
                list.add(result)
            }
        }
        return list
    }

    // Hashes the key first, then the frame number as 8 big-endian bytes written into the shared
    // buffer.
    override fun update(keyBytes: ByteArray, value: Any?, digest: MessageDigest) {
        val frame = value as Long
        digest.update(keyBytes)
        // The lock keeps concurrent callers from mixing up each other's reset, write and read. The
        // reset is needed because a putLong leaves the position at 8, so a second call without it
        // would throw BufferOverflowException.
        synchronized(payload as ByteBuffer) {
            ((payload as ByteBuffer) as Buffer).position(0)
            digest.update((payload as ByteBuffer).putLong(frame).array())
        }
    }

    override fun getSegmentNum(timeUs: Long, periodDurationUs: Long): Long {
        return 0L
    }

    override fun getNextSegmentAvailableTimeUs(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return C.TIME_UNSET
    }

    // Returns the payload as the URI of the only segment, whatever segmentNum is.
    override fun getSegmentUrl(segmentNum: Long): SegmentUri {
        return payload as SegmentUri
    }

    // Reports only the web message listener feature.
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER")
    }

    override fun getTimeUs(segmentNum: Long): Long {
        return 0L
    }

    override fun getFirstAvailableSegmentNum(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 0L
    }

    // Installs the completer on the ListFuture payload exactly once; a second call fails the state
    // check. The returned label is built from this instance's toString.
    override fun attachCompleter(completer: Completer): Any {
        val future = payload as ListFuture
        Preconditions.checkState("The result can only set once!", future.completer == null)
        future.completer = completer
        return "ListFuture[" + this + "]"
    }

    override fun isExplicit(): Boolean {
        return true
    }

    override fun getFirstSegmentNum(): Long {
        return 0L
    }

    override fun getSegmentCount(periodDurationUs: Long): Long {
        return 1L
    }

    override fun visitEnd() {
    }

    // Argument names data and filePartClassNames get a collector in mode 0, strings gets mode 1,
    // and every other name returns null.
    override fun visitArray(name: Name): AnnotationArrayArgumentVisitor? {
        val argumentName = name.asString()
        if ("data" != argumentName && "filePartClassNames" != argumentName) {
            if ("strings" == argumentName) {
                return ArrayCollector(this, 1)
            }
            return null
        }
        return ArrayCollector(this, 0)
    }

    override fun getAvailableSegmentCount(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 1L
    }

    // FLAG_ONEWAY means this never waits for a reply. The parcel is recycled even
    // if transact throws, and RemoteException is swallowed, so cancellation never throws.
    override fun onCanceled() {
        val listener = payload as RemoteListener
        try {
            val proxy: RemoteProxy = listener as RemoteListenerProxy
            val parcel = proxy.obtainParcel()
            try {
                proxy.remote.transact(2, parcel, null, IBinder.FLAG_ONEWAY)
            } finally {
                parcel.recycle()
            }
        } catch (_: RemoteException) {
        }
    }

    // Kind 6 only closes the ImageHandle payload. Every other kind treats payload as the Recorder,
    // requires an active recording and logs the error. It then finishes the recording with code 8
    // if no earlier error was stored, or 6 if one was, passing the throwable along.
    override fun onFailure(t: Throwable) {
        when (kind) {
            6 -> (payload as ImageHandle).close()
            else -> {
                val recorder = payload as Recorder
                Preconditions.checkState(
                    "In-progress recording shouldn't be null",
                    recorder.activeRecording != null
                )
                Logs.debug("Recorder", "Encodings end with error: " + t)
                recorder.finishRecording(if (recorder.lastError == null) 8 else 6, t)
            }
        }
    }

    // Unwraps the raw message and the reply proxy into boundary interfaces and wraps each port in
    // a ValueHolder. It gets or creates the reply proxy's peer, then passes the message data and
    // the source origin as a string to the handler of the MessageTarget payload.
    override fun onPostMessage(
        view: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        val messageBoundary = BoundaryProxies.asBoundary(
            WebMessageBoundaryInterface::class.java,
            message
        ) as WebMessageBoundaryInterface
        val data = messageBoundary.data
        val ports = messageBoundary.ports
        val messagePorts = arrayOfNulls<ValueHolder>(ports.size)
        for (i in ports.indices) {
            val port = ValueHolder()
            port.value = BoundaryProxies.asBoundary(
                WebMessagePortBoundaryInterface::class.java,
                ports[i]
            ) as WebMessagePortBoundaryInterface
            messagePorts[i] = port
        }
        val proxyBoundary: IsomorphicObjectBoundaryInterface = BoundaryProxies.asBoundary(
            JsReplyProxyBoundaryInterface::class.java,
            replyProxy
        ) as JsReplyProxyBoundaryInterface
        val peer = proxyBoundary.getOrCreatePeer(PeerFactory(proxyBoundary, 6)) as ReplyProxy
        val messageTarget = payload as MessageTarget
        val origin = sourceOrigin.toString()
        (messageTarget.handler as MessageHandler).onMessage(data, origin)
    }

    // Kind 6 ignores success; every other kind finishes the Recorder with whatever error code and
    // cause it has pending.
    override fun onSuccess(result: Any?) {
        when (kind) {
            6 -> {
            }
            else -> {
                Logs.debug("Recorder", "Encodings end successfully.")
                val recorder = payload as Recorder
                recorder.finishRecording(recorder.pendingError, recorder.pendingCause)
            }
        }
    }

    fun onBitmap(bitmap: Bitmap) {
    }

    // Ignores the listener argument and reports the end of registration to the holder's sink.
    override fun notifyListener(listener: Any?) {
        (payload as LocationCallbackHolder).sink.onRegistrationEnded()
    }

    override fun visitAnnotation(name: Name, classId: ClassId): AnnotationArgumentVisitor? {
        return null
    }

    // Only kind 28 prints the package fragment with its binary class names; every other kind uses
    // the default object string.
    override fun toString(): String {
        return when (kind) {
            28 -> {
                val packageFragment = payload as JvmPackageFragment
                "$packageFragment: " + packageFragment.binaryClasses.keys
            }
            else -> super.toString()
        }
    }

    // Reads two header fields. version is set only when the value is an IntArray, and
    // multifileClassName becomes null when the value is not a String. All other argument names are
    // ignored.
    override fun visit(name: Name, value: Any?) {
        val argumentName = name.asString()
        val isVersion = "version" == argumentName
        val reader = payload as HeaderReader
        if (isVersion) {
            if (value is IntArray) {
                reader.version = value
            }
        } else if ("multifileClassName" == argumentName) {
            reader.multifileClassName = value as? String
        }
    }

    override fun visitEnum(name: Name, enumClassId: ClassId, enumEntryName: Name) {
    }
}
