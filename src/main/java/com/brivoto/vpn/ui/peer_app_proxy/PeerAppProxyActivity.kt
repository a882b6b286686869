/*
 * Lists installed apps that request INTERNET and lets the user tick which ones go through the
 * proxy, saving the ticked package names to appPreferences.proxyApps as newline-joined text.
 * onCreate wires the two switches, the search box and the list, reads the saved names into
 * proxiedApps, then loadAppsAsync runs AppsAdapter.reload on a worker thread and posts the fade-in
 * to the main thread. reload fills apps, the shown rows, and backApps, the full list, and
 * FuzzySearchFilter narrows backApps into apps. The companion caches the package list across
 * instances, and a package-change callback clears that cache and calls reloadApps on the live
 * screen. Ticking one of the listed Google apps also ticks the gms row located by
 * getGooglePlayServiceAppsIndex.
 */
package com.brivoto.vpn.ui.peer_app_proxy

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.futuremind.recyclerviewfastscroll.FastScroller
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider
import com.kyleduo.switchbutton.SwitchButton
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.fuzzysearch.DefaultFuzzySearchRule
import com.brivoto.vpn.fuzzysearch.IFuzzySearchItem
import com.brivoto.vpn.fuzzysearch.PinyinUtil
import com.brivoto.vpn.image.ImageLoader
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.checkHasNavigationBar
import com.brivoto.vpn.ui.getNavigationBarHeight
import com.brivoto.vpn.util.setOnKeyboardOpenOrClose

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class PeerAppProxyActivity : BaseActivity() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy so the package-change callback can reach the
         * current screen; being static is why the lint warning is suppressed.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PeerAppProxyActivity? = null
        /**
         * Registered only while null; its callback clears it, so the next getApps call registers
         * again.
         */
        private var receiver: BroadcastReceiver? = null
        /**
         * Filtered package list shared by all instances; null means it must be queried again.
         */
        private var cachedApps: List<PackageInfo>? = null
        /**
         * Runs on the loader thread. Both companion fields are read and written under the
         * Companion lock because the change callback may run at the same time. Labels and pinyin
         * keys are rebuilt on every call with isProxied false; reload then sets the real flag.
         */
        private fun getApps(pm: PackageManager): List<ProxiedApp> {
            val packages = synchronized(Companion) {
                if (receiver == null) {
                    receiver = App.app.listenForPackageChanges {
                        synchronized(Companion) {
                            receiver = null
                            cachedApps = null
                        }
                        instance?.reloadApps()
                    }
                }
                if (cachedApps == null) {
                    // Keeps packages other than this app that list INTERNET among requested
                    // permissions; a null permission array counts as not requesting it.
                    val cachedPackages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS).filter {
                        it.packageName != App.app.packageName &&
                            it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true
                    }.filter { it.packageName != "com.eg.android.AlipayGphone" }
                    cachedApps = cachedPackages
                }
                cachedApps
            }
            // Non-null, since the locked block fills the cache when empty and returns the
            // reference it saw.
            return packages!!.map {
                val apName = it.applicationInfo.loadLabel(pm).toString()
                ProxiedApp(pm, it.applicationInfo, it.packageName, false, apName, PinyinUtil.getPinYinList(apName))
            }
        }
    }

    /**
     * One list row: value is the label used as the search source key, fuzzySearchKey holds its
     * pinyin forms, and icon is loaded once at construction. isProxied is the only mutable part,
     * changed by reload and by taps.
     */
    class ProxiedApp(
        val pm: PackageManager,
        val appInfo: ApplicationInfo,
        val packageName: String,
        var isProxied: Boolean,
        val value: String,
        val fuzzySearchKey: MutableList<String>,
        val icon: Drawable = appInfo.loadIcon(pm)
    ) : IFuzzySearchItem {
        /**
         * name drives sorting, section titles and the row text, while value feeds search.
         */
        val name: CharSequence = appInfo.loadLabel(pm)

        override fun getFuzzyKey(): MutableList<String> {
            return fuzzySearchKey
        }

        override fun getSourceKey(): String {
            return value
        }
    }

    /**
     * Created lazily by getFilter and reused for every search.
     */
    var mFilter: AppsAdapter.FuzzySearchFilter? = null
    /**
     * Package names the user ticked, the set saved to preferences; filled in onCreate before the
     * adapter is created.
     */
    lateinit var proxiedApps: MutableSet<String>
    /**
     * Rows currently shown; replaced by reload and by each search result.
     */
    var apps: List<ProxiedApp> = listOf()
    /**
     * Full sorted list that every search starts from, so editing the query never loses rows.
     */
    var backApps: MutableList<ProxiedApp> = ArrayList()
    var iFuzzySearchRule = DefaultFuzzySearchRule()
    /**
     * Does nothing while a load is in progress; otherwise stores the set as one string with one
     * package name per line.
     */
    private fun checkAndSaveProxiedApps() {
        if (!appsLoading.get()) {
            App.app.appPreferences.proxyApps = proxiedApps.joinToString("\n")
        }
    }

    /**
     * Splitting on newlines reverses the joinToString in checkAndSaveProxiedApps.
     */
    private fun initProxiedApps(savedProxyApps: String = App.app.appPreferences.proxyApps) {
        // A concurrent set: background tasks read and save it while taps change it.
        proxiedApps = savedProxyApps.split('\n').toCollection(Collections.newSetFromMap(ConcurrentHashMap()))
    }

    /**
     * True while a load runs; reloadApps flips it to false mid-load to ask the loader for another
     * pass.
     */
    private val appsLoading = AtomicBoolean()
    /**
     * Created with the activity on the main thread, so posts run there; onDestroy drops pending
     * ones.
     */
    private val handler = Handler()
    lateinit var loadingView: View
    private fun loadAppsAsync() {
        // Only one loader thread at a time; a call while loading returns at once.
        if (!appsLoading.compareAndSet(false, true)) {
            return
        }
        findViewById<RecyclerView>(R.id.list).visibility = View.GONE
        findViewById<FastScroller>(R.id.fastscroller).visibility = View.GONE
        loadingView.run {
            // A previous load faded it out.
            alpha = 1f
            visibility = View.VISIBLE
        }

        // The loop repeats reload until the flag is still true at the end of a pass. Example:
        // reloadApps sets it false during pass one, compareAndSet(true, false) fails, the loop
        // sets it true and reloads with the fresh package list; with no interruption the
        // compareAndSet succeeds and leaves it false.
        Thread {
            val appsAdapter = findViewById<RecyclerView>(R.id.list).adapter as AppsAdapter
            do {
                appsLoading.set(true)
                appsAdapter.reload()
            } while (!appsLoading.compareAndSet(true, false))

            // notifyDataSetChanged and the view animations must run on the main thread, hence the
            // post.
            handler.post(object : Runnable {
                override fun run() {
                    appsAdapter.notifyDataSetChanged()
                    val animationTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

                    findViewById<RecyclerView>(R.id.list).run {
                        alpha = 0f
                        visibility = View.VISIBLE
                        animate().alpha(1f).duration = animationTime
                    }
                    findViewById<FastScroller>(R.id.fastscroller).run {
                        alpha = 0f
                        visibility = View.VISIBLE
                        animate().alpha(1f).duration = animationTime
                    }

                    // The listener hides the spinner once fully transparent; loadAppsAsync resets
                    // its alpha to 1 before showing it again.
                    loadingView.animate().alpha(0f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                loadingView.run {
                                    visibility = View.GONE
                                }
                            }
                        }).duration = animationTime
                }
            })
        }.start()
    }

    /**
     * If a load is running, clearing the flag makes its loop run once more; otherwise a new load
     * starts.
     */
    fun reloadApps() {
        // we might be already running
        if (!appsLoading.compareAndSet(true, false)) loadAppsAsync()
    }

    /**
     * Returns RESULT_OK exactly as the toolbar navigation does.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_peer_app_proxy)
        setToolbar(
            toolbar = findViewById(R.id.toolbar),
            root = findViewById(R.id.frameTitle),
            appbarLayout = findViewById(R.id.appbar_layout),
            onNavigationCallback = {
                setResult(Activity.RESULT_OK)
                finish()
            }
        )
        // Restores switch states without firing the listeners below, so opening the screen shows
        // no toast and writes no preference.
        findViewById<SwitchButton>(R.id.onSwitch).setCheckedImmediatelyNoEvent(App.app.appPreferences.isProxyApps)
        findViewById<SwitchButton>(R.id.bypassSwitch).setCheckedImmediatelyNoEvent(App.app.appPreferences.isProxyAppsBypass)
        // Turning proxying off also turns bypass off, which fires the bypass listener with false
        // and so touches nothing further.
        findViewById<SwitchButton>(R.id.onSwitch).setOnCheckedChangeListener { _, isChecked ->
            Toast.makeText(this@PeerAppProxyActivity, R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
            App.app.appPreferences.isProxyApps = isChecked
            if (!isChecked) {
                findViewById<SwitchButton>(R.id.bypassSwitch).isChecked = false
            }
        }
        // Turning bypass on forces the main switch on; if it was off, its listener saves
        // isProxyApps as true and shows a second toast.
        findViewById<SwitchButton>(R.id.bypassSwitch).setOnCheckedChangeListener { _, isChecked ->
            Toast.makeText(this@PeerAppProxyActivity, R.string.config_effect_tip, Toast.LENGTH_SHORT).show()
            App.app.appPreferences.isProxyAppsBypass = isChecked
            if (isChecked) {
                findViewById<SwitchButton>(R.id.onSwitch).isChecked = true
            }
        }
        findViewById<EditText>(R.id.search_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each keystroke refilters; Filter runs performFiltering off the main thread and
            // publishResults on it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val appsAdapter = findViewById<RecyclerView>(R.id.list).adapter as AppsAdapter
                appsAdapter.filter.filter(s)
            }
        })
        // The search icon hides while the box has focus and returns only if the box is empty when
        // focus leaves.
        findViewById<EditText>(R.id.search_et).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<ImageView>(R.id.ic_search_iv).visibility = View.GONE
                } else if (findViewById<EditText>(R.id.search_et).text.toString().isEmpty()) {
                    findViewById<ImageView>(R.id.ic_search_iv).visibility = View.VISIBLE
                }
            }
        }
        // Closing the keyboard drops focus, which brings the search icon back when the box is
        // empty.
        setOnKeyboardOpenOrClose(findViewById(R.id.root_ll)) { isOpen ->
            if (!isOpen) {
                findViewById<EditText>(R.id.search_et).clearFocus()
            }
        }
        // Must run before the first load, since reload reads proxiedApps to sort and mark rows.
        initProxiedApps()
        loadingView = findViewById(R.id.loading)
        findViewById<RecyclerView>(R.id.list).run {
            layoutManager = LinearLayoutManager(this@PeerAppProxyActivity, LinearLayoutManager.VERTICAL, false)
            itemAnimator = DefaultItemAnimator()
            adapter = AppsAdapter()
        }
        findViewById<FastScroller>(R.id.fastscroller).setRecyclerView(findViewById(R.id.list))
        // Published before the first load so a package change during it can call reloadApps.
        instance = this
        // The bottom margin keeps the last rows clear of the navigation bar.
        if (checkHasNavigationBar()) {
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams.bottomMargin = getNavigationBarHeight()
            findViewById<RecyclerView>(R.id.list).layoutParams = layoutParams
        }
        loadAppsAsync()
    }

    override fun onDestroy() {
        // Clearing instance keeps the companion callback away from a finished screen; removing
        // callbacks cancels a pending fade-in.
        instance = null
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    inner class AppsAdapter : RecyclerView.Adapter<AppViewHolder>(), SectionTitleProvider, Filterable {
        override fun getFilter(): Filter {
            if (mFilter == null) {
                mFilter = FuzzySearchFilter()
            }
            return mFilter!!
        }

        inner class FuzzySearchFilter : Filter() {
            /**
             * An empty query returns backApps itself rather than a copy; otherwise keeps rows that
             * iFuzzySearchRule.accept passes given the label and its pinyin keys.
             */
            override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                val filterResults = Filter.FilterResults()
                var list: MutableList<ProxiedApp> = ArrayList<ProxiedApp>()

                if (TextUtils.isEmpty(constraint)) {
                    list = backApps
                } else {
                    for (proxiedApp: ProxiedApp in backApps) {
                        if (iFuzzySearchRule.accept(constraint, proxiedApp.sourceKey, proxiedApp.fuzzyKey)) {
                            list.add(proxiedApp)
                        }
                    }
                }
                // Records where the gms row sits in the filtered list; if absent, the index falls
                // back to its full-list position and isFilterFinded stays false.
                getGooglePlayServiceAppsIndex(list, true)
                filterResults.values = list
                filterResults.count = list.size

                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // Replaces only the shown rows; backApps stays intact for the next search.
                this@PeerAppProxyActivity.apps = results.values as List<ProxiedApp>
                notifyDataSetChanged()
                if (results.count == 0) {
                    findViewById<TextView>(R.id.no_search_results_tip_tv).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.no_search_results_tip_tv).visibility = View.GONE
                }
            }
        }

        /**
         * Runs on the loader thread. The first sort key puts false before true, so ticked apps
         * come first, then rows order by label; its apply block sets each row's isProxied while
         * computing the key. Example: with proxiedApps holding b, rows a, b, c sort as b, a, c.
         */
        fun reload() {
            val unsortedApps = getApps(packageManager)
            apps = unsortedApps.sortedWith(compareBy({
                !proxiedApps.contains(it.packageName).apply { it.isProxied = this }
            }, { it.name.toString() }))
            // A copy, so later filtering of apps cannot alter the full list.
            backApps = apps.toMutableList()
            getGooglePlayServiceAppsIndex(apps)
        }

        override fun getItemCount() = apps.size

        /**
         * The fast scroller bubble shows the first character of the row's label.
         */
        override fun getSectionTitle(position: Int): String {
            return apps[position].name.take(1).toString()
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            holder.bind(apps[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return AppViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_peer_app_proxy, parent, false)
            )
        }
    }

    inner class AppViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
        val icon = view.findViewById<ImageView>(R.id.itemicon)
        val check = view.findViewById<SwitchButton>(R.id.itemcheck)
        val tvAppName = view.findViewById<TextView>(R.id.tv_app_name)
        init {
            view.setOnClickListener(this)
        }

        /**
         * setCheckedImmediatelyNoEvent updates the switch silently; taps on the row go through
         * onClick instead.
         */
        fun bind(app: ProxiedApp, index: Int) {
            ImageLoader.loadImageFromDrawable(icon, app.icon, R.color.text_color_white)
            tvAppName.text = app.name
            check.setCheckedImmediatelyNoEvent(app.isProxied)
        }

        /**
         * The whole row toggles, not only the switch; apps is the list currently shown, so
         * adapterPosition indexes the filtered rows.
         */
        override fun onClick(v: View?) {
            val app = apps[adapterPosition]
            if (app.isProxied) {
                proxiedApps.remove(app.packageName)
                app.isProxied = false
                check.isChecked = false
            } else {
                proxiedApps.add(app.packageName)
                app.isProxied = true
                check.isChecked = true
                // select com.google.android.gms when any of googles app is selected.
                if (app.packageName in googlesAppPackageNames) {
                    App.app.appExecutors.diskIO().execute(object: Runnable{
                        override fun run() {
                            val currentApps = if (isFilterFinded) apps else backApps
                            val googlePlayService = currentApps.getOrNull(googlePlayServiceAppsIndex)
                            if (googlePlayService != null) {
                                if (!proxiedApps.contains(googlePlayService.packageName)) {
                                    App.app.appExecutors.mainThread().execute(object : Runnable{
                                        override fun run() {
                                            if (isDestroyed || isFinishing) return
                                            proxiedApps.add(googlePlayService.packageName)
                                            googlePlayService.isProxied = true
                                            findViewById<RecyclerView>(R.id.list).adapter?.notifyItemChanged(googlePlayServiceAppsIndex)
                                            // Saved again because the save at the end of onClick
                                            // ran before gms was added.
                                            App.app.appExecutors.diskIO().execute(object : Runnable{
                                                override fun run() {
                                                    checkAndSaveProxiedApps()
                                                }

                                            })

                                        }

                                    })
                                }
                            }
                        }

                    })

                }
            }
            // Saves after every toggle, unless a load is running.
            checkAndSaveProxiedApps()
        }
    }

    private val googlePlayServicePackageName: String = "com.google.android.gms"
    /**
     * Whether the latest scan found gms in the list it scanned; onClick uses it to choose between
     * apps and backApps.
     */
    private var isFilterFinded: Boolean = true
    /**
     * Index of gms in the full sorted list from the last reload, or -1 if never found.
     */
    private var googlePlayServiceAppsIndexBackup: Int = -1
    /**
     * Index of gms in the list last scanned, or the full-list index when a filter result lacks it.
     */
    private var googlePlayServiceAppsIndex: Int = -1
    /**
     * Stops at the first gms row. On a filter pass without gms, the last iteration restores the
     * full-list index; an empty list leaves the index unchanged. Example: gms at full index 7 and
     * filtered index 2 gives 2; a search that excludes it gives 7 with isFilterFinded false.
     */
    private fun AppsAdapter.getGooglePlayServiceAppsIndex(apps: List<ProxiedApp>, isFilter: Boolean = false) {
        this@PeerAppProxyActivity.isFilterFinded = false
        apps.forEachIndexed { index, proxiedApp ->
            if (proxiedApp.packageName == googlePlayServicePackageName) {
                this@PeerAppProxyActivity.googlePlayServiceAppsIndex = index
                if (!isFilter) {
                    googlePlayServiceAppsIndexBackup = googlePlayServiceAppsIndex
                }
                this@PeerAppProxyActivity.isFilterFinded = true
                return
            } else {
                // not found.
                if (isFilter && index == apps.lastIndex) {
                    this@PeerAppProxyActivity.googlePlayServiceAppsIndex = googlePlayServiceAppsIndexBackup
                }
            }
        }
    }
    /**
     * Ticking any of these packages on also ticks the gms package.
     */
    private val googlesAppPackageNames: Array<String> = arrayOf<String>(
        "com.google.android.youtube",
        "com.android.vending", // google play store
        "com.google.android.apps.photos",
        "com.google.android.apps.docs", // google drive
        "com.google.android.apps.docs.editors.docs", // google docs
        "com.google.earth", // Google Earth
        "com.google.android.apps.magazines", // Google News
        "com.google.android.apps.maps", // Google Map
        "com.google.android.gm", // Google Gmail
    )

}
