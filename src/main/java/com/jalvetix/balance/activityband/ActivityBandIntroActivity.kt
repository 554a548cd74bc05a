/*
 * Shows the activity band intro screen with the band background colour on the status bar. Its
 * start button opens ActivityBandActivity, and its close button ends this screen. No state is kept
 * between clicks, so each start click builds a new intent.
 */
package com.jalvetix.balance.activityband

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.NoOpIntentBlockB

class ActivityBandIntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activityband_intro)

        BalanceUtils.applyStatusBarColor(this, ContextCompat.getColor(this, R.color.activityband_background))

        findViewById<AppCompatButton>(ResourceIds.startButton).setOnClickListener {
            val intent = Intent(this, ActivityBandActivity::class.java)
            // The intent goes through NoOpIntentBlockB.applyIntent before startActivity, so the
            // launch uses the intent as it stands after that call.
            NoOpIntentBlockB.applyIntent(intent)
            this@ActivityBandIntroActivity.startActivity(intent, null)
        }

        findViewById<ImageButton>(ResourceIds.closeButton).setOnClickListener {
            // Close only ends this screen and opens nothing else.
            finish()
        }
    }
}
