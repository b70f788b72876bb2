/*
 * Runs a MIDP game's front end: menus, the game session, language texts and saved settings. On its
 * first call, run() makes this canvas current and starts a worker thread that re-enters run(). The
 * worker loads languages, the saved record and texts, builds the menu forms, then ticks about
 * every 70 ms, handing queued keys to the active MenuForm and repainting. Phases 4 and 5 hand
 * control to a GameScreen until it finishes, the canvas is hidden, or key -13 arrives. The event
 * thread stores keys in pendingKey for the worker, except in state 1, where it sends them straight
 * to the game screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; loadTexts reaches getClass and patchTexts through it, so texts
     * cannot load before a MainCanvas exists.
     */
    public static MainCanvas instance = null;

    public final Display display;

    /**
     * Refreshed on every paint that is not skipped, and copied into GMIDlet.graphics and
     * GameScreen.graphics so they draw with the same context.
     */
    public static Graphics graphics;

    /**
     * Created by action 12 and cleared by action 6 or when the screen reports it is finished; null
     * means no game session.
     */
    public static GameScreen currentScreen;

    public Image background;

    public int backgroundColor;

    /**
     * Appended to "/br" to name the splash resource, so index 2 loads "/br2".
     */
    public byte imageIndex;

    public static Font font;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Selects what paint draws: -3 the splash, -1 a call to onExit, 1 the game screen, any other
     * value the active form. It stays -3 until setRunning.
     */
    public int state = -3;
    public static GMIDlet midlet;

    /**
     * Step of the run() state machine: 1 on the calling thread, 2 startup on the worker, 3 menu
     * ticks, 4 game preparation, 5 game loop; -1 ends the loop.
     */
    public int phase = 1;
    public static Thread thread;
    /**
     * Zero while hidden; syncFrame blocks until showNotify makes it positive again.
     */
    public long shownAt;
    public long hiddenAt;
    /**
     * Time at which the menu tick plays sound 0; Long.MAX_VALUE means no sound is scheduled.
     */
    public long nextTimeoutAt = Long.MAX_VALUE;
    private final Object paintLock = new Object();
    /**
     * In this class it is only used for timed waits: the tick pause and syncFrame's polling.
     */
    private final Object tickLock = new Object();
    public static int counter;
    public MenuForm activeForm;
    public MenuForm mainForm;
    public MenuForm settingsForm;
    /**
     * Low two bits of flags as loaded from the record. Action 21 restores this mode, or uses 2
     * when it is zero.
     */
    public static int savedMode;
    /**
     * Bits 0 and 1 hold the sound mode set through setMode(3, ...). It is saved as the record's
     * first byte and replaced by loadRecord.
     */
    public static byte flags;
    public static String[] texts;
    /**
     * Counts the languages whose text resource opened; loadLanguages packs their codes at the
     * front of langCodes.
     */
    public static byte validLangCount;
    public static byte selectedLang;
    public static String[] langCodes;
    /**
     * scores and names each have five slots from initScores; a zero in scores[0] means the table
     * is empty.
     */
    public static int[] scores;
    public static String[] names;
    public static String demoMessage;
    public static boolean demoMode;

    /**
     * paint returns at once while this is true. It starts true, so a system repaint before startup
     * draws nothing.
     */
    private static boolean skipPaint;

    static {
        byte[] levels = {
            25, 50, 80
        };
        // Default flags until loadRecord reads the stored byte.
        flags = 7;
        skipPaint = true;
    }

    /**
     * Registers itself as the shared instance and as MenuForm.canvas before anything runs.
     * selectedLang -1 marks that no language is chosen yet.
     */
    public MainCanvas(GMIDlet midlet) {
        MainCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);
        instance = this;
        MenuForm.canvas = this;
        selectedLang = -1;
    }

    public final void runLoop() {
        run();
    }

    public final void paint(Graphics g) {
        if(skipPaint) {
            return;
        }

        // Set again before drawing, so only one paint runs per requestRepaint and later system
        // repaints are skipped until the next request.
        skipPaint = true;

        graphics = g;
        GMIDlet.graphics = graphics;
        GameScreen.graphics = graphics;
        if(state == 1) {
            currentScreen.paint();
            return;
        } else
        if(state == -3) {
            paintSplash();
            return;
        } else
        if(state == -1) {
            onExit();
            return;
        }
        // Forms draw over a black fill. Forms with flag bit 2 draw while holding paintLock,
        // through GMIDlet.graphics, which paint set to g above.
        if(activeForm != null) {
            clearScreen();
            if((activeForm.flags & 2) != 0) {
                synchronized(paintLock) {
                    activeForm.paint(GMIDlet.graphics);
                }
            } else {
                activeForm.paint(graphics);
            }

            onPaintDone();
        }
    }

    /**
     * Fills the whole canvas with backgroundColor and centres the background image on it; with no
     * image loaded, only the fill is drawn.
     */
    public void paintSplash() {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int imageX = screenWidth / 2;
        int imageY = screenHeight / 2;
        if(background != null)
            graphics.drawImage(background, imageX, imageY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void clearScreen() {
        GMIDlet.graphics.setColor(0x000000);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void onPaintDone() {
    }

    /**
     * Draws a highlight only on the horizontal language picker (form id 3). An odd dir shifts it
     * left by half the screen: at 240 px wide, xOffset is -120 and the box starts at x -116, 232
     * px wide. The box starts 2 px above item.y and is the item height plus 2. The caller's colour
     * is restored afterwards.
     */
    public void paintSelection(Graphics g, int dir, MenuForm form, MenuItem item, boolean horizontal) {
        if(form.id == 3 && horizontal) {
            int xOffset = 0;
            int baseColor = g.getColor();
            int height = item.getHeight() + 2;
            if((dir & 1) != 0)
                xOffset = 0 - (screenWidth >> 1);
            g.setColor(0x27543B);
            g.fillRect(4 + xOffset, item.y - 2, screenWidth - 8, height);
            g.setColor(0x4D996D);
            g.drawRect(4 + xOffset, item.y - 2, screenWidth - 8, height);
            g.setColor(baseColor);
        }
    }

    public final int getItemOffset(MenuItem item) {
        return 0;
    }

    public void onExit() {
    }

    /**
     * Reads an image from "/br" plus imageIndex through GMIDlet.readImage. Any exception is
     * swallowed, so a failed load leaves background as it was.
     */
    public final void loadBackground() {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(getClass()
                    .getResourceAsStream((new StringBuffer("/br")).append(imageIndex).toString()));
            background = GMIDlet.readImage(in, -1);
            in.close();
        }
        catch(Exception e) {
        }
    }

    /**
     * The order is required. The first repaint shows the splash while state is -3. loadLanguages
     * fills langCodes and sets selectedLang to 0, and loadRecord then replaces selectedLang with
     * the stored one, so loadTexts uses both. font must be set before createForm(4), which also
     * builds settingsForm. Only on a first run with more than one language does the picker form 3
     * appear; otherwise reset shows the sound prompt.
     */
    public void onStart() {
        requestRepaint();
        loadLanguages();
        boolean firstRun = loadRecord();
        loadTexts();
        font = Font.getDefaultFont();
        createForm(4, null);
        setRunning(true);
        if(firstRun && validLangCount > 1)
            showForm(createForm(3, null));
        else
            reset(false, false);
    }

    /**
     * A nonzero shownAt releases the wait in syncFrame.
     */
    public final void showNotify() {
        shownAt = System.currentTimeMillis();
    }

    /**
     * Clearing shownAt makes the next syncFrame block, and a nonzero hiddenAt makes it report the
     * hide. Any scheduled menu sound is cancelled, sound stops and a running game is paused.
     */
    public final void hideNotify() {
        hiddenAt = System.currentTimeMillis();
        shownAt = 0L;
        nextTimeoutAt = Long.MAX_VALUE;
        Sound.stop();
        if(currentScreen != null)
            currentScreen.pause();
    }

    /**
     * Called first through runLoop with phase 1. It makes the canvas current, sets phase 2, starts
     * a thread that re-enters run(), and returns. Screen size is read on each entry.
     */
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();

        while(phase != -1)
            switch(phase) {
                case 1:
                    if(display.getCurrent() != this)
                        display.setCurrent(this);
                    phase = 2;
                    thread = new Thread(this);
                    thread.start();
                    return;

                case 2:
                    // Sound is muted while startup runs; the sound prompt or the saved record
                    // decides the mode afterwards.
                    setMode(3, 0);
                    onStart();
                    phase = 3;

                    // watchdog: a gap longer than 1.5 s is treated as a hide/show cycle
                     Thread watchdog = new Thread() {
                        // Each pass sleeps 500 ms, so a gap over 1500 ms means this thread was not
                        // scheduled for a while. hideNotify and showNotify are then called with a
                        // 500 ms pause between them, and the next syncFrame in the tick loop
                        // returns true. The thread ends once phase is -1.
                        public final void run() {
                            long lastPing = System.currentTimeMillis();
                            while(true) {
                                if(System.currentTimeMillis() - lastPing > 1500L) { // 1.5s timeout
                                    GMIDlet.canvas.hideNotify();
                                    try {
                                        Thread.sleep(500L);
                                    }
                                    catch(Exception e) {
                                    }
                                    GMIDlet.canvas.showNotify();
                                }
                                lastPing = System.currentTimeMillis();
                                 try {
                                    Thread.sleep(500L); // check interval
                                } catch(Exception e) {
                                }
                                if(GMIDlet.canvas.phase == -1)
                                    break;
                            }
                        }
                    };
                    watchdog.start();
                    continue;

                case 3:
                    int elapsed;
                    long tickStart;
                    // Each tick handles a hidden-and-shown pass, fires the scheduled sound, takes
                    // at most one queued key, repaints, then waits out the rest of 70 ms. A tick
                    // that took 25 ms waits 45 ms.
                    while(phase == 3) {
                        syncFrame();
                        if((tickStart = System.currentTimeMillis()) > nextTimeoutAt) {
                            nextTimeoutAt = Long.MAX_VALUE;
                            Sound.play(0);
                        }
                        // pendingKey is cleared before handling, so a key stored during
                        // handleCommand waits for the next tick.
                        int input = pendingKey;
                        pendingKey = 0;
                        if(input != 0)
                            handleCommand(input);
                        requestRepaint();
                        elapsed = (int)(System.currentTimeMillis() - tickStart);
                        Thread.yield();
                        if(elapsed < 70)
                            synchronized(tickLock) {
                                try {
                                    tickLock.wait(70 - elapsed);
                                }
                                catch(InterruptedException e) {
                                }
                            }
                    }
                    continue;

                // Prepares and resumes the new game screen, then falls through into the game loop.
                case 4:
                    currentScreen.prepare();
                    currentScreen.resume();
                    phase = 5;

                case 5:
                    while(phase == 5) {
                        // syncFrame is true when the canvas was hidden since the last frame. That,
                        // or key -13 queued by keyPressed, pauses the game and opens settingsForm.
                        // Sound is stopped here only for the key, since hideNotify already stopped
                        // it.
                        boolean syncPending = syncFrame();
                        if(phase != 4 && (syncPending || pendingKey == -13)) {
                            pendingKey = 0;
                            phase = 3;
                            currentScreen.pause();
                            settingsForm.layout();
                            showForm(settingsForm);
                            if(!syncPending)
                                Sound.stop();
                            break;
                        }
                        // A finished game saves the record, so its scores persist, and control
                        // returns to the menu ticks.
                        if(currentScreen.isFinished()) {
                            saveSettings();
                            currentScreen = null;
                            phase = 3;
                            break;
                        }
                    }

                // Reached after the game loop breaks; continue re-reads phase at the top of the
                // outer loop.
                default:
                    continue;
            }


        Sound.stop();
        midlet.notifyDestroyed();
    }

    /**
     * A form with flag 32 accepts only the listed codes; any other form gets every key.
     */
    public void handleCommand(int keyCode) {
        if(activeForm != null && ((activeForm.flags & 32) == 0
                || keyCode == -12
                || keyCode == -5
                || keyCode == 0
                || keyCode == KEY_NUM5
                 || keyCode == -13))
            activeForm.handleKey(keyCode);
    }

    public void onCodeEntered(String code) {
    }

    private StringBuffer keyBuffer = new StringBuffer(3);
    private boolean awaitingCode;

    public final void keyPressed(int keyCode) {
        // Codes below -200 are moved up by 190, so -203 becomes -13.
        if(keyCode < -200)
            keyCode += 190;
        // A '#' press starts capturing the next three key codes as a code string. These keys
        // are still delivered normally below.
        if(awaitingCode) {
            // Key codes are stored as chars, so negative codes become large char values within the
            // three-character string.
            keyBuffer.append((char)keyCode);
            if(keyBuffer.length() == 3) {
                String code = keyBuffer.toString();
                // The exact string "57*" is not forwarded; every other three-key string goes to
                // onCodeEntered.
                if(!code.equals("57*"))
                    onCodeEntered(code);
                keyBuffer.setLength(0);
                awaitingCode = false;
            }
        } else
        if(keyCode == KEY_POUND)
            awaitingCode = true;
        // During a game, keys go straight to the screen on the event thread. -13 is queued
        // instead, so the game loop sees it and opens settings.
        if(state == 1 && keyCode != -13) {
            currentScreen.keyPressed(keyCode);
            return;
        }

        // Overwrites any key the tick loop has not yet taken.
        pendingKey = keyCode;
     }

    /**
     * Applies the same code remapping as keyPressed and forwards the release only while a game is
     * shown.
     */
    public final void keyReleased(int keyCode) {
        if(keyCode < -200)
            keyCode += 190;
        if(state == 1)
            currentScreen.keyReleased(keyCode);
    }

    public void writeState(DataOutputStream out) throws Exception {
    }

    /**
     * Replaces entries 43 to 45 after each load. With fewer than 46 texts this throws inside
     * loadTexts' try, after texts was already replaced.
     */
    public void patchTexts(DataInputStream in) {
        texts[43] = "II";
        texts[44] = "IIII";
        texts[45] = "IIIIII";
    }

    /**
     * Written by the event thread and read, then cleared, by the worker loop; 0 means no key.
     */
    public int pendingKey;

    /**
     * The record holds a flags byte, a selectedLang byte, the writeState bytes, then five int
     * score and UTF name pairs; loadRecord reads it back in this order. Failures are dropped.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeByte(flags);
            out.writeByte(selectedLang);
            writeState(out);
            saveRecord(out, byteStream, true);
        }
        catch(Exception e) {
        }
    }

    public static final int hasFlag(int flag) {
        // Gives 1 if any bit of flag is set in flags: with flags 6, hasFlag(3) is 1. Menu toggles
        // use it as their value.
        return (flag & flags) > 0 ? 1 : 0;
    }

    /**
     * For flag 3 the value is kept and masked into the low two bits. Any other nonzero value
     * becomes -1, which sets every bit of flag. With flags 7, setMode(3, 2) gives 7 & ~3 | 2 = 6.
     * Setting mode 0 stops sound; switching on from zero while no game exists plays sound 0.
     */
    public static final void setMode(int flag, int value) {
        boolean wasZero = (flags & 3) == 0;
        if(flag != 3 && value != 0)
            value = -1;
        flags = (byte)(flags & ~flag | value & flag);
        if(flag == 3)
            if(value == 0) {
                Sound.stop();
                return;
            } else
            if(currentScreen == null && wasZero)
                Sound.play(0);
    }

    /**
     * Reloads texts for the current selectedLang, then shows the sound prompt over mainForm.
     */
    public final void reset(boolean psChanged, boolean langChanged) {
        loadTexts();
        showSoundForm(psChanged);
    }

    /**
     * mainForm is laid out again because its labels may come from newly loaded texts.
     */
    private void showSoundForm(boolean fullReset) {
        showForm(createForm(12, mainForm));
        mainForm.layout();
    }

    /**
     * Builds a form for formId and stamps the id on it; an unhandled id returns null. Form 0 is
     * the centred base that several others extend, and it reads mainForm.lineHeight, so form 4
     * must exist first. priorForm goes to the type-10 buttons.
     */
    public MenuForm createForm(int formId, MenuForm priorForm) {
        MenuForm form = null;
        switch(formId) {
        case 0:
            form = new MenuForm(screenWidth, screenHeight, font, null);
            form.anchor = Graphics.HCENTER | Graphics.TOP;
            // Top margin is half a line plus 8 px: a 20 px line gives 18.
            form.top = (mainForm.lineHeight >> 1) + 8;
            break;

        case 2:
            form = new MenuForm(screenWidth, screenHeight, font, null);
            form.flags = 1;
            form.anchor = Graphics.TOP | Graphics.LEFT;
            MenuItem button = new MenuItem(10, 14, priorForm);
            form.rightItem = button;
            break;

        // Adds one picture for each language whose "/lp__" resource (a short length, then image
        // bytes) reads. The action 25 + i lets handleAction recover the index. A resource that
        // fails is skipped.
        case 3:
            form = createForm(0, priorForm);
            MenuItem flagItem = null;
            int count = langCodes.length;
            for(int i = 0; i < count; i++) {
                try {
                    DataInputStream dis = new DataInputStream(getClass()
                            .getResourceAsStream((new StringBuffer()).append("/lp__").append(langCodes[i]).toString()));
                    int len = dis.readShort();
                    byte data[] = new byte[len];
                    dis.readFully(data);
                    dis.close();
                    
                    flagItem = form.addImage(0, Image.createImage(data, 0, len), false);
                    flagItem.action = 25 + i;
                    flagItem.y = 5;
                }
                catch(Exception ex) {
                }
            }
            
            // The "/lpok" image becomes the left item. If it fails to load, leftItem keeps the
            // last language picture, or null if there was none.
            try {
                DataInputStream dis = new DataInputStream(getClass()
                        .getResourceAsStream("/lpok"));
                byte data[] = new byte[dis.readShort()];
                dis.readFully(data);
                dis.close();
                Image okImage = Image.createImage(data, 0, data.length);
                flagItem = new MenuItem(4, null, okImage);
                flagItem.labelId = 0;
                } catch(Exception e) {
                System.out.println("language picture read error: lpok");
            }
            
            form.leftItem = flagItem;
            form.layout();
            break;

        // Main menu with six entries. The second addItem arguments (12, 3, 7, 13, 14, 79) match
        // action numbers handled in handleAction.
        case 4:
            mainForm = new MenuForm(screenWidth, screenHeight, font, null);
            mainForm.anchor = Graphics.HCENTER | Graphics.TOP;
            mainForm.top = (mainForm.lineHeight >> 1) + 8;
            MenuItem commandItem = new MenuItem(0, 4);
                mainForm.addItem(commandItem, 12);
                commandItem = new MenuItem(0, 28);
                mainForm.addItem(commandItem, 3);
                commandItem = new MenuItem(0, 3);
                mainForm.addItem(commandItem, 7);
                commandItem = new MenuItem(0, 7);
                mainForm.addItem(commandItem, 13);
                commandItem = new MenuItem(0, 8);
                mainForm.addItem(commandItem, 14);
                commandItem = new MenuItem(0, 1);
                mainForm.addItem(commandItem, 79);
                mainForm.layout();
                // Also builds settingsForm, so it exists before any game can open it.
                createForm(9, null);
                form = mainForm;
            break;

        case 5:
            form = createForm(0, priorForm);
            form.addText(3, MainCanvas.texts[30], true);
            form.leftItem = new MenuItem(0, 23);
            MenuItem commandButton = new MenuItem(10, 24, priorForm);
            form.rightItem = commandButton;
            form.layout();
            break;

        // Forms 6 and 15 reuse confirm form 5 and only change the left item's action: 6 ends the
        // game, and 4 exits or shows the demo form.
        case 6:
        case 15:
            form = createForm(5, priorForm);
            form.leftItem.action = formId == 6 ? 6 : 4;
            break;

        // Sound toggle whose starting value comes from hasFlag(3). Action 8 passes the item's
        // value to setMode, and the back button's action 11 saves settings.
        case 7:
                MenuForm opts = createForm(0, priorForm);
                int soundStates[] = new int[2];
                soundStates[0] = 22;
                soundStates[1] = 21;
                MenuItem soundItem = new MenuItem(0, soundStates, null);
                soundItem.labelId = 18;
                soundItem.action = 8;
                soundItem.value = hasFlag(3);
                opts.addItem(soundItem, soundItem.action);
                MenuItem backBtn = new MenuItem(10, 14, priorForm);
                backBtn.action = 11;
            opts.rightItem = backBtn;
            opts.layout();
            form = opts;
            break;

        case 9:
            settingsForm = new MenuForm(screenWidth, screenHeight, font, null);
            settingsForm.anchor = Graphics.HCENTER | Graphics.TOP;
            settingsForm.top = (mainForm.lineHeight >> 1) + 8;
            MenuItem settingItem = new MenuItem(0, 17);
                settingsForm.addItem(settingItem, 16);
                settingItem = new MenuItem(0, 3);
                settingsForm.addItem(settingItem, 7);
                settingItem = new MenuItem(0, 7);
                settingsForm.addItem(settingItem, 13);
                settingItem = new MenuItem(0, 13);
                settingsForm.addItem(settingItem, 5);
                    settingsForm.layout();
                form = settingsForm;
            break;

        case 11:
            MenuItem titleItem = new MenuItem(2, 28, null);
            MenuForm scoresForm = new MenuForm(screenWidth, screenHeight, font, titleItem);
            backBtn = new MenuItem(10, 14, mainForm);
                scoresForm.rightItem = backBtn;
            if(scores[0] == 0) {
                scoresForm.anchor = Graphics.HCENTER | Graphics.TOP;
                scoresForm.top = (mainForm.lineHeight >> 1) + 8;
                scoresForm.addLine(2, 33, null);
            } else {
                scoresForm.anchor = Graphics.TOP | Graphics.LEFT;
                for(int s = 0; s < 5 && scores[s] != 0; s++)
                        addScoreItem(scoresForm, s);
            }
            scoresForm.layout();
                form = scoresForm;
            break;

        // Prompt using texts[46]. Yes (action 21) restores the saved sound mode, and no (action
        // 20) mutes sound.
        case 12:
                MenuForm soundForm = createForm(0, priorForm);
                soundForm.addText(3, MainCanvas.texts[46], true);
                MenuItem yesBtn = new MenuItem(10, 23, priorForm);
                yesBtn.action = 21;
                soundForm.leftItem = yesBtn;
                MenuItem cancelBtn = new MenuItem(10, 24, priorForm);
                cancelBtn.action = 20;
                soundForm.rightItem = cancelBtn;
                soundForm.layout();
                form = soundForm;
            break;

        // Empty form shown as a placeholder while showScores reads the text resource.
        case 4000:
            MenuForm tempForm = createForm(0, priorForm);
            tempForm.layout();
            form = tempForm;
            break;
        }

        if(form != null)
            form.id = formId;
        return form;
    }

    public final void addScoreItem(MenuForm form, int index) {
        form.addLine(2, -1, Integer.toString(scores[index]));
    }

    /**
     * Dispatches on item.action; a null item is ignored.
     */
    public void handleAction(MenuItem item, MenuForm form) {
        if(item == null)
            return;
        switch(item.action) {
        case 3:
            showForm(createForm(11, form));
            return;

        case 4:
            if(demoMode)
                showDemoForm();
            else
                midlet.exit();
            return;

        case 5:
            showForm(createForm(6, form));
            return;

        case 6:
            showForm(mainForm);
            currentScreen.stop();
            currentScreen = null;
            break;

        case 7:
            showForm(createForm(7, form));
            return;

        case 8:
            setMode(3, item.value);
            return;

        case 11:
            saveSettings();
            break;

        case 12:
            // showForm(null) switches paint and keys to the game, and phase 4 makes the worker
            // leave the menu loop and prepare the screen.
            currentScreen = new GameScreen();
            showForm(null);
            phase = 4;
            Sound.play(1);
            return;

        case 13:
            showForm(createForm(4000, null));
            requestRepaint();
            showScores(10, form);
            return;

        case 14:
            showScores(11, form);
            return;

        case 16:
            showForm(null);
            // Returns to the game loop without calling prepare, so the paused game continues.
            phase = 5;
            Sound.play(1);
            return;

        case 20:
            setMode(3, 0);
            return;

        case 21:
            setMode(3, savedMode != 0 ? savedMode : 2);
            return;

        case 79:
            showForm(createForm(15, form));
            return;

        // Form 3's language pictures carry 25 plus the language's index.
        default:
            // Action 27, for example, selects language 2 before texts are reloaded.
            if(item.action >= 25) {
                selectedLang = (byte)(item.action - 25);
                reset(false, true);
            }
            break;
        }

    }

    /**
     * State 2 makes paint draw the active form instead of the splash.
     */
    public void setRunning(boolean flag) {
        state = 2;
    }

    /**
     * null switches to game state 1 and resumes the screen. A form leaves game state, or leaves
     * state -1 only for mainForm. Showing mainForm plays sound 0.
     */
    public final void showForm(MenuForm form) {
        if(form != null) {
            activeForm = form;
            if(state == -1 && form == mainForm || state == 1)
                state = 2;
            activeForm.activate();
            if(form == mainForm)
                Sound.play(0);
        } else {
            state = 1;
            if(currentScreen != null)
                currentScreen.resume();
        }
    }

    /**
     * Returns true once per hide. It blocks in 100 ms steps until the canvas is shown again. In
     * the menu with no game, it schedules sound 0 one second after the show time.
     */
    public final boolean syncFrame() {
        if(hiddenAt > 0L) {
            hiddenAt = 0L;
            while(shownAt <= 0L)
                synchronized(tickLock) {
                    try {
                        tickLock.wait(100L);
                    }
                    catch(InterruptedException e) {
                    }
                }
            if(state == 2 && currentScreen == null)
                nextTimeoutAt = shownAt + 1000L;
            return true;
        }
        return false;
    }

    /**
     * Format: a short count, then that many UTF strings. A negative count throws.
     */
    public static final String[] readStrings(DataInputStream in) throws IOException {
        int count = in.readShort();
        String result[] = new String[count];
        for(int i = 0; i < count; i++)
            result[i] = in.readUTF();

        return result;
    }

    /**
     * If selectedLang is still -1, indexing throws before texts is touched. A read failure after
     * that point leaves texts null.
     */
    public static final synchronized void loadTexts() {
        try {
            DataInputStream in =
                new DataInputStream(instance.getClass()
                .getResourceAsStream((new StringBuffer("/text__")).append(langCodes[selectedLang]).
                        append(".txt").toString()));
            texts = null;
            texts = readStrings(in);
            instance.patchTexts(in);
            in.close();
        }
        catch(Exception ex) {
        }
    }

    /**
     * Probing with new DataInputStream(null).close() throws for a missing resource. Valid codes
     * are packed forward: [a, b, c] with b missing becomes [a, c, c] with a count of 2. Key and
     * value pairs are then read until the stream ends, and that exception is the normal exit. The
     * method therefore sets selectedLang to 0 and returns false on every path.
     */
    public final boolean loadLanguages() {
        DataInputStream langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            langCodes = readStrings(langStream);
            validLangCount = 0;

            for(int i = 0; i < langCodes.length; i++) {
                try {
                    new DataInputStream(getClass().
                            getResourceAsStream((new StringBuffer()).append("/text__").
                            append(langCodes[i]).append(".txt").toString())).close();
                    System.gc();

                    langCodes[validLangCount++] = langCodes[i];
                } catch(Exception ignore) {
                    langCodes[i] = null;
                }
            }
            // key/value pairs are read until the end of the stream
            while(true) {
                String key = langStream.readUTF();
                langStream.readUTF();
                if("demo".equals(key))
                    demoMode = true;
            }
        }
        catch(Exception e) {
            selectedLang = 0;
            return false;
        }
        finally {
            try {
                langStream.close();
            }
            catch(IOException e) {
            }
        }
    }

    /**
     * level is how many string tables to skip in the language's text file before reading one. Each
     * entry is a short length plus bytes, the same layout as a UTF string. Level 11 adds a version
     * line labelled with texts[25]. On any error the placeholder form stays shown.
     */
    private final void showScores(int level, MenuForm form) {
            showForm(createForm(4000, null));
        requestRepaint();
        try {
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream((new StringBuffer("/text__")).append(langCodes[selectedLang])
                    .append(".txt").toString()));
            MenuForm scoresForm = createForm(2, form);
            
            for(int i = 0; i < level; i++) {
                int cnt = in.readShort();
                for(int k = 0; k < cnt; k++)
                    in.skipBytes(in.readShort());
            }

            int count = in.readShort();
            if(demoMode && level == 11)
                scoresForm.addText(3, "DEMO", false);
                for(int i = 0; i < count; i++)
                    scoresForm.addText(3, in.readUTF(), true);
            if(level == 11) {
                    scoresForm.addLine(2, -1, "");
                scoresForm.addLine(2, -1, (new StringBuffer()).append(MainCanvas.texts[25]).append(": ")
                        .append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            in.close();
                scoresForm.layout();
                showForm(scoresForm);
        }
        catch(Exception ex) {
        }
    }

    public static final void initScores() {
        scores = new int[5];
        names = new String[5];
    }

    /**
     * Writes the five score pairs after whatever out already holds. Closing a
     * ByteArrayOutputStream has no effect, so toByteArray still returns the data. The first save
     * adds the record, which takes id 1 in a new store, and later saves overwrite id 1. Failures
     * are swallowed.
     */
    public static final void saveRecord(DataOutputStream out, ByteArrayOutputStream baos, boolean closeStreams) throws Exception {
        for(int i = 0; i < 5; i++) {
            out.writeInt(scores[i]);
            if(names[i] != null)
                out.writeUTF(names[i]);
            else
                out.writeUTF("");
        }

        if(closeStreams) {
            baos.close();
            out.close();
        }
        byte rb[] = baos.toByteArray();
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("op", true);
                if(rs.getNumRecords() == 0)
                    rs.addRecord(rb, 0, rb.length);
                else
                    rs.setRecord(1, rb, 0, rb.length);
            }
            catch(Exception e) {
            }
        }
        finally {
            if(rs != null)
                try {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException e) {
                }
        }
    }

    public void readState(DataInputStream in) throws Exception {
    }

    /**
     * Returns true when the record cannot be opened, so onStart treats it as a first run; the
     * store is deleted then. A read that fails partway keeps the flags and selectedLang read
     * before the failure.
     */
    public final boolean loadRecord() {
        boolean recordMissing = true;
        DataInputStream in = null;
        RecordStore rs = null;
        boolean recordFailed = false;
        try {
            try {
                rs = RecordStore.openRecordStore("op", false);
                in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                recordMissing = false;
            }
            catch(Exception e) {
                recordFailed = true;
            }
            finally {
                if(rs != null)
                    try {
                        rs.closeRecordStore();
                    }
                    catch(RecordStoreException e) {
                    }
                if(recordFailed)
                    try {
                        RecordStore.deleteRecordStore("op");
                    }
                    catch(RecordStoreException e) {
                    }
            }
            // If no record was opened, the stream is null and the reads below throw, which
            // leaves empty score tables. A partly read record also resets the scores to empty.
            initScores();
            try {
                flags = in.readByte();
                savedMode = flags & 3;
                selectedLang = in.readByte();
                readState(in);
                for(int i = 0; i < 5; i++) {
                    scores[i] = in.readInt();
                    names[i] = in.readUTF();
                }

            }
            catch(Exception e) {
                initScores();
            }
        } finally {
            if(in != null)
                try {
                    in.close();
                }
                catch(IOException e) {
                }
        }
        return recordMissing;
    }

    /**
     * Shows the demo message for the current language with a button leading back to mainForm.
     */
    public final void showDemoForm() {
        MenuForm demoForm = new MenuForm(screenWidth, screenHeight, font, null);
        demoForm.anchor = Graphics.HCENTER | Graphics.TOP;
        demoForm.top = (mainForm.lineHeight >> 1) + 8;
        demoForm.flags = 1;
        loadDemoMessage();
        demoForm.addText(3, demoMessage, true);
        MenuItem button = new MenuItem(10, 14, mainForm);
        demoForm.rightItem = button;
        demoForm.layout();
        showForm(demoForm);
    }

// Подставляем текст сообщения.
    private void loadDemoMessage() {
        // Skips the language-code table, then scans key and value pairs for "demoMsg__" plus the
        // lower-case code. Only the stream-end exception ends the loop, so the last match wins,
        // and demoMessage stays null if there is none.
        InputStream langStream = getClass().getResourceAsStream("/lang");
        try {
            DataInputStream in = new DataInputStream(langStream);
            readStrings(in);

            String messageKey = new StringBuffer("demoMsg__").append(
                    langCodes[selectedLang].toLowerCase()).toString();
            String urlKey = new StringBuffer("demoURL__").append(
                    langCodes[selectedLang].toLowerCase()).toString();
            String key = null;
            demoMessage = null;
            do {
                key = in.readUTF();
                if(messageKey.equals(key)) demoMessage = in.readUTF();
                else in.readUTF();
            }
            while(true);
        } catch(Exception e) {
        } finally {
            try {
                if(langStream != null)
                    langStream.close();
            } catch(Exception ignore) {
            }
        }
    }

    /**
     * serviceRepaints blocks until the pending paint finishes, so the caller continues only after
     * the frame is drawn.
     */
    public final void requestRepaint() {
        skipPaint = false;
        repaint();
        serviceRepaints();
    }

}
