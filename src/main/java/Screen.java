import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet behind the game: attaches the canvas, loads the settings and runs the frame loop on its
 * own thread (queued input, update with the elapsed milliseconds, then the picture). The subclass
 * that the host starts (DCCarrots) supplies update, paint and the key hooks.
 */
public abstract class Screen extends MIDlet implements Runnable {

    /** The running MIDlet, under the names its callers use. */
    public static Screen app, midlet, instance;

    /** Set when slow work (resource or record store I/O, screen loading) ran during a frame. */
    public static boolean dirty, busy;

    /** Set by the screens every frame that they want drawn. */
    public static boolean needsRedraw;

    /** The clock the frame loop measures elapsed time with. */
    public static FrameClock displayTimer;

    /** exitRequested ends the application at the end of the frame. */
    public static ExitState state;

    /** Measures the time between frames; stop drops the time counted so far. */
    public static final class FrameClock {
        /**
         * The clock starts on creation, so the first elapsed covers the time since then.
         */
        private long last = System.currentTimeMillis();

        public final int elapsed() {
            long now = System.currentTimeMillis();
            // The int cast holds for gaps under about 24 days.
            int delta = (int) (now - last);
            last = now;
            return delta;
        }

        public final void stop() {
            // This moves the baseline to now, so the next elapsed leaves out the time before it.
            last = System.currentTimeMillis();
        }
    }

    public static final class ExitState {
        public boolean exitRequested;
    }

    private Thread loop;
    private boolean running;
    private boolean paused;

    protected final void startApp() {
        // The first start builds everything. A later startApp only resumes, and only after
        // pauseApp.
        if (loop == null) {
            // The statics are set before anything is attached or the thread starts, so code run
            // from there finds the MIDlet.
            app = midlet = instance = this;
            state = new ExitState();
            displayTimer = new FrameClock();
            GameScreen.attachMidlet(this);
            GameScreen.initResources();
            GameScreen.showDisplay(true);
            running = true;
            loop = new Thread(this);
            loop.start();
        } else if (paused) {
            // back from an interruption: the screens show their pause state
            paused = false;
            systemEvent(1);
            // The clock is reset after the event so the time spent paused does not arrive as one
            // huge delta.
            displayTimer.stop();
        }
    }

    protected final void pauseApp() {
        if (loop != null && !paused) {
            paused = true;
            GameScreen.interruptFlag = true;
            GameScreen.flushPressedKeys(0);
            systemEvent(5);
        }
    }

    public final void destroyApp(boolean unconditional) {
        // The loop ends at its next check of running.
        running = false;
        notifyDestroyed();
    }

    public final void run() {
        while (running) {
            if (paused) {
                // While paused, the loop only polls every 50 ms. The clock still runs, but
                // startApp resets it on resume.
                sleep(50);
                continue;
            }
            GameScreen.processInputEvents();
            update(displayTimer.elapsed());
            if (!running) {
                // destroyed during the frame (the trial gate): the display is no longer the game's
                return;
            }
            if (dirty || busy) {
                // the time spent loading is not played
                dirty = busy = false;
                displayTimer.stop();
            }
            GameScreen.renderSoftKeys();
            // Exit is checked after the soft keys are drawn, so the last frame still shows.
            if (state.exitRequested) {
                destroyApp(false);
                return;
            }
            // The 20 ms pause comes on top of each frame's own time.
            sleep(20);
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Hands a key from the canvas to the screens: a key code and event type. */
    public final void onKey(int code, int mode) {
        keyEvent(code, mode);
    }

    /** Draws the current screen before the soft keys are drawn over it. */
    public final void drawOverlay(Graphics g) {
        paint(g);
    }

    /** Opens a link on the phone; false when the platform refuses it. */
    public static boolean isFlagged(String url) {
        try {
            // Any exception from platformRequest, such as ConnectionNotFoundException, gives
            // false.
            app.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs once when loading has finished: the time spent loading is not played. */
    public void onLoadComplete() {
        displayTimer.stop();
    }

    public abstract void update(int deltaMs);

    public abstract void paint(Graphics g);

    /** A key code and its event type (0 pressed, 1 released, 2 repeated, 3 soft-key command). */
    public abstract void keyEvent(int code, int mode);

    /** A system event: 1 the game was shown again, 5 skip the next frame. */
    public abstract void systemEvent(int event);
}
