package ro.daldalio.virtualcard;

public final class  Manifest {
  /** Permission to use C2D messaging. */
  public static final class  permission {
    /**
     * The name is the app package plus .permission.C2D_MESSAGE, as C2D messaging expects.
     */
    public static final String C2D_MESSAGE="ro.daldalio.virtualcard.permission.C2D_MESSAGE";
  }
}
