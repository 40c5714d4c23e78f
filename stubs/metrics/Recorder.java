// Stand-in for a metrics recorder that takes a status and two figures for one finished operation.
package metrics;

public interface Recorder {
    void record(int status, long first, long second);
}
