/**
 * Keeps the game's state, which the game loop in Assets reads; 2 is the map view.
 */
public final class Engine {
    /**
     * Only 2 makes the game loop read keys and draw.
     */
    static int state;

    public static final void setState(int newState) {
        state = newState;
    }
}
