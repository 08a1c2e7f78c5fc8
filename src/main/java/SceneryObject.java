/**
 * Scenery placed in an object layer; drawn only, never touched. The sprite is made when the
 * level is set up.
 */
public final class SceneryObject {
    /**
     * This is null until the level setup creates it from animationId.
     */
    Sprite sprite;
    int animationId;
    /** {x, y} in level pixels */
    int[] position;
    int type;
    boolean active;
}
