// Stand-in for androidx.emoji 1.x's EmojiTextView and EmojiButton (no registry serves androidx.emoji
// or emoji2-views): own code that hands on to the served emoji2 EmojiTextViewHelper, so the views
// show EmojiCompat's emoji once it is set up. Inflated from layouts.
package androidx.emoji.widget

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji2.viewsintegration.EmojiTextViewHelper

class EmojiTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    // TextView's constructor already sets filters, before this class's fields are set up
    private var helper: EmojiTextViewHelper? = null

    private fun emojiHelper() = helper ?: EmojiTextViewHelper(this).also { helper = it }

    init {
        emojiHelper().updateTransformationMethod()
    }

    override fun setFilters(filters: Array<InputFilter>) = super.setFilters(emojiHelper().getFilters(filters))
}

class EmojiButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    // TextView's constructor already sets filters, before this class's fields are set up
    private var helper: EmojiTextViewHelper? = null

    private fun emojiHelper() = helper ?: EmojiTextViewHelper(this).also { helper = it }

    init {
        emojiHelper().updateTransformationMethod()
    }

    override fun setFilters(filters: Array<InputFilter>) = super.setFilters(emojiHelper().getFilters(filters))
}
