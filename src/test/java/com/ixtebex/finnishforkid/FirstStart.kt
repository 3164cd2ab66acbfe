package com.ixtebex.finnishforkid

import android.content.Context
import app.topics.LearningDatabase
import app.topics.initDatabase
import java.io.File

/** What the home screen does on first start: copies the bundled database into filesDir, and opens it. */
fun copyAndOpenDatabase(context: Context) {
    // Overwrites any earlier copy, so every test starts from the bundled database.
    context.assets.open("files/" + LearningDatabase.fileName()).use { input ->
        File(context.filesDir, LearningDatabase.fileName()).outputStream().use { input.copyTo(it) }
    }
    // Opened only after both streams are closed, so it reads the complete copy.
    initDatabase(context)
}
