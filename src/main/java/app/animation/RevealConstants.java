package app.animation;

/**
 * Constants used for creating reveals
 */
public class RevealConstants {

    public static final int CIRCULAR = 2;
}
