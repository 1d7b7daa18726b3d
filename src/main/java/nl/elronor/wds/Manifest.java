/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package nl.elronor.wds;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "nl.elronor.wds.permission.C2D_MESSAGE";
  }
}
