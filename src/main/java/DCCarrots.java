/*
 * Loads a screen in six steps, one per update call, then hands control to a scene built from
 * resource data. While loading, update advances step and paint draws the first half of a progress
 * bar from it. Once loading ends, the scene in pendingScene becomes activeScene and each update
 * runs GameScreen.runStep on it. The second half of the bar follows GameScreen.getScrollPercent
 * until that returns -1; after that, paint draws the scene itself. Key and system events are
 * dropped while loading and otherwise passed to the active scene.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCCarrots extends Screen {
    /**
     * Scene built by load step 3; it is copied to pendingScene when loading ends.
     */
    private Object[] sceneRoot;
    private Object[] activeScene;
    /**
     * Set when loading ends. update swaps it into activeScene before running the scene, so a new
     * scene takes effect at the start of an update.
     */
    private Object[] pendingScene;
    private boolean loaded;
    /**
     * True from the first update until loading ends. paint, keyEvent and systemEvent test it to
     * show the bar and ignore input.
     */
    private boolean started;
    private int stepCount;
    private int step;
    /**
     * Starts at 0, so the post-load half of the bar is drawn. Once it becomes -1 it is no longer
     * refreshed, so the scene is painted from then on.
     */
    private int progress;
    private Object[] textStyle;
    private Object[] focusStyle;
    private Object[] headingStyle;
    /**
     * Bar geometry is computed on the first draw and kept in these statics; barHeight 0 means it
     * has not been computed yet.
     */
    private static int barTop;
    private static int barHeight;

    public final void update(int deltaMs) {
        if (!this.loaded) {
            // The first call only sets up the counter and returns, so the bar shows 0% before any
            // work is done.
            if (!this.started) {
                this.stepCount = 6;
                this.step = 0;
                this.started = true;
                return;
            }
            // one loading step per update call
            if (this.step < this.stepCount) {
                switch (this.step) {
                    case 0: {
                        Sprite.initCache();
                        break;
                    }
                    case 1: {
                        // Any exception while making fonts or styles is swallowed, which can leave
                        // the style fields null when step 3 reads them.
                        try {
                            Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            Font focusFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            Font headingFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            // This style array is built and then dropped; only the three styles
                            // below are kept on the instance.
                            GameScreen.initTextStyle(new Object[3], plainFont, 0, -1);
                            Object[] textStyle = new Object[3];
                            GameScreen.initTextStyle(textStyle, textFont, 16777215, 0);
                            this.textStyle = textStyle;
                            Object[] focusStyle = new Object[3];
                            GameScreen.initTextStyle(focusStyle, focusFont, 16770048, 0);
                            this.focusStyle = focusStyle;
                            Object[] headingStyle = new Object[3];
                            GameScreen.initTextStyle(headingStyle, headingFont, 16776960, 0);
                            this.headingStyle = headingStyle;
                            // textStyle is passed twice, so two of the four text slots share the
                            // same style.
                            GameScreen.setDefaultStyles(this.headingStyle, this.textStyle, this.textStyle, this.focusStyle);
                        } catch (Exception ioException) {}
                        break;
                    }
                    case 2: {
                        GameScreen.initScrollArrows(new Sprite(new int[]{65547, 65542, -1}), new Sprite(new int[]{65544, 65549, -1}));
                        GameScreen.initSideArrows(new Sprite(new int[]{65545, 65548}), new Sprite(new int[]{65546, 65543}));
                        break;
                    }
                    // Must run after step 1, since it reads headingStyle and textStyle set there.
                    case 3: {
                        Object[] scene = new Object[19];
                        Object[] context = new Object[13];
                        GameScreen.initState(context, this, this.headingStyle, this.textStyle);
                        GameScreen.parseData(scene, 65536, context);
                        this.sceneRoot = scene;
                        break;
                    }
                    case 4: {
                        ByteReader reader = GameScreen.readResourceBuffer(65762);
                        int entryOffset = 0;
                        // Fields are read as a command byte, a label int, a cached-flag byte, an
                        // image-id int and a priority byte. The stop test compares a hand-kept
                        // byte count with reader.length, so the buffer must hold a whole number of
                        // entries for the reads to stay aligned.
                        int totalEntries = reader.length;
                        // each entry takes 11 bytes
                        while (entryOffset < totalEntries) {
                            int command = reader.readByte();
                            int labelId = reader.readInt();
                            boolean cached = reader.readByte() == 1;
                            int imageId = reader.readInt();
                            int priority = reader.readByte();
                            entryOffset += 11;
                            ImageResource loadedItem = null;
                            // An image id of -1 means the entry has no image, so putResource
                            // receives null.
                            if (imageId != -1) {
                                // The cached flag selects Sprite.loadCachedImage; otherwise a new
                                // ImageResource is made for the id.
                                loadedItem = cached ? Sprite.loadCachedImage(imageId) : new ImageResource(imageId);
                            }
                            Image img = null;
                            if (loadedItem != null) img = loadedItem.image;
                            GameScreen.putResource(command, labelId, img, priority);
                        }
                        break;
                    }
                    case 5: {
                        // Sprite.getQueuedCount() is read again each pass, so sprites queued while
                        // loading are also picked up.
                        for (int i = 0; i < Sprite.getQueuedCount(); i++) {
                            Sprite.loadNext();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each call does at most one step, so stepCount calls pass after the setup call
                // before loading can finish.
                this.step++;
                return;
            }
            // One more call after the last step ends loading. It clears started so the bar stops,
            // and publishes the parsed scene.
            this.loaded = true;
            this.started = false;
            this.pendingScene = this.sceneRoot;
            this.onLoadComplete();
            return;
        }
        if (this.pendingScene != this.activeScene) {
            this.activeScene = this.pendingScene;
        }
        if (this.activeScene != null) {
            GameScreen.runStep(this.activeScene, deltaMs);
            // The guard makes -1 sticky: once getScrollPercent returns -1, progress is never read
            // again and paint switches to the scene.
            if (progress != -1) {
                progress = GameScreen.getScrollPercent(this.activeScene);
            }
        }
    }

    public final void paint(Graphics g) {
        GameScreen.getPainter().setGraphics(g);
        if (this.started) {
            // Loading fills 0 to 50%: with stepCount 6, step 3 gives 3*50/6 = 25.
            drawProgressBar(this.step * 50 / this.stepCount);
            return;
        }
        if (this.activeScene != null) {
            if (progress != -1) {
                // Scroll progress fills the rest: progress 40 gives 50 + 20 = 70, and progress 100
                // gives 100.
                drawProgressBar( 50 + (progress >> 1));
                return;
            }
            GameScreen.paintScreen(this.activeScene, g);
        }
    }

    public final void keyEvent(int code, int mode) {
        if (this.started) {
            return;
        }
        if (this.activeScene != null) {
            GameScreen.onKeyEvent(this.activeScene, code, mode);
        }
    }

    public final void systemEvent(int event) {
        if (this.started) {
            return;
        }
        if (this.activeScene != null) {
            if (event == 1) {
                GameScreen.onScreenShown(this.activeScene);
                return;
            }
            if (event == 5) {
                GameScreen.requestMenuRedraw(this.activeScene);
            }
        }
    }

    private static void drawProgressBar(int percent) {
        Painter painter = GameScreen.getPainter();
        painter.setColor(16777215);
        painter.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        if (barHeight == 0) {
            // Bar height scales at 8 px per 208 screen rows, with a floor of 5. A 208-high screen
            // gives 8, and barTop is (208-8)/2 = 100.
            if ((barHeight = (GameScreen.getScreenHeight() << 3) / 208) < 5) {
                barHeight = 5;
            }
            barTop = GameScreen.getScreenHeight() - barHeight >> 1;
        }
        // The bar is half the screen width. On a 176-wide screen the width is 88 and left is 44;
        // at 50% the inner fill is (88-4)*50/100 = 42 px, inset 2 px from the outline.
        int width = GameScreen.getScreenWidth() * 88 / 176;
        int left = GameScreen.getScreenWidth() - width >> 1;
        int height = barHeight;
        int top = barTop;
        int fill = (width - 4) * percent / 100;
        painter.setColor(0);
        painter.drawRect(left, top, width - 1, height - 1);
        painter.fillRect(left + 2, top + 2, fill, height - 4);
    }
}
