/*
 * Confirms a paired band. It colours the status bar, shows the band name passed in the
 * "tracker.name.key" extra, and lets either the close or the finish button end the screen through
 * debounced clicks.
 */
package com.jalvetix.balance.activityband

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.emoji.widget.EmojiButton
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.ViewUtils

class ActivityBandSuccessfullPairingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activityband_successfull_pairing)

        window.statusBarColor = ContextCompat.getColor(this, R.color.activityband_background)

        // If the extra is missing, null is set here and the title shows empty.
        findViewById<AppCompatTextView>(ResourceIds.pairedBandNameTitle).text = intent.getStringExtra("tracker.name.key")

        ViewUtils.setDebouncedClick(
            view = findViewById<ImageButton>(ResourceIds.closeButton)
        ) {
            finish()
        }

        // Finish does the same as close, and neither opens another screen.
        ViewUtils.setDebouncedClick(
            view = findViewById<EmojiButton>(ResourceIds.finishButton)
        ) {
            finish()
        }
    }
}
