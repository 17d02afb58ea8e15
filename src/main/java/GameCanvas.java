/*
 * Connects the device canvas to the static GameEngine. Hiding and showing the canvas pause and
 * resume the game unless GameEngine.ignoreNotify is set. A pressed key becomes an action bit mask
 * that is marked as held and also queued, and its release clears the same mask. Painting, command
 * selection and run are passed straight to the engine. Size changes either request full screen
 * again or update the engine's stored screen size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean active;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        if (!GameEngine.ignoreNotify) {
            GameEngine.pauseGame();
        }
    }

    public final void showNotify() {
        if (!GameEngine.ignoreNotify) {
            GameEngine.resumeGame();
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys that handleSoftKey consumes never reach the held or queued masks, but keyReleased
        // does not filter them and still clears whatever mask they map to.
        if (!GameEngine.handleSoftKey(keyCode)) {
            int mask = mapKeyCode(keyCode);
            // The same mask is recorded in two ways: as held state, which keyReleased undoes, and
            // as a queued action.
            GameEngine.setActiveActions(mask);
            GameEngine.queueAction(mask);
        }
    }

    public final void keyReleased(int keyCode) {
        GameEngine.clearActiveActions(mapKeyCode(keyCode));
    }

    /**
     * Returns an action mask, or 0 for an unmapped key. The back key is checked first, so it wins
     * even if its code equals a digit or game-action key.
     */
    private int mapKeyCode(int keyCode) {
        if (keyCode == GameEngine.backKeyCode) {
            return 33554432;
        }
        switch(keyCode) {
        case KEY_POUND:
            return 1024;
        case KEY_STAR:
            return 512;
        case KEY_NUM0:
            return 1048576;
        case KEY_NUM1:
            return 524288;
        case KEY_NUM2:
            // 262400 is 262144 plus 256, the bit UP returns, so key 2 also counts as up. Keys 4,
            // 5, 6 and 8 likewise carry the LEFT, FIRE, RIGHT and DOWN bits.
            return 262400;
        case KEY_NUM3:
            return 131072;
        case KEY_NUM4:
            return 65600;
        case KEY_NUM5:
            return 32784;
        case KEY_NUM6:
            return 16416;
        case KEY_NUM7:
            return 8192;
        case KEY_NUM8:
            return 4224;
        case KEY_NUM9:
            return 2048;
        default:
            int gameAction = 0;
            try {
                // getGameAction throws for a key code the device does not recognise. That
                // exception is swallowed, gameAction stays 0, and the key maps to 0.
                gameAction = super.getGameAction(keyCode);
            } catch (Exception ex) {}
            switch(gameAction) {
            case DOWN:
                return 128;
            case RIGHT:
                return 32;
            case GAME_B:
                return 4;
            case UP:
                return 256;
            case GAME_C:
                return 2;
            case GAME_A:
                return 8;
            case GAME_D:
                return 1;
            case FIRE:
                return 16;
            case LEFT:
                return 64;
            default:
                return 0;
            }
        }
    }

    public static void setActive(boolean b) {
        active = b;
    }

    public static void requestUrlAndExit(MIDlet midlet, String url) {
        try {
            // A failed platform request is ignored, so the MIDlet is destroyed whether or not the
            // URL opened.
            midlet.platformRequest(url);
        } catch (Exception ex) {}
        midlet.notifyDestroyed();
    }

    public final void run() {
        GameEngine.runLoop();
    }

    public final void paint(Graphics g) {
        try {
            // Exceptions are printed and not propagated, so a failing frame does not escape paint.
            GameEngine.paint(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        GameEngine.onCommandSelected(c);
    }

    public final void sizeChanged(int w, int h) {
        // A size smaller than the stored one in either dimension triggers another full-screen
        // request and is not stored. For example, stored 240x320 and new 240x300 only calls
        // setFullScreenMode. Equal or larger sizes go to setScreenSize.
        if (h < GameEngine.screenHeight || w < GameEngine.screenWidth) {
            setFullScreenMode(true);
        } else {
            GameEngine.setScreenSize(w, h);
        }
    }
}
