package app.base

/** A country quiz question with its four answers, shuffled, and the right one. */
class CountryQuiz(val question: String, val answers: ArrayList<String>, val correctAnswer: String)
