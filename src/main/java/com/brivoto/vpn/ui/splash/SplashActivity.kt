/*
 * Fades the logo text in over 1000 ms and then sends the user to the right screen. It sends them
 * to the guide on the first login in pro builds, to the login screen if not logged in, or else to
 * home after preloading ads. Before anything is shown, onCreate can close the splash screen. It
 * does so if another activity already sits below it in the task and it wasn't opened after logout,
 * or if the install lacks required split APKs. Navigation runs only when the fade ends or is
 * cancelled.
 */
package com.brivoto.vpn.ui.splash

import android.app.Activity
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.pm.PackageManager
import android.os.Bundle

import com.brivoto.vpn.App
import com.brivoto.vpn.BuildEnv
import com.brivoto.vpn.R
import com.brivoto.vpn.clash.ApkBrokenActivity
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.common.ForResultFragment
import com.brivoto.vpn.ui.guide.GuideActivity
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.util.isLogin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {

  companion object {
    /**
     * Intent extra key. When true, the splash screen goes ahead even if it isn't the task root.
     */
    const val IS_NAVIGATION_TO_SPLASH_PAGE = "is_navigation_to_splash_page"
  }

  private var isFromLogout = false
  private var mainScope: CoroutineScope = MainScope()

  /**
   * Branches are tested in order. In a pro build, a first login wins over a missing login. Every
   * non-pro build, and a logged-in pro build, goes straight home.
   */
  private fun checkAndNavigation() {
    mainScope.launch {
      if (BuildEnv.isPro && App.app.appPreferences.isFirstLoginApp) {
        startActivity<GuideActivity>()
        finish()
      } else if (BuildEnv.isPro && !isLogin(App.app)) {
        // Open login for a result; on success go home, then close the splash either way
        val fragment = ForResultFragment()
        fragment.params = arrayOf()
        fragment.callback = { resultCode, data ->
          if (resultCode == Activity.RESULT_OK) {
            // A null result intent or a missing extra both give false.
            val isFromRegister = data?.getBooleanExtra(HomeActivity.IS_FROM_REGISTER, false) ?: false
            startActivity<HomeActivity>(HomeActivity.IS_FROM_REGISTER to isFromRegister)
          }
          finish()
        }
        fragment.target = LoginActivity::class.java
        // The fragment is added without a view container under the tag "forResult".
        // commitAllowingStateLoss still commits if the activity's state was already saved, for
        // example after it went to the background during the fade.
        supportFragmentManager.beginTransaction().add(fragment, "forResult").commitAllowingStateLoss()
      } else {
        initAdSDK()
        startActivity<HomeActivity>()
        finish()
      }
    }
  }

  private fun  initAdSDK() {
    App.app.adManager.preLoadAd(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    isFromLogout = intent.getBooleanExtra(IS_NAVIGATION_TO_SPLASH_PAGE, false)
    // When the splash screen is not the root of its task, the app is already running below it, so
    // it closes without navigating. The logout flag overrides this.
    if (!isTaskRoot && !isFromLogout) {
      finish()
      return
    }
    // An install that lacks the split APKs it requires can't run: the broken-install screen opens
    // instead.
    val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    if (info.metaData?.getBoolean("com.android.vending.splits.required") == true && info.splitSourceDirs.isNullOrEmpty()) {
      startActivity<ApkBrokenActivity>()
      finish()
      return
    }
    setContentView(R.layout.activity_splash)
    val anim = ObjectAnimator.ofFloat(findViewById(R.id.tv_logo_text), "alpha", 0.0f, 1.0f)
    anim.duration = 1000
    // End and cancel both lead to checkAndNavigation, so a cancelled fade still moves on.
    anim.addListener(object : Animator.AnimatorListener {
      override fun onAnimationRepeat(animation: Animator?) {
      }

      override fun onAnimationEnd(animation: Animator?) {
        checkAndNavigation()
      }

      override fun onAnimationCancel(animation: Animator?) {
        checkAndNavigation()
      }

      override fun onAnimationStart(animation: Animator?) {
      }
    })
    anim.start()

  }
}
