/*
 * Holds one expression entry: its text, a sub-expression, an image name, an audio name and a
 * number, all passed to the constructor and read back through getters.
 */
package app.topics;


public final class
        ExpressionItem {

    public ExpressionItem(String expression,
                          String subExpression,
                          String imageName,
                          int number,
                          String audioName
    ) {
        super();

        this.expression = expression;
        this.subExpression = subExpression;

        this.imageName = imageName;
        this.number = number;
        this.audioName = audioName;

    }


    public final String getExpression() {

        return this.expression;
    }


    public final String getSubExpression() {

        return this.subExpression;
    }


    public final String getImageName() {

        return this.imageName;
    }


    public final String getAudioName() {

        return this.audioName;
    }


    /**
     * Only the constructor writes these fields and the class has no setters, so an item keeps the
     * values it was built with; number is stored but has no getter.
     */
    private String expression;
    private String subExpression;
    private String imageName;
    private int number;
    private String audioName;

}
