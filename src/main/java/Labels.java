/**
 * Static game tables and progress values: player health, the enemy kinds' tables (indexed by kind 1
 * and 2; index 0 is unused), the level files and the best-times table.
 */
public final class Labels {
    /**
     * The player starts at full health.
     */
    public static int health = 200;
    public static int maxHealth = 200;
    /** Cap on enemies alive at once; raised with play time. */
    public static int maxEnemies = 2;

    /** Per enemy kind: speed, one tile step takes 3200 / speed ms. */
    public static int[] enemySpeed = {0, 16, 20};
    public static int[] enemyHealth = {0, 80, 120};
    /** Per enemy kind: {min, max}; a hit takes min up to max - 1. */
    public static int[][] damageRange = {{0, 0}, {2, 5}, {3, 7}};
    /** Per enemy kind: ms between two hits. */
    public static int[] attackDelay = {0, 800, 1000};

    /** Animation ids of the two enemy kinds: 0..7 walking E, SE, S, SW, W, NW, N, NE; 8 dying. */
    public static int[] enemyOneFrames = {65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604};
    public static int[] enemyTwoFrames = {65605, 65606, 65607, 65608, 65609, 65610, 65611, 65612, 65613};

    /** Level data files in the JAR, read by LevelFile. */
    public static String[] resourceFiles = {"/level0"};
    /**
     * This runs in parallel with resourceFiles, one name per file.
     */
    public static String[] levelNames = {"Factory"};

    /** Best times "H:MM:SS", longest first, and the names shown next to them (at most 10). */
    public static String[] times = {"0:00:00", "0:00:00", "0:00:00", "0:00:00", "0:00:00"};
    /**
     * This runs in parallel with times, one label per time.
     */
    public static String[] timeLabels = {"-", "-", "-", "-", "-"};

    public static int activeTime;
    public static int selectedTime;
    public static boolean timesDirty;
}
