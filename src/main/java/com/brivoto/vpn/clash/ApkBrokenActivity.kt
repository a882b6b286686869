/*
 * Shows a screen for a broken install, with an HTML-formatted explanation and three options that
 * each open a web address from string resources via an ACTION_VIEW intent. Pressing back closes
 * the task rather than returning to an earlier screen.
 */
package com.brivoto.vpn.clash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.brivoto.vpn.R
import com.brivoto.vpn.clash.design.view.CommonUiLayout

class ApkBrokenActivity : BaseActivity() {
    override fun shouldDisplayHomeAsUpEnabled(): Boolean {
        return false
    }

    /**
     * finishAffinity ends every activity below this one that shares its affinity, so back leaves
     * the app instead of revealing a screen underneath.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finishAffinity()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_broken)

        setSupportActionBar(findViewById(R.id.toolbar))
        // FROM_HTML_MODE_COMPACT renders the resource's markup but separates block elements with
        // single line breaks; this overload needs API 24 or higher.
        findViewById<TextView>(R.id.text).text =
            Html.fromHtml(
                getString(R.string.application_broken_description),
                Html.FROM_HTML_MODE_COMPACT
            )

        // Each option is built with a label, an icon and a click handler that fires an ACTION_VIEW
        // intent for its own URL string.
        findViewById<CommonUiLayout>(R.id.commonUi).build {
            option(
                getString(R.string.learn_more_about_split_apks),
                icon = getDrawable(R.drawable.ic_info)
            ) {
                onClick {
                    // The address comes from a string resource, so it can differ by locale or
                    // build without changes here.
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(getString(R.string.about_split_apks_url)))
                    )
                }
            }

            option(
                getString(R.string.reinstall_from_google_play),
                icon = getDrawable(R.drawable.ic_input)
            ) {
                onClick {
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(getString(R.string.google_play_url)))
                    )
                }
            }

            option(
                getString(R.string.download_from_github_releases),
                icon = getDrawable(R.drawable.ic_play_for_work)
            ) {
                onClick {
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(getString(R.string.github_releases_url)))
                    )
                }
            }
        }
    }
}
