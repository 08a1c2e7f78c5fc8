import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading screen that spreads six setup steps over successive update calls, drawing a progress bar
 * until the scene built in step 3 takes over.
 */
public class DCCarrots extends Screen {
    private Object[] sceneRoot;
    private Object[] activeSprites;
    private Object[] pendingScene;
    private boolean loaded;
    private boolean started;
    private int stepCount;
    private int step;
    private int progress;
    private Object[] fontGroup1;
    private Object[] fontGroup2;
    private Object[] fontGroup3;
    private static int barTop;
    private static int barHeight;

    /**
     * The first call only arms the loader; each later call runs one step, so the paint in between
     * can show progress.
     */
    public final void update(int deltaMs) {
        if (!this.loaded) {
            DCCarrots carrots = this;
            if (!carrots.started) {
                carrots.stepCount = 6;
                carrots.step = 0;
                carrots.started = true;
                return;
            }
            // one loading step per update call
            if (carrots.step < carrots.stepCount) {
                switch (carrots.step) {
                    case 0: {
                        Sprite.initCache();
                        break;
                    }
                    case 1: {
                        DCCarrots carrots1 = carrots;
                        try {
                            Object fontRegular = null;
                            Object fontBoldSmall = null;
                            Object fontBoldMedium = null;
                            Object fontBoldLarge = null;
                            // Font.getFont(face, style, size) with 32 = FACE_PROPORTIONAL, 8 =
                            // SIZE_MEDIUM; style 0 is plain and 1 is bold.
                            Font fontHeading = Font.getFont(32, 0, 8);
                            Font fontMedium = Font.getFont(32, 1, 8);
                            Font fontBoldSmall2 = Font.getFont(32, 1, 8);
                            Font fontBoldMedium2 = Font.getFont(32, 1, 8);
                            // This style array is built and then dropped; only the three groups
                            // below are kept on the instance.
                            GameScreen.initTextStyle(new Object[3], fontHeading, 0, -1);
                            Object[] fontGroup1 = new Object[3];
                            GameScreen.initTextStyle(fontGroup1, fontMedium, 16777215, 0);
                            carrots1.fontGroup1 = fontGroup1;
                            Object[] fontGroup2 = new Object[3];
                            GameScreen.initTextStyle(fontGroup2, fontBoldSmall2, 16770048, 0);
                            carrots1.fontGroup2 = fontGroup2;
                            Object[] fontGroupBold = new Object[3];
                            GameScreen.initTextStyle(fontGroupBold, fontBoldMedium2, 16776960, 0);
                            carrots1.fontGroup3 = fontGroupBold;
                            // fontGroup1 is passed twice, so two of the four text slots share the
                            // same style.
                            GameScreen.setDataArrays(carrots1.fontGroup3, carrots1.fontGroup1, carrots1.fontGroup1, carrots1.fontGroup2);
                        } catch (Exception ioException) {}
                        break;
                    }
                    case 2: {
                        GameScreen.initSourceSizes(new Sprite(new int[]{65547, 65542, -1}), new Sprite(new int[]{65544, 65549, -1}));
                        GameScreen.initTargetSizes(new Sprite(new int[]{65545, 65548}), new Sprite(new int[]{65546, 65543}));
                        break;
                    }
                    // Must run after step 1, since it reads fontGroup3 and fontGroup1 set there.
                    case 3: {
                        {
                            Object[] listMenu = new Object[19];
                            Object[] menuItem = new Object[13];
                            GameScreen.initState(menuItem, carrots, carrots.fontGroup3, carrots.fontGroup1);
                            GameScreen.parseData(listMenu, 65536, menuItem);
                            carrots.sceneRoot = listMenu;
                            break;
                        }
                    }
                    case 4: {
                        ByteReader reader = null;
                        int entryOffset = 0;
                        Object tmp = null;
                        reader = GameScreen.readResourceBuffer(65762);
                        entryOffset = 0;
                        int totalEntries = reader.length;
                        try {
                            if (false) throw new EOFException();
                            // each entry takes 11 bytes
                            while (entryOffset < totalEntries) {
                                int resX = reader.readByte();
                                int resY = reader.readInt();
                                int useTargetRect = reader.readByte() == 1 ? 1 : 0;
                                int resIdx = reader.readInt();
                                int rotate = reader.readByte();
                                entryOffset += 11;
                                ImageResource loadedItem = null;
                                // An index of -1 marks an entry with no image; putResource then
                                // gets a null image.
                                if (resIdx != -1) {
                                    loadedItem = useTargetRect != 0 ? Sprite.loadCachedImage(resIdx) : new ImageResource(resIdx);
                                }
                                Image img = null;
                                if (loadedItem != null) img = loadedItem.image;
                                GameScreen.putResource(resX, resY, img, rotate);
                            }
                        } catch (EOFException localEOFException) {}
                        break;
                    }
                    case 5: {
                        // Sprite.getCount() is read again each pass, so sprites queued while
                        // loading are also picked up.
                        for (int i = 0; i < Sprite.getCount(); i++) {
                            Sprite.loadNext();
                        }
                        break;
                    }
                    default:
                        break;
                }
                carrots.step++;
                return;
            }
            // After the last step the loader clears started, so input handlers stop ignoring
            // events and paint stops showing the load bar.
            carrots.loaded = true;
            carrots.started = false;
            carrots.pendingScene = carrots.sceneRoot;
            carrots.onLoadComplete();
            return;
        }
        if (this.pendingScene != this.activeSprites) {
            this.activeSprites = this.pendingScene;
        }
        if (this.activeSprites != null) {
            GameScreen.runStep(this.activeSprites, deltaMs);
            // A progress of -1 stops tracking; from then on paint draws the scene instead of the
            // bar.
            if (progress != -1) {
                progress = GameScreen.getScrollPercent(this.activeSprites);
            }
        }
    }

    public final void paint(Graphics g) {
        GameScreen.getPainter().setGraphics(g);
        if (this.started) {
            // Loading fills the first half of the bar: step 3 of 6 gives 3 * 50 / 6 = 25 percent.
            drawProgressBar(this.step * 50 / this.stepCount);
            return;
        }
        if (this.activeSprites != null) {
            if (progress != -1) {
                // Scene scrolling fills the second half: 60 percent scroll gives 50 + 30 = 80.
                drawProgressBar( 50 + (progress >> 1));
                return;
            }
            GameScreen.paintScreen(this.activeSprites, g);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (this.started) {
            return;
        }
        if (this.activeSprites != null) {
            GameScreen.onKeyEvent(this.activeSprites, x, y);
        }
    }

    public final void keyPressed(int key) {
        if (this.started) {
            return;
        }
        if (this.activeSprites != null) {
            if (key == 1) {
                GameScreen.onScreenShown(this.activeSprites);
                return;
            }
            if (key == 5) {
                GameScreen.requestMenuRedraw(this.activeSprites);
            }
        }
    }

    private static void drawProgressBar(int percent) {
        Painter painter;
        (painter = GameScreen.getPainter()).setColor(16777215);
        painter.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        // Bar size is computed once and cached in statics; a change of screen size later is not
        // picked up.
        if (barHeight == 0) {
            // Height scales as 8/208 of the screen, with at least 5 pixels: a 208-pixel screen
            // gives 8, a 100-pixel one gives 5.
            if ((barHeight = (GameScreen.getScreenHeight() << 3) / 208) < 5) {
                barHeight = 5;
            }
            barTop = GameScreen.getScreenHeight() - barHeight >> 1;
        }
        // The bar is half the screen wide (88/176); on a 176-wide screen it is 88 pixels, starting
        // at x = 44.
        int width = GameScreen.getScreenWidth() * 88 / 176;
        int left = GameScreen.getScreenWidth() - width >> 1;
        int height = barHeight;
        int top = barTop;
        // The fill sits inside a 2-pixel border on each side, so 100 percent of an 88-wide bar
        // fills 84 pixels.
        int fill = (width - 4) * percent / 100;
        painter.setColor(0);
        painter.drawRect(left, top, width - 1, height - 1);
        painter.fillRect(left + 2, top + 2, fill, height - 4);
    }
}
