/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission as a constant.
 */
package ecom.connect.unitybridge;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ecom.connect.permission.C2D_MESSAGE";
    }
}
