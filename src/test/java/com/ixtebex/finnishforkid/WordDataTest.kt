/*
 * Checks the word data the games read from assets. Every listed topic and every vocabulary course
 * must load at least six words, and each word needs word, phonetic, subject and meaning text plus
 * a picture and a sound that open as assets. checkWords holds the checks for a single word list
 * and puts the list's name in each failure message, and asset tells whether a path opens. The
 * course test also checks that the pair list names courses 1 to 80.
 */
package com.ixtebex.finnishforkid

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.topics.AppUtils
import app.topics.Topic
import app.topics.WordItem
import app.topics.loadVocabCourse
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The word lists of the topics and the vocabulary course, with their pictures and sounds. */
@RunWith(RobolectricTestRunner::class)
class WordDataTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Opens the path and closes it at once; an IOException, as for a missing file, gives false,
     * and any other exception fails the test.
     */
    private fun asset(path: String) = try {
        context.assets.open(path).close(); true
    } catch (e: IOException) {
        false
    }

    private fun checkWords(list: String, words: List<WordItem>) {
        assertTrue("$list has ${words.size} words", words.size >= 6)
        for (w in words) {
            assertTrue("$list: English of '${w.word}'", w.word.isNotBlank() && w.phonetic.isNotBlank())
            assertTrue("$list: Finnish (fi) and meaning (pl) of '${w.word}'", w.subject.isNotBlank() && w.meaning.isNotBlank())
            // The image name is used as it is, but the audio name is lowercased before the file is
            // looked up.
            assertTrue("$list: picture ${w.imageName}", asset("images/vocab/${w.imageName}.png"))
            assertTrue("$list: sound ${w.audioName}", asset("audio/${w.audioName.lowercase()}.mp3"))
        }
    }

    @Test
    fun everyTopicLoadsItsWords() {
        // PairOfPictures is a picture game without a word file (topicFileName gives ""), so it is left out.
        val topics = Topic.values().map { it.name }.filter { AppUtils.topicFileName(it).isNotEmpty() } +
            listOf("topic_street_food", "topic_japan", "topic_prehistory", "topic_football")
        // The !! fails the test with an exception if a topic gives null instead of a list.
        for (topic in topics) checkWords(topic, AppUtils.getTopicWords(context, topic)!!)
    }

    @Test
    fun numbersKeepTheirOrderOtherTopicsAreSorted() {
        // Numbers start with "one", while the Colors words must already be in the String sort
        // order.
        assertEquals("one", AppUtils.getTopicWords(context, "Numbers")!![0].word)
        val colors = AppUtils.getTopicWords(context, "Colors")!!.map { it.word }
        assertEquals(colors.sorted(), colors)
    }

    @Test
    fun everyCourseLoadsItsWords() {
        val pairs = AppUtils.loadCourseList(context)
        val ids = pairs.flatMap { listOf(it.leftIndex, it.rightIndex) }
        // Read as left, right, left, right, the ids must run 1 to 80, so pair k has left 2k−1 and
        // right 2k, making 40 pairs.
        assertEquals((1..80).toList(), ids)
        for (p in pairs) {
            // The !! fails the test if a pair has no l_fi or r_fi entry.
            assertTrue(p.translations["l_fi"]!!.isNotBlank() && p.translations["r_fi"]!!.isNotBlank())
            assertTrue(asset("images/vocab/${p.leftImage}.png") && asset("images/vocab/${p.rightImage}.png"))
        }
        for (id in ids) checkWords("course $id", loadVocabCourse(context, id))
    }
}
