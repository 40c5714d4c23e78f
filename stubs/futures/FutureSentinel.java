// Stand-in for the cancellation marker a settable future holds as its value once cancelled.
package futures;

public final class FutureSentinel {
    public final boolean interrupted;

    public FutureSentinel(boolean interrupted) {
        this.interrupted = interrupted;
    }
}
