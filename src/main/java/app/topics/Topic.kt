/*
 * Keeps the 66 word topics in one enum whose declaration order matters: 51 topics of code 0, then
 * 9 of code 1, then 6 of code 2. Ordinals 0–50, 51–59 and 60–65 therefore each cover one code.
 * Each constant stores only two names, and title, label, subtitle and the per-language name
 * methods all derive their strings from those two fields.
 */
package app.topics

import java.util.Locale

/**
 * The word topics. Code 0 is the topic grid, 1 the lessons of More topics, 2 the rest, which the
 * random picks leave out (Alphabet aside, they have no word list); the topics of one code stand
 * together, as LearningDatabase.loadTopicProgress reads them in one run. Each topic has its English
 * and Finnish name; the other languages fall back to English.
 */
enum class Topic(val code: Int, private val english: String, private val finnish: String) {
    /**
     * Within code 0 the constants run in alphabetical order of their enum names, not of their
     * English labels; inserting one shifts the ordinal of every constant after it.
     */
    AmusementPark(0, "Amusement Park", "Huvipuisto"),
    Animals(0, "Animals", "Eläimet"),
    Appliances(0, "Appliances", "Kodinkoneet"),
    Bathroom(0, "Bathroom", "Kylpyhuone"),
    BodyParts(0, "Body Parts", "Ruumiinosat"),
    Camping(0, "Camping", "Retkeily"),
    ChildrenBedroom(0, "Children's Bedroom", "Lastenhuone"),
    Christmas(0, "Christmas", "Joulu"),
    CleaningSupplies(0, "Cleaning Supplies", "Siivousvälineet"),
    ClothesAndAccessories(0, "Clothes and Accessories", "Vaatteet ja asusteet"),
    Colors(0, "Colors", "Värit"),
    Containers(0, "Containers", "Säiliöt"),
    DaysOfWeek(0, "Days of the Week", "Viikonpäivät"),
    Drinks(0, "Drinks", "Juomat"),
    Easter(0, "Easter", "Pääsiäinen"),
    Emotions(0, "Emotions", "Tunteet"),
    Family(0, "Family", "Perhe"),
    Flags(0, "Flags", "Liput"),
    Flowers(0, "Flowers", "Kukat"),
    Food(0, "Food", "Ruoka"),
    Fruits(0, "Fruits", "Hedelmät"),
    Graduation(0, "Graduation", "Valmistujaiset"),
    Halloween(0, "Halloween", "Halloween"),
    Health(0, "Health", "Terveys"),
    Insects(0, "Insects", "Hyönteiset"),
    Kitchen(0, "Kitchen", "Keittiö"),
    /**
     * The enum name and the label differ here: subtitle gives landform, so the sound is
     * audio/landform.mp3, while lists sort and search by Landforms.
     */
    Landform(0, "Landforms", "Pinnanmuodot"),
    LivingRoom(0, "Living Room", "Olohuone"),
    Medicine(0, "Medicine", "Lääkkeet"),
    Months(0, "Months", "Kuukaudet"),
    MusicalInstruments(0, "Musical Instruments", "Soittimet"),
    Nature(0, "Nature", "Luonto"),
    Numbers(0, "Numbers", "Numerot"),
    Occupations(0, "Occupations", "Ammatit"),
    Places(0, "Places", "Paikat"),
    Plants(0, "Plants", "Kasvit"),
    School(0, "School", "Koulu"),
    SeaAnimals(0, "Sea Animals", "Meren eläimet"),
    Shapes(0, "Shapes", "Muodot"),
    Shops(0, "Shops", "Kaupat"),
    SpecialEvents(0, "Special Events", "Juhlat"),
    /**
     * Likewise subtitle is sport while the label is Sports.
     */
    Sport(0, "Sports", "Urheilu"),
    Stationery(0, "Stationery", "Toimistotarvikkeet"),
    Technology(0, "Technology", "Teknologia"),
    Tools(0, "Tools", "Työkalut"),
    Toys(0, "Toys", "Lelut"),
    Transport(0, "Transport", "Kulkuneuvot"),
    Vegetables(0, "Vegetables", "Vihannekset"),
    Verbs(0, "Verbs", "Verbit"),
    Weather(0, "Weather", "Sää"),
    Winter(0, "Winter", "Talvi"),
    /**
     * First topic of code 1, at ordinal 51; the nine code 1 topics must stay in one unbroken run
     * after code 0.
     */
    AncientEgypt(1, "Ancient Egypt", "Muinainen Egypti"),
    AncientGreece(1, "Ancient Greece", "Muinainen Kreikka"),
    DailyRoutines(1, "Daily Routines", "Päivittäiset rutiinit"),
    FairyTales(1, "Fairy Tales", "Sadut"),
    HealthyBreakfast(1, "Healthy Breakfast", "Terveellinen aamiainen"),
    /**
     * Sorted by label this falls under F (Famous Landmarks), not under L like its enum name.
     */
    Landmarks(1, "Famous Landmarks", "Nähtävyydet"),
    PartsOfHorse(1, "Parts of a Horse", "Hevosen osat"),
    SolarSystem(1, "Solar System", "Aurinkokunta"),
    SummerTime(1, "Summer Time", "Kesä"),
    /**
     * First of the six code 2 topics, at ordinal 60; the semicolon after Countries ends the
     * constant list.
     */
    Alphabet(2, "Alphabet", "Aakkoset"),
    PairOfPictures(2, "Pair of Pictures", "Kuvaparit"),
    PluralNouns(2, "Plural Nouns", "Monikko"),
    CompoundWords(2, "Compound Words", "Yhdyssanat"),
    Sentences(2, "Sentences", "Lauseet"),
    Countries(2, "Countries", "Maat");

    /** The Finnish name, shown as the title. */
    val title: String get() = finnish

    /** The name of the topic's sound, audio/<subtitle>.mp3. */
    val subtitle: String get() = name.lowercase(Locale.ROOT)
    fun subtitle(): String = subtitle

    /** The English name, which lists are sorted and searched by. */
    val label: String get() = english

    /**
     * Only englishName and finnishName read their own field. Each other name method from here to
     * the end returns the English name, so swedishName for Family is Family.
     */
    fun englishName(): String = english
    fun finnishName(): String = finnish
    fun swedishName(): String = english
    fun norwegianName(): String = english
    fun danishName(): String = english
    fun germanName(): String = english
    fun hungarianName(): String = english
    fun arabicName(): String = english
    fun hindiName(): String = english
    fun ukrainianName(): String = english
    fun spanishName(): String = english
    fun frenchName(): String = english
    fun italianName(): String = english
    fun turkishName(): String = english
    fun romanianName(): String = english
    fun portugueseName(): String = english
    fun polishName(): String = english
    fun thaiName(): String = english
    fun indonesianName(): String = english
    fun vietnameseName(): String = english
    fun malayName(): String = english
    fun bengaliName(): String = english
    fun hebrewName(): String = english
    fun dutchName(): String = english
    fun russianName(): String = english
    fun czechName(): String = english
    fun greekName(): String = english
    fun japaneseName(): String = english
    fun koreanName(): String = english
    fun simplifiedChineseName(): String = english
    fun traditionalChineseName(): String = english
}
