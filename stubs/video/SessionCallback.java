// Stand-in for the resolver that makes an encoder session's encoder from the factory and completes with it.
package video;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.dispatch.VideoSource;

import java.util.function.Function;

public class SessionCallback implements CallbackToFutureAdapter.Resolver<Object> {
    private final EncoderSession session;
    private final VideoSource request;
    private final VideoConfig config;
    private final Object profiles;
    private final EncoderConfig encoderConfig;

    public SessionCallback(EncoderSession session, VideoSource request, VideoConfig config, Object profiles,
                           EncoderConfig encoderConfig) {
        this.session = session;
        this.request = request;
        this.config = config;
        this.profiles = profiles;
        this.encoderConfig = encoderConfig;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        // The encoder is made on the session's executor; a factory failure fails the future.
        session.executor.execute(() -> {
            try {
                completer.set(((Function<EncoderConfig, Object>) session.encoderFactory).apply(encoderConfig));
            } catch (RuntimeException e) {
                completer.setException(e);
            }
        });
        return "ConfigureEncoderFuture " + request;
    }
}
