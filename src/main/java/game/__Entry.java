package game;

/**
 * The start: the MIDlet that the host instantiates. Board and MainGame hold everything its
 * callers reach.
 */
public final class __Entry extends Board {
}
