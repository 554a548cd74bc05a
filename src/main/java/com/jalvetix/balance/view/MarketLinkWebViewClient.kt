/*
 * WebView client that sends market-scheme links to an outside activity through ACTION_VIEW and
 * lets the WebView load every other url itself.
 */
package com.jalvetix.balance.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import timber.log.Timber

class MarketLinkWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        try {
            val requestUri = Uri.parse(request?.url.toString())
            if ("market".equals(requestUri.scheme, ignoreCase = true)) {
                view?.context?.startActivity(Intent(Intent.ACTION_VIEW, requestUri))
                return true
            }
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "Failed to launch market url")
        }
        // Returning false lets the WebView load the url; this is also reached after logging when
        // no app can handle a market link.
        return false
    }
}
