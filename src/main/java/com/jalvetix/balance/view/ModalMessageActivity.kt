/*
 * Full-screen message screen. onCreate inflates the layout and configures the WebView, then reads
 * a ModalMessageData from the intent extra under modal_message_key and shows its title and web
 * content. If the extra is absent, the layout stays empty and nothing loads. Market links inside
 * the content are routed by MarketLinkWebViewClient.
 */
package com.jalvetix.balance.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.jalvetix.balance.R
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.ui.setDebouncedClickListener

class ModalMessageActivity : FragmentActivity() {

    /**
     * Sets the client and enables JavaScript, zoom, overview mode and wide viewport; onCreate
     * calls this before showModalMessage so the first loadUrl already uses these settings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(contentWebView: WebView) {
        contentWebView.webViewClient = MarketLinkWebViewClient()
        val webViewSettings = contentWebView.settings
        webViewSettings.builtInZoomControls = true
        webViewSettings.javaScriptEnabled = true
        webViewSettings.loadWithOverviewMode = true
        webViewSettings.useWideViewPort = true
        webViewSettings.setSupportZoom(true)
    }

    private fun showModalMessage(item: ModalMessageData) {
        val titleView: TextView = findViewById(R.id.message_title)
        titleView.text = item.messageTitle

        val contentWebView: WebView = findViewById(R.id.message_webView)
        contentWebView.loadUrl(item.contentUrl)

        val closeButton: ImageButton = findViewById(R.id.close_button)
        // A permanent message hides the close button, so the screen cannot be dismissed from it;
        // otherwise a tap finishes the activity, and the debounced listener ignores rapid repeat
        // taps.
        closeButton.visibility = if (item.permanent) View.GONE else View.VISIBLE
        closeButton.setDebouncedClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modal_message)

        val contentWebView: WebView = findViewById(R.id.message_webView)
        configureWebView(contentWebView)

        // This key must match the one ModalMessageExtraAction writes; a null result skips
        // showModalMessage.
        val messageData = intent.getParcelableExtra<ModalMessageData>("modal_message_key")
        messageData?.let {
            showModalMessage(it)
        }
    }
}
