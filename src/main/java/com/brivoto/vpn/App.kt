package com.brivoto.vpn

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.room.Room
import com.brivoto.vpn.ads.AdManager
import com.brivoto.vpn.cache.AppCache
import com.brivoto.vpn.database.BrivoToDB
import com.brivoto.vpn.executor.AppExecutors
import com.brivoto.vpn.log.DiskLogFormatStrategy
import com.brivoto.vpn.manager.ComponentManager
import com.brivoto.vpn.preferences.AppPreferences
import com.brivoto.vpn.repo.ChannelRepository
import com.brivoto.vpn.repo.SystemRepository
import com.brivoto.vpn.repo.UserRepository
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import okhttp3.Interceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {

    companion object {
        lateinit var app: App
    }

    lateinit var appPreferences: AppPreferences
    lateinit var appCache: AppCache
    lateinit var appExecutors: AppExecutors
    lateinit var brivoToDB: BrivoToDB
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var adManager: AdManager

    override fun onCreate() {
        super.onCreate()
        app = this
        appPreferences = AppPreferences(this)
        appExecutors = AppExecutors()
        // Repositories read the channel cache on the main thread.
        brivoToDB = Room.databaseBuilder(this, BrivoToDB::class.java, "brivoto.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        adManager = AdManager()
        appCache = AppCache(this)

        Logger.addLogAdapter(AndroidLogAdapter())
        Logger.addLogAdapter(DiskLogAdapter(DiskLogFormatStrategy(this)))

        ComponentManager.instance.initContext(this)
        ComponentManager.instance.initCustomInterceptors(listOf(Interceptor { chain ->
            val request = chain.request().newBuilder()
                .header("device-identifier", ComponentManager.instance.deviceId ?: "")
            app.appPreferences.token?.let { request.header("Authorization", it) }
            chain.proceed(request.build())
        }))

        startKoin {
            androidContext(this@App)
            modules(module {
                single { UserRepository() }
                single { SystemRepository() }
                single { ChannelRepository() }
            })
        }
    }

    /**
     * Calls onChange once on the next package install, removal or update, then stops listening.
     */
    fun listenForPackageChanges(onChange: () -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                unregisterReceiver(this)
                onChange()
            }
        }
        registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        })
        return receiver
    }
}
