package unnamed;

/**
 * Constants interface that GameCanvas implements. No code reads a constant from it, so it holds
 * none.
 */
public interface GameConstants {
}
