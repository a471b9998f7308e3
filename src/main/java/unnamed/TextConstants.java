package unnamed;

/**
 * Constants interface that GameCanvas and TextRenderer implement. No code reads a constant from
 * it, so it holds none.
 */
public interface TextConstants {
}
