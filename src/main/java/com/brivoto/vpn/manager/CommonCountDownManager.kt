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
            var timeSeconds = oldTime - System.currentTimeMillis()
            while (timeSeconds >= 0 && isRunning) {
                timeSeconds = oldTime - System.currentTimeMillis()
                // Integer division truncates toward zero, so 2500 ms left reports 2, and anything
                // from -999 to 999 ms reports 0.
                val endSeconds = (timeSeconds / 1000).toInt()
                callback(endSeconds)
                delay(1000)
            }
        }
    }
}
