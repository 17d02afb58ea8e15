/*
 * Runs an asteroids game on MIDP from static state. startGame builds the canvas, cuts the rock
 * sheet into square frames, loads the saved high score and starts a thread on the canvas. runLoop
 * ticks about every 50 ms. Each tick, step reads the action bits set through setActiveActions and
 * queueAction, moves the ship, shots and rocks, and scores hits, then paint redraws the screen.
 * Game over and resume are not finished here: they set threadToken and pass control to the MIDlet
 * through Display.callSerially.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    public static GameMIDletAsteroids midlet;
    public static Display display;
    /**
     * Set to 3 on game over and to 2 on resume, just before the MIDlet is queued with
     * callSerially.
     */
    public static int threadToken;
    public static int animFrame;
    public static boolean introDone;
    public static boolean ignoreNotify;
    public static int backKeyCode = -8;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Action bits OR-ed into the activeActions and queuedActions masks; each is a separate bit, so
     * several actions can be held at once.
     */
    static final int FIRE = 16, RIGHT = 32, LEFT = 64, UP = 256, BACK = 33554432;
    static final String[] FILES = {null, "/rock.png", "/fire.wav", "/boom.wav", "/title.mid"};
    /**
     * Resource ids keep a FILES index in the low 24 bits and a type in the top byte, so TITLE_TUNE
     * opens "/title.mid" with type 0x0B000000 while the others have type 0.
     */
    static final int ROCK_ART = 1, FIRE_SOUND = 2, BOOM_SOUND = 3, TITLE_TUNE = 0x0B000004;
    static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    static final Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    static final Random random = new Random();
    static GameCanvas canvas;
    static MapData rockData;
    static RecordStore store;
    static boolean paused;
    /**
     * activeActions holds the keys currently down; queuedActions gathers one-shot presses until
     * the next step clears it.
     */
    static int activeActions, queuedActions;
    static int ships, score, highScore, wave, rocksLeft;
    static double shipAngle;
    static double[] ship; // x, y, speed x, speed y; shots add frames left
    /**
     * A shot is {x, y, dx, dy, ticks left}, and its slot is free when ticks left is 0; a rock is
     * {x, y, dx, dy}.
     */
    static double[][] shots, rocks;
    /**
     * Parallel to rocks; a null entry marks that rock as destroyed, and step and paint skip it.
     */
    static MapRenderer[] rockViews;

    public static final GameCanvas startGame() throws Exception {
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        canvas.addCommand(exitCommand);
        canvas.addCommand(pauseCommand);
        canvas.setCommandListener(canvas);
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        InputStream in = openStream(ROCK_ART);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the whole image into memory one byte at a time, until read returns -1.
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        Sprite sheet = new Sprite(bytes.toByteArray());
        short size = (short)sheet.height;
        // Frames are square and sit side by side, so a 96 by 16 sheet gives 96 / 16 = 6 frames;
        // any leftover columns are dropped.
        int frames = sheet.width / size;
        rockData = new MapData();
        rockData.flags = new byte[frames][1];
        // sprites and flippedSprites share one array, as do xOffsets and yOffsets below, so each
        // frame gets offset -size/2 on both axes and is centred on its rock.
        rockData.sprites = rockData.flippedSprites = new Sprite[frames][1];
        rockData.widths = new short[frames][1];
        rockData.xOffsets = rockData.yOffsets = new short[frames][1];
        rockData.layerIndices = new int[frames];
        for (int i = 0; i < frames; i++) {
            rockData.sprites[i][0] = new Sprite(sheet, i * size, 0, size, size);
            rockData.widths[i][0] = size;
            rockData.xOffsets[i][0] = (short)(-size / 2);
            rockData.layerIndices[i] = i;
        }
        // A missing or unreadable store leaves highScore at 0; a new store is seeded with the text
        // "0", so record 1 exists for saveGame's setRecord.
        try {
            store = RecordStore.openRecordStore("Asteroids", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[] {'0'}, 0, 1);
            }
            highScore = Integer.parseInt(new String(store.getRecord(1)));
        } catch (Exception ex) {}
        // Must come after setScreenSize, because newShip and nextWave place objects by the screen
        // size.
        startNewGame();
        new Thread(canvas).start();
        return canvas;
    }

    public static final void startNewGame() {
        newShip();
        shipAngle = 0;
        // Four slots allow at most four shots on screen.
        shots = new double[4][5];
        ships = 3;
        score = 0;
        wave = 0;
        // wave was reset to 0, so this gives wave 1 with three rocks.
        nextWave();
        SoundManager.stopPlayer();
        SoundManager.play(TITLE_TUNE, 0);
    }

    static final void newShip() {
        ship = new double[] {screenWidth / 2, screenHeight / 2, 0, 0};
    }

    static final void nextWave() {
        wave++;
        // Wave n has n + 2 rocks; wave 3, for example, has 5.
        rocksLeft = wave + 2;
        rocks = new double[rocksLeft][];
        rockViews = new MapRenderer[rocksLeft];
        for (int i = 0; i < rocksLeft; i++) {
            // Rocks enter on the top edge at a random column, with horizontal speed in [-1.5, 1.5)
            // and downward speed in [0.5, 1.5) pixels a tick.
            rocks[i] = new double[] {random.nextInt(screenWidth), 0, random.nextDouble() * 3 - 1.5, random.nextDouble() + 0.5};
            rockViews[i] = new MapRenderer();
            // Even rocks get -1 and true, odd rocks 1 and false, so neighbouring rocks differ.
            rockViews[i].setLevel(rockData, i % 2 * 2 - 1, i % 2 == 0, 0);
        }
    }

    public static final void runLoop() {
        try {
            while (true) {
                // Once gameOver sets ships to 0 the world stops moving, but animFrame and repaints
                // go on until startNewGame restores ships.
                if (!paused && ships > 0) {
                    step();
                }
                animFrame++;
                canvas.repaint();
                canvas.serviceRepaints();
                // The 50 ms sleep plus the work of each tick sets the game speed; an interrupt
                // ends the loop.
                Thread.sleep(50);
            }
        } catch (InterruptedException ex) {}
    }

    static final void step() {
        // Reading and clearing the queue first means a press that lands between ticks is handled
        // exactly once, even if the key was already released.
        int queued = queuedActions;
        queuedActions = 0;
        int actions = activeActions | queued;
        // On the title only a queued FIRE counts: it ends the intro and stops the title tune, and
        // nothing moves.
        if (!introDone) {
            if ((queued & FIRE) != 0) {
                introDone = true;
                SoundManager.stopPlayer();
            }
            return;
        }
        if ((actions & BACK) != 0) {
            gameOver();
            return;
        }
        // Holding both turn keys cancels out; at 0.2 radians a tick, a full turn takes about 31
        // ticks.
        shipAngle += ((actions & RIGHT) != 0 ? 0.2 : 0) - ((actions & LEFT) != 0 ? 0.2 : 0);
        if ((actions & UP) != 0) {
            // Angle 0 points up the screen: x speed gains sin(0) * 0.3 = 0 and y speed loses
            // cos(0) * 0.3 = 0.3. There is no drag and no speed cap.
            ship[2] += Math.sin(shipAngle) * 0.3;
            ship[3] -= Math.cos(shipAngle) * 0.3;
        }
        move(ship);
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][4] > 0) {
                move(shots[i]);
                shots[i][4]--;
            } else if ((queued & FIRE) != 0) {
                queued = 0;
                // Speed 5 for 30 ticks gives a range of 150 pixels before the slot frees.
                shots[i] = new double[] {ship[0], ship[1], Math.sin(shipAngle) * 5, -Math.cos(shipAngle) * 5, 30};
                SoundManager.play(FIRE_SOUND, 1);
            }
        }
        for (int i = 0; i < rocks.length; i++) {
            // Rocks destroyed earlier are skipped, so rocksLeft below drops only in the tick a
            // rock is hit.
            if (rockViews[i] == null) {
                continue;
            }
            move(rocks[i]);
            rockViews[i].advance(1);
            // The loop stops once the rock is gone, so one rock cannot use up two shots.
            for (int j = 0; j < shots.length && rockViews[i] != null; j++) {
                if (shots[j][4] > 0 && near(shots[j], rocks[i], 8)) {
                    shots[j][4] = 0;
                    rockViews[i] = null;
                    score += 10;
                    SoundManager.play(BOOM_SOUND, 1);
                }
            }
            // Hits are square tests: within 12 pixels on both axes for the ship, 8 for shots.
            if (rockViews[i] != null && near(ship, rocks[i], 12)) {
                rockViews[i] = null;
                // The ship respawns at the centre at rest but keeps its heading; losing the last
                // ship ends the game, though the remaining rocks still move this tick.
                newShip();
                SoundManager.vibrate(300);
                if (--ships == 0) {
                    gameOver();
                }
            }
            if (rockViews[i] == null && --rocksLeft == 0) {
                // nextWave replaces rocks and rockViews, so the loop must stop rather than keep
                // indexing the old arrays.
                nextWave();
                return;
            }
        }
    }

    static final void move(double[] o) {
        // Adding the screen size before the modulo keeps the result non-negative: width 240, x 1,
        // dx -3 gives (1 - 3 + 240) % 240 = 238.
        o[0] = (o[0] + o[2] + screenWidth) % screenWidth;
        o[1] = (o[1] + o[3] + screenHeight) % screenHeight;
    }

    static final boolean near(double[] a, double[] b, int r) {
        // Checks each axis on its own, so the hit area is a square of side 2r; it does not reach
        // across the wrapped edges.
        return Math.abs(a[0] - b[0]) < r && Math.abs(a[1] - b[1]) < r;
    }

    static final void gameOver() {
        ships = 0;
        threadToken = 3;
        display.callSerially(midlet);
    }

    public static final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < rocks.length; i++) {
            if (rockViews[i] != null) {
                rockViews[i].drawLevel(g, (int)rocks[i][0], (int)rocks[i][1]);
            }
        }
        g.setColor(0xFFFFFF);
        int mid = screenWidth / 2, h = screenHeight / 4, center = Graphics.TOP | Graphics.HCENTER;
        if (!introDone) {
            g.drawString("ASTEROIDS", mid, h, center);
            g.drawString("High score " + highScore, mid, h * 2, center);
            g.drawString("press 5", mid, h * 3, center);
        } else {
            int x = (int)ship[0], y = (int)ship[1];
            // The ship is a 6 by 6 square with a 9 pixel line toward its heading, using the same
            // sin and -cos direction as thrust.
            g.drawRect(x - 3, y - 3, 6, 6);
            g.drawLine(x, y, x + (int)(Math.sin(shipAngle) * 9), y - (int)(Math.cos(shipAngle) * 9));
            for (int i = 0; i < shots.length; i++) {
                if (shots[i][4] > 0) {
                    g.fillRect((int)shots[i][0] - 1, (int)shots[i][1] - 1, 2, 2);
                }
            }
            g.drawString("Score " + score + "  Ships " + ships, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (paused) {
            g.drawString("PAUSED", mid, h * 2 + 20, center);
        }
    }

    public static final void setActiveActions(int mask) {
        activeActions |= mask;
    }

    public static final void clearActiveActions(int mask) {
        activeActions &= ~mask;
    }

    public static final void queueAction(int mask) {
        queuedActions |= mask;
    }

    public static final boolean handleSoftKey(int keyCode) {
        // Key code -6 selects the exit command and -7 the pause command; the return is true only
        // for these two.
        if (keyCode == -6 || keyCode == -7) {
            onCommandSelected(keyCode == -6 ? exitCommand : pauseCommand);
        }
        return keyCode == -6 || keyCode == -7;
    }

    public static final void onCommandSelected(Command c) {
        if (c == exitCommand) {
            midlet.notifyDestroyed();
        } else if (paused) {
            resumeGame();
        } else {
            pauseGame();
        }
    }

    public static final void pauseGame() {
        paused = true;
        SoundManager.stopPlayer();
    }

    public static final void resumeGame() {
        // Does not clear paused itself; it posts token 2 to the MIDlet through callSerially.
        threadToken = 2;
        display.callSerially(midlet);
    }

    public static final void setPaused(boolean b) {
        paused = b;
    }

    public static final void saveGame() {
        // Writes only when the score beats the best so far, as decimal text that startGame can
        // parse. A failed write is ignored, but highScore in memory is already raised.
        if (score > highScore) {
            highScore = score;
            byte[] data = String.valueOf(score).getBytes();
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (Exception ex) {}
        }
    }

    public static final void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    public static final void debugPrint(String s, boolean b) {
        System.out.println(s);
    }

    public static final String getVersionName() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public static final boolean isDemo() {
        // The title screen counts as the demo, so this stays true until the first FIRE ends the
        // intro.
        return !introDone;
    }

    public static final int[][] newSequenceTable() {
        return new int[2][];
    }

    // [0]: position, step (negative: backwards), ticks a step, tick count, ..., [8] entry; [1]: the sequence
    public static final int[][] configureSequence(int[][] table, int[] seq, int step, int ticks, boolean prev, int index) {
        // prev stores the step negated so the sequence runs backwards; the tick count starts at 0,
        // and slot 8 holds the entry at the start index.
        table[0] = new int[] {index, prev ? -step : step, ticks, 0, 0, 0, 0, 0, seq[index]};
        table[1] = seq;
        return table;
    }

    public static final void advanceSequence(int[][] table, int n) {
        int[] s = table[0];
        int length = table[1].length;
        for (int i = 0; i < n; i++) {
            // Each tick counts up; when the count reaches the ticks per step, it resets and the
            // position moves by step.
            if (++s[3] >= s[2]) {
                s[3] = 0;
                // The double modulo wraps both ways: with length 3, position 0 and step -1, ((0 -
                // 1) % 3 + 3) % 3 = 2. With seq {5, 6, 7}, two ticks a step and start index 2, two
                // ticks reach index 0, and slot 8 becomes 5.
                s[0] = ((s[0] + s[1]) % length + length) % length;
            }
        }
        // Slot 8 is set once, after all n ticks, even when n is 0.
        s[8] = table[1][s[0]];
    }

    public static final int getResourceType(int id) {
        return id & 0xFF000000;
    }

    public static final InputStream openStream(int id) {
        // The low 24 bits pick the FILES entry, so TITLE_TUNE opens index 4; getResourceAsStream
        // returns null for a missing file.
        return GameEngine.class.getResourceAsStream(FILES[id & 0xFFFFFF]);
    }
}
