import javax.microedition.lcdui.Image;

/**
 * One item of a MenuForm. Types: 0 a selectable line, 2 a line, 3 text, 4 a picture, 10 a button
 * that goes to its form. The label is read from MainCanvas.texts when painted, so a language pick
 * shows at once.
 */
public class MenuItem {
    public int type;
    public int action;
    /**
     * -1 means the item shows its own text.
     */
    public int labelId = -1;
    public int value;
    public int y;
    public int[] labelIds;
    public MenuForm form;
    public String text;
    public Image image;

    public MenuItem(int type, int labelId) {
        this.type = type;
        this.labelId = labelId;
    }

    public MenuItem(int type, int labelId, MenuForm form) {
        this(type, labelId);
        this.form = form;
    }

    /**
     * An item with states shows texts[labelIds[value]] after its label.
     */
    public MenuItem(int type, int[] labelIds, MenuForm form) {
        this.type = type;
        this.labelIds = labelIds;
        this.form = form;
    }

    public MenuItem(int type, String text, Image image) {
        this.type = type;
        this.text = text;
        this.image = image;
    }

    public String getText() {
        // An item made with labelIds alone keeps labelId at -1 and so returns text; its state
        // shows only once labelId is set.
        if(labelId < 0)
            return text;
        StringBuffer label = new StringBuffer(MainCanvas.texts[labelId]);
        if(labelIds != null)
            label.append(": ").append(MainCanvas.texts[labelIds[value]]);
        return label.toString();
    }

    public int getWidth() {
        // Measured with MainCanvas.font, not the form's own font.
        return image != null ? image.getWidth() : MainCanvas.font.stringWidth(getText());
    }

    public int getHeight() {
        return image != null ? image.getHeight() : MainCanvas.font.getHeight();
    }
}
