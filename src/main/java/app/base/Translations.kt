package app.base

/** A speaking topic's title (speaking.txt) or phrase (speaking/<topicId>.txt) in each language the file holds. */
class Translations {
    /**
     * Every language starts as an empty string, so one the file does not give is never null and
     * can be read without a check.
     */
    var english = ""
    var spanish = ""
    var french = ""
    var portuguese = ""
    var german = ""
    var arabic = ""
    var turkish = ""
    var vietnamese = ""
    var hindi = ""
    var italian = ""
    var dutch = ""
    var indonesian = ""
    var japanese = ""
    var russian = ""
    var korean = ""
    var swedish = ""
    var finnish = ""
    var romanian = ""
    var thai = ""
    var bengali = ""
    var malay = ""
    var norwegian = ""
    var czech = ""
    var greek = ""
    var danish = ""
    var ukrainian = ""
    var hungarian = ""
    var polish = ""
    var chinese = ""
}

/** The phrase screen's name for the same holder. */
typealias PhraseTranslation = Translations
