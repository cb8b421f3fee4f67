/**
 * The camera's position over the map, and the lock that holds the music while it is on.
 */
public final class Camera {
    public static int cameraX;
    public static int cameraY;
    /**
     * -1 is none. It refuses queued music only while cameraLocked is set.
     */
    public static int lockedTrack = -1;
    public static boolean cameraLocked;
}
