/*
 * Holds the app's custom permission names as string constants.
 */
package quarirel.trucker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "quarirel.trucker.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "quarirel.trucker.permission.MAPS_RECEIVE";
    }
}
