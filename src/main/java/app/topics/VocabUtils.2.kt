package app.topics

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

object VocabUtils {

    private var flag = false
    private val enterTechnique = Techniques.BounceInRight
    private val exitTechnique = Techniques.SlideOutLeft

    /**
     * Every loader reads the same topic file and returns the type the caller asks for, so the file
     * must match the type requested.
     */
    fun loadTopicVocab(pActivity: Context, topic: String): ArrayList<VocabItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun isFeaturedTopic(topic: String): Boolean {
        return when (topic) {
            "topic_street_food",
            "topic_football",
            "topic_japan",
            "topic_prehistory" -> true
            else -> false
        }
    }

    fun splitBitmap(bitmap: Bitmap, pieceCount: Int): ArrayList<ImagePart> {
        val parts = ArrayList<ImagePart>()
        var partId = 0

        try {
            val width = bitmap.width
            // Integer division drops the remainder, so a width of 301 split three ways leaves the
            // rightmost column of pixels out of every piece.
            val pieceWidth = width / pieceCount
            // Pieces are square, so the bitmap must be at least as tall as it is wide; with width
            // 300 and pieceCount 3, each piece is 100x100 and rows start at y = 0, 100 and 200.
            val pieceHeight = width / pieceCount // Pieces are square: both sides come from the width

            var y = 0

            for (row in 0 until pieceCount) {
                var x = 0
                for (col in 0 until pieceCount) {
                    val piece = Bitmap.createBitmap(bitmap, x, y, pieceWidth, pieceHeight)
                    parts.add(ImagePart(partId, piece, false))
                    // Ids run row by row from the top-left, so with pieceCount 3 the piece at row
                    // 1, column 2 gets id 5.
                    partId++
                    x += pieceWidth
                }
                y += pieceHeight
            }
        } catch (e: Exception) {
            // Any failure inside the loop, such as pieceCount of zero or a piece running past the
            // bitmap's height, is rethrown as this one generic exception and the cause is dropped.
            throw Exception("split error")
        }

        return parts
    }

    fun loadTopicWords4(pActivity: Context, topic: String): ArrayList<EntityWords4> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun loadTopicWordList(pActivity: Context, topic: String): ArrayList<String> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    @Throws(Exception::class)
    fun loadVocabImage(context: Context, imageName: String): Bitmap {
        val assets = context.assets
        return try {
            val inputStream = assets.open("images/vocab/$imageName.png")
            // decodeStream returns null for data it cannot decode, and that case is reported the
            // same way as a missing asset.
            BitmapFactory.decodeStream(inputStream) ?: throw Exception("Image not exists")
        } catch (e: Exception) {
            throw Exception("Image not exists")
        }
    }

    fun splitWords(str: String): Array<String> {
        val split = str.split("\\s+".toRegex())

        return if (split.isNotEmpty()) {
            // Regex splitting keeps a leading empty string when the input starts with whitespace,
            // and can keep trailing empties, so only the trailing ones are trimmed here; blank
            // input yields an empty array.
            val lastNonEmptyIndex = split.indexOfLast { it.isNotEmpty() }
            split.subList(0, lastNonEmptyIndex + 1).toTypedArray()
        } else {
            emptyArray()
        }
    }

    fun loadTopicEntries4(pActivity: Context, topic: String): ArrayList<TopicEntity4> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun loadTopicItems6(pActivity: Context, topic: String): ArrayList<EntityWords6> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun loadImageFromUrl(context: Context, imageUrl: String, onComplete: (Bitmap?) -> Unit) {
        val glideUrl = GlideUrl(
            imageUrl,
            LazyHeaders.Builder()
                .addHeader("User-Agent", "Mozilla/5.0")
                .build()
        )

        Glide.with(context)
            .asBitmap()
            .load(glideUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    onComplete(resource)
                }

                // Also fires when Glide clears or recycles the target, so callers can get a null
                // after a successful bitmap and must not keep using the earlier one.
                override fun onLoadCleared(placeholder: Drawable?) {
                    onComplete(null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    onComplete(null)
                }
            })
    }

    fun String.htmlToSpanned(): Spanned {
        // The flag-free fromHtml overload is deprecated from API 24, and FROM_HTML_MODE_LEGACY
        // reproduces its behaviour.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(this)
        }
    }

    fun loadTopicCards4(pActivity: Context, topic: String): ArrayList<CardEntity> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun loadTopicTiles(pActivity: Context, topic: String): ArrayList<TileEntity> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    /**
     * Plays Tada animation
     */
    fun playTadaAnimation(view: View) {
        try {
            YoYo.with(Techniques.Tada)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(1000)
                .duration(600)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Restarting in the end callback makes the Tada loop for as long as the view
                    // lives, despite repeat(0).
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            animation.start()
                        } catch (e: Exception) {
                            // Ignore exceptions in animation completion
                        }
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(view)
        } catch (e: Exception) {
            // Ignore animation initialization errors
        }
    }

    fun spannedFromHtml(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(text)
    }
}
