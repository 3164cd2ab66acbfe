/*
 * Checks the helper layer over the copied database. A topic's words are read from its bundled
 * file. A word saved under a topic and a key must be stored once, read back lowercased and counted
 * in that topic's progress.
 */
package com.ixtebex.finnishforkid

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.topics.AppUtils
import app.topics.Topic
import app.topics.getCourse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelperLayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun openDatabase() {
        copyAndOpenDatabase(context)
    }

    @Test
    fun topicFileIsReadWithItsLanguages() {
        // Every word read for Animals must have its text and subject filled in, and must carry the
        // topic name it was asked for.
        val words = AppUtils.getTopicWords(context, Topic.Animals.name)!!
        assertTrue(words.size >= 6)
        words.forEach {
            assertTrue(it.word.isNotEmpty())
            assertTrue(it.subject.isNotEmpty())
            assertEquals(Topic.Animals.name, it.topic)
        }
    }

    @Test
    fun savedWordIsReadBackAndCounted() {
        val word = AppUtils.getTopicWords(context, "Animals")!![0]
        val db = getCourse()!!
        // insertWordIfAbsent returns true for a new word and false for the same word, topic and
        // key a second time, so the progress count stays at 1.
        assertTrue(db.insertWordIfAbsent(word, "animals", "5"))
        assertFalse(db.insertWordIfAbsent(word, "animals", "5"))
        assertEquals(listOf(word.word.lowercase()), db.loadWords("animals", "5"))
        assertEquals(1, db.loadTopicProgress(context, 0)["animals"]!!.second)
    }
}
