/*
 * Bundles six executors, built once per instance, each replaceable through a constructor argument,
 * and hands them out through plain getters. Disk, image-upload and cache-save executors are
 * single-threaded, so their tasks run one at a time in submit order, while network and data-load
 * pools each run up to three tasks at once.
 */
package com.brivoto.vpn.executor

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Global executor pools for the whole application.
 */
open class AppExecutors constructor(
    private val diskIO: Executor = Executors.newSingleThreadExecutor(),
    private val networkIO: Executor = Executors.newFixedThreadPool(3),
    private val mainThread: Executor = MainThreadExecutor(),
    private val singleImageUpload: Executor = Executors.newSingleThreadExecutor(),
    private val loadData: Executor = Executors.newFixedThreadPool(3),
    private val saveCacheIO: Executor = Executors.newSingleThreadExecutor()
) {

    fun diskIO(): Executor {
        return diskIO
    }

    fun networkIO(): Executor {
        return networkIO
    }

    fun mainThread(): Executor {
        return mainThread
    }

    fun singleImageUpload(): Executor {
        return singleImageUpload
    }

    fun loadData(): Executor {
        return loadData
    }

    fun saveCacheIO(): Executor {
        return saveCacheIO
    }

    class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // Post always queues the command on the main looper, even from the main thread, so it
            // runs later, never inline.
            mainThreadHandler.post(command)
        }
    }
}
