/*
 * Shows a one-time feature notice whose description text has an icon inside it, then records that
 * the notice was seen. onCreate inflates the layout, colours the status bar, builds the text and
 * wires the button. setupFeatureText uses the rounded profile image, loaded with Picasso, when
 * onboarding is complete and a URL is stored; otherwise it uses the tinted settings icon. Both the
 * button and any unhandled touch go through markSeenAndFinish.
 */
package com.jalvetix.balance.onboarding

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.jalvetix.balance.R
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.ViewUtils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class FeatureOnboardingActivity : AppCompatActivity() {

    // Held here so the image loader's weak reference to the target stays valid.
    private var profileImageTarget: Target? = null

    /**
     * Fills the description view once, either at once with the settings icon or later from a
     * Picasso callback.
     */
    private fun setupFeatureText() {
        val textPart1 = getString(R.string.feature_onboarding_new_group_info_text_part1)
        val textPart2 = getString(R.string.feature_onboarding_new_group_info_text_part2)
        // Sizes the icon to the text: a 20px dimension gives a text size of 28f and a 28x28 icon,
        // and the same size fixes the line height of the whole text.
        val mTextSizeDesc =
            resources.getDimension(R.dimen.feature_onboarding_new_feature_info_text_size) * 1.4f
        val mIconSize = mTextSizeDesc.toInt()
        val settingsDrawable =
            AppCompatResources.getDrawable(this, R.drawable.ic_settings)

        settingsDrawable?.apply {
            setTint(ContextCompat.getColor(this@FeatureOnboardingActivity, R.color.feature_onboarding_settings_image_color))
            // An ImageSpan draws its drawable at its bounds, so without them the icon would have
            // no size.
            setBounds(0, 0, mIconSize, mIconSize)
        }

        // Builds part 1, an optional icon, then part 2; with a null icon the parts are joined with
        // no spacer and no image span.
        val setImageIconToText = { profileIcon: Drawable? ->
            val descriptionText =
                SpannableStringBuilder(textPart1)
            if (profileIcon != null) {
                descriptionText.append("  ?  ")
                val replacedSpan = ImageSpan(
                    profileIcon,
                    DynamicDrawableSpan.ALIGN_BASELINE
                )
                // Only the middle character of the spacer is replaced: if part 1 has 10
                // characters, the spacer fills indexes 10 to 14 and the image span covers 12 to
                // 13, leaving two spaces on each side.
                descriptionText.setSpan(
                    replacedSpan,
                    textPart1.length + 2,
                    textPart1.length + 3,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            // Added full text
            descriptionText.append(textPart2)

            descriptionText.setSpan(
                com.jalvetix.balance.util.FixedLineHeightSpan(mTextSizeDesc),
                0,
                descriptionText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            descriptionText
        }

        // Setting Text
        val imageUrl = PreferencesAccessor.getInstance().profileImageUrl().get()
        if (BalanceUtils.isOnboardingComplete() && imageUrl.isNotEmpty()) {
            // The load is asynchronous, and the suffix is appended to the stored URL unchanged.
            Picasso.get()
                .load("$imageUrl=s40")
                .into(object : Target {
                    // The text is only set in these callbacks, so the text view stays empty until
                    // the profile image arrives or fails.
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // Creating circular image
                        val dr: RoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this@FeatureOnboardingActivity.resources, bitmap)
                        // A radius of the full intrinsic height is at least half of it, so a
                        // square bitmap is drawn as a circle.
                        dr.setCornerRadius(dr.getIntrinsicHeight().toFloat())
                        dr.setBounds(0, 0, mIconSize, mIconSize)
                        val mResultText = findViewById<AppCompatTextView>(R.id.new_feature_text)
                        mResultText.text = setImageIconToText(dr)
                    }

                    // On failure the settings icon is used in its place.
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        val mResultText = findViewById<AppCompatTextView>(R.id.new_feature_text)
                        mResultText.text = setImageIconToText(settingsDrawable)

                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                    }
                }.also { profileImageTarget = it })
        } else {
            val mResultText = findViewById<AppCompatTextView>(R.id.new_feature_text)
            mResultText.text = setImageIconToText(settingsDrawable)
        }

    }

    /**
     * Stores the shown flag before finishing, so both exits leave the same state.
     */
    private fun markSeenAndFinish() {
        PreferencesAccessor.getInstance().featureOnboardingShown().set(true)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_onboarding)

        BalanceUtils.applyStatusBarColor(
            this@FeatureOnboardingActivity,
            ContextCompat.getColor(this@FeatureOnboardingActivity, R.color.grayed_out_color_primary_dark),
            true
        )
        // Runs after setContentView because setupFeatureText looks up the text view in the
        // inflated layout.
        setupFeatureText()

        // Added a common on click listener for buttons and initialization
        val okGotItButton = findViewById<AppCompatButton>(R.id.new_feature_got_it_button)
        ViewUtils.onClick(okGotItButton) { markSeenAndFinish() }
    }

    /**
     * Any touch that no child view consumes dismisses the screen the same way as the button, and
     * returning true marks the event as handled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        markSeenAndFinish()
        return true
    }
}
