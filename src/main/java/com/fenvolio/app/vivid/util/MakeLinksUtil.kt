/*
 * Rebuilds text so that every URLSpan becomes a CustomerTextClick over the same range, which opens
 * the URL with a view intent when tapped.
 */
package com.fenvolio.app.vivid.util

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

class MakeLinksUtil {
    fun reformatText(text: CharSequence): SpannableStringBuilder {
        val end = text.length
        // The input must be Spannable; a plain String here fails the cast.
        val sp = text as Spannable
        val urls = sp.getSpans(0, end, URLSpan::class.java)
        // The copy carries the same spans at the same offsets, so ranges read from sp still fit
        // style.
        val style: SpannableStringBuilder = SpannableStringBuilder(text)
        (0 until urls.size).forEach { i ->
            val span = urls[i]
            style.removeSpan(span)

            //making our own CustomerTextClick class click action
            //duplicating the URLSpan features
            val url = span.url
            val click = CustomerTextClick(url)
            style.setSpan(click, sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return style
    }

    class CustomerTextClick(internal var mUrl: String) :
            ClickableSpan() {
        /**
         * Opens mUrl with ACTION_VIEW from the clicked view's context.
         */
        override fun onClick(widget: View) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(mUrl)
            widget.context.startActivity(i)
        }
    }
}
