// Stand-in for androidx.emoji 1.x's EmojiCompat (no registry serves androidx.emoji): own code that
// hands on to the served emoji2 EmojiCompat.
package androidx.emoji.text

import android.content.Context
import androidx.core.provider.FontRequest

class EmojiCompat private constructor() {

    abstract class Config(internal val emoji2Config: androidx.emoji2.text.EmojiCompat.Config) {
        fun registerInitCallback(initCallback: InitCallback) = apply { emoji2Config.registerInitCallback(initCallback.emoji2Callback) }
    }

    abstract class InitCallback {
        open fun onInitialized() {}

        open fun onFailed(throwable: Throwable?) {}

        internal val emoji2Callback = object : androidx.emoji2.text.EmojiCompat.InitCallback() {
            override fun onInitialized() = this@InitCallback.onInitialized()

            override fun onFailed(throwable: Throwable?) = this@InitCallback.onFailed(throwable)
        }
    }

    companion object {
        @JvmStatic
        fun init(config: Config) {
            androidx.emoji2.text.EmojiCompat.init(config.emoji2Config)
        }
    }
}

/**
 * Loads the emoji font from a downloadable-font provider, through emoji2.
 */
class FontRequestEmojiCompatConfig(context: Context, request: FontRequest) :
    EmojiCompat.Config(androidx.emoji2.text.FontRequestEmojiCompatConfig(context, request))
