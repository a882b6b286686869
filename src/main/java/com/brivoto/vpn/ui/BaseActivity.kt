/*
 * Shared base for the app's screens: it connects each activity's creation, toolbar layout and
 * error handling to the account and system repositories. Network streams pass through bind, which
 * runs work on the io scheduler, delivers on the main thread and ends when the activity is
 * destroyed, using a lazily created lifecycle processor. Error resources go to dealAlertError,
 * which shows the re-login dialog for an invalid token or the upgrade dialog for an expired user;
 * otherwise the caller shows a toast. Confirming the upgrade dialog sends an event on RxBus, and
 * each activity that subscribed in onCreate and supplies a loading view then fetches the purchase
 * URL and opens it.
 */
package com.brivoto.vpn.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.material.appbar.AppBarLayout
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.event.AlertUpgradeDialogEvent
import com.brivoto.vpn.event.RxBus
import com.brivoto.vpn.event.registerInBus
import com.brivoto.vpn.repo.SystemRepository
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.ui.common.ForResultFragment
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.splash.SplashActivity
import com.brivoto.vpn.ui.widget.dialog.ErrorTipDialog
import com.brivoto.vpn.ui.widget.dialog.UpgradeTipDialog
import com.brivoto.vpn.util.gotoWebBuy
import com.brivoto.vpn.util.logEvent
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.toast
import org.koin.android.ext.android.inject

abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * Assigned to this activity in onCreate, so it must not be read before super.onCreate has run.
     */
    lateinit var context: Context

    lateinit var errorTipDialog: ErrorTipDialog

    /**
     * Both repositories are resolved lazily by Koin on first access, not at construction.
     */
    val systemRepository: SystemRepository by inject()

    val userRepository: UserRepository by inject()

    /**
     * Created on first access, and only then is the observer attached to the lifecycle. The only
     * event it ever receives is ON_DESTROY. Because it is a BehaviorProcessor, a late subscriber
     * still sees ON_DESTROY if it has already been emitted.
     */
    private val lifecycleProcessor: BehaviorProcessor<Lifecycle.Event> by lazy {
        val processor = BehaviorProcessor.create<Lifecycle.Event>()
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                processor.onNext(Lifecycle.Event.ON_DESTROY)
            }
        })
        processor
    }

    /**
     * Uses the runtime class, so each subclass gets its own name, not "BaseActivity".
     */
    val TAG: String = javaClass.simpleName

    /**
     * Remembers the last invalid-token dialog so that repeated token failures do not stack several
     * dialogs.
     */
    private var invalidDialog: Dialog? = null

    /**
     * Gives module code the same processor, so streams built outside this class can also stop when
     * the activity is destroyed.
     */
    internal fun getLifecycleProcessor() = lifecycleProcessor

    /**
     * Returning null means this activity ignores the upgrade event sent in onCreate. Subclasses
     * return a view to take part, and it is shown while the purchase URL loads.
     */
    open fun loadingView(): View? {
        return null
    }

    fun alertInvalidToken() {
        // Skips the dialog if the activity is closing or one is already on screen. The account is
        // cleared before the user chooses an action.
        if (!isFinishing && (invalidDialog == null || !invalidDialog!!.isShowing)) {
            clearAccount(true)
            alert("登录已过期，请重新登录", "Test") {
                positiveButton(android.R.string.ok) { _ ->
                    val accountId = App.app.appPreferences.accountId ?: ""
                    // Opens the login page and waits for its result
                    val fragment = ForResultFragment()
                    fragment.params = arrayOf(LoginActivity.PARAM_ACCOUNT_ID to accountId)
                    // An OK result opens the home page with CLEAR_TOP, which removes any
                    // activities above an existing home instance. Any other result code does
                    // nothing.
                    fragment.callback = { code, _ ->
                        if (code == Activity.RESULT_OK) {
                            startActivity(Intent(this@BaseActivity, HomeActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            })
                        }
                    }
                    fragment.target = LoginActivity::class.java
                    // commitAllowingStateLoss lets the fragment be added even if the activity's
                    // state has already been saved.
                    supportFragmentManager.beginTransaction().add(fragment, "forResult").commitAllowingStateLoss()
                }
                // Cancelling returns to the home page, unless this activity is the home page.
                negativeButton(android.R.string.cancel) { _ ->
                    if (this@BaseActivity !is HomeActivity) {
                        startActivity<HomeActivity>()
                    }
                }
                invalidDialog = show()
            }
        }
    }

    fun alertNeedUpgradeDialog() {
        UpgradeTipDialog(context) {
            // The event goes to every subscribed activity, not only this one, and each one that
            // has a loading view starts the purchase flow.
            confirmCb = {
                RxBus.send(AlertUpgradeDialogEvent())
            }
            cancelCb = {
            }
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before context and errorTipDialog are set, so overrides of setTranslucent must not
        // read either field.
        setTranslucent()
        context = this
        errorTipDialog = ErrorTipDialog(this)

        // getWebUrl uses its default isNeedLogin = true here, so this path always requests the
        // purchase URL.
        RxBus.rxBus.ofType(AlertUpgradeDialogEvent::class.java).subscribe {
            loadingView()?.let {
                App.app.firebaseAnalytics.logEvent("home_page_request_upgrade_buy_loading_domain")
                getWebUrl(it) { h5 ->
                    App.app.firebaseAnalytics.logEvent("home_page_request_upgrade_buy_to_web")
                    gotoWebBuy(h5)
                }
            }
        }.registerInBus(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerInBus(this) in onCreate, which ties the upgrade-event subscription to
        // this activity.
        RxBus.unRegister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action-bar home arrow behaves like the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun <T> bind(
        event: Lifecycle.Event = Lifecycle.Event.ON_DESTROY,
        isObserveOnMainThread: Boolean = true
    ) =
        FlowableTransformer<T, T> {
            // Example: with the defaults, the stream works on io, delivers on the main thread, and
            // completes at the first ON_DESTROY from lifecycleProcessor.
            it.subscribeOn(Schedulers.io())
                .observeOn(
                    if (isObserveOnMainThread) AndroidSchedulers.mainThread() else Schedulers.io()
                )
                .takeUntil(lifecycleProcessor.filter { life -> life == event })
        }

    fun checkAndAdapterNavigationBarLayout(rootCl: ConstraintLayout, childLayoutId: Int) {
        if (checkHasNavigationBar()) {
            ConstraintSet().apply {
                clone(rootCl)
                // childLayoutId must name a view constrained inside rootCl. Its bottom margin is
                // replaced by the navigation bar height, and nothing changes when no bar is
                // present.
                setMargin(childLayoutId, ConstraintSet.BOTTOM, getNavigationBarHeight())
                applyTo(rootCl)
            }
        }
    }

    fun setToolbar(
        toolbar: Toolbar,
        root: View,
        rootBg: View? = null,
        isRootPadding: Boolean = false,
        resId: Int? = null,
        textColorResId: Int? = null,
        isShowLabel: Boolean = false,
        appbarLayout: AppBarLayout? = null,
        isShowDivider: Boolean = false,
        toolbarBackColorResId: Int? = null,
        appbarLayoutBackColorResId: Int? = null,
        onNavigationCallback: (() -> Unit)? = null
    ) {
        // With padding, the root's own background stays under the status bar. With a margin, the
        // root moves below it. The margin branch needs layout params that are MarginLayoutParams.
        if (isRootPadding) {
            root.setPadding(0, getStatusBarHeight(), 0, 0)
        } else {
            (root.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                    0,
                    getStatusBarHeight(),
                    0,
                    0
            )
        }
        if (rootBg != null) {
            rootBg.setPadding(0, getStatusBarHeight(), 0, 0)
        }
        // The built-in title is cleared because the text is shown by the toolbar's first child,
        // which must be a TextView.
        toolbar.title = ""
        (toolbar.getChildAt(0) as TextView).run {
            textColorResId?.let { textColorResource = it }
            text = if (isShowLabel) {
                // Reads the label resource that the manifest declares for this activity, so
                // isShowLabel needs the activity to declare one.
                packageManager.getActivityInfo(componentName, 0).labelRes.let {
                    getString(it)
                }
            } else {
                ""
            }
        }
        appbarLayout?.run {
            // The app bar's second child is treated as the divider. INVISIBLE hides it but keeps
            // its space.
            getChildAt(1).visibility = when (isShowDivider) {
                true -> View.VISIBLE
                false -> View.INVISIBLE
            }
            appbarLayoutBackColorResId?.let { backgroundColorResource = it }
        }
        setSupportActionBar(toolbar)
        // Falls back to the back-arrow drawable when no icon resource is given.
        toolbar.setNavigationIcon(resId ?: R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener {
            // Without a callback, navigation closes the page
            onNavigationCallback?.invoke() ?: finish()
        }
        toolbarBackColorResId?.let { toolbar.backgroundColorResource = it }
    }

    fun checkAndTipErrorInfo(resource: Resource<*>) {
        // Token and expiry errors get a dialog instead of a toast.
        if (!dealAlertError(resource)) {
            toast(resource.getErrorMessage(context))
        }
    }

    fun checkAndGetTitle(msg: String): String {
        // Matches Chinese or case-insensitive English keywords, and email is checked first.
        // Example: "Password or EMAIL wrong" gives the email error.
        return if (msg.contains("邮箱") || msg.contains("email", true)) getString(R.string.email_input_error)
        else if (msg.contains("密码") || msg.contains("password", true)) getString(R.string.password_input_error)
        else getString(R.string.input_error)
    }

    fun dealAlertError(resource: Resource<*>): Boolean {
        // An invalid token takes precedence over an expired user. The return value is true only
        // when one of these two dialogs was triggered.
        if (resource.isInvalidToken) {
            alertInvalidToken()
        } else if (resource.isUserExpired) {
            alertNeedUpgradeDialog()
        } else {
            return false
        }
        return true
    }

    fun clearAccount(signOut: Boolean) {
        userRepository.clearAccount(signOut)
    }

    fun logoutAndNavigationToSplashPage() {
        clearAccount(true)
        App.app.appPreferences.isFirstLoginApp = true
        Intent(this, SplashActivity::class.java)
            .run {
                // NEW_TASK together with CLEAR_TASK removes the whole back stack, so the splash
                // page becomes the only activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra(SplashActivity.IS_NAVIGATION_TO_SPLASH_PAGE, true)
                startActivity(this)
            }
    }

    @SuppressLint("CheckResult")
    fun getWebUrl(
        loadingView: View,
        isNeedLogin: Boolean = true,
        callback: (String) -> Unit
    ) {
        // isNeedLogin chooses between the purchase URL and the general web URL.
        val service: Flowable<Resource<String>> = if (isNeedLogin) {
            systemRepository.getPurchaseWebUrl()
        } else {
            systemRepository.getWebUrl()
        }
        service.compose(bind())
            .doOnSubscribe {
                // The loading view is shown when the stream is subscribed. It is hidden on
                // completion or error, including completion caused by the activity's destruction
                // through bind.
                loadingView.visibility = View.VISIBLE
            }
            .doOnTerminate {
                loadingView.visibility = View.GONE
            }
            .subscribe {
                if (it.success) {
                    // A successful response with null data is ignored, and the callback is not
                    // called.
                    it.data?.let(callback)
                } else {
                    toast(it.getErrorMessage(context))
                }
            }
    }

    /**
     * Subclasses can override this to change or skip the window treatment applied at creation.
     */
    open fun setTranslucent() {
        window.setTranslucent()
    }
}
