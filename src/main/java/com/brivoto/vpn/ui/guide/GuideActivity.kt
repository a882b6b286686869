/*
 * Shows a swipeable onboarding pager with a dot indicator and two buttons that lead to login or
 * registration. Each button opens its page through startForResult, which adds a fragment carrying
 * the target class, extras and a callback that gets the result code and intent. On RESULT_OK the
 * activity opens HomeActivity with the IS_FROM_REGISTER flag read from the returned intent, then
 * finishes itself. A registration result can instead ask for the login page, which then follows
 * the same login-to-home path.
 */
package com.brivoto.vpn.ui.guide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.common.ForResultFragment
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.register.RegisterActivity
import com.brivoto.vpn.util.throttleClicks
import kotlinx.android.synthetic.main.activity_guide.*
import org.jetbrains.anko.startActivity

class GuideActivity : BaseActivity() {

    companion object {
        /**
         * Extra key, sent as true whenever registration is opened from this page.
         */
        const val IS_FROM_GUIDE_PAGE = "is_from_guide_page"
    }

    // Opens the target page through a headless fragment that hands the result back to the callback.
    private fun startForResult(
        target: Class<out Activity>,
        params: Array<out Pair<String, Any>>,
        callback: (Int, Intent?) -> Unit
    ) {
        val fragment = ForResultFragment()
        fragment.params = params
        fragment.callback = callback
        fragment.target = target
        // Every call adds a new fragment under the same "forResult" tag, so a lookup by tag cannot
        // tell them apart.
        supportFragmentManager.beginTransaction().add(fragment, "forResult").commitAllowingStateLoss()
    }

    private fun initView() {
        viewPager.adapter = GuideViewPagerAdapter()
        dots_indicator.apply {
            setViewPager2(viewPager)
        }

        bt_login.throttleClicks {
            startForResult(LoginActivity::class.java, arrayOf()) { resultCode, intent ->
                if (resultCode == Activity.RESULT_OK) {
                    // A null intent or a missing extra both give false.
                    val isFromRegister = intent?.getBooleanExtra(HomeActivity.IS_FROM_REGISTER, false) ?: false
                    startActivity<HomeActivity>(HomeActivity.IS_FROM_REGISTER to isFromRegister)
                    finish()
                }
            }
        }
        bt_register.throttleClicks {
            startForResult(RegisterActivity::class.java, arrayOf(IS_FROM_GUIDE_PAGE to true)) { resultCode, intent ->
                if (resultCode == Activity.RESULT_OK) {

                    if(intent != null) {
                        // Registration can hand control to the login page instead of going
                        // straight home.
                        val jump = intent.getBooleanExtra(LoginActivity.IS_NEED_NAV_TO_LOGIN_PAGE, false)
                        if (jump) {
                            startForResult(LoginActivity::class.java, arrayOf()) { resultCode, intent ->
                                if (resultCode == Activity.RESULT_OK) {
                                    val isFromRegister = intent?.getBooleanExtra(HomeActivity.IS_FROM_REGISTER, false) ?: false
                                    startActivity<HomeActivity>(HomeActivity.IS_FROM_REGISTER to isFromRegister)
                                    finish()
                                }
                            }
                        }

                        // Stops here so HomeActivity is not opened twice; the nested login
                        // callback opens it only on RESULT_OK, so a cancelled login leaves this
                        // page open.
                        if (jump) {
                            return@startForResult
                        }
                    }
                    // Reached when the intent is null or no login jump was requested; a null
                    // intent gives false.
                    val isFromRegister = intent?.getBooleanExtra(HomeActivity.IS_FROM_REGISTER, false) ?: false
                    startActivity<HomeActivity>(HomeActivity.IS_FROM_REGISTER to isFromRegister)
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        initView()
    }
}
