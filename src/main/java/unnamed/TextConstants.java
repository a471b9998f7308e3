package unnamed;

/**
 * Constants interface that GameCanvas and TextRenderer implement; it declares no constants.
 */
public interface TextConstants {
}
