/*
 * Builds the view's text from plain and highlighted pieces, where each highlighted piece is a
 * ClickableSpan drawn in the given colour without underline. setSpannableText appends one
 * clickable segment after the content, while setSpannableTextMulti joins a list of segments and
 * reports which list entry was tapped. Both go through setContent, which installs the movement
 * method that ClickableSpan needs to receive clicks.
 */
package com.brivoto.vpn.ui.widget

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class SpannableTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {
    data class SpannableTextContent(val content: String, val isLightText: Boolean = false)

    fun setSpannableText(content: String, lightText: String, textLightColor: Int, onClickCallback: (View) -> Unit) {
        val text = content + lightText
        /**
         * The span covers only the appended part: content "Agree to " (9 chars) plus lightText
         * "Terms" (5) gives text length 14, start 9, end 14.
         */
        val start = text.length - lightText.length
        val end = text.length
        val protocolSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClickCallback(widget)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = textLightColor
                ds.isUnderlineText = false
            }
        }
        setContent(SpannableString(text).apply {
            setSpan(protocolSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        })
    }

    fun setSpannableTextMulti(spannableTextContents: List<SpannableTextContent>, textLightColor: Int, onClickCallback: (View, Int) -> Unit) {
        // Running offsets into the joined text; a span covers [start, end) of each light segment
        var start = 0
        var end = 0
        val increaseStartIndex = { content: String -> start += content.length }
        val increaseEndIndex = { content: String -> end += content.length }
        val text = spannableTextContents.joinToString("") { sc -> sc.content }
        val spannableString = SpannableString(text)
        // Only light segments get a span, and the callback index is the position in the whole
        // list, not among light segments. For ["Read ", light "Terms", " and ", light "Privacy"],
        // "Read " moves start and end to 5, "Terms" gets span [5,10) with index 1, " and " moves
        // both to 15, and "Privacy" gets [15,22) with index 3.
        spannableTextContents.forEachIndexed { index, spannableTextContent ->
            if (spannableTextContent.isLightText) {
                increaseEndIndex(spannableTextContent.content)
                spannableString.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onClickCallback(widget, index)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = textLightColor
                        ds.isUnderlineText = false
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                increaseStartIndex(spannableTextContent.content)
            } else {
                increaseStartIndex(spannableTextContent.content)
                increaseEndIndex(spannableTextContent.content)
            }
        }
        setContent(spannableString)
    }

    private fun setContent(spannableString: SpannableString) {
        // Without LinkMovementMethod the text view does not forward taps to the ClickableSpans, so
        // onClick would never run.
        movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops a tapped span from showing a coloured background.
        highlightColor = Color.TRANSPARENT
        text = spannableString
    }
}
