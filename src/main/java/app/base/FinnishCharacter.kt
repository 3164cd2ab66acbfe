package app.base

/** A letter of the Finnish alphabet, its label and an example word (data/finnish_characters.txt). */
class FinnishCharacter(val letter: String, val label: String, val word: String)
