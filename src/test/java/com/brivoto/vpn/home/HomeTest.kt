/*
 * Runs the home screen and the screens it opens (channel list, drawer items, banners, release
 * upgrade, invite and about) against the server the AppTest base provides, and follows intents
 * between activities by hand. Each step takes the intent Home started, builds the target activity
 * from it, and passes results back with returnResult, because Robolectric does not carry out
 * activity transitions. Pictures are compared by the colour of their centre pixel, which the
 * native graphics mode makes real. Timers, throttles and animations are moved on with pass on the
 * main looper's clock, or with Thread.sleep where the wait has to pass in real time.
 */
package com.brivoto.vpn.home

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.WebContentURL
import com.brivoto.vpn.account.loggedIn
import com.brivoto.vpn.account.returnResult
import com.brivoto.vpn.account.started
import com.brivoto.vpn.account.tap
import com.brivoto.vpn.account.text
import com.brivoto.vpn.clash.LogsActivity
import com.brivoto.vpn.clash.SettingsActivity
import com.brivoto.vpn.repo.ChannelRepository
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.repo.model.Banner
import com.brivoto.vpn.ui.about.AboutActivity
import com.brivoto.vpn.ui.account.AccountActivity
import com.brivoto.vpn.ui.channel_list.ChannelListActivity
import com.brivoto.vpn.ui.home.HomeActivity
import com.brivoto.vpn.ui.invite.InviteActivity
import com.brivoto.vpn.ui.login.LoginActivity
import com.brivoto.vpn.ui.web.WebActivity
import com.google.android.material.navigation.NavigationView
import com.rd.PageIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Home (channels, drawer, banners, upgrade) and the screens it opens, against the API stand-in. */
@Config(qualifiers = "w360dp-h1600dp") // tall enough for the whole channel list
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decoded pictures keep their colours
class HomeTest : AppTest() {

    /**
     * Waits for the free smart entry's title, which is what Home shows on a fresh install with no
     * saved channel and no login.
     */
    private fun openHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        .also { h -> waitFor { h.text(R.id.tv_channel_info) == "Smart Connect - Free" } }

    /** Lets the app's clock run (timers, throttles, animations). */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Only children that are attached are returned, so rows scrolled off screen are missing, which
     * is why the config asks for a tall screen.
     */
    private fun rowViews(list: Activity) = list.findViewById<RecyclerView>(R.id.rv).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /** The name on each row of the channel list, in order. */
    private fun rows(list: Activity) = rowViews(list).map { texts(it).first() }

    private fun tapRow(list: Activity, name: String) {
        // first() throws if no row with that name is on screen.
        rowViews(list).first { texts(it).first() == name }.performClick()
        pass(300) // a row ignores a second tap within 300 ms
    }

    /** The selection mark of each row that shows one (group heads show none), by row index. */
    private fun marks(list: Activity) = rowViews(list).map { it.findViewById<ImageView>(R.id.iv_select) }.withIndex()
        .filter { it.value.visibility == View.VISIBLE }.associate { it.index to (it.value.drawable as? BitmapDrawable)?.bitmap }

    /** The colour in the middle of the picture an image view shows; null while it shows none. */
    private fun colour(iv: ImageView) = (iv.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * The centre colour of the bundled fallback flag; loaded() treats a view showing it as not
     * loaded yet.
     */
    private val defaultFlag get() = (App.app.getDrawable(R.drawable.ic_country_default) as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    /** Waits until the image view shows a picture loaded from the server, other than the ones given, and returns its colour. */
    private fun loaded(iv: () -> ImageView, vararg not: Int?): Int {
        // The colours passed in not make the wait skip a view that still shows an earlier picture,
        // such as the Japan flag while Germany loads.
        waitFor { colour(iv()).let { it != null && it != defaultFlag && it !in not } }
        return colour(iv())!!
    }

    /** A pull down on the list, as a finger would make it. */
    private fun swipeDown(list: Activity) {
        val srl = list.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // All events share one timestamp; 25 moves of 60 px, from y 60 to 1500, then the lift at
        // 1500 make a drag of about 1490 px.
        val t = SystemClock.uptimeMillis()
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 10f, 0))
        for (y in 60..1500 step 60) srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50f, y.toFloat(), 0))
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50f, 1500f, 0))
        // Lets the spinner's animation run on the looper before its end callback is called by hand
        // below.
        pass(1000)
        // Robolectric runs the spinner's animation but not the view's onAnimationEnd, where SwipeRefreshLayout calls its listener.
        val circle = SwipeRefreshLayout::class.java.getDeclaredField("mCircleView").apply { isAccessible = true }.get(srl)
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(circle)
    }

    @Test
    fun homeShowsTheCurrentChannelAndTheGroupedListPicksAnother() {
        val home = openHome()
        val tip = home.findViewById<TextSwitcher>(R.id.connection_tip_switcher).currentView as TextView
        // The tip's colour before any connection is made.
        assertEquals(home.getColor(R.color.light_text_color), tip.currentTextColor)
        home.tap(R.id.channel_layout)
        // The intent Home started is kept, so returnResult can later match the list's result to
        // it.
        val open = started()
        val list = launch<ChannelListActivity>(open)
        // The global smart entry and each group head; only the current channel's group (free, smart) is open.
        assertEquals(listOf("Smart Connect - Global", "Free", "Smart Connect - Free", "US Free", "Japan Free", "Premium", "Streaming"), rows(list))
        // Waits until every visible mark holds a bitmap, so all pictures have decoded before they
        // are compared.
        waitFor { marks(list).values.all { it != null } }
        // The current channel's row alone carries the selected mark.
        assertEquals(listOf(2), marks(list).let { m -> m.filter { !it.value!!.sameAs(m[0]) }.keys.toList() })

        // Each group head shows its own icon from the server.
        val heads = listOf("Free", "Premium", "Streaming").map { name -> { rowViews(list).first { texts(it).first() == name }.findViewById<ImageView>(R.id.countryFlagIv) } }
        // The heads are lambdas, so each read finds the row again. The fold makes each wait skip
        // colours already seen, so the size is 3 only if three different icons load.
        assertEquals(3, heads.fold(listOf<Int>()) { seen, head -> seen + loaded(head, *seen.toTypedArray()) }.size)

        tapRow(list, "Japan Free")
        // Picking a row finishes the list with RESULT_OK, and returnResult then gives Home the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        returnResult(home, open, list)
        assertEquals("Free - Japan Free", home.text(R.id.tv_channel_info))
        val flag = { home.findViewById<ImageView>(R.id.iv_country_flag) }
        // The Japan flag's colour is kept, so the later flag must differ from it.
        val japan = loaded(flag)

        // A paid country, once logged in, shows its own flag.
        loggedIn("flo@example.com")
        Thread.sleep(1000) // the channel row's click throttle
        home.tap(R.id.channel_layout)
        val again = started()
        val paid = launch<ChannelListActivity>(again)
        // Premium starts closed, so its head is tapped first to show Germany.
        tapRow(paid, "Premium")
        tapRow(paid, "Germany")
        returnResult(home, again, paid)
        assertEquals("Premium - Germany", home.text(R.id.tv_channel_info))
        // Must differ from the Japan flag, so a stale picture cannot pass.
        loaded(flag, japan)
    }

    @Test
    fun theListOpensOnceWhileHomeIsRecreated() {
        // The controller is kept so the same screen can be recreated after the list is opened.
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor { screen.get().text(R.id.tv_channel_info) == "Smart Connect - Free" }
        screen.get().tap(R.id.channel_layout)
        assertEquals(ChannelListActivity::class.java.name, started().component!!.className)
        screen.recreate() // e.g. the phone is turned while the list is open
        settle(300)
        // The recreated Home goes through setup again but must not start a second list.
        assertNull(nextStarted())
    }

    @Test
    fun channelsComeWithASmartEntryPerGroupAreFreeOnlyInGroup100AndAreKeptInRoom() {
        val repo = ChannelRepository()
        val remote = repo.getChannelsFromRemote().blockingFirst().data!!
        // "auto" (-2) first, then per group its smart entry (-(groupId) - 2) ahead of its channels.
        assertEquals(listOf(-2, -102, 101, 102, -3, 1, 2, 3, -4, 4, 5), remote.map { it.id })
        // Smart entries have negative ids; -102 is -(100) - 2 for group 100, and -3 and -4 follow
        // the same formula for groups 1 and 2.
        assertEquals(listOf(-2, -102, -3, -4), remote.filter { it.isSmartChannel }.map { it.id })
        // Only the global entry and group 100's entries are free.
        assertEquals(listOf(-2, -102, 101, 102), remote.filter { it.isFree }.map { it.id })
        // remote[4] is id -3, the Premium group's smart entry; remote[6] is channel 2.
        assertEquals("Smart Connect - Premium", remote[4].getChannelName(App.app))
        assertEquals("Premium - Germany", remote[6].getChannelName(App.app))
        // The remote fetch also stored the list locally; comparing sets ignores the order.
        assertEquals(remote.toSet(), repo.getChannelsFromLocal().blockingFirst().data!!.toSet())
    }

    @Test
    fun groupHeadsOpenAndCloseAPaidChannelAsksForLoginAndASwipeRefreshes() {
        // Built directly without Home, so nothing has fetched channels.
        val list = Robolectric.buildActivity(ChannelListActivity::class.java).setup().get()
        assertEquals(emptyList<String>(), rows(list)) // nothing fetched or cached yet
        swipeDown(list)
        // Seven rows: the global entry, three group heads, and the open free group's smart entry
        // and two channels.
        waitFor { rows(list).size == 7 }
        // The spinner is off again once the list has loaded.
        assertFalse(list.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing)

        tapRow(list, "Premium")
        // drop(5) skips the global entry and the four free rows, which stay open while Premium
        // opens below them.
        assertEquals(listOf("Premium", "Smart Connect - Premium", "US West", "Germany", "Singapore", "Streaming"), rows(list).drop(5))
        tapRow(list, "Premium")
        // A second tap closes the group again.
        assertEquals(listOf("Premium", "Streaming"), rows(list).drop(5))

        tapRow(list, "Streaming")
        tapRow(list, "UK Stream")
        // UK Stream is paid and no one is logged in, so login opens, the list stays open, and the
        // current channel stays -102, the free smart entry.
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertFalse(list.isFinishing)
        assertEquals(-102, App.app.appCache.channelManager.getCurrentChannelId())
    }

    @Test
    fun drawerShowsSignInOrTheAccountAndOpensEachItem() {
        val home = openHome()
        val drawer = home.findViewById<NavigationView>(R.id.nav_view)
        val header = drawer.getHeaderView(0)
        // The header fills in asynchronously and has three texts while logged out.
        waitFor { texts(header).size == 3 }
        assertEquals(listOf("Account", "Not logged in", "Version 1.3.1"), texts(header))
        header.findViewById<View>(R.id.account_tv).performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)

        // Runs a drawer item as a tap would and returns the intent it started.
        fun item(id: Int): Intent { drawer.menu.performIdentifierAction(id, 0); return started() }
        item(R.id.action_upgrade).let {
            assertEquals(WebActivity::class.java.name, it.component!!.className)
            assertEquals(api.url() + "/web/purchase", it.getStringExtra(WebActivity.CONTENT_URL))
        }
        assertEquals("Feedback", item(R.id.action_feedback).getStringExtra(WebActivity.TITLE))
        // Rate us opens a view intent on the app's store listing.
        item(R.id.rate_us).let { assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.dataString!!.endsWith("details?id=com.brivoto.vpn")) }
        for ((id, screen) in listOf(R.id.action_about to AboutActivity::class, R.id.action_settings to SettingsActivity::class,
                R.id.invite to InviteActivity::class, R.id.action_logs to LogsActivity::class))
            assertEquals(screen.java.name, item(id).component!!.className)
        drawer.menu.performIdentifierAction(R.id.home_close, 0)
        settle(200)
        // The close item starts nothing.
        assertNull(nextStarted())

        // Logging in, as the login screen does, refreshes the header from the user info.
        loggedIn("dora@example.com")
        // After login the header has five texts.
        waitFor { texts(header).size == 5 }
        assertEquals(listOf("Account", "Premium account", "dora@example.com", home.getString(R.string.plan_expired_tip), "Version 1.3.1"), texts(header))
        Thread.sleep(1000) // the header's click throttle
        header.findViewById<View>(R.id.account_tv).performClick()
        // With an account the same header entry now opens the account screen.
        assertEquals(AccountActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun bannersFromTheServerRotateAndOneWithAUrlOpensItsPage() {
        // A banner cached from an earlier run, with its own page, is replaced by the server's
        App.app.brivoToDB.bannerDao().insert(listOf(Banner(title = "Old", content = api.url() + "/web/banner/old.png", type = "IMAGE", url = api.url() + "/web/old")))
        val home = openHome()
        val pager = home.findViewById<ViewPager2>(R.id.viewPager)
        // Three pages mean the server's list has replaced the cached one and not been added to it.
        waitFor { pager.adapter!!.itemCount == 3 }
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(3, home.findViewById<PageIndicatorView>(R.id.pageIndicatorView).count)
        // ViewPager2's only child is its RecyclerView; a page is found by adapter position, and !!
        // fails if that page is not laid out.
        fun page(i: Int) = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView
        loaded({ page(0) as ImageView })

        // Pages turn about every 5 s of looper time, so 5.1 s passes one turn.
        pass(5_100); waitFor { pager.currentItem == 1 }
        val second = loaded({ page(1) as ImageView })
        pass(5_100); waitFor { pager.currentItem == 2 }
        pass(500)
        // The third picture must differ from the second, so a reused view cannot pass.
        loaded({ page(2) as ImageView }, second)
        page(2).performClick() // "Promotion", with a url
        val web = started()
        assertEquals("Promotion", web.getStringExtra(WebActivity.TITLE))
        assertEquals(api.url() + "/web/promo", web.getStringExtra(WebActivity.CONTENT_URL))
        // After the last page the pager goes back to the first.
        pass(5_100); waitFor { pager.currentItem == 0 }
        pass(500)
        page(0).performClick() // "Welcome", an image without url
        settle(200)
        assertNull(nextStarted())
    }

    @Test
    fun aNewerReleaseAsksToUpgradeAndHandsTheDownloadToTheSystem() {
        // finally restores release 1, so later tests are not offered an upgrade.
        try {
            api.publishRelease(2000018, "2.0.0", true) // the installed release: nothing to offer
            openHome()
            settle(1000)
            // A release that is already installed shows no dialog.
            assertNull(ShadowDialog.getLatestDialog())

            api.publishRelease(2000019, "2.0.1", false)
            openHome()
            // Published with false, the offer comes as a platform AlertDialog titled with the
            // version.
            waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
            val optional = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Upgrade v2.0.1", shadowOf(optional).title)
            optional.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            // The positive button hands the APK's URL to the system as a view intent.
            assertEquals(api.url() + "/download/app.apk", started().also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)

            api.publishRelease(2000020, "2.0.2", true)
            openHome()
            waitFor { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
            val forced = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            // Published with true, the dialog cannot be cancelled and stays showing after the
            // download is handed off.
            assertFalse(shadowOf(forced).isCancelable)
            forced.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(api.url() + "/download/app.apk", started().dataString)
            assertTrue(forced.isShowing)
        } finally {
            api.publishRelease(1, "1.0.0", false)
        }
    }

    @Test
    fun inviteShowsTheNumberHidesTheUnpaidRewardAndSharesTheLink() {
        loggedIn("ivy@example.com")
        // The account's number, read from the same user info the screen loads.
        val number = UserRepository().getUserInfo().blockingFirst().data!!.number.toString()
        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        waitFor { invite.findViewById<View>(R.id.scroll_view).visibility == View.VISIBLE }
        // The number is shown one digit per view, tv_number_1 to tv_number_8, looked up by name;
        // joining them must rebuild the whole number, so it needs exactly eight digits.
        assertEquals(number, (1..8).joinToString("") { invite.text(invite.resources.getIdentifier("tv_number_$it", "id", invite.packageName)) })
        assertEquals(View.GONE, invite.findViewById<View>(R.id.card_view_5).visibility) // the inviter's gift is 0 days here

        invite.tap(R.id.button)
        // The share goes through a chooser, and the actual ACTION_SEND intent is the chooser's
        // EXTRA_INTENT.
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The text is share_content filled with the invite URL and the number.
        assertEquals(invite.getString(R.string.share_content, api.url() + "/invite", number), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aboutShowsTheVersionAndOpensTermsAndPrivacyInTheWebPage() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.3.1", about.text(R.id.tv_version_name))
        // Each card must open WebActivity with its own title and page.
        for ((card, title, url) in listOf(Triple(R.id.card_view_terms_service, R.string.terms_of_service, WebContentURL.TERMS_OF_SERVICE),
                Triple(R.id.card_view_privacy_policy, R.string.privacy_policy, WebContentURL.PRIVACY_POLICY))) {
            about.tap(card)
            val web = launch<WebActivity>(started())
            assertEquals(about.getString(title), web.text(R.id.toolbar_title))
            // lastLoadedUrl shows which page the WebView was asked to load.
            assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            // An HTTPS page loads no HTTP scripts or pictures
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.findViewById<WebView>(R.id.webView).settings.mixedContentMode)
        }
    }
}
