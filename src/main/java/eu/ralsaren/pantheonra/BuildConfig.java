package eu.ralsaren.pantheonra;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "eu.ralsaren.pantheonra";
  public static final String BUILD_TYPE = "development";
  public static final String FLAVOR = "telekomSlovenija";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "3699 ";
  public static final boolean PRODUCTION = false;
  public static final boolean AUTOTEST = false;
}
