/*
 * Reads the shipped level directly with LevelFile and checks its content: a tile map large enough
 * for the view, and an object mix of scenery, recorded kinds and camera points. The game is
 * started and paused first, so the resource readers run with no other reads in flight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped level read as GameScreen2.handleStep(41) reads it: the tile index r1:172 through
 * IndexHandler and the level file Labels.resourceFiles[0] through LevelFile.
 */
public class LevelTest {

    @BeforeClass
    public static void startAndPause() throws Exception {
        GameHarness.startPaused();
    }

    @Test
    public void shippedLevelHasTheMapAndTheObjectsOfARound() throws IOException {
        ByteReader reader = new ByteReader();
        // One ByteReader is passed both to the file and to its index handler.
        LevelFile level = new LevelFile(Labels.resourceFiles[0], reader, new IndexHandler(65708, reader));
        int[] kinds = new int[300];
        int cameraPoints = 0;
        int scenery = 0;
        TileLayer map = null;
        for (int i = 0; i < level.entries.length; i++) {
            LevelEntry entry = level.entries[i];
            // Type 0 entries hold the tile map (the last one seen wins); every other entry is
            // treated as an ObjectLayer.
            if (entry.type == 0) {
                map = (TileLayer) entry.data;
                continue;
            }
            TypedRef[] items = ((ObjectLayer) entry.data).items;
            for (int k = 0; k < items.length; k++) {
                if (items[k].kind == 0) {
                    assertTrue(((SceneryObject) items[k].value).active);
                    scenery++;
                } else {
                    RecordData record = (RecordData) items[k].value;
                    // Counts per kind in a 300-slot array, so every kind must be below 300.
                    kinds[record.count]++;
                    if (record.isLocked && record.value != 0) {
                        cameraPoints++;
                    }
                }
            }
        }
        assertNotNull(map);
        // The map must be wider than 451 px and taller than 335 px.
        assertTrue(map.columns * map.tileWidth > 275 + 176 && map.rows * map.tileHeight > 115 + 220);
        for (int i = 0; i < map.tiles.length; i++) {
            // Every cell must hold a tile with an image; a null cell would fail here with an
            // exception.
            assertNotNull(map.tiles[i].image);
        }
        assertTrue(kinds[299] >= 3 && kinds[299] <= 5);
        assertEquals(1, kinds[1]);
        assertTrue(kinds[0] > 0 && kinds[10] > 0);
        assertTrue(kinds[224] > 0 && kinds[226] > 0 && kinds[228] > 0 && kinds[229] > 0);
        assertTrue(cameraPoints >= 2);
        assertTrue(scenery > 0);
    }

    @Test
    public void missingLevelFileIsAnIOException() {
        ByteReader reader = new ByteReader();
        try {
            // The constructor must throw IOException for an absent resource rather than return an
            // empty level.
            new LevelFile("/no-such-level", reader, new IndexHandler(65708, reader));
            fail();
        } catch (IOException expected) {
        }
    }
}
