package app.topics

import android.graphics.Bitmap

/** One piece of a picture cut by VocabUtils.splitBitmap, and whether it has been put in place. */
class ImagePart(val id: Int, val bitmap: Bitmap, var placed: Boolean)
