/*
 * Told of each request for a video surface.
 */
package app.dispatch;

public interface VideoListener {
    void onVideo(VideoSource videoSource);
}
