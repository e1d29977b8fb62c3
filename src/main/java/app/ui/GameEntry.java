/*
 * Plain mutable record for one library game; platform starts as "gba".
 */
package app.ui;

public final class GameEntry {
    public String key;
    public String label;
    public String uri;
    public long addedAt;
    public String platform = "gba";
    public String gameCode;
    public long fullSize;
    public long size;
    public int slot;
}
