package unnamed;

/**
 * A recorded run that GameCanvas keeps as the ghost of a race slot (attachReplay). Nothing
 * records or plays one back: the race screen hands over the replay it holds, which stays
 * null, and so clears the slot.
 */
public final class Replay {
}
