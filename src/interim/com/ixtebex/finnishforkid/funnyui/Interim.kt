package com.ixtebex.finnishforkid.funnyui

// Interim: the two nested classes that the helper layer (AppUtils.loadCourseList, LearningDatabase) names
// in screens not yet in the build. This file goes when StickersForm and VocabMapForm come into the build.

class VocabMapForm {
    class WordPair(
        val leftIndex: Int, val rightIndex: Int, val leftText: String,
        val rightText: String, val leftImage: String, val rightImage: String, var stars: Int,
        val leftSubtitle: String, val rightSubtitle: String, val translations: HashMap<String, String>
    )
}

class StickersForm {
    class StickerCountItem(val id: Int, var count: Int)

    class StickerNameItem(val stickerName: String, var count: Int)
}
