/*
 * Shows the invite screen. onCreate inflates the layout, and initView wires the toolbar, the
 * scroll-driven folded bar and two share buttons; then initData starts updateUserInfo. That call
 * zips the global config with the user info, and when both succeed it fills the number rows,
 * reveals the scroll view, stores the invite url and adjusts the rewards block to the inviter's
 * timeNum. shareLink and number are shared between that callback and openShare, so sharing does
 * nothing until the url has arrived. A loading view stays visible from subscription until the
 * stream ends.
 */
package com.brivoto.vpn.ui.invite

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.model.GlobalConfig
import com.brivoto.vpn.repo.model.UserInfo
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.util.screenWidthPixel
import com.brivoto.vpn.util.throttleClicks
import io.reactivex.Flowable
import io.reactivex.functions.BiFunction

class InviteActivity : BaseActivity() {
    private var shareLink: String? = null
    private var number: String? = null
    /**
     * Set once in initView from the screen width and read on every scroll change.
     */
    private var layoutHeight = 0.0
    private fun initData() {
        updateUserInfo()
    }

    private fun initView() {
        setToolbar(
            findViewById<Toolbar>(R.id.toolbar),
            findViewById<FrameLayout>(R.id.frameTitle),
            appbarLayout = findViewById<AppBarLayout>(R.id.appbar_layout)
        )
        // Scroll offset past which the folded invite bar is shown
        layoutHeight = screenWidthPixel * 0.550666667 - screenWidthPixel * 0.2
        // scrollY is the third lambda argument. With a 1080 px wide screen the threshold is 1080 ×
        // 0.550666667 − 216 ≈ 378.7, so the folded card shows from scrollY 379 on and hides again
        // at 378 or below.
        findViewById<NestedScrollView>(R.id.scroll_view).setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (layoutHeight < scrollY) {
                findViewById<CardView>(R.id.cl_invite_layout_fold).visibility = View.VISIBLE
            } else {
                findViewById<CardView>(R.id.cl_invite_layout_fold).visibility = View.GONE
            }
        }
        findViewById<ImageView>(R.id.iv_invite).throttleClicks {
            openShare()
        }
        findViewById<ConstraintLayout>(R.id.button).throttleClicks {
            openShare()
        }
    }

    private fun openShare() {
        // shareLink stays null until updateUserInfo stores the invite url, so taps before that do
        // nothing.
        shareLink?.let { share(it, number.toString()) }
    }

    private fun setLayoutVisibility(visibility: Int) {
        findViewById<NestedScrollView>(R.id.scroll_view).visibility = visibility
    }

    private fun share(link: String, inviteCode: String) {
        // ACTION_SEND with text/plain, wrapped in a chooser, lets the user pick any app that
        // accepts shared text; the message comes from the share_content template filled with the
        // link and invite code.
        val sendIntent: Intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content, link, inviteCode)
            )
            type = "text/plain"
        }
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)))
    }

    private fun updateNumberLayout(number: String) {
        val tvNumberArray = arrayOf<TextView?>(
            findViewById<TextView>(R.id.tv_number_1),
            findViewById<TextView>(R.id.tv_number_2),
            findViewById<TextView>(R.id.tv_number_3),
            findViewById<TextView>(R.id.tv_number_4),
            findViewById<TextView>(R.id.tv_number_5),
            findViewById<TextView>(R.id.tv_number_6),
            findViewById<TextView>(R.id.tv_number_7),
            findViewById<TextView>(R.id.tv_number_8)
        )
        val tvTopNumberArray = arrayOf(
            findViewById<TextView>(R.id.tv_top_number_1),findViewById<TextView>(R.id.tv_top_number_2),
            findViewById<TextView>(R.id.tv_top_number_3),findViewById<TextView>(R.id.tv_top_number_4),
            findViewById<TextView>(R.id.tv_top_number_5),findViewById<TextView>(R.id.tv_top_number_6),
            findViewById<TextView>(R.id.tv_top_number_7),findViewById<TextView>(R.id.tv_top_number_8)
        )
        var index = 0
        // Each character goes to the slot with the same index in both rows, so a number of n
        // characters fills the first n slots and leaves the rest as they were. Each row has eight
        // slots, so the number is expected to have at most eight characters.
        for (c in number.toCharArray()) {
            tvNumberArray[index]!!.text = c.toString()
            tvTopNumberArray[index].text = c.toString()
            index++
        }
    }

    private fun updateRegistrationRewardsLayout(timeNum: Int) {
        // A timeNum of 0 or less removes the fifth card and its title and reshapes the rewards
        // block. Any positive count is written into the tip; for example, 3 fills the template
        // with "3".
        if (timeNum < 1) {
            findViewById<TextView>(R.id.textView31).visibility = View.GONE
            findViewById<CardView>(R.id.card_view_5).visibility = View.GONE
            // clone copies the current constraints of cl_root_rewards, the ratio is changed, and
            // applyTo writes them back. The same ConstraintSet is then cloned again from
            // cl_rewards, which replaces its contents before cards 3 and 4 get new vertical
            // biases.
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.cl_root_rewards))
            constraintSet.setDimensionRatio(R.id.cl_rewards, 0.8880733944954128.toString())
            constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.cl_root_rewards))

            constraintSet.clone(findViewById<ConstraintLayout>(R.id.cl_rewards))
            constraintSet.setVerticalBias(R.id.card_view_3, 0.58000004F)
            constraintSet.setVerticalBias(R.id.card_view_4, 0.92F)
            constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.cl_rewards))
        } else {
            findViewById<TextView>(R.id.tv_registration_rewards_tip).text = getString(R.string.registration_rewards_tip_content, timeNum.toString())
            findViewById<TextView>(R.id.textView31).visibility = View.VISIBLE
            findViewById<CardView>(R.id.card_view_5).visibility = View.VISIBLE
        }
    }

    @SuppressLint("CheckResult")
    private fun updateUserInfo() {
        // zip waits for one item from each stream and pairs them in order, so the callback runs
        // once per pair. The config result is checked first, so when both fail only the config
        // error is reported.
        Flowable.zip(
            systemRepository.getGlobalConfig().compose(bind()),
            userRepository.getUserInfo().compose(bind()),
            BiFunction<Resource<GlobalConfig>, Resource<UserInfo>, Any> { globalConfig, userInfo ->
                if (globalConfig.success && userInfo.success) {
                    // The number rows and the scroll view change only when user data is present;
                    // otherwise the scroll view keeps its current visibility.
                    userInfo.data?.let {
                        number = it.number.toString()
                        number?.let { number -> updateNumberLayout(number = number) }
                        setLayoutVisibility(View.VISIBLE)
                    }
                    globalConfig.data?.let {
                        // A null inviteUrl keeps any earlier shareLink. The rewards layout changes
                        // only when both the register gift and its inviter are present.
                        it.inviteUrl?.let { url -> shareLink = url }
                        it.inviteRegisterGift?.let { gift -> gift.inviter?.let { inviter -> updateRegistrationRewardsLayout(timeNum = inviter.timeNum) } }
                    }
                } else {
                    when {
                        !globalConfig.success -> checkAndTipErrorInfo(globalConfig)
                        else -> checkAndTipErrorInfo(userInfo)
                    }
                }
                // RxJava 2 rejects null items, so a plain Any is returned; the pair is handled
                // entirely through side effects.
                return@BiFunction Any()
            }).doOnSubscribe { findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE }
            .doOnTerminate {
            findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
        }.subscribe(UpdateUserInfoConsumer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before initView and initData, since both look up views by id.
        setContentView(R.layout.activity_invite)
        initView()
        initData()
    }
}
