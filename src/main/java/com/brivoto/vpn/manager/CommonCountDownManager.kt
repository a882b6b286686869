/*
 * Counts down to an absolute deadline in epoch milliseconds on the main coroutine scope, passing
 * the whole seconds left to the callback about once a second until the deadline passes or stop()
 * runs.
 */
package com.brivoto.vpn.manager

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CommonCountDownManager {

    private val scope = MainScope()
    var isRunning = false
    private var job: Job? = null

    fun stop() {
        isRunning = false
        // Ends the loop at once, so a start() within the next second runs only its own loop.
        job?.cancel()
    }

    fun start(oldTime: Long, callback: suspend (Int) -> Unit) {
        isRunning = true
        job = scope.launch() {
            var remainingMillis = oldTime - System.currentTimeMillis()
            while (remainingMillis >= 0 && isRunning) {
                remainingMillis = oldTime - System.currentTimeMillis()
                // Division truncates toward zero, so 2500 ms left gives 2, and -500 ms left also
                // gives 0.
                val remainingSeconds = (remainingMillis / 1000).toInt()
                callback(remainingSeconds)
                delay(1000)
            }
        }
    }
}
