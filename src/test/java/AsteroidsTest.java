/*
 * Tests the asteroids MIDlet end to end by launching it once in a headless MicroEmulator and
 * driving GameEngine's static state directly. The emulator and device are wrapped in proxies that
 * record vibrate and platformRequest calls in calls. Helpers press keys, wait for conditions and
 * read painted text, pixels, the current sound player and the saved high score. All tests share
 * one running game, so many first pause it with hold or restart play with play; the two that end
 * the MIDlet sort last by name.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.*;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.device.*;

// Tests run in name order: the two that end the MIDlet run last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AsteroidsTest {
    /**
     * Holds each logged call as its name followed by its arguments, such as "vibrate[300]"; tests
     * reset it before the calls they check.
     */
    static final StringBuffer calls = new StringBuffer();
    static GameCanvas canvas;

    static Object noting(Object host, Class type) {
        // Every call is passed on unchanged to host; only vibrate and platformRequest are also
        // logged.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            if (method.getName().matches("vibrate|platformRequest")) {
                calls.append(method.getName()).append(Arrays.toString(args));
            }
            return method.invoke(host, args);
        });
    }

    @BeforeClass
    public static void start() throws Exception {
        // Starts the MIDlet in the headless emulator on the system class loader; the tests then
        // read the GameEngine and GameMIDletAsteroids statics directly.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDletAsteroids"});
        canvas = GameMIDletAsteroids.canvas;
        MIDletBridge.setMicroEmulator((MicroEmulator)noting(MIDletBridge.getMicroEmulator(), MicroEmulator.class));
        // The device lives in a static field, so reflection replaces it with the recording proxy.
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, noting(DeviceFactory.getDevice(), Device.class));
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails with "timed out" once 5 seconds pass without the condition
        // holding.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static int press(int keyCode) {
        canvas.keyPressed(keyCode);
        // Reads the mask while the key is down, so the result shows which action the key code maps
        // to.
        int held = GameEngine.activeActions;
        canvas.keyReleased(keyCode);
        return held;
    }

    static void play() throws Exception {
        GameEngine.setPaused(false);
        // Key code 53 maps to FIRE, as keysMapToActions checks; play then waits for the title to
        // end.
        press(53);
        until(() -> GameEngine.introDone);
    }

    static void hold() throws Exception {
        GameEngine.setPaused(true);
        // 100 ms covers two 50 ms ticks, so a running step finishes before the test edits state;
        // clearing shots and queued presses keeps earlier input from acting later.
        Thread.sleep(100);
        GameEngine.shots = new double[4][5];
        GameEngine.queuedActions = 0;
    }

    static void rockAt(double x, double y) {
        // A single motionless rock; with rocksLeft at 1, destroying it starts the next wave.
        GameEngine.rocks = new double[][] {{x, y, 0, 0}};
        GameEngine.rockViews = new MapRenderer[] {new MapRenderer()};
        GameEngine.rockViews[0].setLevel(GameEngine.rockData, 1, false, 0);
        GameEngine.rocksLeft = 1;
    }

    static String texts() {
        final StringBuffer texts = new StringBuffer();
        // Only drawString is recorded, each string followed by '|', so assertions can check
        // neighbouring lines, such as the high score followed by "press 5".
        canvas.paint(new Graphics() {
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('|');
            }
        });
        return texts.toString();
    }

    static String pixels(Image image, int... xy) {
        String colours = "";
        for (int i = 0; i < xy.length; i += 2) {
            int[] rgb = new int[1];
            // Reads one ARGB pixel for each x, y pair and writes it in hex with a trailing space.
            image.getRGB(rgb, 0, 1, xy[i], xy[i + 1], 1, 1);
            colours += Integer.toHexString(rgb[0]) + " ";
        }
        return colours;
    }

    static Player currentPlayer() throws Exception {
        Field current = SoundManager.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        return (Player)current.get(null);
    }

    static String savedHighScore() throws Exception {
        // Record 1 holds the high score as decimal text.
        return new String(RecordStore.openRecordStore("Asteroids", false).getRecord(1));
    }

    @Test
    public void startShowsTheTitleWithTheHighScore() throws Exception {
        // Waits until the canvas is shown and a few frames have been painted.
        until(() -> GameEngine.display.getCurrent() == canvas && GameEngine.animFrame > 2);
        assertTrue(texts().contains("High score " + GameEngine.highScore + "|press 5"));
    }

    @Test
    public void keysTurnThrustAndFireAndShotsBreakRocks() throws Exception {
        play();
        hold();
        GameEngine.ship = new double[] {100, 100, 0, 0};
        GameEngine.shipAngle = 0;
        // The ship faces up from (100, 100), so a shot moving 5 pixels a tick reaches the rock 50
        // pixels above in about ten ticks, well within its 30.
        rockAt(100, 50);
        GameEngine.setPaused(false);
        press(canvas.getKeyCode(Canvas.FIRE));
        // Destroying the only rock of wave 1 starts wave 2, and its 2 + 2 = 4 rocks show that the
        // wave advanced.
        until(() -> GameEngine.score == 10 && GameEngine.rocks.length == 4);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        // Holding LEFT turns 0.2 a tick toward negative angles, and holding UP then pushes the x
        // speed negative through sin.
        until(() -> GameEngine.shipAngle < -0.5 && GameEngine.ship[2] < -0.5);
        // Releases the held keys so they do not carry into later tests.
        GameEngine.activeActions = 0;
    }

    @Test
    public void losingTheLastShipOrBackEndsTheGame() throws Exception {
        play();
        hold();
        GameEngine.ships = 1;
        GameEngine.score = GameEngine.highScore + 50;
        // The rock sits on the ship, so the next tick costs the last ship, vibrates for 300 ms and
        // ends the game.
        rockAt(GameEngine.ship[0], GameEngine.ship[1]);
        calls.setLength(0);
        GameEngine.setPaused(false);
        // The test expects game over to return to the title and store the higher score.
        until(() -> !GameEngine.introDone);
        assertEquals("vibrate[300]", calls.toString());
        String saved = savedHighScore();
        assertEquals(String.valueOf(GameEngine.highScore), saved);
        assertTrue(texts().contains("High score " + saved));
        play();
        // -8 is GameEngine's default back key code; ending this new game with a lower score must
        // leave the stored value alone.
        press(-8);
        until(() -> !GameEngine.introDone);
        assertEquals("a lower score keeps the saved high score", saved, savedHighScore());
    }

    @Test
    public void pauseAndResume() throws Exception {
        // pauseApp pauses at once, while resuming through startApp happens later and is waited
        // for.
        GameEngine.midlet.pauseApp();
        assertTrue(texts().contains("PAUSED"));
        GameEngine.midlet.startApp();
        until(() -> !GameEngine.paused);
        // Hiding the canvas pauses it synchronously; showing it again resumes it later.
        canvas.hideNotify();
        assertTrue(GameEngine.paused);
        canvas.showNotify();
        until(() -> !GameEngine.paused);
        // Key -7 selects the pause command: the first press pauses at once, and the second resumes
        // through the MIDlet's serial callback, which is waited for.
        press(-7);
        assertTrue(GameEngine.paused);
        press(-7);
        until(() -> !GameEngine.paused);
    }

    @Test
    public void screenSizeChange() {
        int width = GameEngine.screenWidth;
        canvas.sizeChanged(width + 10, GameEngine.screenHeight + 20);
        // The test expects this call, with height 50, to keep the width set by the first call.
        canvas.sizeChanged(width, 50);
        assertEquals(width + 10, GameEngine.screenWidth);
    }

    @Test
    public void soundAndVibration() throws Exception {
        hold();
        // Pausing stops game sounds from replacing the players under test.
        GameEngine.pauseGame();
        SoundManager.play(GameEngine.FIRE_SOUND, 1);
        assertEquals("audio/x-wav", currentPlayer().getContentType());
        // A one-shot wav player is cleared once it finishes.
        until(() -> currentPlayer() == null);
        SoundManager.play(GameEngine.TITLE_TUNE, 0);
        Player tune = currentPlayer();
        SoundManager.play(GameEngine.FIRE_SOUND, 1);
        Thread.sleep(1000);
        // While the looping title tune plays, the fire sound does not replace it.
        assertSame("loops, not cut", tune, currentPlayer());
        assertEquals("audio/midi", tune.getContentType());
        SoundManager.stopPlayer();
        SoundManager.setSoundEnabled(false);
        SoundManager.setVibrationEnabled(false);
        calls.setLength(0);
        SoundManager.play(GameEngine.FIRE_SOUND, 1);
        SoundManager.vibrate(100);
        // With sound and vibration off, neither a player nor a vibrate call appears, so the joined
        // text is "null".
        assertEquals("null", currentPlayer() + calls.toString());
    }

    @Test
    public void spriteSetsStepMirrorAndHideOnTheTitle() throws Exception {
        MapData tiles = new MapData();
        tiles.flags = new byte[][] {{0}};
        tiles.widths = tiles.xOffsets = tiles.yOffsets = new short[][] {{16}};
        tiles.layerIndices = new int[] {0};
        tiles.sprites = new Sprite[][] {{GameEngine.rockData.sprites[2][0]}};
        tiles.flippedSprites = new Sprite[][] {{new Sprite(GameEngine.openStream(GameEngine.ROCK_ART).readAllBytes())}};
        Image image = Image.createImage(64, 64);
        MapRenderer view = new MapRenderer();
        // The first draws are made with introDone set; it is cleared before the last draw, which
        // the assertion message says the title hides.
        GameEngine.introDone = true;
        view.setLevel(tiles, -1, false, 0);
        view.drawLevel(image.getGraphics(), 32, 0);
        // Per the assertion message, flag 2 on the tile swaps the mirrored drawing back.
        tiles.flags[0][0] = 2;
        view.drawLevel(image.getGraphics(), 32, 24);
        view.setLevel(GameEngine.rockData, 1, false, 0);
        // Advancing one tick moves the rock set to its next frame before it is drawn.
        view.advance(1);
        view.drawLevel(image.getGraphics(), 40, 48);
        GameEngine.introDone = false;
        view.drawLevel(image.getGraphics(), 56, 48);
        assertEquals("mirrored: flipped set (whole image) at -(x + width - 1); flag swaps back; steps; title hides",
            "ff969696 ff787878 ffffffff ff5a5a5a ff787878 ffffffff ", pixels(image, 1, 16, 17, 16, 0, 16, 1, 40, 40, 48, 56, 48));
    }

    @Test
    public void keysMapToActions() throws Exception {
        hold();
        // Key 50 and the UP game key both map to UP, and 53 and the FIRE game key both map to
        // FIRE; an unknown code maps to nothing.
        assertEquals(GameEngine.UP, press(50) & press(canvas.getKeyCode(Canvas.UP)));
        assertEquals(GameEngine.FIRE, press(53) & press(canvas.getKeyCode(Canvas.FIRE)));
        assertEquals(0, press(1000));
    }

    @Test
    public void sequenceWrapsRunsBackwardsAndWaitsItsTicks() {
        // With seq {5, 6, 7}, step 1, two ticks a step and start index 2, the second tick wraps
        // the position to 0, which gives 5.
        int[][] table = GameEngine.configureSequence(GameEngine.newSequenceTable(), new int[] {5, 6, 7}, 1, 2, false, 2);
        GameEngine.advanceSequence(table, 2);
        assertEquals(5, table[0][8]);
        // Running backwards with one tick a step from index 0, one tick wraps to index 2, which
        // gives 7.
        GameEngine.configureSequence(table, table[1], 1, 1, true, 0);
        GameEngine.advanceSequence(table, 1);
        assertEquals(7, table[0][8]);
    }

    @Test
    public void zExitSoftKeyEndsTheMIDlet() {
        // Key -6 selects exit, so the emulator no longer runs this MIDlet.
        press(-6);
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void zzRequestUrlAndExit() throws Exception {
        // Launches a new MIDlet, since the previous test ended the first, and wraps the emulator
        // and device again.
        start();
        calls.setLength(0);
        GameCanvas.requestUrlAndExit(GameEngine.midlet, "http://localhost/asteroids");
        // The request reaches the emulator with the given address, and the MIDlet then exits.
        assertEquals("platformRequest[http://localhost/asteroids]", calls.toString());
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
