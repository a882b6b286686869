/*
 * Shows the about screen: after inflating the layout it sets up the toolbar and fills the version
 * label. It also wires two cards, each of which logs a Firebase Analytics event and then opens
 * WebActivity with a title and a content URL as extras.
 */
package com.brivoto.vpn.ui.about

import android.os.Bundle
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.WebContentURL
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.web.WebActivity
import com.brivoto.vpn.util.throttleClicks
import com.brivoto.vpn.util.logEvent
import kotlinx.android.synthetic.main.activity_about.*
import org.jetbrains.anko.startActivity

class AboutActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The layout must be set before initView, because the synthetic view properties used there
    // look up views in this content.
    setContentView(R.layout.activity_about)

    initView()
  }

  private fun initView() {
    setToolbar(
      toolbar = toolbar,
      root = frameTitle,
      appbarLayout = appbar_layout
    )

    tv_version_name.text = getString(R.string.version_name, "1.3.1")

    card_view_terms_service.throttleClicks {
      App.app.firebaseAnalytics.logEvent("click_terms_of_service")

      startActivity<WebActivity>(
        WebActivity.TITLE to getString(R.string.terms_of_service),
        WebActivity.CONTENT_URL to WebContentURL.TERMS_OF_SERVICE)
    }

    card_view_privacy_policy.throttleClicks {
      App.app.firebaseAnalytics.logEvent("click_privacy_policy")

      startActivity<WebActivity>(
        WebActivity.TITLE to getString(R.string.privacy_policy),
        WebActivity.CONTENT_URL to WebContentURL.PRIVACY_POLICY)
    }
  }

}
