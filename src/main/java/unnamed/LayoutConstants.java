package unnamed;

/**
 * Constants interface that GameCanvas implements; it declares no constants.
 */
public interface LayoutConstants {
}
