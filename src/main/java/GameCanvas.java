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
        if (!GameEngine.handleSoftKey(keyCode)) {
            int mask = mapKeyCode(keyCode);
            GameEngine.setActiveActions(mask);
            GameEngine.queueAction(mask);
        }
    }

    public final void keyReleased(int keyCode) {
        GameEngine.clearActiveActions(mapKeyCode(keyCode));
    }

    private int mapKeyCode(int keyCode) {
        if (keyCode == GameEngine.backKeyCode) {
            return 33554432;
        }
        switch(keyCode) {
        case 35:
            return 1024;
        case 42:
            return 512;
        case 48:
            return 1048576;
        case 49:
            return 524288;
        case 50:
            return 262400;
        case 51:
            return 131072;
        case 52:
            return 65600;
        case 53:
            return 32784;
        case 54:
            return 16416;
        case 55:
            return 8192;
        case 56:
            return 4224;
        case 57:
            return 2048;
        default:
            int gameAction = 0;
            try {
                gameAction = super.getGameAction(keyCode);
            } catch (Exception ex) {}
            switch(gameAction) {
            case 6:
                return 128;
            case 5:
                return 32;
            case 10:
                return 4;
            case 1:
                return 256;
            case 11:
                return 2;
            case 9:
                return 8;
            case 12:
                return 1;
            case 8:
                return 16;
            case 2:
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
            midlet.platformRequest(url);
        } catch (Exception ex) {}
        midlet.notifyDestroyed();
    }

    public final void run() {
        GameEngine.runLoop();
    }

    public final void paint(Graphics g) {
        try {
            GameEngine.paint(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        GameEngine.onCommandSelected(c);
    }

    public final void sizeChanged(int w, int h) {
        if (h < GameEngine.screenHeight || w < GameEngine.screenWidth) {
            setFullScreenMode(true);
        } else {
            GameEngine.setScreenSize(w, h);
        }
    }
}
