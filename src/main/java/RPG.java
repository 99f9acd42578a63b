import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RPG extends MIDlet {

    public Display display;
    public GameScreen screen;
    public Thread loop;
    
    public RPG() {
        display = Display.getDisplay(this);
        screen = new GameScreen(this);
    }
    
    public void startApp() throws MIDletStateChangeException {
        // The screen becomes current before its Runnable loop starts on a separate thread. A
        // resume after a pause calls this again and goes on with the loop that runs already.
        display.setCurrent(screen);
        if (loop == null) {
            loop = new Thread(screen);
            loop.start();
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean isUnconditional) {}
}
