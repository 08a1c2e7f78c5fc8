/*
 * Runs one playable level of a top-down action game. handleStep loads and resets the level in
 * numbered steps. update drives a small screen state machine and the simulation. render draws the
 * level and also runs the pickup, ally-wave, regeneration and enemy-spawn timers. onKeyEvent turns
 * keys into movement, firing and commands. Nearly all game state sits in static fields that these
 * paths share. Step 20 must run before steps 50 and 102, step 41 before step 50, and steps 99 and
 * 101 before play, because later code reads what those steps build.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Gameplay screen: level loading, enemy movement and attacks, weapons,
 * pickups, HUD and the score card.
 *
 * Scene objects are Object[6]: [0] sprite, [1] overlay sprite, [2] and [3] frame ids,
 * [4] int[7] (x, y, key, state, overlay state, object class, kind), [5] boolean[5] flags.
 * Enemies are Object[5]: [0] sprite, [1] hit effect sprite, [2] int[27] data,
 * [3] extra frames, [4] boolean[4] flags.
 */
public final class GameScreen2 {
    /**
     * Sprite of the enemy most recently built. It is replaced at each spawn and handed to
     * FixedMath.releaseHandle in clearLevel.
     */
    private Sprite sprite = null;
    /**
     * Command code from the last key event of type 3. It is read and cleared by update; -1 means
     * none pending.
     */
    private int pendingCommand = -1;
    /**
     * Screen state read by update, render and onKeyEvent: 0 play, 2 camera pan, 5 dialog, 6 exit,
     * 7 game over, 10 score card, 11 replay text.
     */
    private int state;
    /**
     * State to enter on the next update call; -1 means no change is queued. Writers only queue, so
     * every transition costs one frame.
     */
    private int nextState;
    /**
     * Milliseconds gathered across update calls. The simulation runs only once this reaches 16.
     */
    private int frameTicks;
    private boolean cheatsEnabled;
    /**
     * Set when the soft keys must be rebuilt for the current state; update consumes it.
     */
    private boolean needsReset;
    /**
     * The player's scene object. It is static so the static helpers can read its position and
     * state without a reference.
     */
    private static Object[] playerData;
    private LevelFile levelLoader;
    /**
     * One flag per map cell, indexed row * mapColumns + column. Enemy pathing treats false as
     * blocked. It starts all false, so cells stay blocked until render refreshes them or the
     * overlap check marks them.
     */
    private static boolean[] cellFree;
    /**
     * Enemies removed after their death animation; shown on the score card.
     */
    private static int killCount;
    /**
     * Whether the enemy tested last in updateEnemies was inside the view rectangle; the aiming
     * test reads it for that same enemy.
     */
    private static boolean enemyOnScreen;
    /**
     * Weapon from pickup kind 228: a thrown projectile that kills the enemies it touches on the
     * way out.
     */
    private static boolean weaponOneActive;
    /**
     * Shield from pickup kind 226: while it is on, enemies in attack range die instead of dealing
     * damage.
     */
    private static boolean weaponTwoActive;
    /**
     * Weapon from pickup kind 224: a blast at the player's position that stuns the enemies it
     * covers, up to three uses.
     */
    private static boolean weaponThreeActive;
    /**
     * Weapon from pickup kind 229: a projectile that stuns enemies instead of killing them.
     */
    private static boolean weaponFourActive = false;
    private static boolean aimingEnabled;
    /**
     * Rage: double movement speed, every aimed shot kills, and enemy contact never hurts.
     */
    private static boolean rageMode = false;
    /**
     * Milliseconds the shield has been on; it ends past 12000.
     */
    private static int weaponTwoTimer;
    /**
     * Milliseconds the current blast has run; a blast ends once its sprite finishes and this
     * reaches 600.
     */
    private static int weaponThreeTimer;
    /**
     * Blast position in world pixels, copied from the player when it is fired.
     */
    private static int weaponThreeX;
    private static int weaponThreeY;
    /**
     * Projectile position in world pixels; the projectile hit tests and the camera follow use it.
     */
    private static int projectileX;
    private static int projectileY;
    /**
     * Drawn position of weapon one, moved step for step with the projectile.
     */
    private static int returnX;
    private static int returnY;
    /**
     * Up to five world positions read from records of count 299. Pickups and allies appear at
     * these points.
     */
    private static int[][] spawnPoints = new int[5][2];
    /**
     * Milliseconds since the last pickup was taken or expired; at 15000 a new one spawns.
     */
    private static int pickupTimer = 0;
    /**
     * Row of spawnPoints filled last; -1 before the first is read.
     */
    private int waypointCount = -1;
    /** Timer until the next ally wave. */
    private int calmTimer = 0;
    /** Timer for the ally wave duration. */
    private int allyWaveTimer = 0;
    /**
     * Allies collected plus the tutorial object; shown on the score card.
     */
    private static int rescuedCount;
    /**
     * Persisted. Set when the pickup dialog (event 77) closes, so that dialog opens only once.
     */
    private static boolean pickupHintShown;
    /**
     * Set the first time an enemy is inside the view. Tutorial stage 1 waits for it.
     */
    private static boolean enemySeen;
    /**
     * Blasts fired from the current pickup; the weapon is removed after the third one ends.
     */
    private static int weaponThreeUses = 0;
    /**
     * True while a blast plays; a new blast can't be fired until it ends.
     */
    private static boolean weaponThreeFiring;
    private Object[] shieldFrames = null;
    private static Sprite shieldSprite = null;
    private Object[] pickupFrames = null;
    private Sprite pickupSprite = null;
    private Object[] allyFrames = null;
    private Sprite allySprite = null;
    private static Object[] weaponOneFrames = null;
    /**
     * Projectile sprite, shared by weapons one and four and rebuilt from their frames on each
     * pickup.
     */
    private static Sprite projectileSprite = null;
    private static Sprite weaponOneIcon = null;
    private static Object[] weaponFourFrames = null;
    private static Sprite weaponFourIcon = null;
    private static Sprite rageSprite = null;
    private static Object[] rageFrames = null;
    private static Object[] weaponThreeFrames = null;
    private static Sprite weaponThreeSprite = null;
    private static Sprite weaponThreeIcon = null;
    /** True when health is low enough to start the slow regeneration. */
    private static boolean lowHealth;
    /**
     * Health at the moment low health was noticed. Regeneration needs it unchanged after 10 s.
     */
    private static int lowHealthValue;
    /**
     * Milliseconds towards the next regeneration check.
     */
    private static int lowHealthTimer = 0;
    /**
     * False during the intro and after clearLevel. It gates spawning, the clock and the pickup and
     * ally timers.
     */
    private boolean playing = true;
    private boolean enemyInView = false;
    /**
     * Milliseconds without an enemy in view.
     */
    private int idleTime = 0;
    /**
     * Scenery objects from the level file. They are drawn only within 15 tiles of the player.
     */
    private static Vector groundObjects = new Vector();
    /**
     * Live enemies as Object[5] records, in spawn order.
     */
    private static Vector enemies = new Vector();
    /**
     * Record objects and spawned pickups. checkPickups tests them for contact and blocking.
     */
    private static Vector unmovedObjects = new Vector();
    /**
     * Allies of the current wave; touching one collects it.
     */
    private static Vector allies = new Vector();
    /**
     * Map size in tiles and tile size in pixels, from the tile layer read in step 50. Every tile
     * and pixel conversion uses them.
     */
    private static int mapColumns;
    private static int mapRows;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Screen size read once when the class loads.
     */
    private static int screenWidth = GameScreen.getScreenWidth();
    private static int screenHeight = GameScreen.getScreenHeight();
    /**
     * Screen centre, the player's first position before step 50 moves it.
     */
    private int centerX = GameScreen.getScreenWidth() / 2;
    private int centerY = GameScreen.getScreenHeight() / 2;
    /**
     * Flat x,y pairs of camera pan points, in the order the level records were walked. pathIndex
     * and pathLength read it.
     */
    private int[] pathPoints;
    /**
     * Next index into pathPoints; it grows by 2 per pan.
     */
    private int pathIndex;
    /**
     * Message of the last exception caught by update; render prints it at the top left.
     */
    private String errorMsg;
    /** Index of the enemy the player is aiming at (-1 = none). */
    private static int hitIndex = -1;
    /**
     * Frame ids for the player's main sprite. The second twelve repeat the first twelve.
     */
    private static int[] playerFrames = new int[]{
            65562, 65565, 65566, 65578, 65551, 65554, 65561, 65556, 65587, 65575, 65571, 65552,
            65562, 65565, 65566, 65578, 65551, 65554, 65561, 65556, 65587, 65575, 65571, 65552};
    /**
     * Spawn position from the last angle roll. It is kept unchanged if computing a new one throws.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Milliseconds since the last spawn check; a check runs once this passes 200.
     */
    private int spawnTimer = 0;
    /**
     * Milliseconds of unpaused play. It sets the enemy limit.
     */
    private int playTime = 0;
    private Object[][] enemyOneFrameSet = null;
    private Object[][] enemyTwoFrameSet = null;
    /**
     * Type of the next enemy. It alternates 1, 2, 1, 2 and indexes the Labels stat tables.
     */
    static int spawnCount = 1;
    private Object[] hitFrames = null;
    private int spawnAngle;
    /**
     * Camera offset added to world coordinates when drawing. The clamping keeps it at 0 or below.
     */
    private static int scrollXStatic = 0;
    private static int scrollYStatic = 0;
    private TileLayer tileLayer;
    /**
     * Raw delta of the latest update call. render and the per-enemy timers use it, not the capped
     * delta.
     */
    private static int frameDelta;
    private static boolean aimOnTarget = false;
    /**
     * aimSector applied to the player last, so a new sector triggers one animation refresh.
     */
    private int cachedAimAngle = -1;
    /**
     * Milliseconds counted by render towards the next cellFree refresh.
     */
    private int cellRefreshTimer = -1;
    /**
     * Minus the player's position from the last centerCamera call; the aiming view rectangle uses
     * it.
     */
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * Set from the player sprite's width and height, not halves. They are refreshed each move
     * unless the player is in state 9.
     */
    private static int playerHalfW;
    private static int playerHalfH;
    /**
     * Milliseconds since the last aimed shot. A new target is accepted only past 200.
     */
    private int aimCooldown = 0;
    private int hintBlinkTimer = -1;
    /**
     * Play time in milliseconds for the clock. At game over it is overwritten with the time bonus.
     */
    private int elapsedMs;
    /**
     * Clock text as h:mm:ss, rebuilt in render.
     */
    private static String timeText;
    /**
     * Scroll values the pan state eases towards; -1 means no pan on that axis.
     */
    private int panTargetX = -1;
    private int panTargetY = -1;
    /**
     * Step of the scripted camera sequence run in state 2.
     */
    private int panStep;
    /**
     * Milliseconds since the last intro reminder. It starts at -1 so the first pan back from the
     * intro goes to the player.
     */
    private int introTimer = -1;
    /**
     * Persisted tutorial progress: 0 intro, 1 after the tutorial object is touched, 2 once an
     * enemy has been seen.
     */
    public int tutorialStage;
    /**
     * Set while an aimed-shot animation plays; updateEnemies returns the player to state 0 or 1
     * once it ends.
     */
    private boolean attackAnimating;
    /**
     * Set by a key in the score card; the next update returns 9 and clears it.
     */
    private boolean pendingBack;
    public static int playerTimeRow = Labels.times.length - 1;
    public static String savedTime = "0:00:00";
    /**
     * Shots left for weapon one or four; three per pickup.
     */
    private static int bombCount;
    private int[] startPos = new int[2];
    /**
     * One attack timer shared by all enemies in range, so a crowd deals damage at the pace of a
     * single attacker.
     */
    private static int attackTimer;
    private static boolean playerHurt;
    private static int hurtFlashTimer;
    /**
     * Menu buffer for the score card, laid out by the GameScreen helpers.
     */
    private Object[] scoreboard;
    private int scoreX;
    private int scoreY;
    /**
     * Kills counted towards rage; more than 25 starts it.
     */
    private static int killStreak;
    private static int score;
    /**
     * Points multiplier for kills, 1 at start. It grows after streaks without taking a hit.
     */
    private static int multiplier;
    /**
     * Rage countdown in ms while rage is on. Otherwise it times how long recentlyHit stays set.
     */
    private static int rageTimer;
    /**
     * Set when an enemy hits. Outside rage it clears after 500 ms; a kill while it is set drops
     * the multiplier to 1.
     */
    private static boolean recentlyHit;
    /**
     * Kills made during rage, worth 300 points each on the score card.
     */
    private static int rageKills;
    private boolean timerRunning;
    /**
     * Cycles 1 to 4 to choose the next pickup: weapon three, shield, weapon one, weapon four.
     */
    private int nextPickupKind = 1;
    /**
     * Weapon whose icon the HUD shows and whose dialog index is used: 1 weapon three, 2 shield, 3
     * weapon one, 4 weapon four, -1 none.
     */
    private static int activeWeapon = -1;
    /**
     * World position of the last spawned pickup; the arrow points at it.
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Spawn point used last by spawnAllies, so two allies never share a point.
     */
    private int lastSpawnSide = -1;
    /**
     * Set when the player's health reaches 0.
     */
    public static boolean gameOver;
    /**
     * Set by pause, the score card and dialogs that end; timers in render stop while it is set.
     */
    public static boolean paused;
    /**
     * While positive, key 5 can't fire; update counts it down.
     */
    private int slowTimer;
    /**
     * Projectile steps taken out, then counted back while returning.
     */
    private int projectileSteps;
    private boolean projectileReturning;
    private static boolean projectileActive;
    /**
     * True while one pickup is waiting, so no second pickup spawns.
     */
    private static boolean pickupSpawned;
    /**
     * Whether the pickup arrow is shown; it is cleared when a weapon is picked up.
     */
    private boolean arrowActive;
    private boolean allyWave;
    private int arrowTimer;
    private Sprite arrowSprite = null;
    /**
     * False while a projectile flies. The camera then follows the projectile and the player can't
     * move.
     */
    private boolean cameraFollow = true;
    /**
     * Enables the pickup and ally-wave timers.
     */
    private boolean spawnEnabled;
    /**
     * Persisted. Indexed by activeWeapon, so each weapon's dialog opens once.
     */
    private boolean[] weaponHintShown = new boolean[6];
    /**
     * Persisted and restored with the other flags; nothing else here reads them.
     */
    private boolean firstStoredFlag;
    private boolean secondStoredFlag;
    private static boolean rageHintShown;
    /**
     * Limit for pathIndex. The pan steps read points only below it.
     */
    private int pathLength = 0;
    /**
     * Kills since the multiplier last changed or was reset.
     */
    private static int killsSinceMultiplier;
    /**
     * Direction of movement and throws: 0 right, 1 down, 2 left, 3 up. Keys 6, 8, 4 and 2 set it.
     */
    private static int moveDir;
    private static int facingDir;
    /**
     * One of eight aim directions, chosen from the angle to the aimed enemy. It picks the player's
     * attack animation.
     */
    private static int aimSector;
    private static int lastFacingDir = -1;

    /**
     * Runs one numbered loading or reset step; the unknown step numbers do nothing. Steps read
     * each other's results, so 20 must precede 50 and 102, 41 precede 50, and 99 and 101 precede
     * play.
     */
    public final void handleStep(int step) {
        switch (step) {
            case 0:
                return;
            case 20: {
                // Restarts spawn point filling at row 0, since step 50 increments before it
                // writes.
                waypointCount = -1;
                // Player record in the scene object layout, with object class 0, so it gets an
                // overlay sprite and handles keys.
                Object[] player = new Object[6];
                // Eight overlay animations: updateOverlayAnimation picks facingDir for overlay
                // state 0 and facingDir + 4 for overlay state 1.
                int[] overlayFrames = {65564, 65558, 65559, 65574, 65572, 65560, 65568, 65589};
                player[4] = new int[7];
                player[5] = new boolean[5];
                ((boolean[]) player[5])[0] = false;
                ((int[]) player[4])[0] = centerX;
                ((int[]) player[4])[1] = centerY;
                player[2] = playerFrames;
                player[3] = overlayFrames;
                ((int[]) player[4])[5] = 0;
                ((int[]) player[4])[3] = 0;
                ((int[]) player[4])[4] = 0;
                ((boolean[]) player[5])[3] = true;
                playerData = player;
                // Builds the main sprite from playerFrames and, because the class is 0, the
                // overlay from overlayFrames.
                loadSprites(player);
                // The active flag is what lets drawObject paint the main sprite.
                setActive(playerData, true);
                return;
            }
            case 41:
                // Opens the level data. If this throws, the exception is swallowed and levelLoader
                // keeps its old value.
                try {
                    ByteReader dataInput = new ByteReader();
                    IndexHandler idxHandler = new IndexHandler(65708, dataInput);
                    levelLoader = new LevelFile(Labels.resourceFiles[0], dataInput, idxHandler);
                } catch (IOException ioex) {
                }
                return;
            case 45:
                return;
            case 50: {
                // Entries are walked from last to first. Each entry has its own try, so a failure
                // drops only the rest of that entry.
                LevelEntry[] entries = levelLoader.entries;
                for (int i1 = entries.length - 1; i1 >= 0; i1--) {
                    LevelEntry entry = entries[i1];
                    try {
                        switch (entry.type) {
                            case 0: {
                                TileLayer layer = (TileLayer) entry.data;
                                mapColumns = layer.columns;
                                mapRows = layer.rows;
                                tileWidth = layer.tileWidth;
                                tileHeight = layer.tileHeight;
                                // The free-cell array is kept if one exists. clearLevel nulls it,
                                // so a new level gets an array sized to its own map.
                                if (cellFree == null) {
                                    cellFree = new boolean[mapColumns * mapRows];
                                }
                                break;
                            }
                            case 1: {
                                TypedRef[] cells = ((ObjectLayer) entry.data).items;
                                for (int i2 = cells.length - 1; i2 >= 0; i2--) {
                                    switch (cells[i2].kind) {
                                        case 0: {
                                            SceneryObject scenery = (SceneryObject) cells[i2].value;
                                            // The sprite is built once and cached on the scenery
                                            // record, so later loads reuse it.
                                            if (scenery.sprite == null) {
                                                scenery.sprite = new Sprite(Sprite.loadAnimation(scenery.animationId));
                                            }
                                            Object[] groundObject = new Object[6];
                                            // World position is the record position plus the
                                            // sprite's offset, so the drawn image sits where the
                                            // editor placed it.
                                            initObject(groundObject,
                                                    scenery.position[0] + scenery.sprite.getOffsetX(),
                                                    scenery.position[1] + scenery.sprite.getOffsetY(),
                                                    scenery.sprite);
                                            groundObjects.addElement(groundObject);
                                            setKind(groundObject, scenery.type);
                                            setActive(groundObject, scenery.active);
                                            break;
                                        }
                                        case 1: {
                                            RecordData recordPos = (RecordData) cells[i2].value;
                                            if (recordPos.target == null) {
                                                recordPos.target = new Sprite(Sprite.loadAnimation(recordPos.recordId));
                                            }
                                            // Locked records with a nonzero value add a camera pan
                                            // point. Two such records give pathPoints four ints,
                                            // which pathLength 2 and then 4 read in turn.
                                            if (recordPos.isLocked && recordPos.value != 0) {
                                                int px = recordPos.range[0] + recordPos.target.getOffsetX();
                                                int py = recordPos.range[1] + recordPos.target.getOffsetY();
                                                // append to pathPoints
                                                if (pathPoints == null) {
                                                    pathPoints = new int[2];
                                                    pathPoints[0] = px;
                                                    pathPoints[1] = py;
                                                } else {
                                                    int[] old = pathPoints;
                                                    pathPoints = new int[old.length + 2];
                                                    System.arraycopy(old, 0, pathPoints, 0, old.length);
                                                    pathPoints[old.length] = px;
                                                    pathPoints[old.length + 1] = py;
                                                }
                                            }
                                            // Count 1 is the tutorial object; touching it in
                                            // checkPickups moves the tutorial to stage 1.
                                            if (recordPos.count == 1) {
                                                Object[] unmoved = new Object[6];
                                                initObject(unmoved,
                                                        recordPos.range[0] + recordPos.target.getOffsetX(),
                                                        recordPos.range[1] + recordPos.target.getOffsetY(),
                                                        recordPos.target);
                                                unmovedObjects.addElement(unmoved);
                                                setKind(unmoved, recordPos.count);
                                                setActive(unmoved, recordPos.isActive);
                                                break;
                                            }
                                            // Count 299 is a spawn point and is not drawn.
                                            // spawnPoints has five rows, and any exception is
                                            // swallowed by the per-entry try.
                                            if (recordPos.count == 299) {
                                                waypointCount++;
                                                spawnPoints[waypointCount][0] = recordPos.range[0] + recordPos.target.getOffsetX();
                                                spawnPoints[waypointCount][1] = recordPos.range[1] + recordPos.target.getOffsetY();
                                                break;
                                            }
                                            // Every other count becomes an unmoved object whose
                                            // kind is the count, e.g. 0 for a blocking object or
                                            // 10 for one that hides on touch.
                                            if (recordPos.count != 1) {
                                                Object[] unmoved = new Object[6];
                                                initObject(unmoved,
                                                        recordPos.range[0] + recordPos.target.getOffsetX(),
                                                        recordPos.range[1] + recordPos.target.getOffsetY(),
                                                        recordPos.target);
                                                unmovedObjects.addElement(unmoved);
                                                setKind(unmoved, recordPos.count);
                                                setActive(unmoved, recordPos.isActive);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                    }
                }
                // Fixed start position, kept in startPos so resetPlayer puts the player back here.
                startPos[0] = 275;
                startPos[1] = 115;
                setPosition(playerData, 275, 115);
                // Sets the scroll from the new position, so the first frame draws around the
                // player.
                centerCamera();
                return;
            }
            case 96:
                DialogScript.ensureResources();
                return;
            case 97:
                return;
            case 98:
                FixedMath.init();
                return;
            case 99:
                // Enemy frame sets are loaded once and kept until clearLevel. Every spawned enemy
                // builds its sprite from one of them.
                if (enemyOneFrameSet == null) {
                    enemyOneFrameSet = Sprite.loadFrameSet(Labels.enemyOneFrames, true);
                }
                sprite = new Sprite(enemyOneFrameSet);
                if (enemyTwoFrameSet == null) {
                    enemyTwoFrameSet = Sprite.loadFrameSet(Labels.enemyTwoFrames, true);
                }
                sprite = new Sprite(enemyTwoFrameSet);
                // Frames for each enemy's hit effect sprite.
                if (hitFrames == null) {
                    hitFrames = Sprite.loadFrames(65580, true);
                }
                return;
            case 100:
                // Builds sprites for record objects and allies that don't have one yet.
                for (int i = 0; i < unmovedObjects.size(); i++) {
                    loadSprites((Object[]) unmovedObjects.elementAt(i));
                }
                for (int i = 0; i < allies.size(); i++) {
                    loadSprites((Object[]) allies.elementAt(i));
                }
                break;
            case 101:
                // Builds scenery sprites and every weapon, pickup and ally sprite that render and
                // checkPickups draw or test.
                for (int i = 0; i < groundObjects.size(); i++) {
                    loadSprites((Object[]) groundObjects.elementAt(i));
                }
                shieldFrames = Sprite.loadFrames(65555, true);
                shieldSprite = new Sprite(shieldFrames);
                weaponThreeFrames = Sprite.loadFrames(65584, true);
                weaponThreeSprite = new Sprite(weaponThreeFrames);
                weaponThreeIcon = new Sprite(weaponThreeFrames);
                weaponOneFrames = Sprite.loadFrames(65582, true);
                weaponOneIcon = new Sprite(weaponOneFrames);
                weaponFourFrames = Sprite.loadFrames(65585, true);
                weaponFourIcon = new Sprite(weaponFourFrames);
                pickupFrames = Sprite.loadFrames(65576, true);
                pickupSprite = new Sprite(pickupFrames);
                allyFrames = Sprite.loadFrames(65583, true);
                allySprite = new Sprite(allyFrames);
                return;
            case 102:
                // Step 102 starts a new game: clock, score, multiplier, rage and timers at zero,
                // full health, player at startPos.
                if (GameScreen.interruptFlag) {
                    GameScreen.interruptFlag = false;
                }
                aimingEnabled = true;
                killCount = 0;
                Labels.health = Labels.maxHealth;
                // Uses startPos, so step 50 must have run.
                resetPlayer();
                // -1 lets the first intro dialog close pan back to the player instead of returning
                // straight to play.
                introTimer = -1;
                timeText = "00:00:00";
                elapsedMs = 0;
                new Sprite(Sprite.loadAnimation(-1));
                killStreak = 0;
                rageKills = 0;
                multiplier = 1;
                rageTimer = 0;
                score = 0;
                pickupTimer = 0;
                cameraFollow = true;
                enemySeen = false;
                gameOver = false;
                paused = false;
                if (arrowSprite == null) {
                    arrowSprite = new Sprite(Sprite.loadFrames(65553, true));
                }
                rageFrames = Sprite.loadFrames(65579, true);
                (rageSprite = new Sprite(rageFrames)).setAnimation(0, -1, false);
                calmTimer = 0;
                spawnEnabled = true;
                timerRunning = true;
                return;
            case 103:
                // With the tutorial not started, play stays off and the intro dialog (event 99)
                // opens; otherwise play begins at the next update.
                if (tutorialStage == 0) {
                    playing = false;
                    DialogScript.start();
                    DialogScript.onEvent(99);
                    nextState = 5;
                    return;
                }
                playing = true;
                nextState = 0;
                break;
            default:
                break;
        }
    }

    /** State-machine update: processes state changes, movement, enemies and timers. */
    public final int update(int deltaTimeMs) {
        frameDelta = deltaTimeMs;
        try {
            // A pending state change is applied on its own frame: the pending command is cleared
            // and the soft keys are rebuilt, and nothing else runs until the next call.
            if (nextState != -1) {
                // A queued state is applied here and nothing else runs this call.
                state = nextState;
                nextState = -1;
                pendingCommand = -1;
                showStateSoftKeys();
                return 0;
            }
            if (needsReset) {
                showStateSoftKeys();
                needsReset = false;
            }
            // State 6 returns 8 to the caller every call.
            if (state == 6) {
                return 8;
            }
            // Camera pan state. With no pan target pending, panStep chooses the next scripted
            // move. Otherwise the scroll eases towards the target.
            if (state == 2) {
                if (panTargetX == -1 && panTargetY == -1) {
                    // Pans back to the player, then panStep becomes 0 below. The next idle frame
                    // returns to play.
                    if (panStep == 1) {
                        scrollTo(getX(playerData), getY(playerData), screenHeight);
                    } else {
                        // Pans to the next path point: pathIndex goes 0 to 2 while pathLength is
                        // 2. Step 5 follows.
                        if (panStep == 2) {
                            if (pathIndex < pathLength) {
                                scrollTo(pathPoints[pathIndex], pathPoints[pathIndex + 1], screenHeight);
                                pathIndex += 2;
                            }
                            panStep = 5;
                            return 4;
                        }
                        // Opens dialog 999 after the first pan. When it closes, update re-enters
                        // state 2 at step 1. pathLength 4 admits the second path point.
                        if (panStep == 5) {
                            DialogScript.start();
                            DialogScript.onEvent(999);
                            nextState = 5;
                            panStep = 1;
                            pathLength = 4;
                            return 4;
                        }
                        // End of the sequence: back to play. The -1 keeps later idle frames here
                        // returning 4 until the state changes.
                        if (panStep == 0) {
                            nextState = 0;
                            panStep = -1;
                            return 4;
                        }
                        // Steps 6, 7 and 8 repeat the pan and dialog for the next point, then end
                        // with step 0.
                        if (panStep == 6) {
                            if (pathIndex < pathLength) {
                                scrollTo(pathPoints[pathIndex], pathPoints[pathIndex + 1], screenHeight);
                                pathIndex += 2;
                            }
                            panStep = 7;
                            return 4;
                        }
                        if (panStep == 7) {
                            DialogScript.start();
                            DialogScript.onEvent(999);
                            nextState = 5;
                            panStep = 8;
                            pathLength = 4;
                            return 4;
                        }
                        // Any other step just waits.
                        if (panStep != 8) {
                            return 4;
                        }
                        if (pathIndex < pathLength) {
                            scrollTo(pathPoints[pathIndex], pathPoints[pathIndex + 1], screenHeight);
                            pathIndex += 2;
                        }
                    }
                    panStep = 0;
                    return 4;
                }

                // Pan speed is half the frame time in pixels, e.g. 40 ms moves 20 pixels.
                int div = deltaTimeMs >> 1;

                if (panTargetX != -1) {
                    // min and max stop at the target without overshoot: scroll -10, target -30,
                    // step 20 gives max(-30, -30) = -30.
                    if (panTargetX > scrollXStatic) {
                        scrollXStatic = Math.min(panTargetX, scrollXStatic + div);
                    } else if (panTargetX < scrollXStatic) {
                        scrollXStatic = Math.max(panTargetX, scrollXStatic - div);
                    }
                    if (scrollXStatic == panTargetX) {
                        panTargetX = -1;
                    }
                }

                if (panTargetY != -1) {
                    if (panTargetY > scrollYStatic) {
                        scrollYStatic = Math.min(panTargetY, scrollYStatic + div);
                    } else if (panTargetY < scrollYStatic) {
                        scrollYStatic = Math.max(panTargetY, scrollYStatic - div);
                    }
                    if (scrollYStatic == panTargetY) {
                        // Reaching the Y target clears it. The sequence resumes once both targets
                        // are -1.
                        panTargetY = -1;
                        return 4;
                    }
                }
                return 4;
            }
            if (state == 5) {
                // DialogScript.update returns -1 while the dialog is open. When it closes, the
                // last event id decides the next state.
                int want = DialogScript.update(deltaTimeMs);
                if (want != -1) {
                    paused = false;
                    if (DialogScript.getLastEventId() == 77) {
                        // Closing the pickup dialog marks it shown, so render doesn't open it
                        // again.
                        pickupHintShown = true;
                        nextState = 0;
                        return 4;
                    }
                    if (DialogScript.getLastEventId() == 99) {
                        // Closing the intro dialog starts the pan to the first path point.
                        panStep = 2;
                        pathLength = 2;
                        nextState = 2;
                        return 4;
                    }
                    if (DialogScript.getLastEventId() == 88) {
                        // Closing the enemy dialog pans back to the player.
                        panStep = 1;
                        nextState = 2;
                        return 4;
                    }
                    // Dialog 999 returns to the pan only when the tutorial is past stage 0 or the
                    // intro reminder timer hasn't started. A 5 s reminder goes straight back to
                    // play.
                    if (DialogScript.getLastEventId() == 999 && (tutorialStage != 0 || introTimer < 0)) {
                        nextState = 2;
                        return 4;
                    }
                    nextState = 0;
                }
                return 4;
            }
            if (state == 7) {
                // Game over: all timers stop and the score card is built once before moving to
                // state 10.
                paused = true;
                pickupSpawned = false;
                timerRunning = false;
                spawnEnabled = false;
                // Time bonus of 500 points per full 10 s: 73,500 ms gives 7 * 500 = 3,500.
                elapsedMs = elapsedMs / 10000 * 500;
                // Rage kills add 300 each, so 4 rage kills add 1,200.
                score += elapsedMs + rageKills * 300;
                savedTime = timeText;
                nextState = 10;
                // Rows come in pairs of label and value with blank rows between them: kills, time,
                // score and rescued count under a heading.
                scoreboard = new Object[30];
                GameScreen.initBuffers(scoreboard);
                GameScreen.initLayout(scoreboard, 1, 50, 3);
                GameScreen.setStyles(scoreboard, GameScreen.headingStyle, GameScreen.textStyle, GameScreen.textStyle, GameScreen.textStyle);
                GameScreen.applyStyle(scoreboard, 8);
                GameScreen.setItem(scoreboard, 1, 1, GameScreen.readStringResource(75), -1);
                GameScreen.setItem(scoreboard, 2, 1, "", -1);
                GameScreen.setItem(scoreboard, 3, 1, GameScreen.readStringResource(77), -1);
                GameScreen.setItem(scoreboard, 4, 1, "" + killCount, -1);
                GameScreen.setItem(scoreboard, 5, 1, "", -1);
                GameScreen.setItem(scoreboard, 6, 1, GameScreen.readStringResource(76), -1);
                GameScreen.setItem(scoreboard, 7, 1, timeText, -1);
                GameScreen.setItem(scoreboard, 8, 1, "", -1);
                GameScreen.setItem(scoreboard, 9, 1, GameScreen.readStringResource(78), -1);
                GameScreen.setItem(scoreboard, 10, 1, "" + score, -1);
                GameScreen.setItem(scoreboard, 11, 1, "", -1);
                GameScreen.setItem(scoreboard, 12, 1, GameScreen.readStringResource(95), -1);
                GameScreen.setItem(scoreboard, 13, 1, "" + rescuedCount, -1);
                // Menu height is four fifths of the screen minus a font line: 320 high with a 16
                // pixel font gives 304 * 4 / 5 = 243.
                GameScreen.setSlotSize(scoreboard, GameScreen.getScreenWidth(),
                        ((GameScreen.getScreenHeight() - GameScreen.getFontHeight()) << 2) / 5);
                GameScreen.reset(scoreboard);
                // Centres the card on the screen.
                scoreX = (GameScreen.getScreenWidth() - GameScreen.getLayoutWidth(scoreboard)) >> 1;
                scoreY = (GameScreen.getScreenHeight() - GameScreen.getLayoutHeight(scoreboard)) >> 1;
                return 0;
            }
            if (state == 10) {
                if (scoreboard != null) {
                    GameScreen.advance(scoreboard, deltaTimeMs);
                }
                // A score card key sets pendingBack; returning 9 here leaves the card.
                if (pendingBack) {
                    pendingBack = false;
                    return 9;
                }
                return 0;
            }

            if (tutorialStage == 0) {
                // During the intro the reminder timer runs. Every 5 s while play is still off,
                // dialog 999 opens again.
                introTimer += deltaTimeMs;
                if (introTimer > 5000 && !playing) {
                    introTimer = 0;
                    DialogScript.start();
                    DialogScript.onEvent(999);
                    nextState = 5;
                }
            }
            // Stage 1 ends the first time an enemy comes into view: play and timers restart, the
            // stage becomes 2 and dialog 88 opens.
            if (tutorialStage == 1 && enemySeen) {
                spawnEnabled = true;
                playing = true;
                idleTime = 0;
                timerRunning = true;
                pickupTimer = 0;
                tutorialStage = 2;
                DialogScript.start();
                DialogScript.onEvent(88);
                nextState = 5;
            }

            if (pendingCommand != -1) {
                int command = pendingCommand;
                pendingCommand = -1;
                // Command 9 is the soft key shown in state 0; it pauses and returns 1 to the
                // caller.
                if (command == 9) {
                    paused = true;
                    return 1;
                }
            }
            frameTicks += deltaTimeMs;
            // Below 16 ms nothing is simulated; the time carries over to the next call.
            if (frameTicks < 16) {
                return 0;
            }

            // Advance game simulation with the accumulated time, capped
            if ((deltaTimeMs = frameTicks) > 333) {
                deltaTimeMs = 333;
            }
            frameTicks = 0;

            int stepSpeed = 6;
            // Movement is 6 pixels per simulation step, 12 in rage, whatever the step length.
            if (rageMode) {
                stepSpeed = 12;
            }

            // States 1 and 9 move; state 4 (dying) ends the game through state 7; state 7 freezes
            // the simulation.
            if (getState(playerData) != 1 && getState(playerData) != 9) {
                if (getState(playerData) == 4) {
                    setStateRaw(playerData, 7);
                    arrowActive = false;
                    nextState = 7;
                    return 0;
                }
                if (getState(playerData) == 7) {
                    return 0;
                }
            } else {
                // A moving player needs overlay state 1; the overlay animation is switched once
                // when it changes.
                if (((int[]) playerData[4])[4] != 1) {
                    ((int[]) playerData[4])[4] = 1;
                    updateOverlayAnimation(playerData);
                }
                // The player moves only while the camera follows it, i.e. while no projectile is
                // out.
                if (cameraFollow) {
                    int step = stepSpeed;
                    int newX = getX(playerData);
                    int newY = getY(playerData);
                    switch (moveDir) {
                        case 0:
                            newX += step;
                            break;
                        case 1:
                            newY += step;
                            break;
                        case 2:
                            newX -= step;
                            break;
                        case 3:
                            newY -= step;
                            break;
                        default:
                            break;
                    }
                    // Allies are collected at the target position even if the move is then
                    // blocked.
                    collectAllies(newX, newY, 8);
                    // A blocking object (kind 0) cancels the whole move.
                    if (!checkPickups(newX, newY, 8)) {
                        if (getState(playerData) != 9) {
                            playerHalfW = ((Sprite) playerData[0]).getWidth();
                            playerHalfH = ((Sprite) playerData[0]).getHeight();
                        }
                        // Right and bottom limits keep three quarters of the sprite inside the
                        // level: 40 columns of 16 and width 24 give 640 - 18 = 622.
                        int rightBound = tileWidth * mapColumns - playerHalfW * 3 / 4;
                        int bottomBound = tileHeight * mapRows - playerHalfH * 3 / 4;
                        boolean steppedBack;
                        // Past a limit, the player is pushed one step back against moveDir and
                        // stopped. If that point is also out of bounds, the forward move is
                        // applied instead.
                        if (newX <= playerHalfW / 2 || newX >= rightBound || newY <= playerHalfH || newY >= bottomBound) {
                            int backX = 0;
                            int backY = 0;
                            int direction = moveDir;
                            if (direction == 0) {
                                backX = 0 - step;
                            }
                            if (direction == 2) {
                                backX += step;
                            }
                            if (direction == 3) {
                                backY = step;
                            }
                            if (direction == 1) {
                                backY -= step;
                            }
                            if (getX(playerData) + backX > playerHalfW / 2 && getX(playerData) + backX < rightBound
                                    && getY(playerData) + backY > playerHalfH && getY(playerData) + backY < bottomBound) {
                                setX(playerData, getX(playerData) + backX);
                                setY(playerData, getY(playerData) + backY);
                                setState(playerData, 0);
                                ((int[]) playerData[4])[4] = 0;
                                steppedBack = true;
                            } else {
                                steppedBack = false;
                            }
                        } else {
                            steppedBack = false;
                        }
                        if (!steppedBack) {
                            setX(playerData, newX);
                            setY(playerData, newY);
                        }
                    }
                    // Scroll follows the player after every moving step.
                    centerCamera();
                }
            }
            if (projectileActive) {
                int step = 6;
                // the projectile turns back once it leaves the screen
                if (projectileX + scrollXStatic >= 0 && projectileX + scrollXStatic <= screenWidth) {
                    if (projectileY + scrollYStatic < 0 || projectileY + scrollYStatic > screenHeight) {
                        projectileReturning = true;
                    }
                } else {
                    projectileReturning = true;
                }
                if (!projectileReturning) {
                    // Out for at most 40 steps of 6 pixels, then it returns.
                    projectileSteps++;
                    if (projectileSteps > 40) {
                        projectileReturning = true;
                    }
                } else {
                    // Returning counts the steps back. Below 2 the flight ends, so a full throw
                    // takes about 40 steps out and 38 back.
                    projectileSteps--;
                    step = -6;
                    if (projectileSteps < 2) {
                        projectileActive = false;
                    }
                }
                if (!projectileActive) {
                    // End of flight: the camera follows the player again and the projectile state
                    // is cleared.
                    cameraFollow = true;
                    projectileSteps = 0;
                    projectileReturning = false;
                    projectileActive = false;
                    // Once the shots are used up, weapon one frees the pickup slot and restarts
                    // the pickup timer. Weapon four is only switched off.
                    if (bombCount <= 0) {
                        if (weaponOneActive) {
                            activeWeapon = -1;
                            pickupSpawned = false;
                            pickupTimer = 0;
                            weaponOneActive = false;
                        }
                        if (weaponFourActive) {
                            activeWeapon = -1;
                            weaponFourActive = false;
                        }
                    }
                    setStateRaw(playerData, 0);
                }
                // returnX and returnY are the drawn position of weapon one; they move with the
                // projectile, out and back.
                switch (moveDir) {
                    case 0:
                        projectileX += step;
                        if (weaponOneActive) {
                            returnX += step;
                        }
                        break;
                    case 1:
                        projectileY += step;
                        if (weaponOneActive) {
                            returnY += step;
                        }
                        break;
                    case 2:
                        projectileX -= step;
                        if (weaponOneActive) {
                            returnX -= step;
                        }
                        break;
                    case 3:
                        projectileY -= step;
                        if (weaponOneActive) {
                            returnY -= step;
                        }
                        break;
                    default:
                        break;
                }
                // The camera follows the projectile with the same clamping centerCamera uses for
                // the player.
                int halfW = GameScreen.getScreenWidth() / 2;
                int halfH = GameScreen.getScreenHeight() / 2;
                int levelPixelW = mapColumns * tileWidth;
                int levelPixelH = mapRows * tileHeight;
                if (projectileX < halfW) {
                    scrollXStatic = 0;
                } else if (projectileX > levelPixelW - halfW) {
                    scrollXStatic = -(levelPixelW - (halfW << 1));
                } else {
                    scrollXStatic = -(projectileX - halfW);
                }
                if (projectileY < halfH) {
                    scrollYStatic = 0;
                } else if (projectileY > levelPixelH - halfH) {
                    scrollYStatic = -(levelPixelH - (halfH << 1));
                } else {
                    scrollYStatic = -(projectileY - halfH);
                }
            }
            // Enemies and the player animate with the capped, carried delta.
            updateEnemies(deltaTimeMs);
            animateObject(playerData, deltaTimeMs);
        } catch (Exception ex) {
            // The message is kept for render to print; the frame continues past the failure.
            errorMsg = ex.getMessage();
            ex.printStackTrace();
        }
        // These timers run only when the simulation reached its end or threw; the early returns
        // above skip them. deltaTimeMs is the capped carried delta by then.
        if (slowTimer > 0) {
            slowTimer -= deltaTimeMs;
        }
        // Outside rage, recentlyHit is cleared after 500 ms of raw frame time, counted in
        // rageTimer.
        if (!rageMode && recentlyHit && (rageTimer += frameDelta) > 500) {
            rageTimer = 0;
            recentlyHit = false;
        }
        if (rageMode) {
            // Rage ends when its countdown runs out: the streak restarts and a multiplier of 3
            // falls back to 2.
            if ((rageTimer -= deltaTimeMs) <= 0) {
                killStreak = 0;
                if (multiplier == 3) {
                    multiplier = 2;
                }
                rageMode = false;
            }
            // The first rage opens its dialog once; the flag is persisted.
            if (!rageHintShown) {
                rageHintShown = true;
                DialogScript.start();
                DialogScript.onEvent(3002);
                nextState = 5;
            }
        }
        return 0;
    }

    /** Moves, animates and scores all enemies and picks the one the player aims at. */
    private void updateEnemies(int delta) {
        // Starting bound for the aiming measure; an enemy needs a value of 120 or less to become
        // the target.
        int closest = 120;
        hitIndex = -1;
        for (int i = 0; i < enemies.size(); i++) {
            Object[] enemy;
            if ((enemy = (Object[]) enemies.elementAt(i)) != null) {
                // A pending enemy state is applied at the start of the update: 1 starts the walk
                // animation for the current direction, 2 sets animation 8 for dying.
                if (((int[]) enemy[2])[4] != -1) {
                    switch (((int[]) enemy[2])[4]) {
                        case 1:
                            ((Sprite) enemy[0]).setAnimation(((int[]) enemy[2])[2], -1, false);
                            break;
                        case 2:
                            ((Sprite) enemy[0]).setAnimation(8, -2, false);
                            break;
                        default:
                            break;
                    }
                    ((int[]) enemy[2])[3] = ((int[]) enemy[2])[4];
                    ((int[]) enemy[2])[4] = -1;
                }
                // A walking enemy that is stunned keeps its frame; all others advance.
                if (((int[]) enemy[2])[3] != 1) {
                    ((Sprite) enemy[0]).advance(delta);
                } else if (!((boolean[]) enemy[4])[1]) {
                    ((Sprite) enemy[0]).advance(delta);
                }
                switch (((int[]) enemy[2])[3]) {
                    case 0: {
                        ((int[]) enemy[2])[22] += frameDelta;
                        if (((int[]) enemy[2])[22] > 100) {
                            ((int[]) enemy[2])[22] = 0;
                            ((int[]) enemy[2])[4] = 1;
                            setEnemyTarget(enemy, getX(playerData), getY(playerData));
                        }
                        break;
                    }
                    case 1: {
                        // No enemy moves or attacks while a projectile is out.
                        if (!projectileActive) {
                            // Stun lasts 7000 ms of raw time. While weapon three or four is still
                            // held, a stunned enemy skips the rest of its update.
                            if (((boolean[]) enemy[4])[1]) {
                                ((int[]) enemy[2])[24] += frameDelta;
                                if (((int[]) enemy[2])[24] > 7000) {
                                    ((boolean[]) enemy[4])[1] = false;
                                }
                                if (weaponThreeActive || weaponFourActive) {
                                    break;
                                }
                            }
                            int playerDistance = Math.abs(getX(playerData) - ((int[]) enemy[2])[0])
                                    + Math.abs(getY(playerData) - ((int[]) enemy[2])[1]);
                            // In range (see isInAttackRange), the enemy faces the player and hits
                            // through the shared attackTimer. With the shield or rage on, it is
                            // flagged as such a kill and set to die.
                            if (isInAttackRange(enemy)) {
                                if (!weaponTwoActive && !rageMode) {
                                    faceTowards(enemy, getX(playerData), getY(playerData));
                                    ((int[]) enemy[2])[26] -= 3;
                                    attackTimer += delta;
                                    if (Labels.health > 0 && attackTimer > Labels.attackDelay[((int[]) enemy[2])[17]]) {
                                        int minDamage = ((int[]) enemy[2])[18];
                                        int damageRange = ((int[]) enemy[2])[19] - ((int[]) enemy[2])[18];
                                        // Damage is the type's minimum plus a random part of the
                                        // range, taken off health one point at a time.
                                        int damage = minDamage + FixedMath.random(damageRange);
                                        for (int d = 0; d < damage; d++) {
                                            Labels.health--;
                                        }
                                        attackTimer = 0;
                                        playerHurt = true;
                                        recentlyHit = true;
                                    }
                                    break;
                                }
                                ((boolean[]) enemy[4])[2] = true;
                                ((int[]) enemy[2])[4] = 2;
                                break;
                            }
                            // Very close (Manhattan distance under 5), the enemy creeps one pixel
                            // per axis towards the player. Its animation restarts every 50 ms of
                            // raw time.
                            if (playerDistance < 5) {
                                int dx = 0;
                                int dy = 0;
                                if (getX(playerData) < ((int[]) enemy[2])[0]) {
                                    dx = -1;
                                } else if (getX(playerData) >= ((int[]) enemy[2])[0]) {
                                    dx = 1;
                                }
                                if (getY(playerData) < ((int[]) enemy[2])[1]) {
                                    dy = -1;
                                } else if (getY(playerData) > ((int[]) enemy[2])[1]) {
                                    dy = 1;
                                }
                                ((int[]) enemy[2])[0] += dx;
                                ((int[]) enemy[2])[1] += dy;
                                faceTowards(enemy, getX(playerData), getY(playerData));
                                ((int[]) enemy[2])[25] += frameDelta;
                                if (((int[]) enemy[2])[25] > 50) {
                                    ((int[]) enemy[2])[25] = 0;
                                    ((Sprite) enemy[0]).setAnimation(((int[]) enemy[2])[2], -2, false);
                                }
                                break;
                            }
                            ((int[]) enemy[2])[14] += delta;
                            if (((int[]) enemy[2])[14] < ((int[]) enemy[2])[15]) {
                                // walking between two cells
                                int progress = ((int[]) enemy[2])[14] * tileHeight / ((int[]) enemy[2])[15];
                                int dx = 0;
                                int dy = 0;
                                if (((int[]) enemy[2])[7] < ((int[]) enemy[2])[5]) {
                                    dx = -1;
                                } else if (((int[]) enemy[2])[7] > ((int[]) enemy[2])[5]) {
                                    dx = 1;
                                }
                                if (((int[]) enemy[2])[8] < ((int[]) enemy[2])[6]) {
                                    dy = -1;
                                } else if (((int[]) enemy[2])[8] > ((int[]) enemy[2])[6]) {
                                    dy = 1;
                                }
                                ((int[]) enemy[2])[0] = ((int[]) enemy[2])[5] * tileWidth + progress * dx;
                                ((int[]) enemy[2])[1] = ((int[]) enemy[2])[6] * tileHeight + progress * dy;
                                faceTowards(enemy, ((int[]) enemy[2])[9] * tileWidth, ((int[]) enemy[2])[10] * tileHeight);
                            } else if (((int[]) enemy[2])[9] != ((int[]) enemy[2])[5]
                                    || ((int[]) enemy[2])[10] != ((int[]) enemy[2])[6]) {
                                // arrived in a cell: pick the next neighbour closest to the target
                                ((int[]) enemy[2])[5] = ((int[]) enemy[2])[7];
                                ((int[]) enemy[2])[6] = ((int[]) enemy[2])[8];
                                ((int[]) enemy[2])[0] = ((int[]) enemy[2])[5] * tileWidth;
                                ((int[]) enemy[2])[1] = ((int[]) enemy[2])[6] * tileHeight;
                                ((int[]) enemy[2])[4] = 1;
                                ((int[]) enemy[2])[14] = 0;
                                // Worse than any real Manhattan distance on this map, so the first
                                // open neighbour is always a candidate.
                                int best = mapColumns * mapRows;
                                for (int offX = -1; offX < 2; offX++) {
                                    for (int offY = -1; offY < 2; offY++) {
                                        // Only the four orthogonal neighbours are tested.
                                        if ((offX != 0 || offY != 0) && (offX == 0 || offY == 0)) {
                                            int cellX = offX + ((int[]) enemy[2])[5];
                                            int cellY = offY + ((int[]) enemy[2])[6];
                                            try {
                                                // A blocked neighbour is skipped, except that a
                                                // blocked target cell makes the enemy face the
                                                // player. Indices at or below 0 or past the map skip
                                                // the test and count as open.
                                                if (cellY * mapColumns + cellX < mapColumns * mapRows
                                                        && cellY * mapColumns + cellX > 0
                                                        && !cellFree[cellY * mapColumns + cellX]) {
                                                    if (cellX == ((int[]) enemy[2])[9] && cellY == ((int[]) enemy[2])[10]) {
                                                        faceTowards(enemy, getX(playerData), getY(playerData));
                                                        break;
                                                    }
                                                    continue;
                                                }
                                            } catch (Exception ex) {
                                            }
                                            int cellDistance;
                                            // The nearest open neighbour becomes the next cell, if
                                            // it is no farther from the target than the current
                                            // cell. From (5,5) towards (8,5), (6,5) is at 2
                                            // against 3 and is taken.
                                            if ((cellDistance = Math.abs(((int[]) enemy[2])[9] - cellX)
                                                    + Math.abs(((int[]) enemy[2])[10] - cellY)) < best) {
                                                best = cellDistance;
                                                if (Math.abs(((int[]) enemy[2])[9] - ((int[]) enemy[2])[5])
                                                        + Math.abs(((int[]) enemy[2])[10] - ((int[]) enemy[2])[6])
                                                        >= Math.abs(((int[]) enemy[2])[9] - cellX)
                                                        + Math.abs(((int[]) enemy[2])[10] - cellY)) {
                                                    ((int[]) enemy[2])[7] = cellX;
                                                    ((int[]) enemy[2])[8] = cellY;
                                                }
                                            }
                                            faceTowards(enemy, ((int[]) enemy[2])[9] * tileWidth, ((int[]) enemy[2])[10] * tileHeight);
                                        }
                                    }
                                }
                            }
                            // The target cell follows the player every step.
                            setEnemyTarget(enemy, getX(playerData), getY(playerData));
                        }
                        break;
                    }
                    case 2: {
                        ((int[]) enemy[2])[23] += frameDelta;
                        // A dying enemy is removed when its animation finishes or after 500 ms of
                        // raw time.
                        if (!((Sprite) enemy[0]).isFinished() && ((int[]) enemy[2])[23] <= 500) {
                            break;
                        }
                        ((int[]) enemy[2])[23] = 0;
                        killCount++;
                        enemies.removeElement(enemy);
                        // Only kills that were not made by the shield or by weapon one, and not
                        // made during rage, count towards the streak; the 26th such kill starts 25
                        // s of rage. That kill and every kill during rage count as rage kills.
                        if (!rageMode && !weaponTwoActive && !((boolean[]) enemy[4])[2]) {
                            // The 26th counted kill starts rage for 25 s.
                            if (++killStreak > 25) {
                                rageMode = true;
                                rageTimer = 25000;
                            }
                        }
                        if (rageMode) {
                            rageKills++;
                        }
                        killsSinceMultiplier++;
                        int points = 0;
                        // Types 1 and 2 are each worth 15 points times the multiplier.
                        switch (((int[]) enemy[2])[17]) {
                            case 1:
                                points = 15;
                                break;
                            case 2:
                                points = 15;
                                break;
                            default:
                                break;
                        }
                        score += multiplier * points;
                        // A kill while recentlyHit is set drops the multiplier back to 1.
                        if (recentlyHit) {
                            killsSinceMultiplier = 0;
                            multiplier = 1;
                        }
                        // The multiplier grows after more than multiplier * 25 kills: the 26th
                        // kill at 1 gives 2, then 51 more give 3.
                        if (killsSinceMultiplier > multiplier * 25) {
                            multiplier++;
                            killsSinceMultiplier = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The hit effect plays until its animation finishes.
                if (((boolean[]) enemy[4])[3]) {
                    ((Sprite) enemy[1]).advance(delta);
                    if (((Sprite) enemy[1]).isFinished()) {
                        ((boolean[]) enemy[4])[3] = false;
                    }
                }
                int enemyX = ((int[]) enemy[2])[0];
                int enemyY = ((int[]) enemy[2])[1];
                // Distance in tiles to the player; render draws only enemies under 15.
                int tileDistance = distance(getX(playerData) / tileWidth, getY(playerData) / tileHeight,
                        enemyX / tileWidth, enemyY / tileHeight);
                // Walking enemies that overlap another one mark their current and next cells as
                // blocked, so others route round them. Only the first overlap found counts.
                if (((int[]) enemy[2])[3] == 1) {
                    // free the cells of an enemy that overlaps another one
                    int radius = getRadius(enemy);
                    try {
                        int size = enemies.size();
                        Object[] current = (Object[]) enemies.elementAt(i);
                        for (int other = 0; other < size; other++) {
                            if (i != other) {
                                Object[] otherEnemy = (Object[]) enemies.elementAt(other);
                                // Positions include the scroll offsets drawEnemy stored, both
                                // shifted by this enemy's radius.
                                int currentX = ((int[]) current[2])[0] + ((int[]) current[2])[12] - radius;
                                int currentY = ((int[]) current[2])[1] + ((int[]) current[2])[13] - radius;
                                if (FixedMath.hypot(currentX - (((int[]) otherEnemy[2])[0] + ((int[]) otherEnemy[2])[12] - radius),
                                        currentY - (((int[]) otherEnemy[2])[1] + ((int[]) otherEnemy[2])[13] - radius)) < (radius << 1)) {
                                    try {
                                        int fromX = ((int[]) current[2])[5];
                                        int fromY = ((int[]) current[2])[6];
                                        int toX = ((int[]) current[2])[7];
                                        int toY = ((int[]) current[2])[8];
                                        if (fromY * mapColumns + fromX < mapColumns * mapRows && fromY * mapColumns + fromX > 0) {
                                            cellFree[fromY * mapColumns + fromX] = false;
                                        }
                                        if (toY * mapColumns + toX < mapColumns * mapRows && toY * mapColumns + toX > 0) {
                                            cellFree[toY * mapColumns + toX] = false;
                                        }
                                        break;
                                    } catch (Exception ex) {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                ((int[]) enemy[2])[16] = tileDistance;
                // Only idle or walking enemies can be aimed at, hit by projectiles or caught by
                // the blast.
                if (((int[]) enemy[2])[3] == 1 || ((int[]) enemy[2])[3] == 0) {
                    if (aimingEnabled) {
                        // cameraOffsetX is minus the player x from the last centerCamera. Until
                        // the player moves again, the view rectangle starts at 0 and matches the
                        // screen.
                        int viewX = cameraOffsetX + getX(playerData);
                        int viewY = cameraOffsetY + getY(playerData);
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        int onScreenX = ((int[]) enemy[2])[0] + scrollXStatic;
                        int onScreenY = ((int[]) enemy[2])[1] + scrollYStatic;
                        if (viewX < 0) {
                            viewX = -viewX;
                        }
                        if (viewY < 0) {
                            viewY = -viewY;
                        }
                        boolean visible;
                        if (onScreenX > viewX && onScreenX < viewX + viewW && onScreenY > viewY && onScreenY < viewY + viewH) {
                            enemySeen = true;
                            visible = true;
                        } else {
                            visible = false;
                        }
                        enemyOnScreen = visible;
                        if (visible) {
                            enemyInView = true;
                            idleTime = 0;
                        }
                        // The measure is the sum of the x and y gaps, signed, between the enemy
                        // less its radius and the player less 8.
                        int reach = enemyX - getRadius(enemy) - (getX(playerData) - 8)
                                + (enemyY - getRadius(enemy)) - (getY(playerData) - 8);
                        aimOnTarget = false;
                        // An aimed shot resets aimCooldown to 0, so at most one enemy becomes the
                        // target per call: the first that passes.
                        if (reach <= closest && enemyOnScreen && aimCooldown > 200) {
                            closest = reach;
                            int angle = FixedMath.atan2(enemyX - getX(playerData), enemyY - getY(playerData));
                            // The target must lie within 80 degrees of the movement direction, in
                            // windows centred on 0, 90, 180 and 270 for moveDir 0 to 3.
                            if (moveDir == 0 && (angle >= 280 || angle <= 80)) {
                                aimOnTarget = true;
                            } else if (moveDir == 1 && angle >= 10 && angle <= 170) {
                                aimOnTarget = true;
                            } else if (moveDir == 2 && angle >= 100 && angle <= 260) {
                                aimOnTarget = true;
                            } else if (moveDir == 3 && angle >= 190 && angle <= 350) {
                                aimOnTarget = true;
                            }
                            if (aimOnTarget) {
                                hitIndex = i;
                                // Eight 80 and 20 degree bands give aim sectors 1 to 7; below 10
                                // or from 350 up gives sector 0. E.g. 45 degrees is sector 1.
                                if (angle >= 10 && angle < 350) {
                                    if (angle < 80 && angle >= 10) {
                                        aimSector = 1;
                                    } else if (angle < 100 && angle >= 80) {
                                        aimSector = 2;
                                    } else if (angle < 170 && angle >= 100) {
                                        aimSector = 3;
                                    } else if (angle < 190 && angle >= 170) {
                                        aimSector = 4;
                                    } else if (angle < 260 && angle >= 190) {
                                        aimSector = 5;
                                    } else if (angle < 280 && angle >= 260) {
                                        aimSector = 6;
                                    } else if (angle < 350 && angle >= 280) {
                                        aimSector = 7;
                                    }
                                } else {
                                    aimSector = 0;
                                }
                                if (aimSector != cachedAimAngle) {
                                    cachedAimAngle = aimSector;
                                    ((boolean[]) playerData[5])[2] = true;
                                }
                                // Idle aiming uses state 8 and walking aiming uses state 9.
                                // animateObject picks the matching animation.
                                if (getState(playerData) == 0) {
                                    setState(playerData, 8);
                                }
                                if (getState(playerData) == 1) {
                                    setState(playerData, 9);
                                }
                                attackAnimating = true;
                                aimCooldown = 0;
                                animateObject(playerData, delta);
                            } else {
                                // If the nearest enemy is outside the window, an aiming player
                                // returns to plain walking or standing.
                                if (getState(playerData) == 9) {
                                    ((int[]) playerData[4])[4] = 1;
                                    setState(playerData, 1);
                                    ((boolean[]) playerData[5])[2] = true;
                                    animateObject(playerData, delta);
                                }
                                if (getState(playerData) == 8) {
                                    ((int[]) playerData[4])[4] = 0;
                                    setState(playerData, 0);
                                    ((boolean[]) playerData[5])[2] = true;
                                    animateObject(playerData, delta);
                                }
                            }
                        }
                    }
                    // Weapon one kills what it touches on the way out. Each enemy counts as a
                    // square of its radius, tested against the projectile bounds.
                    if (weaponOneActive) {
                        if (projectileActive && !rageMode && !projectileReturning) {
                            int[] bounds = projectileSprite.getBounds();
                            int boxX = bounds[0] + projectileX;
                            int boxY = projectileSprite.getBounds()[1] + projectileY;
                            int boxW = projectileSprite.getBounds()[2];
                            int boxH = projectileSprite.getBounds()[3];
                            if (((int[]) enemy[2])[0] + getRadius(enemy) > boxX && ((int[]) enemy[2])[0] - getRadius(enemy) < boxX + boxW
                                    && ((int[]) enemy[2])[1] + getRadius(enemy) > boxY && ((int[]) enemy[2])[1] - getRadius(enemy) < boxY + boxH) {
                                ((boolean[]) enemy[4])[2] = true;
                                killEnemy(enemy);
                            }
                        }
                    } else if (weaponFourActive && projectileActive && !rageMode) {
                        int[] bounds = projectileSprite.getBounds();
                        int boxX = bounds[0] + projectileX;
                        int boxY = projectileSprite.getBounds()[1] + projectileY;
                        int boxW = projectileSprite.getBounds()[2];
                        int boxH = projectileSprite.getBounds()[3];
                        if (((int[]) enemy[2])[0] + getRadius(enemy) > boxX && ((int[]) enemy[2])[0] - getRadius(enemy) < boxX + boxW
                                && ((int[]) enemy[2])[1] + getRadius(enemy) > boxY && ((int[]) enemy[2])[1] - getRadius(enemy) < boxY + boxH) {
                            ((boolean[]) enemy[4])[1] = true;
                            ((int[]) enemy[2])[24] = 0;
                        }
                    }
                    // A firing blast stuns every enemy its sprite bounds cover.
                    if (weaponThreeActive && weaponThreeFiring) {
                        int[] bounds = weaponThreeSprite.getBounds();
                        int boxX = bounds[0] + weaponThreeX;
                        int boxY = weaponThreeSprite.getBounds()[1] + weaponThreeY;
                        int boxW = weaponThreeSprite.getBounds()[2];
                        int boxH = weaponThreeSprite.getBounds()[3];
                        if (((int[]) enemy[2])[0] + getRadius(enemy) > boxX && ((int[]) enemy[2])[0] - getRadius(enemy) < boxX + boxW
                                && ((int[]) enemy[2])[1] + getRadius(enemy) > boxY && ((int[]) enemy[2])[1] - getRadius(enemy) < boxY + boxH) {
                            ((boolean[]) enemy[4])[1] = true;
                            ((int[]) enemy[2])[24] = 0;
                        }
                    }
                }
            }
        }
        if (enemyInView) {
            enemyInView = false;
            idleTime = 0;
        }
        aimCooldown += delta;
        // The target takes 35 plus a random amount (FixedMath.random(10)) and shows its hit
        // effect. Rage sets health to 0. Health below 1 starts the death animation.
        if (hitIndex >= 0) {
            Object[] target = (Object[]) enemies.elementAt(hitIndex);
            int damage = FixedMath.random(10) + 35;
            ((int[]) target[2])[26] -= damage;
            ((boolean[]) target[4])[3] = true;
            if (rageMode) {
                ((int[]) target[2])[26] = 0;
            }
            if (((int[]) target[2])[26] < 1) {
                ((int[]) target[2])[26] = 0;
                ((int[]) target[2])[4] = 2;
            }
            // A shot skips the animation-end checks and the idle count for this call.
            return;
        }
        // When the aiming animation has run past its length, the player goes back from state 8 to
        // 0 or from 9 to 1.
        if (getState(playerData) == 8 && attackAnimating
                && ((Sprite) playerData[0]).getElapsed() > GameScreen.getAnimationLength(((Sprite) playerData[0]).getAnimationId(), 0)) {
            setState(playerData, 0);
            attackAnimating = false;
        }
        if (getState(playerData) == 9 && attackAnimating
                && ((Sprite) playerData[0]).getElapsed() > GameScreen.getAnimationLength(((Sprite) playerData[0]).getAnimationId(), 0)) {
            setState(playerData, 1);
            attackAnimating = false;
        }
        idleTime += frameDelta;
    }

    /** Centres the camera on the player, clamped to the level bounds. */
    public static void centerCamera() {
        // Clamp: screen 240 wide, level 640 wide. Player x 100 gives 0, x 600 gives -(640 - 240) =
        // -400, and x 300 gives -(300 - 120) = -180.
        int scrx = GameScreen.getScreenWidth() / 2;
        int scry = GameScreen.getScreenHeight() / 2;
        int levelw = mapColumns * tileWidth;
        int levelh = mapRows * tileHeight;
        if (getX(playerData) < scrx) {
            scrollXStatic = 0;
        } else if (getX(playerData) > levelw - scrx) {
            scrollXStatic = -(levelw - (scrx << 1));
        } else {
            scrollXStatic = -(getX(playerData) - scrx);
        }
        // Stored for the aiming view rectangle in updateEnemies.
        cameraOffsetX = -getX(playerData);
        if (getY(playerData) < scry) {
            scrollYStatic = 0;
        } else if (getY(playerData) > levelh - scry) {
            scrollYStatic = -(levelh - (scry << 1));
        } else {
            scrollYStatic = -(getY(playerData) - scry);
        }
        cameraOffsetY = -getY(playerData);
    }

    /**
     * Calculates the Euclidean distance between two points using integer math.
     */
    private static int distance(int x1, int y1, int x2, int y2) {
        // Distance is FixedMath.sqrt of the squared distance; dx 3 and dy 4 take the square root
        // of 25.
        int dx = x1 - x2;
        int dy = y1 - y2;
        return FixedMath.sqrt(dx * dx + dy * dy);
    }

    /**
     * Checks for pickup collection at the given position and activates the picked weapon.
     *
     * @return true if the position touches a blocking object (kind 0)
     */
    private boolean checkPickups(int playerX, int playerY, int margin) {
        // In rage, the first weapon pickup found (kinds 224 to 229) is removed, and no other
        // object is checked this call.
        for (int i = 0; i < unmovedObjects.size(); i++) {
            Object[] obj;
            if (getKind(obj = (Object[]) unmovedObjects.elementAt(i)) >= 224 && getKind(obj) <= 229 && rageMode) {
                pickupSpawned = false;
                arrowActive = false;
                unmovedObjects.removeElement(obj);
                break;
            }
            Sprite objSprite = (Sprite) obj[0];
            int mx = objSprite.getBounds()[0] + getX(obj);
            int my = objSprite.getBounds()[1] + getY(obj);
            int mw = objSprite.getBounds()[2];
            int mh = objSprite.getBounds()[3];
            // Contact uses a square 8 pixels each side of the position against the sprite bounds;
            // inactive objects are ignored.
            if (playerX + 8 > mx && playerX - 8 < mx + mw && playerY + 8 > my && playerY - 8 < my + mh
                    && ((boolean[]) obj[5])[4]) {
                // The tutorial object is hidden on touch. In stage 0 it starts play, moves the
                // tutorial to stage 1 and counts as rescued.
                if (getKind(obj) == 1) {
                    ((boolean[]) obj[5])[4] = false;
                    if (tutorialStage == 0) {
                        playing = true;
                        tutorialStage = 1;
                        spawnEnabled = true;
                        rescuedCount++;
                    }
                } else if (getKind(obj) == 228) {
                    ((boolean[]) obj[5])[4] = false;
                    // resetWeapons runs first, so each pickup replaces the weapon held before it.
                    resetWeapons();
                    bombCount = 3;
                    arrowActive = false;
                    // Frames are reloaded if clearLevel dropped them.
                    if (weaponOneFrames == null) {
                        weaponOneFrames = Sprite.loadFrames(65582, true);
                    }
                    (projectileSprite = new Sprite(weaponOneFrames)).setAnimation(0, -1, false);
                    weaponOneActive = true;
                    // Weapon one gives three shots, shows icon 3 and opens its dialog the first
                    // time.
                    activateWeapon(3, 1708);
                } else if (getKind(obj) == 229) {
                    ((boolean[]) obj[5])[4] = false;
                    resetWeapons();
                    arrowActive = false;
                    bombCount = 3;
                    if (weaponFourFrames == null) {
                        weaponFourFrames = Sprite.loadFrames(65585, true);
                    }
                    (projectileSprite = new Sprite(weaponFourFrames)).setAnimation(0, -1, false);
                    weaponFourActive = true;
                    activateWeapon(4, 1709);
                } else if (getKind(obj) == 224) {
                    // Weapon three and the shield are removed from the list on pickup. Weapons one
                    // and four are only switched off.
                    unmovedObjects.removeElement(obj);
                    resetWeapons();
                    arrowActive = false;
                    weaponThreeSprite.setAnimation(0, -2, false);
                    weaponThreeActive = true;
                    weaponThreeUses = 0;
                    weaponThreeFiring = false;
                    activateWeapon(1, 1704);
                } else if (getKind(obj) == 226) {
                    unmovedObjects.removeElement(obj);
                    resetWeapons();
                    arrowActive = false;
                    shieldSprite.setAnimation(0, -1, false);
                    weaponTwoActive = true;
                    activateWeapon(2, 1706);
                } else if (getKind(obj) == 10) {
                    ((boolean[]) obj[5])[4] = false;
                } else if (getKind(obj) == 0) {
                    // Kind 0 blocks movement; the player doesn't move this step.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws a frame and also runs the timers that depend on drawing: cellFree refresh, pickups,
     * ally waves, shield, blast, regeneration, spawning and the clock. The s label names the
     * current phase for the error text.
     */
    public final void render(Graphics g) {
        int screen_width = GameScreen.getScreenWidth();
        int screen_height = GameScreen.getScreenHeight();
        Painter buffer = GameScreen.getPainter();
        // The off-screen painter buffer is cleared to black; the HUD clock is drawn into it.
        buffer.setColor(0);
        buffer.fillRect(0, 0, screen_width, screen_height);

        String s = null;
        try {
            if (state == 11) {
                g.setColor(0);
                g.fillRect(0, 0, screen_width, screen_height);
                GameScreen.drawText(GameScreen.headingStyle, g, "Replay",
                        (screen_width >> 1) - GameScreen.textWidth(GameScreen.headingStyle, "Replay"),
                        screen_height >> 1, 0);
                return;
            }
            if (errorMsg != null) {
                GameScreen.drawText(GameScreen.headingStyle, g, errorMsg, 30, 30, 0);
            }
            // Each visible tile is drawn at its column and row from the scroll offset; tiles
            // wholly off screen are skipped.
            if (this.levelLoader != null) {
                LevelEntry[] entries = levelLoader.entries;
                for (int i1 = entries.length - 1; i1 >= 0; i1--) {
                    LevelEntry item = entries[i1];
                    switch (item.type) {
                        case 0: {
                            tileLayer = (TileLayer) item.data;
                            Tile[] instances = tileLayer.tiles;
                            int tmpwidth = tileLayer.columns;
                            int tmpheight = tileLayer.rows;
                            int rowStartX = scrollXStatic;
                            int locy = scrollYStatic;
                            int w = tileLayer.tileWidth;
                            int h = tileLayer.tileHeight;
                            int locx = rowStartX;
                            for (int row = 0; row < tmpheight; row++) {
                                for (int col = 0; col < tmpwidth; col++) {
                                    Tile inst;
                                    if ((inst = instances[row * tmpwidth + col]) != null && inst.image != null) {
                                        // periodically refresh which cells are free of enemies
                                        cellRefreshTimer += frameDelta;
                                        if (cellRefreshTimer > 1000) {
                                            cellRefreshTimer = -1;
                                            boolean occupied = false;
                                            for (int k = 0; k < enemies.size(); k++) {
                                                Object[] enemy = (Object[]) enemies.elementAt(k);
                                                occupied |= col == ((int[]) enemy[2])[5] && row == ((int[]) enemy[2])[6]
                                                        || col == ((int[]) enemy[2])[7] && row == ((int[]) enemy[2])[8];
                                            }
                                            cellFree[row * mapColumns + col] = !occupied;
                                        }
                                        if (locx > -w && locx < screenWidth && locy > -h && locy < screenHeight) {
                                            g.drawImage(inst.image, locx, locy, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    locx += w;
                                }
                                locx = rowStartX;
                                locy += h;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            s = "LVL Factory";
            for (int i = 0; i < groundObjects.size(); i++) {
                Object[] object;
                int objX = ((int[]) (object = (Object[]) groundObjects.elementAt(i))[4])[0];
                int objY = ((int[]) object[4])[1];
                // Scenery is drawn only within 15 tiles of the player.
                if (distance(getX(playerData) / tileWidth, getY(playerData) / tileHeight,
                        objX / tileWidth, objY / tileHeight) < 15) {
                    drawObject(object, g, scrollXStatic, scrollYStatic);
                }
                s = "Grnd Objts " + i;
            }
            for (int i = 0; i < unmovedObjects.size(); i++) {
                Object[] object = (Object[]) unmovedObjects.elementAt(i);
                // Record objects use the visible flag; drawObject also checks the active flag.
                if (((boolean[]) object[5])[3]) {
                    drawObject((Object[]) unmovedObjects.elementAt(i), g, scrollXStatic, scrollYStatic);
                }
                s = "Unmov Obj " + i;
            }
            for (int i = 0; i < allies.size(); i++) {
                Object[] object;
                int objX = ((int[]) (object = (Object[]) allies.elementAt(i))[4])[0];
                int objY = ((int[]) object[4])[1];
                if (distance(getX(playerData) / tileWidth, getY(playerData) / tileHeight,
                        objX / tileWidth, objY / tileHeight) < 15) {
                    drawObject((Object[]) allies.elementAt(i), g, scrollXStatic, scrollYStatic);
                }
                s = "Good rab  " + i;
            }

            // enemies above the player are drawn before the player
            for (int i = 0; i < enemies.size(); i++) {
                Object[] object;
                // Enemies 15 or more tiles away are not drawn.
                if (((int[]) (object = (Object[]) enemies.elementAt(i))[2])[16] < 15) {
                    int enemyRow = ((int[]) object[2])[1] / tileHeight;
                    int playerRow = getY(playerData) / tileHeight;
                    // An enemy on a higher row is marked to draw before the player; on the same
                    // row or lower it draws after.
                    if (playerRow <= enemyRow) {
                        ((boolean[]) object[4])[0] = false;
                    } else {
                        ((boolean[]) object[4])[0] = true;
                    }
                    if (((boolean[]) object[4])[0] && object != null) {
                        drawEnemy(object, g, scrollXStatic, scrollYStatic);
                    }
                }
                s = "Enem Obj   " + i;
            }

            // Pickups, weapons, the player and regeneration are skipped while dying or dead.
            if (getState(playerData) != 4 && getState(playerData) != 7) {
                if (Labels.health > 0) {
                    s = "sec start";
                    if (spawnEnabled && !rageMode) {
                        if (!paused && playing) {
                            pickupTimer += frameDelta;
                        }
                        // One pickup every 15 s of unpaused play, only while none is waiting.
                        if (pickupTimer > 15000 && !pickupSpawned) {
                            pickupTimer = 0;
                            pickupSpawned = true;
                            arrowActive = true;
                            if (!rageMode) {
                                // The kind cycles weapon three, shield, weapon one, weapon four,
                                // then wraps back to weapon three.
                                if (nextPickupKind >= 5) {
                                    nextPickupKind = 1;
                                }
                                boolean isShield = false;
                                int weaponType = 0;
                                switch (nextPickupKind) {
                                    case 1:
                                        weaponType = 224;
                                        isShield = false;
                                        break;
                                    case 2:
                                        isShield = true;
                                        break;
                                    case 3:
                                        weaponType = 228;
                                        isShield = false;
                                        break;
                                    case 4:
                                        weaponType = 229;
                                        isShield = false;
                                        break;
                                    default:
                                        break;
                                }
                                nextPickupKind++;
                                // The spawn point index comes from FixedMath.random(3).
                                int sp = FixedMath.random(3);
                                if (!isShield) {
                                    Object[] pickup = new Object[6];
                                    initObject(pickup, spawnPoints[sp][0], spawnPoints[sp][1], pickupSprite);
                                    unmovedObjects.addElement(pickup);
                                    setKind(pickup, weaponType);
                                    setActive(pickup, true);
                                } else {
                                    Object[] pickup = new Object[6];
                                    initObject(pickup, spawnPoints[sp][0], spawnPoints[sp][1], shieldSprite);
                                    unmovedObjects.addElement(pickup);
                                    setKind(pickup, 226);
                                    setActive(pickup, true);
                                }
                                // The arrow points here until the pickup is taken.
                                lastTargetX = spawnPoints[sp][0];
                                lastTargetY = spawnPoints[sp][1];
                            }
                            // The first pickup also opens dialog 77. Closing it sets
                            // pickupHintShown.
                            if (!pickupHintShown) {
                                DialogScript.start();
                                DialogScript.onEvent(77);
                                nextState = 5;
                            }
                        }
                        // After 20 s of calm play, an ally wave puts two allies on the map.
                        if (calmTimer > 20000 && !allyWave && timerRunning) {
                            allyWave = true;
                            allyWaveTimer = 0;
                            lastSpawnSide = -1;
                            spawnAllies();
                        }
                        if (allyWave) {
                            allyWaveTimer += frameDelta;
                            // A wave lasts 25 s. Uncollected allies are removed and the calm count
                            // restarts.
                            if (allyWaveTimer > 25000) {
                                calmTimer = 0;
                                allies.removeAllElements();
                                allyWave = false;
                            }
                        } else if (playing) {
                            calmTimer += frameDelta;
                        }
                    }
                    if (rageMode) {
                        if (!paused) {
                            rageSprite.advance(frameDelta);
                        }
                        rageSprite.paint(g, getX(playerData) + scrollXStatic, getY(playerData) + scrollYStatic);
                    }
                    // The shield sprite replaces the player sprite, except in rage.
                    if (!weaponTwoActive || rageMode) {
                        drawObject(playerData, g, scrollXStatic, scrollYStatic);
                        // slow regeneration while health stays low
                        if (lowHealth && (lowHealthTimer += frameDelta) > 10000) {
                            // Low health regenerates 20 points if health is unchanged after 10 s.
                            // If it changed, the check restarts from the new value. E.g. 28 stays
                            // 28, so after 10 s it becomes 48.
                            if (Labels.health == lowHealthValue) {
                                lowHealth = false;
                                Labels.health += 20;
                                lowHealthTimer = 0;
                            } else {
                                lowHealthTimer = 0;
                                lowHealthValue = Labels.health;
                            }
                        }
                    }
                    if (weaponTwoActive && !rageMode) {
                        if (!paused) {
                            weaponTwoTimer += frameDelta;
                        }
                        // The shield lasts 12 s of unpaused time, then frees the pickup slot.
                        if (weaponTwoTimer < 12000) {
                            shieldSprite.advance(frameDelta);
                            shieldSprite.paint(g, getX(playerData) + scrollXStatic, getY(playerData) + scrollYStatic);
                        } else {
                            weaponTwoActive = false;
                            activeWeapon = -1;
                            pickupSpawned = false;
                            pickupTimer = 0;
                            weaponTwoTimer = 0;
                        }
                    } else if (weaponThreeActive) {
                        if (weaponThreeFiring) {
                            if (!paused) {
                                weaponThreeTimer += frameDelta;
                            }
                            // A blast ends once its animation finishes and 600 ms have passed.
                            // After the third use, weapon three is removed and the pickup slot
                            // freed.
                            if (weaponThreeSprite.isFinished() && weaponThreeTimer >= 600) {
                                weaponThreeTimer = 0;
                                weaponThreeFiring = false;
                                weaponThreeSprite.setAnimation(0, -2, false);
                                if (weaponThreeUses >= 3) {
                                    weaponThreeActive = false;
                                    pickupSpawned = false;
                                    pickupTimer = 0;
                                    activeWeapon = -1;
                                }
                            } else {
                                weaponThreeSprite.advance(frameDelta);
                                weaponThreeSprite.paint(g, weaponThreeX + scrollXStatic, weaponThreeY + scrollYStatic);
                            }
                        }
                    } else if (projectileActive) {
                        if (weaponOneActive) {
                            if (!paused) {
                                projectileSprite.advance(frameDelta);
                            }
                            projectileSprite.drawAt(returnX + scrollXStatic, returnY + scrollYStatic);
                        } else if (weaponFourActive) {
                            if (!paused) {
                                projectileSprite.advance(frameDelta);
                            }
                            projectileSprite.drawAt(projectileX + scrollXStatic, projectileY + scrollYStatic);
                        }
                    }
                    s = "Sec Weapon  end";
                }
            } else {
                s = "Playerdraw";
            }

            if (!paused) {
                playTime += frameDelta;
            }
            // Spawn checks run every 200 ms of unpaused time, only while playing.
            if (spawnTimer > 200 && playing) {
                s = "spawn condn  ";
                spawnTimer = 0;
                // the allowed enemy count grows with play time
                if (playTime > 125000) {
                    Labels.maxEnemies = 20;
                } else if (playTime > 100000) {
                    Labels.maxEnemies = 15;
                } else if (playTime > 65000) {
                    Labels.maxEnemies = 11;
                } else if (playTime > 30000) {
                    Labels.maxEnemies = 7;
                } else {
                    Labels.maxEnemies = 4;
                }
                // No spawn while a projectile is out.
                if (enemies.size() <= Labels.maxEnemies && !projectileActive) {
                    if (spawnCount > 2) {
                        spawnCount = 1;
                    }
                    int sc = spawnCount;
                    int current_max;
                    if (sc == 1) {
                        sprite = new Sprite(enemyOneFrameSet);
                        current_max = Labels.enemySpeed[sc];
                    } else {
                        sprite = new Sprite(enemyTwoFrameSet);
                        current_max = Labels.enemySpeed[sc];
                    }
                    try {
                        // The enemy appears at the player's position offset by FixedMath cos and
                        // sin of a random angle.
                        spawnAngle = FixedMath.random(360);
                        if (spawnAngle > 360) {
                            spawnAngle = 0;
                        }
                        int rand = spawnAngle;
                        int paddingx = getX(playerData) + FixedMath.cos(rand);
                        int paddingy = getY(playerData) + FixedMath.sin(rand);
                        spawnX = paddingx;
                        spawnY = paddingy;
                    } catch (Exception ex) {
                    }
                    Object[] enemy = new Object[5];
                    int x = spawnX;
                    int y = spawnY;
                    // Health and damage range come from the Labels tables for this type.
                    int health = Labels.enemyHealth[sc];
                    int minDamage = Labels.damageRange[sc][0];
                    int maxDamage = Labels.damageRange[sc][1];
                    Sprite enemySprite = sprite;
                    Sprite effectSprite = new Sprite(hitFrames);
                    // Enemy data: 0,1 position; 2 direction; 3 state; 4 pending state; 5,6 cell;
                    // 7,8 next cell; 9,10 target cell; 11 radius; 14,15 step time; 17 type; 18,19
                    // damage; 26 health.
                    enemy[2] = new int[27];
                    enemy[4] = new boolean[4];
                    ((int[]) enemy[2])[20] = 0;
                    enemy[3] = null;
                    ((int[]) enemy[2])[22] = -1;
                    ((int[]) enemy[2])[23] = 0;
                    ((int[]) enemy[2])[25] = 0;
                    ((int[]) enemy[2])[0] = x;
                    ((int[]) enemy[2])[1] = y;
                    ((int[]) enemy[2])[5] = x / tileWidth;
                    ((int[]) enemy[2])[6] = y / tileHeight;
                    ((int[]) enemy[2])[7] = ((int[]) enemy[2])[5];
                    ((int[]) enemy[2])[8] = ((int[]) enemy[2])[6];
                    ((int[]) enemy[2])[17] = sc;
                    enemy[0] = enemySprite;
                    ((int[]) enemy[2])[18] = minDamage;
                    ((int[]) enemy[2])[19] = maxDamage;
                    ((boolean[]) enemy[4])[0] = true;
                    ((int[]) enemy[2])[14] = 3200 / current_max;
                    ((int[]) enemy[2])[15] = ((int[]) enemy[2])[14];
                    ((int[]) enemy[2])[26] = health;
                    ((int[]) enemy[2])[20] = 0;
                    enemy[1] = effectSprite;
                    ((Sprite) enemy[1]).setAnimation(0, -2, false);
                    if (((int[]) enemy[2])[17] == 2) {
                        if (enemy[3] == null) {
                            enemy[3] = Sprite.loadFrames(-1, true);
                        }
                        new Sprite((Object[]) enemy[3]);
                    }
                    // Pending state 1 makes the first update start the walk.
                    setEnemyTarget(enemy, getX(playerData), getY(playerData));
                    ((int[]) enemy[2])[4] = 1;
                    ((int[]) enemy[2])[11] = 8;
                    enemies.addElement(enemy);
                    // Going past 2 wraps the type back to 1.
                    spawnCount++;
                }
            }
            if (!paused) {
                spawnTimer += frameDelta;
            }
            g.setColor(0);

            // enemies below the player are drawn after the player
            for (int i = 0; i < enemies.size(); i++) {
                s = "Enemy after player  " + i;
                Object[] object;
                if (((int[]) (object = (Object[]) enemies.elementAt(i))[2])[16] < 15
                        && !((boolean[]) object[4])[0] && object != null) {
                    drawEnemy((Object[]) enemies.elementAt(i), g, scrollXStatic, scrollYStatic);
                }
            }

            // Health as a percentage: 28 of 200 is 14.
            int health = Labels.health * 100 / Labels.maxHealth;
            if (playerHurt || health < 15) {
                s = "player hurt  " + health;
                // Corner markers are red up to 30 percent and orange above. At 15 or less,
                // low-health regeneration is armed.
                if (health <= 15) {
                    if (!lowHealth) {
                        lowHealth = true;
                        lowHealthValue = Labels.health;
                    }
                    g.setColor(250, 0, 0);
                } else if (health > 15 && health <= 30) {
                    g.setColor(250, 0, 0);
                } else if (health > 30 && health <= 100) {
                    g.setColor(255, 122, 37);
                }
                // corner markers
                g.fillTriangle(0, 0, 10, 0, 0, 10);
                g.fillTriangle(screen_width, 0, screen_width - 10, 0, screen_width, 10);
                g.fillTriangle(0, screen_height, 10, screen_height, 0, screen_height - 10);
                g.fillTriangle(screen_width, screen_height, screen_width - 10, screen_height, screen_width, screen_height - 10);
                // A hit shows the markers for 150 ms.
                if ((hurtFlashTimer += frameDelta) > 150) {
                    hurtFlashTimer = 0;
                    playerHurt = false;
                }
            }

            // Formats the clock: 3,725,000 ms is 3725 s, which is 62 minutes, 1 hour and 5
            // seconds, so "1:02:05".
            if (timerRunning && !paused && playing) {
                s = "time  " + timeText;
                elapsedMs += frameDelta;
                int time;
                int totalMins;
                int hours = (totalMins = (time = elapsedMs / 1000) / 60) / 60;
                int mins = totalMins % 60;
                int secs = time % 60;
                String min;
                if (mins < 10) {
                    min = "0" + mins;
                } else {
                    min = "" + mins;
                }
                String sec;
                if (secs < 10) {
                    sec = "0" + secs;
                } else {
                    sec = "" + secs;
                }
                timeText = hours + ":" + min + ":" + sec;
            }

            // The HUD shows in play and during dialogs; the icon is hidden in rage.
            if (state == 0 || state == 5) {
                s = "Hud  ";
                String hudTime = " " + timeText;
                int hudTimeX = screenWidth - GameScreen.textWidth(GameScreen.headingStyle, hudTime) - 24;
                GameScreen.drawText(GameScreen.headingStyle, buffer.getGraphics(), hudTime, hudTimeX + 24 - 10, 3, 0);
                if (!rageMode && activeWeapon > 0) {
                    g.setColor(16777215);
                    hintBlinkTimer += frameDelta;
                    if (hintBlinkTimer < 100) {
                        g.fillArc(20, 12, 7, 7, 0, 360);
                    }
                    // The shield (weapon 2) has no icon.
                    switch (activeWeapon) {
                        case 1:
                            weaponThreeIcon.paint(g, 20, 12);
                            break;
                        case 3:
                            weaponOneIcon.paint(g, 20, 12);
                            break;
                        case 4:
                            weaponFourIcon.paint(g, 20, 12);
                            break;
                        default:
                            break;
                    }
                }
            }
            boolean showArrow = true;
            // The game's dialog is drawn over the level, and the arrow is hidden while it is open.
            if (state == 5) {
                showArrow = DialogScript.getLastEventId() == 77;
                s = "Gamedialog  ";
                DialogScript.paint(g);
            }
            if (state == 10) {
                s = "scorcard  ";
                if (scoreboard != null) {
                    GameScreen.paintMenu(scoreboard, g, scoreX, scoreY);
                }
            }

            // Draw arrow pointing to the last pickup position
            if (showArrow && arrowActive) {
                s = "arrowObject  ";
                int rotationSector = -1;
                int cachedposX = getX(playerData);
                int cachedposY = getY(playerData);
                int targetX = lastTargetX;
                int targetY = lastTargetY;
                arrowTimer += frameDelta;
                // Arrow frame from eight directions, with thresholds 3 in x and 5 in y. Player
                // (100,100) and pickup (200,40) give 7.
                if (cachedposX != targetX && Math.abs(cachedposX - targetX) >= 3) {
                    if (cachedposY != targetY && Math.abs(cachedposY - targetY) >= 5) {
                        if (cachedposX < targetX) {
                            if (cachedposY < targetY) {
                                rotationSector = 1;
                            } else {
                                rotationSector = 7;
                            }
                        } else if (cachedposX > targetX) {
                            if (cachedposY < targetY) {
                                rotationSector = 3;
                            } else {
                                rotationSector = 5;
                            }
                        }
                    } else if (cachedposX < targetX) {
                        rotationSector = 0;
                    } else {
                        rotationSector = 4;
                    }
                } else if (cachedposY < targetY) {
                    rotationSector = 2;
                } else {
                    rotationSector = 6;
                }
                // The arrow sits in the bottom-right corner.
                int arrowX = screen_width - arrowSprite.getWidth();
                int arrowY = screen_height - arrowSprite.getHeight() - 5;
                if (rotationSector >= 0 && state != 5) {
                    arrowSprite.setFrame(rotationSector);
                    arrowSprite.drawAt(arrowX, arrowY);
                }
            }
            return;
        } catch (Exception ex) {
            // Any failure paints the current phase label and the exception text instead of the
            // rest of the frame.
            g.setColor(16777215);
            g.drawString(s, 30, 30, 0);
            g.drawString(ex.toString(), 30, 60, 0);
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Routes one key event by screen state, then feeds movement keys and commands. Event 0 is a
     * press, 1 a release and 3 a command.
     */
    public final void onKeyEvent(int gameKeyCode, int eventType) {
        int key = GameScreen.mapGameAction(gameKeyCode);
        switch (state) {
            case 0:
                // Key 5 fires the active weapon, but not during rage, while slowed or when dead.
                // Once the charges are used up, the next press removes the weapon instead.
                if (eventType == 0 && (gameKeyCode == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM5) && !rageMode && slowTimer <= 0
                        && Labels.health > 0) {
                    if (weaponOneActive && !projectileActive) {
                        if (bombCount > 0) {
                            // Clears the aiming pose before the throw.
                            resetAim();
                            // Starts the throw at the player's position. The camera follows the
                            // projectile, and movement keys are ignored until it returns.
                            projectileActive = true;
                            cameraFollow = false;
                            projectileX = getX(playerData);
                            projectileY = getY(playerData);
                            returnX = getX(playerData);
                            returnY = getY(playerData);
                            bombCount--;
                            projectileReturning = false;
                            projectileSteps = 0;
                            break;
                        }
                        // With no shots left, the press removes weapon one and restarts the pickup
                        // timer.
                        pickupSpawned = false;
                        pickupTimer = 0;
                        weaponOneActive = false;
                        break;
                    }
                    if (weaponFourActive && !projectileActive) {
                        if (bombCount > 0) {
                            resetAim();
                            projectileActive = true;
                            cameraFollow = false;
                            projectileX = getX(playerData);
                            projectileY = getY(playerData);
                            bombCount--;
                            projectileReturning = false;
                            projectileSteps = 0;
                            break;
                        }
                        pickupSpawned = false;
                        pickupTimer = 0;
                        weaponFourActive = false;
                        break;
                    }
                    // Fires a blast at the player's position if none is playing.
                    if (weaponThreeActive && !weaponThreeFiring) {
                        weaponThreeFiring = true;
                        weaponThreeUses++;
                        weaponThreeX = getX(playerData);
                        weaponThreeY = getY(playerData);
                    }
                }
                break;
            case 5:
                // Dialog keys pass on for presses and commands only.
                if (eventType != 3 && eventType != 0) {
                    break;
                }
                DialogScript.onKey(gameKeyCode, eventType);
                break;
            case 10:
                // Command 1 or key 5 leaves the score card through update's pendingBack check.
                if ((eventType == 3 && gameKeyCode == 1) || (eventType == 0 && key == Canvas.KEY_NUM5)) {
                    pendingBack = true;
                    needsReset = true;
                }
                if (scoreboard != null) {
                    GameScreen.keyAction(scoreboard, gameKeyCode, eventType);
                }
                break;
            case 13:
                if ((eventType == 3 && gameKeyCode == 1) || (eventType == 0 && key == Canvas.KEY_NUM5)) {
                    needsReset = true;
                }
                break;
            default:
                break;
        }
        // Movement keys are ignored while a projectile is out.
        if (!projectileActive) {
            if (eventType == 0) {
                handleInput(playerData, true, key);
            }
            if (eventType == 1) {
                handleInput(playerData, false, key);
            }
        }
        // Commands are queued for update, which handles them on its next simulation frame.
        if (eventType == 3) {
            pendingCommand = gameKeyCode;
        }
        // Test keys, available only after enableCheats: 7 hurts, 9 heals, 1 adds time, 0 starts
        // rage and 3 kills the enemy being aimed at.
        if (cheatsEnabled && eventType == 0) {
            if (gameKeyCode == Canvas.KEY_NUM7 && Labels.health > 0) {
                Labels.health -= 30;
            }
            if (gameKeyCode == Canvas.KEY_NUM9 && Labels.health < Labels.maxHealth) {
                Labels.health += 50;
            }
            if (gameKeyCode == Canvas.KEY_NUM1) {
                elapsedMs += 6000;
            }
            if (gameKeyCode == Canvas.KEY_NUM0) {
                rageMode = true;
                rageTimer = 15000;
            }
            if (gameKeyCode == Canvas.KEY_NUM3 && hitIndex >= 0 && enemies.size() > hitIndex) {
                killEnemy((Object[]) enemies.elementAt(hitIndex));
            }
        }
    }

    public final void enableCheats() {
        cheatsEnabled = true;
    }

    /**
     * The next update rebuilds the soft keys; the player stands idle and held keys are flushed.
     */
    public final void resume() {
        pendingCommand = -1;
        needsReset = true;
        paused = false;
        setState(playerData, 0);
        ((int[]) playerData[4])[4] = 0;
        GameScreen.flushPressedKeys(0);
    }

    public final void onShow() {
        // Queues play, and the next update rebuilds the soft keys for it.
        needsReset = true;
        nextState = 0;
    }

    /**
     * Soft keys per state; states without an entry have none.
     */
    private void showStateSoftKeys() {
        GameScreen.clearSoftKeys();
        switch (state) {
            case 0:
                GameScreen.showSoftKey(9, 0);
                return;
            case 5:
                GameScreen.showSoftKey(14, 0);
                return;
            case 7:
                GameScreen.showSoftKey(1, 0);
                return;
            case 10:
            case 13:
                GameScreen.showSoftKey(1, 0);
                return;
            case 11:
                GameScreen.showSoftKey(2, 0);
                GameScreen.showSoftKey(7, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Reactivates every record object, removes enemies and restarts the enemy limit timer. The
     * next spawn check sets the limit from play time.
     */
    public final void reset() {
        for (int i = 0; i < unmovedObjects.size(); i++) {
            ((boolean[]) ((Object[]) unmovedObjects.elementAt(i))[5])[4] = true;
        }
        enemies.removeAllElements();
        Labels.maxEnemies = 2;
        playTime = 0;
        waypointCount = -1;
    }

    /**
     * Releases the level so another can be loaded. Sprites, tiles, frame sets and cellFree are
     * dropped, so steps 41, 50, 99 and 101 must run again before play.
     */
    public final void clearLevel() {
        waypointCount = -1;
        for (int i = 0; i < groundObjects.size(); i++) {
            Object[] object = (Object[]) groundObjects.elementAt(i);
            FixedMath.releaseHandle((Sprite) object[0]);
        }
        groundObjects.removeAllElements();
        for (int i = 0; i < unmovedObjects.size(); i++) {
            Object[] object = (Object[]) unmovedObjects.elementAt(i);
            FixedMath.releaseHandle((Sprite) object[0]);
        }
        unmovedObjects.removeAllElements();
        levelLoader = null;
        if (tileLayer != null) {
            Tile[] instances;
            if ((instances = tileLayer.tiles) != null) {
                for (int i = 0; i < instances.length; i++) {
                    if (instances[i] != null && instances[i].image != null) {
                        instances[i].image = null;
                        instances[i] = null;
                    }
                }
            }
            tileLayer = null;
        }
        cellFree = null;
        enemyOneFrameSet = null;
        enemyTwoFrameSet = null;
        FixedMath.releaseHandle(sprite);
        sprite = null;
        for (int i = 0; i < enemies.size(); i++) {
            ((Object[]) enemies.elementAt(i))[0] = null;
        }
        enemies.removeAllElements();
        scrollXStatic = 0;
        scrollYStatic = 0;
        killCount = 0;
        playing = false;
        Labels.maxEnemies = 2;
        playTime = 0;
        bombCount = 0;
        resetWeapons();
        rageMode = false;
        pickupSpawned = false;
        arrowTimer = 0;
        shieldSprite = null;
        weaponThreeSprite = null;
        weaponOneFrames = null;
        projectileSprite = null;
        resetAllies();
    }

    /**
     * Switches off every weapon and projectile and clears the HUD icon. Pickup timers are not
     * touched.
     */
    private void resetWeapons() {
        weaponTwoActive = false;
        weaponTwoTimer = 0;
        weaponThreeUses = 0;
        weaponThreeActive = false;
        weaponThreeFiring = false;
        weaponThreeTimer = 0;
        bombCount = 0;
        projectileSteps = 0;
        projectileReturning = false;
        projectileActive = false;
        weaponOneActive = false;
        weaponFourActive = false;
        arrowActive = false;
        activeWeapon = -1;
    }

    /**
     * Drops the aiming pose and refreshes the animation at once.
     */
    private static void resetAim() {
        setStateRaw(playerData, 0);
        ((int[]) playerData[4])[4] = 0;
        ((boolean[]) playerData[5])[2] = true;
        animateObject(playerData, frameDelta);
    }

    /**
     * Player back at startPos, idle, facing 0, full health, regeneration off.
     */
    private void resetPlayer() {
        setStateRaw(playerData, 0);
        ((int[]) playerData[4])[4] = 0;
        facingDir = 0;
        aimSector = 0;
        setPosition(playerData, startPos[0], startPos[1]);
        setStateRaw(playerData, 0);
        Labels.health = Labels.maxHealth;
        ((boolean[]) playerData[5])[2] = true;
        animateObject(playerData, frameDelta);
        lowHealth = false;
        lowHealthTimer = 0;
    }

    /** Resets ally wave state to initial values. */
    private void resetAllies() {
        // Clears the wave and the rescued count.
        allyWave = false;
        rescuedCount = 0;
        allies.removeAllElements();
    }

    /** Resets the level for a new game attempt (health, enemies, pickups, timers). */
    public final void restartLevel() {
        // Restarts the round in place: level objects are kept and reactivated, spawned pickups are
        // dropped, and score, streak and timers restart.
        resetPlayer();
        resetAllies();
        for (int i = 0; i < enemies.size(); i++) {
            Object[] object = (Object[]) enemies.elementAt(i);
            object[0] = null;
        }
        enemies.removeAllElements();
        nextState = 0;
        playing = true;
        for (int i = 0; i < unmovedObjects.size(); i++) {
            Object[] obj;
            ((boolean[]) (obj = (Object[]) unmovedObjects.elementAt(i))[5])[4] = true;
            // Pickups of kinds 221 to 232 are removed on restart; the index steps back so the
            // element moved into the freed slot is looked at too.
            if (getKind(obj) >= 221 && getKind(obj) <= 232) {
                unmovedObjects.removeElement(obj);
                i--;
            }
        }
        Labels.maxEnemies = 2;
        playTime = 0;
        centerCamera();
        killCount = 0;
        enemySeen = false;
        resetWeapons();
        pickupSpawned = false;
        rageMode = false;
        killStreak = 0;
        multiplier = 1;
        rageTimer = 0;
        arrowTimer = 0;
        score = 0;
        spawnEnabled = true;
        playing = true;
        idleTime = 0;
        timerRunning = true;
        pickupTimer = 0;
        paused = false;
        gameOver = false;
    }

    public final boolean isOverlayOpen() {
        // Only the dialog state counts as an open overlay.
        if (state == 5) {
            return true;
        }
        return false;
    }

    /** Sets the camera pan target so that the given point is centred, clamped to the level. */
    private void scrollTo(int worldX, int worldY, int viewH) {
        // Pan target that centres the point, clamped to the level. Point x 600, screen 240, level
        // 640 gives -480, clamped to -400.
        int cx = Math.max(0, worldX - GameScreen.getScreenWidth() / 2);
        int targetY = -Math.max(0, worldY - viewH / 2);
        int targetX = -cx;
        int levelW = mapColumns * tileWidth;
        int levelH = mapRows * tileHeight;
        if (targetX > 0) {
            targetX = 0;
        } else if (targetX < -(levelW - GameScreen.getScreenWidth())) {
            targetX = -(levelW - GameScreen.getScreenWidth());
        }
        if (targetY > 0) {
            targetY = 0;
        } else if (targetY < -(levelH - viewH)) {
            targetY = -(levelH - viewH);
        }
        panTargetX = targetX;
        panTargetY = targetY;
    }

    /** Shows the weapon icon and, the first time, the weapon's dialog. */
    private void activateWeapon(int weapon, int dialogId) {
        // Sets the HUD icon. The first time, it opens the weapon's dialog, indexed in
        // weaponHintShown by weapon number.
        activeWeapon = weapon;
        if (!weaponHintShown[weapon]) {
            weaponHintShown[weapon] = true;
            DialogScript.start();
            DialogScript.onEvent(dialogId);
            nextState = 5;
        }
    }

    /**
     * Collects kind 10 allies touching the square 8 pixels each side of the given position.
     */
    private static void collectAllies(int playerX, int playerY, int margin) {
        for (int i = 0; i < allies.size(); i++) {
            Object[] ally = (Object[]) allies.elementAt(i);
            Sprite allyImage = (Sprite) ally[0];
            int mx = allyImage.getBounds()[0] + getX(ally);
            int my = allyImage.getBounds()[1] + getY(ally);
            int mw = allyImage.getBounds()[2];
            int mh = allyImage.getBounds()[3];
            if (playerX + 8 > mx && playerX - 8 < mx + mw && playerY + 8 > my && playerY - 8 < my + mh
                    && getKind(ally) == 10) {
                rescuedCount++;
                allies.removeElement(ally);
            }
        }
    }

    /** Places two allies at two different spawn points. */
    private void spawnAllies() {
        // Each ally needs a spawn point different from the one used before. Starting from -1, this
        // gives two allies at two different points.
        int spawned = 0;
        while (spawned < 2) {
            int side = FixedMath.random(3);
            while (true) {
                if (lastSpawnSide != side) {
                    lastSpawnSide = side;
                    Object[] ally = new Object[6];
                    initObject(ally, spawnPoints[lastSpawnSide][0], spawnPoints[lastSpawnSide][1], allySprite);
                    allies.addElement(ally);
                    setKind(ally, 10);
                    setActive(ally, true);
                    spawned++;
                    break;
                }
                side = FixedMath.random(3);
            }
        }
    }

    /**
     * Restores the persisted progress to its first-run values.
     */
    public final void resetProgress() {
        tutorialStage = 0;
        savedTime = "0:00:00";
        pickupHintShown = false;
        for (int i = 0; i < weaponHintShown.length; i++) {
            weaponHintShown[i] = false;
        }
        firstStoredFlag = false;
        secondStoredFlag = false;
        rageHintShown = false;
    }

    /**
     * Write order: time text, four flags, tutorial stage, then the six weapon hint flags. load
     * reads the same order.
     */
    public final void save(ByteReader record) {
        String time = savedTime;
        if (!record.readOnly) {
            try {
                // The time text is written only when the record isn't read-only.
                record.out.writeUTF(time);
            } catch (IOException ex) {
            }
        }
        record.writeBoolean(pickupHintShown);
        record.writeBoolean(firstStoredFlag);
        record.writeBoolean(secondStoredFlag);
        record.writeBoolean(rageHintShown);
        record.writeInt(tutorialStage);
        for (int i = 0; i < weaponHintShown.length; i++) {
            record.writeBoolean(weaponHintShown[i]);
        }
    }

    /**
     * Reads in save's order. On failure, the fields read so far keep their new values and the rest
     * stay as they were.
     */
    public final void load(ByteReader record) {
        try {
            savedTime = record.readUTF();
            pickupHintShown = record.readBoolean();
            firstStoredFlag = record.readBoolean();
            secondStoredFlag = record.readBoolean();
            rageHintShown = record.readBoolean();
            tutorialStage = record.readInt();
            for (int i = 0; i < weaponHintShown.length; i++) {
                weaponHintShown[i] = record.readBoolean();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Target cell is the pixel position divided by tile size, plus one: x 100 with 16 pixel tiles
     * gives 7.
     */
    private static void setEnemyTarget(Object[] enemy, int x, int y) {
        ((int[]) enemy[2])[9] = x / tileWidth + 1;
        ((int[]) enemy[2])[10] = y / tileHeight + 1;
        // A non-walking enemy out of range is set to walk on its next update.
        if (((int[]) enemy[2])[3] != 1 && !isInAttackRange(enemy)) {
            ((int[]) enemy[2])[4] = 1;
        }
    }

    /** Picks one of eight directions towards the given point and updates the animation. */
    private static void faceTowards(Object[] enemy, int x, int y) {
        ((int[]) enemy[2])[21] = ((int[]) enemy[2])[2];
        // Close to the player (Manhattan distance under 6), 3 pixels is enough to turn. Otherwise
        // a gap of 20 is needed, which keeps walking enemies from flickering between directions.
        int playerDistance = Math.abs(getX(playerData) - ((int[]) enemy[2])[0])
                + Math.abs(getY(playerData) - ((int[]) enemy[2])[1]);
        int thresholdX;
        int thresholdY;
        if (playerDistance < 6) {
            thresholdX = 3;
            thresholdY = 3;
        } else {
            thresholdX = 20;
            thresholdY = 20;
        }
        // Direction 0 right, 1 right-down, 2 down, 3 left-down, 4 left, 5 left-up, 6 up, 7
        // right-up. Enemy (100,100) to (130,105) gives 0, since the y gap of 5 is under 20.
        if (((int[]) enemy[2])[0] != x && Math.abs(((int[]) enemy[2])[0] - x) >= thresholdX) {
            if (((int[]) enemy[2])[1] != y && Math.abs(((int[]) enemy[2])[1] - y) >= thresholdY) {
                if (((int[]) enemy[2])[0] < x) {
                    if (((int[]) enemy[2])[1] < y) {
                        ((int[]) enemy[2])[2] = 1;
                    } else {
                        ((int[]) enemy[2])[2] = 7;
                    }
                } else if (((int[]) enemy[2])[0] > x) {
                    if (((int[]) enemy[2])[1] < y) {
                        ((int[]) enemy[2])[2] = 3;
                    } else {
                        ((int[]) enemy[2])[2] = 5;
                    }
                }
            } else if (((int[]) enemy[2])[0] < x) {
                ((int[]) enemy[2])[2] = 0;
            } else {
                ((int[]) enemy[2])[2] = 4;
            }
        } else if (((int[]) enemy[2])[1] < y) {
            ((int[]) enemy[2])[2] = 2;
        } else {
            ((int[]) enemy[2])[2] = 6;
        }
        // The walk animation restarts only when a walking enemy's direction changes.
        if (((int[]) enemy[2])[21] != ((int[]) enemy[2])[2] && ((int[]) enemy[2])[3] == 1) {
            ((Sprite) enemy[0]).setAnimation(((int[]) enemy[2])[2], -1, false);
        }
    }

    private static boolean isInAttackRange(Object[] enemy) {
        int enemyX = ((int[]) enemy[2])[0];
        int enemyY = ((int[]) enemy[2])[1];
        int playerX = getX(playerData);
        int playerY = getY(playerData);
        int dx = playerX - enemyX;
        int dy = playerY - enemyY;
        // In range when the straight distance is under radius plus 8. A gap of 10 by 12 is about
        // 15.6, inside a range of 16.
        int range = ((int[]) enemy[2])[11] + 8;
        if (FixedMath.hypot(dx, dy) < range) {
            return true;
        }
        return false;
    }

    /**
     * Only queues the death; the next update plays it and removes the enemy.
     */
    private static void killEnemy(Object[] enemy) {
        ((int[]) enemy[2])[4] = 2;
    }

    private static void drawEnemy(Object[] enemy, Graphics g, int offsetX, int offsetY) {
        ((int[]) enemy[2])[12] = offsetX;
        ((int[]) enemy[2])[13] = offsetY;
        ((Sprite) enemy[0]).paint(g, offsetX + ((int[]) enemy[2])[0], offsetY + ((int[]) enemy[2])[1]);
        // The hit effect is drawn on walking enemies only.
        if (((boolean[]) enemy[4])[3] && ((int[]) enemy[2])[3] == 1) {
            ((Sprite) enemy[1]).drawAt(offsetX + ((int[]) enemy[2])[0], offsetY + ((int[]) enemy[2])[1]);
        }
    }

    private static int getRadius(Object[] enemy) {
        return ((int[]) enemy[2])[11];
    }

    /**
     * Scene object of class 2, idle and visible. The active flag stays false until setActive.
     */
    private static void initObject(Object[] obj, int x, int y, Sprite objSprite) {
        obj[4] = new int[7];
        obj[5] = new boolean[5];
        ((boolean[]) obj[5])[0] = false;
        ((int[]) obj[4])[0] = x;
        ((int[]) obj[4])[1] = y;
        obj[0] = objSprite;
        ((int[]) obj[4])[5] = 2;
        ((int[]) obj[4])[3] = 0;
        ((int[]) obj[4])[4] = 0;
        ((boolean[]) obj[5])[3] = true;
    }

    private static void loadSprites(Object[] obj) {
        // Classes 30 and 40 get no sprites. Others build the main sprite from the frame ids in [2]
        // if missing, and class 0 also builds its overlay.
        if (((int[]) obj[4])[5] != 40 && ((int[]) obj[4])[5] != 30) {
            if (obj[0] == null) {
                obj[0] = new Sprite(Sprite.loadFrameSet((int[]) obj[2], true));
            }
            if (obj[1] == null && ((int[]) obj[4])[5] == 0) {
                obj[1] = new Sprite(Sprite.loadFrameSet((int[]) obj[3], true));
            }
            return;
        }
    }

    private static void handleInput(Object[] obj, boolean pressed, int key) {
        ((boolean[]) obj[5])[0] = pressed;
        ((int[]) obj[4])[2] = key;
        switch (((int[]) obj[4])[5]) {
            case 0:
                switch (key) {
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        if (((boolean[]) obj[5])[0]) {
                            // A press starts walking only from idle or aiming idle. A release
                            // stops only from walking or aiming walk.
                            if (((int[]) obj[4])[3] != 0 && ((int[]) obj[4])[3] != 8) {
                                return;
                            }
                            setState(obj, 1);
                            ((int[]) obj[4])[4] = 1;
                            return;
                        }
                        if (((int[]) obj[4])[3] != 1 && ((int[]) obj[4])[3] != 9) {
                            return;
                        }
                        setState(obj, 0);
                        ((int[]) obj[4])[4] = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void updateOverlayAnimation(Object[] obj) {
        // Overlay state 0 shows the standing overlay for facingDir, state 1 the moving one at
        // facingDir + 4.
        switch (((int[]) obj[4])[4]) {
            case 0:
                ((Sprite) obj[1]).setAnimation(facingDir, -1, false);
                return;
            case 1:
                ((Sprite) obj[1]).setAnimation(facingDir + 4, -1, false);
                break;
            default:
                break;
        }
    }

    private static void animateObject(Object[] obj, int delta) {
        // Class 0 is the player: keys set direction, health 0 starts dying, and flag 1 or 2
        // refreshes both animations. Class 2 and 60 objects only advance.
        switch (((int[]) obj[4])[5]) {
            case 0: {
                int direction = -1;
                // At health 0 the player enters state 4 once; update turns that into the game
                // over.
                if (Labels.health <= 0) {
                    if (((int[]) obj[4])[3] != 4 && ((int[]) obj[4])[3] != 7) {
                        if (!gameOver) {
                            gameOver = true;
                        }
                        setState(obj, 4);
                    }
                } else {
                    // Key 2 is up, 4 left, 6 right, 8 down; other keys keep the last direction.
                    switch (((int[]) obj[4])[2]) {
                        case Canvas.KEY_NUM2:
                            direction = 3;
                            break;
                        case Canvas.KEY_NUM4:
                            direction = 2;
                            break;
                        case Canvas.KEY_NUM6:
                            direction = 0;
                            break;
                        case Canvas.KEY_NUM8:
                            direction = 1;
                            break;
                        default:
                            break;
                    }
                    if (moveDir != direction && direction != -1) {
                        moveDir = direction;
                        ((boolean[]) obj[5])[2] = true;
                    }
                    facingDir = moveDir;
                    if (lastFacingDir != facingDir && facingDir != -1) {
                        lastFacingDir = facingDir;
                        ((boolean[]) obj[5])[2] = true;
                    }
                }
                // Animation by state: 0 facing, 1 facing + 12, 8 aimSector + 4, 9 aimSector + 16.
                // Flag 1 comes from setState, flag 2 from direction and aim changes.
                if (((boolean[]) obj[5])[2] || ((boolean[]) obj[5])[1]) {
                    updateOverlayAnimation(obj);
                    switch (((int[]) obj[4])[3]) {
                        case 0:
                            ((Sprite) obj[0]).setAnimation(facingDir, -1, false);
                            break;
                        case 1:
                            ((Sprite) obj[0]).setAnimation(facingDir + 12, -1, false);
                            break;
                        case 8:
                            ((Sprite) obj[0]).setAnimation(aimSector + 4, -1, false);
                            break;
                        case 9:
                            ((Sprite) obj[0]).setAnimation(aimSector + 16, -1, false);
                            break;
                        default:
                            break;
                    }
                    ((boolean[]) obj[5])[2] = false;
                    ((boolean[]) obj[5])[1] = false;
                }
                if (obj[0] != null) {
                    ((Sprite) obj[0]).advance(delta);
                }
                if (obj[1] != null) {
                    ((Sprite) obj[1]).advance(delta);
                }
                break;
            }
            case 2:
                ((Sprite) obj[0]).advance(delta);
                break;
            case 30:
            case 40:
                return;
            case 60:
                ((Sprite) obj[0]).advance(delta);
                break;
            default:
                break;
        }
        // Idle, walking and states 3 and 5 move to state 4 at health 0. State 3 otherwise returns
        // to idle.
        switch (((int[]) obj[4])[3]) {
            case 0:
                if (Labels.health <= 0) {
                    setState(obj, 4);
                    return;
                }
                break;
            case 1:
                if (Labels.health <= 0) {
                    setState(obj, 4);
                    return;
                }
                break;
            case 3:
                if (Labels.health <= 0) {
                    setState(obj, 4);
                    return;
                }
                setState(obj, 0);
                ((int[]) obj[4])[4] = 0;
                break;
            case 5:
                if (Labels.health <= 0) {
                    setState(obj, 4);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Changes the object state and marks the animation for refresh. */
    private static void setState(Object[] obj, int newState) {
        if (((int[]) obj[4])[3] != newState) {
            ((int[]) obj[4])[3] = newState;
            ((boolean[]) obj[5])[1] = true;
        }
    }

    private static int getX(Object[] obj) {
        return ((int[]) obj[4])[0];
    }

    private static int getY(Object[] obj) {
        return ((int[]) obj[4])[1];
    }

    private static void setX(Object[] obj, int x) {
        ((int[]) obj[4])[0] = x;
    }

    private static void setY(Object[] obj, int y) {
        ((int[]) obj[4])[1] = y;
    }

    private static int getState(Object[] obj) {
        return ((int[]) obj[4])[3];
    }

    /** Changes the object state without refreshing the animation. */
    private static void setStateRaw(Object[] obj, int newState) {
        ((int[]) obj[4])[3] = newState;
    }

    /**
     * Class 0 draws its overlay first. The main sprite is advanced and drawn only while active.
     * Classes 30 and 40 draw nothing.
     */
    private static void drawObject(Object[] obj, Graphics g, int offsetX, int offsetY) {
        if (((int[]) obj[4])[5] != 40 && ((int[]) obj[4])[5] != 30) {
            if (((int[]) obj[4])[5] == 0) {
                ((Sprite) obj[1]).paint(g, offsetX + ((int[]) obj[4])[0], offsetY + ((int[]) obj[4])[1]);
            }
            if (((boolean[]) obj[5])[4]) {
                ((Sprite) obj[0]).advance(frameDelta);
                ((Sprite) obj[0]).paint(g, offsetX + ((int[]) obj[4])[0], offsetY + ((int[]) obj[4])[1]);
            }
            return;
        }
    }

    private static void setPosition(Object[] obj, int x, int y) {
        ((int[]) obj[4])[0] = x;
        ((int[]) obj[4])[1] = y;
    }

    /**
     * Kind, stored in slot 6 of the int data, decides how checkPickups handles contact.
     */
    private static void setKind(Object[] obj, int kind) {
        ((int[]) obj[4])[6] = kind;
    }

    private static int getKind(Object[] obj) {
        return ((int[]) obj[4])[6];
    }

    private static void setActive(Object[] obj, boolean active) {
        ((boolean[]) obj[5])[4] = active;
    }
}
