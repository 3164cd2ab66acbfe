package app.base

/** A language the app's interface can be shown in: the code UserPrefs stores and its label. */
class LanguageItem(val code: String, val label: String)
