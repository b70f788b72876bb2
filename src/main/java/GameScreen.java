import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: a block falls from the top at a random column, the player moves the catcher along the
 * bottom while LEFT or RIGHT is held, each catch scores a point and the first miss ends the game.
 */
public class GameScreen {
    public static Graphics graphics;

    static final int BLOCK = 12;
    static final int CATCHER = 36;
    static final int FRAME = 50;

    private final Random random = new Random();
    int score;
    int blockX;
    int blockY;
    int catcherX;
    int move;
    boolean running;

    public void prepare() {
        score = 0;
        move = 0;
        // Centred: on a 176-pixel screen the catcher starts at (176 - 36) / 2 = 70.
        catcherX = (MainCanvas.screenWidth - CATCHER) / 2;
        drop();
    }

    private void drop() {
        // Whole columns only, so the block is never cut off: 176 / 12 gives 14 columns, x from 0
        // to 156, and 156 + 12 = 168 fits.
        blockX = random.nextInt(MainCanvas.screenWidth / BLOCK) * BLOCK;
        blockY = 0;
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
        // Clearing move keeps the catcher still after resuming until a key is pressed again.
        move = 0;
    }

    public void stop() {
        running = false;
    }

    public void keyPressed(int keyCode) {
        int action = MainCanvas.instance.getGameAction(keyCode);
        if(action == Canvas.LEFT)
            move = -4;
        else if(action == Canvas.RIGHT)
            move = 4;
    }

    public void keyReleased(int keyCode) {
        // Any key's release stops the catcher, not only LEFT's or RIGHT's.
        move = 0;
    }

    /**
     * One frame of the game: moves the catcher and the block, repaints, waits out the rest of the
     * frame. When the block reaches the catcher's line and misses it, the score goes into the
     * table, the High scores form is shown, and the game is over.
     */
    public boolean isFinished() {
        long frameStart = System.currentTimeMillis();
        if(running) {
            // Kept within 0 to width - CATCHER, e.g. 0 to 140 on a 176-pixel screen.
            catcherX = Math.max(0, Math.min(MainCanvas.screenWidth - CATCHER, catcherX + move));
            blockY += 4;
            if(blockY + BLOCK >= MainCanvas.screenHeight - BLOCK) {
                // The block misses if it lies wholly left or right of the catcher; only touching
                // an edge, e.g. blockX + 12 == catcherX, is a miss.
                if(blockX + BLOCK <= catcherX || blockX >= catcherX + CATCHER) {
                    running = false;
                    // The score goes in before the form is made, so the table it shows already
                    // holds this game.
                    addScore(score);
                    MainCanvas.instance.showForm(MainCanvas.instance.createForm(11, null));
                    return true;
                }
                score++;
                drop();
            }
        }
        MainCanvas.instance.requestRepaint();
        // Sleeps what is left of the 50 ms frame, about 20 frames a second, so the block falls
        // about 80 pixels a second; a frame that ran long gets no sleep.
        long rest = FRAME - (System.currentTimeMillis() - frameStart);
        if(rest > 0)
            try {
                Thread.sleep(rest);
            }
            catch(InterruptedException e) {
            }
        return false;
    }

    /**
     * Puts score into the table, highest first, moving lower scores and their names down; a
     * score that is not above the fifth is not kept.
     */
    static void addScore(int score) {
        int place = 5;
        // A score equal to one in the table goes below it, so a score equal to the fifth ends at
        // place 5 and is dropped.
        while(place > 0 && MainCanvas.scores[place - 1] < score)
            place--;
        if(place == 5)
            return;
        // Shifts from the bottom up so each entry is copied before it is overwritten; the old
        // fifth falls off.
        for(int i = 4; i > place; i--) {
            MainCanvas.scores[i] = MainCanvas.scores[i - 1];
            MainCanvas.names[i] = MainCanvas.names[i - 1];
        }
        MainCanvas.scores[place] = score;
        MainCanvas.names[place] = "";
    }

    public void paint() {
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xFFCC00);
        graphics.fillRect(blockX, blockY, BLOCK, BLOCK);
        graphics.setColor(0x4D996D);
        graphics.fillRect(catcherX, height - BLOCK, CATCHER, BLOCK / 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Integer.toString(score), width - 2, 0, Graphics.TOP | Graphics.RIGHT);
    }
}
