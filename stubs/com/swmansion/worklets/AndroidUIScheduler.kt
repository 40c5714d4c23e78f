// Stand-in for react-native-worklets' AndroidUIScheduler: active says whether it runs UI jobs; triggerUI runs the UI
// jobs scheduled so far (in Kotlin: the build's Java excludes cover com/swmansion).
package com.swmansion.worklets

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class AndroidUIScheduler {
    @JvmField
    val active = AtomicBoolean(true)

    @JvmField
    val uiJobs = ConcurrentLinkedQueue<Runnable>()

    fun triggerUI() {
        while (true) {
            val job = uiJobs.poll() ?: return
            job.run()
        }
    }
}
