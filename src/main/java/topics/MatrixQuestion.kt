package topics

/**
 * One picture-matrix question: the four cells (image3 or image4 is the blank, as optionCount 3 or 4
 * says) and the three wrong options. Names carry their folder under images/.
 */
class MatrixQuestion(
    val image1: String,
    val image2: String,
    val image3: String,
    val image4: String,
    val option1: String,
    val option2: String,
    val option3: String,
    val optionCount: Int
)
