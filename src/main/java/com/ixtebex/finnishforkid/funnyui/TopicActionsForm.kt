package com.ixtebex.finnishforkid.funnyui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import app.base.BaseActivity
import app.topics.Topic
import app.topics.getCourse
import com.ixtebex.finnishforkid.R

/**
 * A topic's game menu, started with the extra "Topic" (an enum name or a premium id such as
 * "topic_prehistory"): one button a screen, each starting its screen with the topic and the other
 * extras that screen reads, and the topic's bookmark.
 */
class TopicActionsForm : BaseActivity(), View.OnClickListener {

    /**
     * Maps each button id to the screen it starts; onClick starts whatever class is listed here.
     * onCreate sets a listener on every key, so each id must exist in topic_actions_form.
     */
    private val screens = mapOf(
        R.id.btnGameEasy to GameEasyForm::class.java,
        R.id.btnMatchGame to MatchGameForm::class.java,
        R.id.btnWordBalloon to WordBalloonForm::class.java,
        R.id.btnHangman to HangmanForm::class.java,
        R.id.btnWordGame to WordGameForm::class.java,
        R.id.btnVocabQuiz to VocabQuizForm::class.java,
        R.id.btnWordTranslationQuiz to WordTranslationQuizForm::class.java,
        R.id.btnOddOneOut to OddOneOutForm::class.java,
        R.id.btnWordMatching to WordMatchingForm::class.java,
        R.id.btnDictation to DictationForm::class.java,
        R.id.btnObjectList to ObjectListForm::class.java,
        R.id.btnPuzzleGame to PuzzleGameForm::class.java,
        R.id.btnMatchTheHalves to MatchTheHalvesForm::class.java,
        R.id.btnPictureMemory to PictureMemoryForm::class.java,
        R.id.btnMatchGameNew to MatchGameNewForm::class.java,
        R.id.btnShuffledWord to ShuffledWordForm::class.java,
        R.id.btnWordGameNew to WordGameNewForm::class.java,
        R.id.btnPicturePick to PicturePickForm::class.java
    )

    private var topic = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.topic_actions_form)
        // The extra is required: a missing one throws here, before any button is wired.
        topic = intent.getStringExtra("Topic")!!
        for (id in screens.keys) findViewById<View>(id).setOnClickListener(this)
        // Word and picture and the bookmarks (loadBookmarks) take only the Topic enum's names
        if (Topic.entries.none { it.name == topic }) for (id in listOf(R.id.btnWordGame, R.id.btnBookmark)) findViewById<View>(id).visibility = View.GONE
        val bookmark = findViewById<ImageButton>(R.id.btnBookmark)
        // Redrawn after every toggle. With no course (getCourse() null), the bookmark shows off
        // and a tap changes nothing.
        fun showBookmark() = bookmark.setImageResource(if (getCourse()?.isBookmarked(topic) == true) R.drawable.bookmark_on else R.drawable.bookmark_off)
        bookmark.setOnClickListener { getCourse()?.setBookmark(topic, getCourse()?.isBookmarked(topic) != true); showBookmark() }
        showBookmark()
    }

    override fun onClick(v: View) {
        // An id that is not in screens returns without starting anything.
        val intent = Intent(this, screens[v.id] ?: return).putExtra("Topic", topic)
        when (v.id) {
            // the balloon game is written for 1 and 2 hidden letters
            R.id.btnWordBalloon -> intent.putExtra("poscount", 1)
            // These three games are each sent six words.
            R.id.btnWordMatching, R.id.btnPictureMemory, R.id.btnMatchGameNew -> intent.putExtra("words_count", 6)
        }
        startActivity(intent)
    }
}
