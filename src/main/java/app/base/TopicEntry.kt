package app.base

/** A speaking topic of speaking.txt: its English title, id, group and translations. */
class TopicEntry(val english: String, val topicId: String, val group: String, val translations: Translations?)
