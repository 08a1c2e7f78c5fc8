import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays animation records (GameScreen.loadFrames) and draws them through the shared painter. A
 * sprite holds a set of records and plays one of them, selected by setAnimation.
 *
 * The statics are the caches behind the records: records loaded as shared, by id; the image
 * slices that frame items draw, by handle; and the queue of slices still to be loaded, which the
 * loading screens work through one slice per call of loadNext. A slice whose image is not loaded
 * yet, or was dropped again, is loaded when it is first drawn.
 *
 * An image item of a frame names its slice as: a flags byte (bit 0 flips vertically, bit 1
 * mirrors), the resource id of a PNG strip, and a packed value whose low 4 bits pick the slice and
 * whose upper bits hold the slice width minus one. Slice n covers the strip's full height from
 * x = n * width.
 */
public final class Sprite {

    /** Records loaded as shared, by id. */
    private static Hashtable frames;

    /** Images read by loadCachedImage, by resource id. */
    private static Hashtable images;

    /** Image slices; a handle is an index into this list. */
    private static Vector slices;

    /** For each handle: resource id, slice number, and 1 once a shared record uses it. */
    private static Vector sliceKeys;

    /** Handles queued for loading, and how many of them are done. */
    private static Vector queue;
    /**
     * This is the index of the next queued handle. It is reset together with the queue once the
     * last one is loaded.
     */
    private static int loaded;

    private Object[][] anims;

    /** Set when the sprite loaded its records itself, so dispose drops their images. */
    private boolean owned;

    private int animation;

    /** How often the animation plays; 0 plays it forever. */
    private int plays;

    /** Time played since the animation was started, in ms. */
    private int elapsed;

    /** Where the sprite stands (setPosition; screen 17 centres its splash with it). */
    private int x;
    private int y;

    private int[] bounds = new int[4];

    /** Creates the caches; the first loading step. */
    public static void initCache() {
        frames = new Hashtable();
        images = new Hashtable();
        slices = new Vector();
        sliceKeys = new Vector();
        queue = new Vector();
        loaded = 0;
    }

    /**
     * Number of entries in the load queue. It is emptied only when its last entry is loaded, so a
     * loop that calls loadNext while this stays above its counter loads them all.
     */
    public static int getQueuedCount() {
        return queue.size();
    }

    /** Loads the next queued slice. */
    public static void loadNext() {
        // On an empty queue, or one already worked through, this does nothing.
        if (loaded < queue.size()) {
            loadSlice(((Integer) queue.elementAt(loaded++)).intValue());
            // The queue is cleared only at the end, so handles queued meanwhile go behind loaded
            // and still get loaded. With 3 queued, the third call clears it.
            if (loaded == queue.size()) {
                queue.removeAllElements();
                loaded = 0;
            }
        }
    }

    /** Reads an image once and keeps it for later calls with the same id. */
    public static ImageResource loadCachedImage(int resId) {
        // Hashtable needs object keys; equal ids give equal Integer keys.
        Integer key = new Integer(resId);
        ImageResource image = (ImageResource) images.get(key);
        if (image == null) {
            image = new ImageResource(resId);
            images.put(key, image);
        }
        return image;
    }

    /**
     * Registers the slice an image item names and queues it for loading; the same slice named
     * again gets the same handle. out[0] receives the handle and out[1] the flags.
     */
    public static void registerSlice(int flags, int resId, int slice, int width, boolean shared, int[] out) {
        // handle stays at slices.size(), a new handle, unless a match is found. Width is part of
        // the key because the same slice number at another width covers other pixels.
        int handle = slices.size();
        for (int i = 0; i < slices.size(); i++) {
            int[] key = (int[]) sliceKeys.elementAt(i);
            if (key[0] == resId && key[1] == slice && ((Dimension) slices.elementAt(i)).width == width) {
                handle = i;
                break;
            }
        }
        if (handle == slices.size()) {
            // The lists only grow between initCache calls, so handles stay valid. slices and
            // sliceKeys grow together and share an index.
            slices.addElement(new Dimension(width, 0));
            sliceKeys.addElement(new int[]{resId, slice, 0});
            // Only new slices are queued. A found slice whose image was dropped loads when it is
            // next drawn, through getImage.
            queue.addElement(new Integer(handle));
        }
        // Nothing here sets the mark back to 0, so once any shared record uses a slice,
        // dropUnsharedImages keeps it.
        if (shared) {
            ((int[]) sliceKeys.elementAt(handle))[2] = 1;
        }
        out[0] = handle;
        out[1] = flags;
    }

    private static void loadSlice(int handle) {
        Dimension size = (Dimension) slices.elementAt(handle);
        // A loaded slice is left alone, so repeated getImage calls cost only this check.
        if (size.image == null) {
            int[] key = (int[]) sliceKeys.elementAt(handle);
            Image strip = loadCachedImage(key[0]).image;
            size.height = strip.getHeight();
            // A slice as wide as the strip uses the strip itself; otherwise a copy is cut. Slice 2
            // at width 16 starts at x = 32. A cut past the strip's edge throws
            // IllegalArgumentException.
            size.image = size.width == strip.getWidth() ? strip
                    : Image.createImage(strip, key[1] * size.width, 0, size.width, size.height, 0);
        }
    }

    /** The image handle with its size; an image not loaded yet is loaded now. */
    public static Dimension getImage(int handle) {
        loadSlice(handle);
        return (Dimension) slices.elementAt(handle);
    }

    /** Fills a frame cell: {x, y, w, h, id}; findFreeRow looks for the cell with id 0. */
    public static void fillFrameCell(int[] cell, byte x, byte y, int w, int h, int id) {
        // x and y arrive as bytes, so they lie in -128..127.
        cell[0] = x;
        cell[1] = y;
        cell[2] = w;
        cell[3] = h;
        cell[4] = id;
    }

    /** A record of its own for animId, not taken from the cache; -1 gives the empty placeholder. */
    public static Object[] newRecord(int animId) {
        Object[] o = new Object[7];
        GameScreen.loadFrames(o, animId, true);
        // o[6] holds the id, which getAnimationId reads.
        o[6] = new Integer(animId);
        return o;
    }

    /**
     * Drops the images used only by records that were not loaded as shared, before such a record
     * is loaded. The image cache of loadCachedImage is emptied as well.
     */
    public static void dropUnsharedImages() {
        for (int i = 0; i < slices.size(); i++) {
            // Only the image is dropped. The Dimension stays, so the handle remains valid and
            // loads again on its next draw.
            if (((int[]) sliceKeys.elementAt(i))[2] == 0) {
                ((Dimension) slices.elementAt(i)).image = null;
            }
        }
        // Strips are read again from the resource the next time a slice needs one.
        images.clear();
    }

    /** Drops the images that frame which of the record draws; -1 takes every frame. */
    public static void dropImages(Object[] anim, int which) {
        Object[][] list = (Object[][]) anim[5];
        for (int i = 0; i < list.length; i++) {
            if (which == -1 || which == i) {
                // A frame's items are in list[i][0]. An item whose first value is 1 is an image
                // item, with its handle in [3].
                int[][] items = (int[][]) list[i][0];
                for (int b = 0; b < items.length; b++) {
                    if (items[b][0] == 1) {
                        ((Dimension) slices.elementAt(items[b][3])).image = null;
                    }
                }
            }
        }
    }

    /**
     * The record for animId. A shared record is loaded once and kept; one that is not shared is
     * loaded anew and first drops the images of the other records that are not shared.
     */
    public static Object[] loadFrames(int animId, boolean shared) {
        Integer key = new Integer(animId);
        // Records that are not shared are never cached, so every call loads a new one.
        Object[] o = shared ? (Object[]) frames.get(key) : null;
        if (o == null) {
            o = new Object[7];
            GameScreen.loadFrames(o, animId, shared);
            o[6] = key;
            if (shared) {
                frames.put(key, o);
            }
        }
        return o;
    }

    /** The records for several ids; -1 gives the placeholder. */
    public static Object[][] loadFrameSet(int[] animIds, boolean shared) {
        Object[][] set = new Object[animIds.length][];
        for (int i = 0; i < animIds.length; i++) {
            set[i] = loadFrames(animIds[i], shared);
        }
        return set;
    }

    /** The shared record of an animation named by level data; -1 gives the placeholder. */
    public static Object[] loadAnimation(int animId) {
        return loadFrames(animId, true);
    }

    /** Plays animation animId, loaded for this sprite alone. */
    public Sprite(int animId) {
        this(loadFrames(animId, false), true);
    }

    /** Plays one of the animations animIds (shared records); -1 gives an empty one. */
    public Sprite(int[] animIds) {
        this(loadFrameSet(animIds, true), true);
    }

    public Sprite(Object[] anim) {
        this(anim, false);
    }

    public Sprite(Object[][] anims) {
        this(anims, false);
    }

    /**
     * anims is one record or a set of them. owned tells whether dispose drops their images.
     * Animation 0 starts, played as its record says.
     */
    public Sprite(Object anims, boolean owned) {
        // A single record is wrapped in a set of one, so the rest of the class only handles sets.
        this.anims = anims instanceof Object[][] ? (Object[][]) anims : new Object[][]{(Object[]) anims};
        this.owned = owned;
        // loops -2 plays animation 0 as its record says.
        setAnimation(0, -2, true);
    }

    /**
     * Selects an animation. loops -1 plays it forever, -2 as its record says (a looping record
     * forever, else once), and a count plays it that many times. The time starts again when
     * restart is set, when another animation is selected, or when the current one has finished.
     */
    public final void setAnimation(int anim, int loops, boolean restart) {
        // isFinished here still sees the previous animation and play count, since both are changed
        // below.
        if (restart || anim != animation || isFinished()) {
            elapsed = 0;
        }
        animation = anim;
        if (loops == -1) {
            plays = 0;
        } else if (loops == -2) {
            plays = GameScreen.isLooping(anims[anim]) ? 0 : 1;
        } else {
            plays = loops;
        }
    }

    public final void advance(int dt) {
        elapsed += dt;
    }

    /** True once the animation has played as often as asked; never while it plays forever. */
    public final boolean isFinished() {
        // anim[3][4] is the animation's length in ms. With a length of 400 and plays 2, the
        // animation is finished once elapsed reaches 800. When plays is 0 the check stops before
        // the division.
        return plays > 0 && elapsed / ((int[]) anims[animation][3])[4] >= plays;
    }

    public final void paint(Graphics g, int x, int y) {
        GameScreen.getPainter().setGraphics(g);
        drawAt(x, y);
    }

    /** Draws the current frame at x, y on the shared painter; a finished animation shows its last frame. */
    public final void drawAt(int x, int y) {
        Object[] anim = anims[animation];
        // length - 1 is the time of the last frame.
        GameScreen.drawFrame(anim, x, y, isFinished() ? ((int[]) anim[3])[4] - 1 : elapsed);
    }

    /** {x, y, w, h} of the current animation, relative to where it is drawn. */
    public final int[] getBounds() {
        Object[] anim = anims[animation];
        // The same array is returned and refilled on every call; callers that keep it must copy
        // it.
        bounds[0] = GameScreen.getBoundsX(anim);
        bounds[1] = GameScreen.getBoundsY(anim);
        bounds[2] = GameScreen.getBoundsWidth(anim);
        bounds[3] = GameScreen.getBoundsHeight(anim);
        return bounds;
    }

    public final int getWidth() {
        return GameScreen.getSpanX(anims[animation]);
    }

    public final int getHeight() {
        return GameScreen.getSpanY(anims[animation]);
    }

    public final int getOffsetX() {
        return GameScreen.getOffsetX(anims[animation]);
    }

    public final int getOffsetY() {
        return GameScreen.getOffsetY(anims[animation]);
    }

    /** Shows frame frame of the current animation by moving the time to its start. */
    public final void setFrame(int frame) {
        // Moving the time back below the total length makes a finished animation play again.
        elapsed = GameScreen.getStartTime(anims[animation], frame);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Index of the current animation in the set. */
    public final int getAnimation() {
        return animation;
    }

    /** Resource id of the current animation (GameScreen.getAnimationLength takes it). */
    public final int getAnimationId() {
        return ((Integer) anims[animation][6]).intValue();
    }

    public final int getElapsed() {
        return elapsed;
    }

    /** Number of animations in the set. */
    public final int getAnimationCount() {
        return anims.length;
    }

    /** A sprite of its own over the same records, in the same state. */
    public final Sprite copy() {
        // The copy shares the records but does not own them, so disposing the copy keeps their
        // images.
        Sprite sprite = new Sprite(anims, false);
        sprite.animation = animation;
        sprite.plays = plays;
        sprite.elapsed = elapsed;
        return sprite;
    }

    /** Drops the images of the records the sprite loaded itself; they load again when drawn. */
    public final void dispose() {
        // A sprite that does not own its records drops nothing.
        if (owned) {
            for (int i = 0; i < anims.length; i++) {
                dropImages(anims[i], -1);
            }
        }
    }
}
