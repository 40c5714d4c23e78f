// Stand-in for CameraX's camera state callback: it belongs to one state machine.
package camera;

public class StateListener {
    public final StateMachine machine;

    public StateListener(StateMachine machine) {
        this.machine = machine;
    }
}
