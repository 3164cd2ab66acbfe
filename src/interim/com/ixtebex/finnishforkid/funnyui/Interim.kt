package com.ixtebex.finnishforkid.funnyui

// Interim: the nested class that the helper layer (AppUtils.loadCourseList) names in a screen not yet
// in the build. This file goes when VocabMapForm comes into the build.

class VocabMapForm {
    class WordPair(
        val leftIndex: Int, val rightIndex: Int, val leftText: String,
        val rightText: String, val leftImage: String, val rightImage: String, var stars: Int,
        val leftSubtitle: String, val rightSubtitle: String, val translations: HashMap<String, String>
    )
}
