// Stand-in for a video recorder: its surface request, encoder session and the sources a session is made from.
package video;

import concurrent.SerialExecutor;
import app.dispatch.VideoSource;
import observers.ListenerRegistry;

import java.util.concurrent.Executor;

public class VideoEncoder {
    public VideoSource activeSurfaceRequest;
    public VideoConfig surfaceConfig;
    public EncoderSession encoderSession;
    // Takes an EncoderConfig and makes the encoder.
    public final Object encoderFactory;
    public final Executor executor;
    public final SerialExecutor sequentialExecutor;
    // Holds the current EncoderConfig.
    public final ListenerRegistry mediaSpecSource;
    public Object resolvedProfiles;
    // The request and config the video was last set up with, and whether that was forced.
    public VideoSource setupRequest;
    public VideoConfig setupConfig;
    public boolean setupForced;
    public EncoderSession configuredSession;
    public Object configuredEncoder;
    public Throwable configureError;

    public VideoEncoder(Object encoderFactory, Executor executor, SerialExecutor sequentialExecutor,
                        ListenerRegistry mediaSpecSource) {
        this.encoderFactory = encoderFactory;
        this.executor = executor;
        this.sequentialExecutor = sequentialExecutor;
        this.mediaSpecSource = mediaSpecSource;
        this.encoderSession = new EncoderSession(encoderFactory, sequentialExecutor, executor);
    }

    public static Object getObservableData(ListenerRegistry source) {
        return source.currentValue;
    }

    public void setupVideo(VideoSource request, VideoConfig config, boolean force) {
        setupRequest = request;
        setupConfig = config;
        setupForced = force;
    }

    // A session finished configuring with its encoder.
    public void onConfigured(Object session, Object encoder) {
        configuredSession = (EncoderSession) session;
        configuredEncoder = encoder;
    }
}
