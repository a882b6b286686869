package com.brivoto.vpn.account

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.ui.BaseActivity
import org.robolectric.Shadows.shadowOf

// Steps the account tests share: typing, tapping, reading the error tip, passing results back.

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

/** The keyboard's Done key on a field. */
fun Activity.done(id: Int) = findViewById<EditText>(id).onEditorAction(EditorInfo.IME_ACTION_DONE)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Taps the index-th link of a text, as LinkMovementMethod would. */
fun TextView.tapLink(index: Int = 0) {
    val t = text as Spanned
    t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy { t.getSpanStart(it) }[index].onClick(this)
}

/** The message the screen's ErrorTipDialog shows, or null when it is not showing. */
val BaseActivity.errorTip: String?
    get() = if (errorTipDialog.isShowing) errorTipDialog.findViewById<TextView>(R.id.tv_content).text.toString() else null

/** Hands a finished child's result to the activity that started it for result, as Android does. */
fun AppTest.returnResult(parent: Activity, started: Intent, child: Activity) {
    waitFor { child.isFinishing }
    shadowOf(parent).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

/** Registers a user on the API through the app's repository; a new user is expired (unpaid). */
fun newUser(email: String, password: String = "password1") =
    check(UserRepository().register(email, password).blockingFirst().success)

/** Registers and logs in as the login screen does (token, expiry and account id saved). */
fun loggedIn(email: String) {
    newUser(email)
    val repo = UserRepository()
    repo.saveAndUpdateAccount(repo.login(email, "password1").blockingFirst().data!!, email)
    App.app.appPreferences.isFirstLoginApp = false
}

/** The next activity the app starts, waiting for it. */
fun AppTest.started(): Intent {
    var next: Intent? = null
    waitFor { next = nextStarted(); next != null }
    return next!!
}
