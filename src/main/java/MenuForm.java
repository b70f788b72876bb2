/*
 * Holds a page's items in a growing array, gives text items their rows and turns keys into
 * selection moves, scrolling, value changes or presses. Callers add items, then call layout to set
 * each text item's y, then activate; paint draws each item at its y less scroll. Presses end in
 * canvas.handleAction, and a button with a form then shows that form.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu screen: a title, lines, text and pictures, and the soft-key items at the bottom. One of
 * the selectable items (type 0) is selected; a page with none scrolls instead.
 */
public class MenuForm {
    public static MainCanvas canvas;

    public int id;
    public int flags;
    public int anchor = Graphics.TOP | Graphics.LEFT;
    public int top = 4;
    public int lineHeight;
    public MenuItem leftItem;
    public MenuItem rightItem;

    private final int width;
    private final int height;
    private final Font font;
    private final MenuItem title;
    /**
     * Replaced by a longer copy on every add, so an array taken earlier misses later items.
     */
    MenuItem[] items = new MenuItem[0];
    /**
     * Count of pictures, the divisor that spreads them across the width.
     */
    private int pictures;
    /**
     * Index into items, or -1 while nothing is selectable or before activate.
     */
    private int selected = -1;
    private int scroll;
    /**
     * Set by layout to the y just below the last text row.
     */
    private int pageHeight;

    public MenuForm(int width, int height, Font font, MenuItem title) {
        this.width = width;
        this.height = height;
        this.font = font;
        this.title = title;
        lineHeight = font.getHeight();
    }

    public void addItem(MenuItem item, int action) {
        item.action = action;
        add(item);
    }

    /**
     * With wrap, the text is broken at spaces into lines that fit the width.
     */
    public void addText(int type, String text, boolean wrap) {
        // Each pass splits off the longest part before a space that fits in width less 8: if "aa
        // bb cc" is too wide and "aa bb" fits, "aa bb" is added and "cc" goes round again.
        while(wrap && font.stringWidth(text) > width - 8) {
            int end = text.lastIndexOf(' ');
            while(end > 0 && font.stringWidth(text.substring(0, end)) > width - 8)
                end = text.lastIndexOf(' ', end - 1);
            // With no fitting space the rest is added whole and the loop ends.
            if(end <= 0)
                break;
            add(new MenuItem(type, text.substring(0, end), null));
            text = text.substring(end + 1);
        }
        add(new MenuItem(type, text, null));
    }

    /**
     * Shows texts[labelId], or text when labelId is -1.
     */
    public void addLine(int type, int labelId, String text) {
        MenuItem line = new MenuItem(type, text, null);
        line.labelId = labelId;
        add(line);
    }

    /**
     * Pictures stand side by side in one row, at the y their caller sets; the third argument is
     * false at the only caller.
     */
    public MenuItem addImage(int type, Image image, boolean ownLine) {
        MenuItem picture = new MenuItem(type, null, image);
        add(picture);
        pictures++;
        return picture;
    }

    private void add(MenuItem item) {
        MenuItem grown[] = new MenuItem[items.length + 1];
        System.arraycopy(items, 0, grown, 0, items.length);
        grown[items.length] = item;
        items = grown;
    }

    public void layout() {
        // A title takes the first row, so text starts one line lower.
        int y = top + (title != null ? lineHeight : 0);
        for(int i = 0; i < items.length; i++)
            if(items[i].image == null) {
                items[i].y = y;
                y += lineHeight;
            }
        pageHeight = y;
    }

    public void activate() {
        scroll = 0;
        // From -1 the search checks item 0 first, so the earliest selectable item wins.
        selected = next(-1, 1);
    }

    /**
     * The selectable item after from in the direction of step, wrapping at the ends; -1 if none.
     */
    private int next(int from, int step) {
        for(int i = 1; i <= items.length; i++) {
            // The double remainder keeps k in range when from + step * i is negative: from 0, step
            // -1, five items gives (-1 % 5 + 5) % 5 = 4. From itself is checked last.
            int k = ((from + step * i) % items.length + items.length) % items.length;
            if(items[k].type == 0)
                return k;
        }
        return -1;
    }

    public void handleKey(int key) {
        int action = canvas.getGameAction(key);
        MenuItem item = selected < 0 ? null : items[selected];
        boolean sideways = action == Canvas.LEFT || action == Canvas.RIGHT;
        boolean fire = action == Canvas.FIRE || key == Canvas.KEY_NUM5;
        if(key == -12)
            press(leftItem);
        else if(key == -13)
            press(rightItem);
        else if(item != null && item.labelIds != null && (sideways || fire)) {
            // LEFT adds length - 1, one step back modulo length: with 3 states, value 0 goes to 2;
            // RIGHT and fire step forward. The item is then pressed so the canvas sees the new
            // value.
            item.value = (item.value + (action == Canvas.LEFT ? item.labelIds.length - 1 : 1))
                    % item.labelIds.length;
            press(item);
        } else if(fire)
            press(item);
        else if(action == Canvas.UP || action == Canvas.DOWN || sideways && item != null && item.image != null) {
            // Sideways arrows move the selection only from a picture. With nothing selected the
            // page scrolls a line, held between 0 and pageHeight - height + lineHeight: 200, 160
            // and 16 give 56; a shorter page stays at 0.
            int step = action == Canvas.UP || action == Canvas.LEFT ? -1 : 1;
            if(item != null)
                selected = next(selected, step);
            else
                scroll = Math.max(0, Math.min(scroll + step * lineHeight, pageHeight - height + lineHeight));
        }
    }

    /**
     * A soft-key item with no action of its own stands for the selected item.
     */
    private void press(MenuItem item) {
        // A button (type 10) is never swapped, so it reaches its form even with action 0.
        if(item != null && item.action == 0 && item.type != 10)
            item = selected < 0 ? null : items[selected];
        if(item == null)
            return;
        canvas.handleAction(item, this);
        if(item.type == 10 && item.form != null)
            canvas.showForm(item.form);
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if(title != null)
            g.drawString(title.getText(), width / 2, 0, Graphics.HCENTER | Graphics.TOP);
        // Items stop one line above the bottom, leaving that row to the soft-key items drawn after
        // the clip widens.
        g.setClip(0, 0, width, height - lineHeight);
        if(selected >= 0)
            canvas.paintSelection(g, 0, this, items[selected], items[selected].image != null);
        int picture = 0;
        for(int i = 0; i < items.length; i++) {
            MenuItem item = items[i];
            // Picture k of n is centred at width * (2k + 1) / (2n): width 240 with two pictures
            // puts centres at 60 and 180. Text is centred only for the HCENTER | TOP anchor, else
            // starts at 4.
            int x = item.image != null ? width * (2 * picture++ + 1) / (2 * pictures) - item.getWidth() / 2
                    : anchor == (Graphics.HCENTER | Graphics.TOP) ? (width - item.getWidth()) / 2 : 4;
            x += canvas.getItemOffset(item);
            int y = item.y - scroll;
            if(i == selected) {
                // A yellow frame 2 px left of and 1 px above the item, with white restored for the
                // drawing that follows.
                g.setColor(0xFFCC00);
                g.drawRect(x - 2, y - 1, item.getWidth() + 3, item.getHeight() + 1);
                g.setColor(0xFFFFFF);
            }
            draw(g, item, x, y);
        }
        g.setClip(0, 0, width, height);
        if(leftItem != null)
            draw(g, leftItem, 2, height - leftItem.getHeight());
        if(rightItem != null)
            draw(g, rightItem, width - 2 - rightItem.getWidth(), height - rightItem.getHeight());
    }

    private void draw(Graphics g, MenuItem item, int x, int y) {
        if(item.image != null)
            g.drawImage(item.image, x, y, Graphics.TOP | Graphics.LEFT);
        else
            g.drawString(item.getText(), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
