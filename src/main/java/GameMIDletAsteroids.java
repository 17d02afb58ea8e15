/*
 * Carries the MIDlet lifecycle into GameEngine. The constructor registers the MIDlet and takes the
 * canvas that startGame returns. startApp chooses which screen to show before resuming, and
 * pauseApp pauses. run performs one task chosen by GameEngine.threadToken, with animFrame raised
 * while it runs.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMIDletAsteroids extends MIDlet implements Runnable {
    public static GameCanvas canvas;
    private static Displayable savedDisplay;

    public GameMIDletAsteroids() {
        try {
            GameEngine.midlet = this;
            canvas = GameEngine.startGame();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Startup failures are logged and not thrown, so canvas stays null if startGame
            // failed.
            GameEngine.debugPrint("Ex in Control.event() [startup] (trace=\"" + GameEngine.getVersionName() + "\"): " + ex.toString(), true);
        }
    }

    public final void destroyApp(boolean b) {}

    public final void pauseApp() {
        GameEngine.pauseGame();
    }

    private static void switchDisplay(Displayable d) {
        // A null displayable is ignored, so savedDisplay keeps the last screen actually shown.
        if (d != null) {
            savedDisplay = d;
            GameEngine.display.setCurrent(d);
            return;
        }
    }

    public final void startApp() {
        // On first start the canvas is shown. On later starts savedDisplay is restored if another
        // screen replaced it.
        if (GameEngine.display.getCurrent() == null) {
            switchDisplay(canvas);
        } else if (savedDisplay != null && GameEngine.display.getCurrent() != savedDisplay) {
            switchDisplay(savedDisplay);
        }
        GameEngine.resumeGame();
    }

    public final void run() {
        GameEngine.animFrame++;
        // Only tokens 2 and 3 do anything. Token 3 saves and then starts a new game.
        switch (GameEngine.threadToken) {
        case 2:
            GameEngine.setPaused(false);
            break;
        case 3:
            GameEngine.saveGame();
            GameEngine.startNewGame();
            GameEngine.introDone = false;
            break;
        }
        GameEngine.animFrame--;
    }
}
