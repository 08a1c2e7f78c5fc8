import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Animation rules of Sprite over the shipped animation records (r1), read and drawn by the game's
 * own loader and painter. The game is started and then paused, so nothing else draws meanwhile.
 */
public class SpriteTest {

    private static final int SPLASH = 65570, UP = 65547, UP_PRESSED = 65542, LEFT = 65545;

    @BeforeClass
    public static void startAndPause() throws Exception {
        // Paused so the game loop does not paint meanwhile.
        GameHarness.startPaused();
    }

    /** Colour of the pixel at x, y after drawing the sprite at 0, 0 on a black image. */
    private static int colourAt(Sprite sprite, int x, int y) {
        Image image = Image.createImage(96, 48);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 96, 48);
        sprite.paint(g, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // On the black ground, a pixel the sprite leaves reads 0; the mask drops alpha.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void splashRecordPlaysOnceAndEnds() {
        Sprite splash = new Sprite(SPLASH);
        assertEquals(96, splash.getWidth());
        assertEquals(48, splash.getHeight());
        assertEquals(2100, GameScreen.getAnimationLength(SPLASH, 0));
        // The sprite is finished exactly when elapsed reaches the 2100 ms length.
        splash.advance(2099);
        assertFalse(splash.isFinished());
        splash.advance(1);
        assertTrue(splash.isFinished());
    }

    @Test
    public void frameFollowsTimeAndStopsOnLastFrame() {
        Sprite splash = new Sprite(SPLASH);
        assertEquals(0xC82828, colourAt(splash, 10, 10));
        // Three frames of 700 ms each. The second shows from 700 ms and the third from 1400 ms,
        // and the third stays past 2100 ms.
        splash.advance(699);
        assertEquals(0xC82828, colourAt(splash, 10, 10));
        splash.advance(1);
        assertEquals(0x28A028, colourAt(splash, 10, 10));
        splash.advance(700);
        assertEquals(0x2828C8, colourAt(splash, 10, 10));
        splash.advance(5000);
        assertEquals(0x2828C8, colourAt(splash, 10, 10));
        splash.setAnimation(0, -2, false);
        assertEquals(0, splash.getElapsed());
        splash.setFrame(1);
        assertEquals(0x28A028, colourAt(splash, 10, 10));
    }

    @Test
    public void loopsForeverOrCountedTimes() {
        // Each entry is one animation, chosen by index. The -1 entry (index 2) is an empty
        // placeholder.
        Sprite arrow = new Sprite(new int[]{UP, UP_PRESSED, -1});
        arrow.setAnimation(1, -1, true);
        arrow.advance(10000);
        assertFalse(arrow.isFinished());
        assertEquals(10000, arrow.getElapsed());

        // Two plays of the 200 ms pressed record end at 400 ms; a count of -1 loops forever.
        arrow.setAnimation(1, 2, true);
        arrow.advance(399);
        assertFalse(arrow.isFinished());
        arrow.advance(1);
        assertTrue(arrow.isFinished());

        // -2 plays as the record says: the pressed record once, the idle record forever
        arrow.setAnimation(1, -2, false);
        arrow.advance(200);
        assertTrue(arrow.isFinished());
        arrow.setAnimation(0, -2, false);
        arrow.advance(100000);
        assertFalse(arrow.isFinished());

        // without restart the same running animation keeps its time
        arrow.setAnimation(0, -1, false);
        assertEquals(100000, arrow.getElapsed());
        assertEquals(UP, arrow.getAnimationId());
    }

    @Test
    public void boundsFollowTheAnimationAndThePlaceholderIsEmpty() {
        Sprite arrows = new Sprite(new int[]{LEFT, UP, -1});
        // Bounds are x, y, width and height of the current animation.
        assertArrayEquals(new int[]{0, 0, 6, 9}, arrows.getBounds());
        arrows.setAnimation(1, -1, true);
        assertArrayEquals(new int[]{0, 0, 9, 6}, arrows.getBounds());
        assertEquals(0xFFCC00, colourAt(arrows, 4, 3));
        arrows.setAnimation(2, -1, true);
        assertArrayEquals(new int[]{0, 0, 0, 0}, arrows.getBounds());
        // The placeholder paints nothing, so the pixel stays black.
        assertEquals(0, colourAt(arrows, 4, 3));
    }
}
