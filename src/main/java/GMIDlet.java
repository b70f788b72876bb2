import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    public static Graphics graphics;

    public static MainCanvas canvas;

    /**
     * Runs once: later calls, after a pause, find the canvas and its loop already there.
     */
    protected void startApp() {
        if(MainCanvas.midlet == this)
            return;
        canvas = new MainCanvas(this);
        canvas.setFullScreenMode(true);
        canvas.loadBackground();
        canvas.runLoop();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only marks the loop to end; the loop itself closes the sound and destroys the MIDlet.
        exit();
    }

    /**
     * Ends the canvas's loop, which then stops the sound and destroys the MIDlet.
     */
    public void exit() {
        canvas.phase = -1;
    }

    /**
     * A length of -1 reads the image's byte length from the stream first, as a short.
     */
    public static Image readImage(DataInputStream in, int length) throws IOException {
        if(length < 0)
            length = in.readShort();
        byte data[] = new byte[length];
        // readFully blocks until all length bytes arrive, or throws EOFException if the stream
        // ends first.
        in.readFully(data);
        return Image.createImage(data, 0, length);
    }
}
