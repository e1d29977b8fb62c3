/*
 * Holds the mutable state of one memory search, with no methods.
 */
package app.ui;

public final class MemorySearch {
    public byte[] snapshot;
    public String gameId;
    public int round;
    public int valueWidth;
    public boolean tracksAll;
    public int[] candidates;
}
