/**
 * Text colours that are not part of the menu theme (UiStyles).
 */
class TextStyle {
    // tip text on the white bubble: dark body, white outline
    static final ColorSet LABEL = new ColorSet(2, UiStyles.whiteColor, UiStyles.textColor, UiStyles.shadowColor);
    // the stage title on the stage intro
    static final ColorSet TITLE = UiStyles.warningStyle;
}
