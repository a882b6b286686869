/*
 * Runs a main-scope coroutine that passes callback a cycling index below totalSize every delayTime
 * ms. initTotalSize must be called before start, and stop ends the loop.
 */
package com.brivoto.vpn.manager

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerManager {
    private val scope = MainScope()
    private var job: Job? = null
    private var totalSize = 0
    private var count = 0
    private var isRunning = false
    
    fun initTotalSize(size: Int) {
        totalSize = size
    }
    
    fun start(delayTime: Long = 5000, callback: (suspend (Int) -> Unit)) {
        // With zero or one item nothing rotates, so no job starts.
        if (totalSize <= 1) return
        // Cancels any earlier loop so only one runs.
        stop()
        isRunning = true
        count = 0
        job = scope.launch {
            if (!isRunning) return@launch
            delay(delayTime)
            while (true) {
                // The first call gets 1, not 0; with totalSize 3 the indices run 1, 2, 0, 1.
                callback(++count % totalSize)
                if (!isRunning) break
                delay(delayTime)
            }
        }
    }
    
    fun stop() {
        job?.takeIf {
            !it.isCancelled
        }?.cancel()
        isRunning = false
    }
}
