// Stand-in for expo-av's time machine tick callback.
package timing;

public interface TimeMachineHost {
    void tick();
}
