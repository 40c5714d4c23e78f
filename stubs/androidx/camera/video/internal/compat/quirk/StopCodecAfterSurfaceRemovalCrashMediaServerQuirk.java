// Stand-in for the CameraX quirk of devices whose media server crashes when a surface codec is flushed after its surface is gone: stop it instead.
package androidx.camera.video.internal.compat.quirk;

public class StopCodecAfterSurfaceRemovalCrashMediaServerQuirk {
}
