package app.base

/** A compound word with its picture and sound, and the parts it is built from. */
class CompoundWord(val word: String, val image: String, val audio: String, val parts: ArrayList<CompoundPart>)

/** One part of a compound word: its text, picture and sound. */
class CompoundPart(val text: String, val image: String, val audio: String)
