/*
 * Shows one web page in a WebView, with its toolbar title and URL taken from intent extras in
 * onCreate. onCreate reads these before initView, because loadUrl needs contentUrl. The
 * WebViewClient shows the progress bar when a page starts and hides it when the page finishes.
 * Either onReceivedError overload marks the current load as failed and logs a Firebase event. A
 * load that finishes without that mark can log a success event for the terms or privacy page.
 * Links stay inside this WebView.
 */
package com.brivoto.vpn.ui.web

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.analytics.ktx.logEvent
import com.orhanobut.logger.Logger
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.BaseActivity

class WebActivity : BaseActivity() {

  companion object {
    /**
     * Intent extra keys read in onCreate.
     */
    const val CONTENT_URL = "content_url"
    const val TITLE = "title"
    const val TYPE = "type"
    /**
     * Values for the TYPE extra. A missing extra gives TYPE_OTHER.
     */
    const val TYPE_OTHER = 0
    const val TYPE_FEEDBACK = 1
  }

  private fun initView() {
    setToolbar(findViewById(R.id.toolbar), findViewById(R.id.frameTitle),
      resId = R.drawable.ic_arrow_back_dark)
    findViewById<TextView>(R.id.toolbar_title).text = title
    checkAndAdapterNavigationBarLayout(findViewById(R.id.root_cl), R.id.toolbar_divider)
    initWebView()
    // initWebView attaches the clients before loadUrl starts the first load, so its events are
    // seen.
    loadUrl()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun initWebView() {
    findViewById<WebView>(R.id.webView).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      // An HTTPS page loads no HTTP subresources.
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      settings.apply {
        javaScriptEnabled = true
        loadWithOverviewMode = true
        useWideViewPort = true
        setSupportZoom(true)
        loadWithOverviewMode = true
        javaScriptCanOpenWindowsAutomatically = true
      }
      webChromeClient = object : WebChromeClient() {
        // Left empty, so the page's own title never replaces the toolbar title from the intent.
        override fun onReceivedTitle(view: WebView?, title: String?) {
        }
      }
      webViewClient = object : WebViewClient() {
        // Set by error(), cleared in onPageStarted, and read in onPageFinished. It applies to the
        // current load only.
        private var mLoadError = false
        override fun onPageFinished(view: WebView?, url: String?) {
          Logger.t(TAG).d("onPageFinished url:$url")
          super.onPageFinished(view, url)
          this@WebActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
          // The title is matched against localized strings, so these success events fire only when
          // the caller passed exactly one of those resource texts, and the page loaded without
          // error.
          if (!mLoadError) when (this@WebActivity.title) {
            getString(R.string.terms_of_service) -> {
              App.app.firebaseAnalytics.logEvent("load_terms_of_service_successful", Bundle())
            }

            getString(R.string.privacy_policy) -> {
              App.app.firebaseAnalytics.logEvent("load_privacy_policy_successful", Bundle())
            }
          }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
          Logger.t(TAG).d("onPageStarted url:$url")
          this@WebActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
          // Cleared at each start so that a failure on an earlier page can't block this page's
          // success event.
          mLoadError = false
          super.onPageStarted(view, url, favicon)
        }

        // The request-based overload is called from API 23. Older devices call the four-argument
        // overload below. Both go through error().
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
          error(error?.errorCode, error?.description, request?.url?.toString())
          super.onReceivedError(view, request, error)
        }

        // Both overloads return overrideUrlLoading's false, so the WebView loads every link itself
        // rather than handing it to another app.
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
          return overrideUrlLoading(view, url)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
          error(errorCode, description, failingUrl)
          super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
          return overrideUrlLoading(view, request?.url?.toString())
        }

        private fun overrideUrlLoading(view: WebView, url: String?): Boolean {
          Logger.t(TAG).d("override loading")
          return false
        }

        // A null description or URL is logged as the text "null", and a null code as -1.
        private fun error(code: Int?, desc: CharSequence?, url: String?) {
          mLoadError = true
          Logger.t(TAG).e("url:$url load failed code=$code description=$desc")
          App.app.firebaseAnalytics.logEvent("load_web_page_failed") {
            param("error_message", desc.toString())
            param("error_code", code?.toLong() ?: -1)
            param("req_url", url.toString())
          }
        }
      }
    }
  }

  private fun loadUrl() {
    // Uses contentUrl, so onCreate must set it before initView runs.
    findViewById<WebView>(R.id.webView).loadUrl(contentUrl);
  }

  /**
   * Filled in onCreate. A missing TITLE or CONTENT_URL extra leaves it null.
   */
  private var title: String? = null
  private var contentUrl: String? = null
  private var type: Int = TYPE_OTHER

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_web)
    title = intent.getStringExtra(TITLE)
    contentUrl = intent.getStringExtra(CONTENT_URL)
    type = intent.getIntExtra(TYPE, TYPE_OTHER)
    initView()
  }
}
