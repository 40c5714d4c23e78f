// Stand-in for expo-av's AndroidLooperTimeMachine: tick(callback) is the posted tick, which calls the
// callback (in Kotlin: the build's Java excludes cover expo/).
package expo.modules.av.progress

import timing.TimeMachineHost

class AndroidLooperTimeMachine {
    companion object {
        @JvmStatic
        fun tick(callback: TimeMachineHost) {
            callback.tick()
        }
    }
}
