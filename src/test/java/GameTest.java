/*
 * Each test starts the MIDlet, waits for the first form, drives it with key presses spaced so the
 * canvas loop handles each in turn, and checks forms, state, texts and the saved record. After
 * each test the loop is ended and the static fields the next run reads are reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone, a first run with an empty record store each
 * time, and sends keys as the phone does.
 */
public class GameTest {
    /**
     * Key codes as the headless phone delivers them to keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -202, SOFT2 = -203;

    MainCanvas canvas;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "GMIDlet"});
        canvas = MainCanvas.instance;
        // Waits up to 100 × 50 ms for form 3, where a first run starts.
        for(int i = 0; i < 100 && (canvas.activeForm == null || canvas.activeForm.id != 3); i++)
            Thread.sleep(50);
        assertEquals(3, canvas.activeForm.id);
    }

    @After
    public void stop() throws Exception {
        // exit sets the canvas phase to -1, which ends the loop thread joined next.
        MainCanvas.midlet.exit();
        MainCanvas.thread.join(5000);
        // Static fields outlive the MIDlet inside one JVM, so they are cleared for the next test's
        // start.
        MainCanvas.currentScreen = null;
        MainCanvas.demoMode = false;
    }

    void keys(int[] codes) throws InterruptedException {
        for(int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            // 250 ms lets the loop act on each key first.
            Thread.sleep(250);
        }
    }

    /** Picks the first language and answers the sound question. */
    void toMenu(int soundAnswer) throws InterruptedException {
        // The second key answers the sound question; SOFT1 leaves sound on, as the first test
        // checks.
        keys(new int[] {SOFT1, soundAnswer});
        assertSame(canvas.mainForm, canvas.activeForm);
    }

    /**
     * Uses getText, so the lines read in the language picked at that moment.
     */
    String shown() {
        StringBuffer text = new StringBuffer();
        MenuItem[] items = canvas.activeForm.items;
        for(int i = 0; i < items.length; i++)
            text.append(items[i].getText()).append('\n');
        return text.toString();
    }

    @Test
    public void startPicksLanguageThenAsksSoundThenShowsMenu() throws Exception {
        assertEquals(2, canvas.state);
        keys(new int[] {RIGHT, SOFT1});
        assertEquals(1, MainCanvas.selectedLang);
        // Picking the second language puts its strings, here German, in texts.
        assertEquals("Neues Spiel", MainCanvas.texts[4]);
        assertEquals(12, canvas.activeForm.id);
        keys(new int[] {SOFT1});
        assertSame(canvas.mainForm, canvas.activeForm);
        assertEquals(1, MainCanvas.hasFlag(3));
    }

    @Test
    public void optionsTurnSoundOffAndBackSavesIt() throws Exception {
        toMenu(SOFT1);
        keys(new int[] {DOWN, DOWN, FIRE});
        assertEquals("Sound: On\n", shown());
        keys(new int[] {FIRE});
        assertEquals("Sound: Off\n", shown());
        assertEquals(0, MainCanvas.hasFlag(3));
        keys(new int[] {SOFT2});
        assertSame(canvas.mainForm, canvas.activeForm);
        // Setting flags to 3 first shows that loadRecord brings back the saved value, in which
        // hasFlag(3) is 0.
        MainCanvas.flags = 3;
        assertFalse(canvas.loadRecord());
        assertEquals(0, MainCanvas.hasFlag(3));
    }

    @Test
    public void highScoresHelpAndAboutShowTheirPages() throws Exception {
        toMenu(SOFT2);
        keys(new int[] {DOWN, FIRE});
        assertEquals("No scores yet\n", shown());
        keys(new int[] {SOFT2, UP, UP, UP, FIRE});
        assertTrue(shown().startsWith("A block falls"));
        keys(new int[] {SOFT2, UP, UP, FIRE});
        assertTrue(shown().endsWith("\nVersion: 1.0.0\n"));
    }

    @Test
    public void selectionWrapsFireRunsALineAndFlag32IgnoresArrows() throws Exception {
        toMenu(SOFT2);
        keys(new int[] {UP, MainCanvas.KEY_NUM5});
        assertEquals(15, canvas.activeForm.id);
        keys(new int[] {SOFT2});
        assertSame(canvas.mainForm, canvas.activeForm);
        // With flag 32 UP no longer moves the selection, so KEY_NUM5 starts the game.
        canvas.mainForm.flags = 32;
        keys(new int[] {UP, MainCanvas.KEY_NUM5});
        assertEquals(1, canvas.state);
    }

    @Test
    public void gamePausesContinuesAndQuits() throws Exception {
        toMenu(SOFT2);
        keys(new int[] {FIRE});
        assertEquals(1, canvas.state);
        keys(new int[] {SOFT2});
        assertSame(canvas.settingsForm, canvas.activeForm);
        keys(new int[] {FIRE});
        assertEquals(1, canvas.state);
        // Hiding and showing the canvas again moves a running game from state 1 to 2.
        canvas.hideNotify();
        canvas.showNotify();
        Thread.sleep(250);
        assertEquals(2, canvas.state);
        keys(new int[] {UP, FIRE, SOFT1});
        assertSame(canvas.mainForm, canvas.activeForm);
        // Quitting drops the game screen.
        assertNull(MainCanvas.currentScreen);
    }

    @Test
    public void gamePlayedToItsFirstMissPutsItsScoreIntoTheTable() throws Exception {
        toMenu(SOFT2);
        keys(new int[] {FIRE});
        GameScreen game = MainCanvas.currentScreen;
        while(canvas.state == 1) {
            // Catch the first block, then stay away from the next.
            int block = game.blockX + GameScreen.BLOCK / 2;
            // The first block is met under its centre; after that the catcher runs to the edge
            // away from the block, so the next one is missed and the score stays 1: on a 240 px
            // screen a block centred at 30 sends it to 240.
            int target = game.score == 0 ? block : block < MainCanvas.screenWidth / 2 ? MainCanvas.screenWidth : 0;
            int center = game.catcherX + GameScreen.CATCHER / 2;
            // Within 8 px the key is released, and keyReleased stops the catcher whatever the key.
            if(Math.abs(target - center) < 8)
                canvas.keyReleased(LEFT);
            else
                canvas.keyPressed(target < center ? LEFT : RIGHT);
            // Steers every 20 ms, faster than the 50 ms frame.
            Thread.sleep(20);
        }
        Thread.sleep(250);
        assertEquals(11, canvas.activeForm.id);
        assertEquals(1, MainCanvas.scores[0]);
        assertEquals("1\n", shown());
        // initScores clears the table in memory, so the reload shows the score was saved.
        MainCanvas.initScores();
        assertFalse(canvas.loadRecord());
        assertEquals(1, MainCanvas.scores[0]);
    }

    @Test
    public void exitWithYesEndsTheLoop() throws Exception {
        toMenu(SOFT2);
        keys(new int[] {UP, FIRE, SOFT1});
        MainCanvas.thread.join(2000);
        assertFalse(MainCanvas.thread.isAlive());
    }

    @Test
    public void demoModeShowsTheDemoMessageAndMarksAbout() throws Exception {
        MainCanvas.demoMode = true;
        toMenu(SOFT2);
        keys(new int[] {UP, UP, FIRE});
        assertTrue(shown().startsWith("DEMO\n"));
        keys(new int[] {SOFT2, UP, FIRE, SOFT1});
        assertTrue(shown().startsWith("This is the demo."));
        assertTrue(MainCanvas.thread.isAlive());
    }

    @Test
    public void scoreBelowTheFifthIsNotKept() {
        // 10 equals the fifth score, not above it, so the table stays the same; 35 then goes in at
        // index 2, moving 30 and 20 down and dropping 10.
        MainCanvas.scores = new int[] {50, 40, 30, 20, 10};
        GameScreen.addScore(10);
        assertEquals(10, MainCanvas.scores[4]);
        GameScreen.addScore(35);
        assertEquals("[50, 40, 35, 30, 20]", java.util.Arrays.toString(MainCanvas.scores));
    }

    @Test
    public void soundBitsAndOtherFlags() {
        MainCanvas.flags = 4;
        // Traced by the numbers: setMode(3, 2) on 4 gives 6, setMode(16, 1) then gives 22, and
        // setMode(3, 0) gives 20, so in each case only the bits of the mask change.
        MainCanvas.setMode(3, 2);
        assertEquals(6, MainCanvas.flags);
        assertEquals(1, MainCanvas.hasFlag(3));
        assertEquals(0, MainCanvas.hasFlag(1));
        MainCanvas.setMode(16, 1);
        assertEquals(22, MainCanvas.flags);
        MainCanvas.setMode(3, 0);
        assertEquals(20, MainCanvas.flags);
        assertEquals(0, MainCanvas.hasFlag(3));
    }
}
