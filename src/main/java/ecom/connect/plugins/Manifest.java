/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package ecom.connect.plugins;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="ecom.connect.permission.C2D_MESSAGE";
  }
}
