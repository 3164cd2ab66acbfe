/*
 * Holds one vocabulary word with its phonetic text, image and audio names, plus many optional text
 * attributes and in-memory flags. The constructor sets the four given values and resets the other
 * text fields to empty strings and reviewed and completed to false. Word, phonetic, imageName and
 * audioName have only getters; every remaining attribute has a plain getter and setter with no
 * checks, so a setter may store null or any string. copy builds a partial duplicate, and
 * LearningDatabase.insertWordIfAbsent reads the word and topic to record progress.
 */
package app.topics;

import android.content.Context;


public final class
        WordItem {

    /**
     * The Context argument is neither stored nor used, which is why copy can pass null; the String
     * field named context is separate and starts empty.
     */
    public WordItem(Context context,
                    String Word,
                    String Phonetic,
                    String imageName,
                    String audioName
    ) {
        super();

        // Taken straight from the arguments and possibly null; with no setters, they keep these
        // values for the object's life.
        this.word = Word;
        this.phonetic = Phonetic;

        this.imageName = imageName;
        this.audioName = audioName;

        // A blank topic matters downstream: insertWordIfAbsent's '-' fallback trims it to an empty
        // string and records progress under that empty topic.
        this.topic = "";
        this.meaning = "";

        this.example = "";
        this.definition = "";
        this.synonym = "";

        this.answer = "";
        this.hint = "";

        this.note = "";
        this.usage = "";
        this.origin = "";
        this.category = "";
        this.level = "";
        this.tag = "";
        this.source = "";
        this.alternate = "";
        this.translation = "";
        this.memo = "";
        this.context = "";
        this.label = "";
        this.kind = "";
        this.region = "";
        this.formal = "";
        this.informal = "";
        this.slang = "";
        this.plural = "";
        this.variant = "";
        this.subject = "";
        this.theme = "";
        this.mood = "";
        this.usageNote = "";
        this.form = "";
        this.gloss = "";

        this.reviewed = false;
        this.completed = false;
    }


    /**
     * insertWordIfAbsent stores this trimmed and lower-cased with Locale.ROOT, so items that
     * differ only in letter case or surrounding spaces record progress as one word.
     */
    public final String getWord() {

        return this.word;
    }


    public final String getMeaning() {

        return this.meaning;
    }


    public final void setMeaning(String value) {

        this.meaning = value;
    }


    public final String getImageName() {

        return this.imageName;
    }


    public final String getPhonetic() {

        return this.phonetic;
    }


    public final String getAudioName() {

        return this.audioName;
    }


    /**
     * reviewed, completed, favorite and played live only on this object; LearningDatabase records
     * words by text, topic and game and never writes these flags.
     */
    public final boolean isReviewed() {

        return this.reviewed;
    }


    public final void setReviewed(boolean reviewed) {

        this.reviewed = reviewed;
    }


    public final boolean isCompleted() {

        return this.completed;
    }


    public final void setCompleted(boolean completed) {

        this.completed = completed;
    }


    public final String getTopic() {

        return this.topic;
    }


    /**
     * insertWordIfAbsent reads this only when its own topic argument is '-', and then trims and
     * lower-cases it, so ' Colors ' becomes 'colors'.
     */
    public final void setTopic(String value) {

        this.topic = value;
    }


    public final String getContext() {

        return this.context;
    }


    public final void setContext(String value) {

        this.context = value;
    }


    public final String getSource() {

        return this.source;
    }


    public final void setSource(String value) {

        this.source = value;
    }


    public final String getNote() {

        return this.note;
    }


    public final void setNote(String value) {

        this.note = value;
    }


    public final String getKind() {

        return this.kind;
    }


    public final void setKind(String value) {

        this.kind = value;
    }


    public final String getLabel() {

        return this.label;
    }


    public final void setLabel(String value) {

        this.label = value;
    }


    public final String getGloss() {

        return this.gloss;
    }


    public final void setGloss(String value) {

        this.gloss = value;
    }


    public final String getUsage() {

        return this.usage;
    }


    public final void setUsage(String value) {

        this.usage = value;
    }


    public final String getRegion() {

        return this.region;
    }


    public final void setRegion(String value) {

        this.region = value;
    }


    public final String getFormal() {

        return this.formal;
    }


    public final void setFormal(String value) {

        this.formal = value;
    }


    public final String getInformal() {

        return this.informal;
    }


    public final void setInformal(String value) {

        this.informal = value;
    }


    public final String getSlang() {

        return this.slang;
    }


    public final void setSlang(String value) {

        this.slang = value;
    }


    public final String getOrigin() {

        return this.origin;
    }


    public final void setOrigin(String value) {

        this.origin = value;
    }


    public final String getPlural() {

        return this.plural;
    }


    public final void setPlural(String value) {

        this.plural = value;
    }


    public final String getForm() {

        return this.form;
    }


    public final void setForm(String value) {

        this.form = value;
    }


    public final String getUsageNote() {

        return this.usageNote;
    }


    public final void setUsageNote(String value) {

        this.usageNote = value;
    }


    public final String getVariant() {

        return this.variant;
    }


    public final void setVariant(String value) {

        this.variant = value;
    }


    public final String getCategory() {

        return this.category;
    }


    public final void setCategory(String value) {

        this.category = value;
    }


    public final String getTheme() {

        return this.theme;
    }


    public final void setTheme(String value) {

        this.theme = value;
    }


    public final String getMood() {

        return this.mood;
    }


    public final void setMood(String value) {

        this.mood = value;
    }


    public final String getSubject() {

        return this.subject;
    }


    public final void setSubject(String value) {

        this.subject = value;
    }


    public final String getLevel() {

        return this.level;
    }


    public final void setLevel(String value) {

        this.level = value;
    }


    public final String getMemo() {

        return this.memo;
    }


    public final void setMemo(String value) {

        this.memo = value;
    }


    public final String getTranslation() {

        return this.translation;
    }


    public final void setTranslation(String value) {

        this.translation = value;
    }


    public final String getAnswer() {

        return this.answer;
    }


    public final void setAnswer(String value) {

        this.answer = value;
    }


    public final String getHint() {

        return this.hint;
    }


    public final void setHint(String hint) {

        this.hint = hint;
    }


    public final String getSynonym() {

        return this.synonym;
    }


    public final void setSynonym(String value) {

        this.synonym = value;
    }


    public final String getAlternate() {

        return this.alternate;
    }


    public final void setAlternate(String value) {

        this.alternate = value;
    }


    public final String getTag() {

        return this.tag;
    }


    public final void setTag(String value) {

        this.tag = value;
    }


    public final String getDefinition() {

        return this.definition;
    }


    public final void setDefinition(String value) {

        this.definition = value;
    }


    public final String getExample() {

        return this.example;
    }


    public final void setExample(String value) {

        this.example = value;
    }


    /**
     * copy carries favorite over but not reviewed, completed or played, so a copy of a finished
     * word starts unfinished.
     */
    public final boolean isFavorite() {

        return this.favorite;
    }


    public final void setFavorite(boolean value) {

        this.favorite = value;
    }


    // Copies only the word data plus favorite flag, meaning and subject.
    public final WordItem copy() {

        // The copy's topic is empty, so recording it through insertWordIfAbsent with a '-' topic
        // stores it under an empty topic rather than the original's.
        WordItem copy = new WordItem(null, this.word, this.phonetic, this.imageName, this.audioName);

        // Strings are shared by reference, which Java string immutability makes harmless; setting
        // the copy's meaning later leaves the original's unchanged.
        copy.favorite = this.favorite;
        copy.meaning = this.meaning;
        copy.subject = this.subject;

        return copy;
    }


    public final boolean isPlayed() {

        return this.played;
    }


    public final void setPlayed(boolean value) {

        this.played = value;
    }


    private String word;
    private String meaning;
    private String topic;
    private String imageName;
    private String phonetic;
    private String audioName;

    private boolean reviewed;
    private boolean completed;

    private String note;
    private String context;
    private String source;
    private String kind;

    private String label;
    private String gloss;
    private String usage;
    private String region;

    private String formal;
    private String informal;
    private String slang;
    private String origin;

    private String alternate;
    private String plural;
    private String form;
    private String variant;

    private String synonym;
    private String definition;
    private String example;

    private String category;
    private String theme;
    private String mood;
    private String subject;

    private String level;
    private String tag;
    private String memo;
    private String translation;
    private String answer;
    private String hint;
    private String usageNote;

    /**
     * Not assigned in the constructor, so both start false from Java's field default.
     */
    private boolean favorite;
    private boolean played;

}
