package app.ui;

/**
 * Plain data for one library entry or save slot.
 */
public final class GameEntry {
    public String title;
    public String filePath;
    public String romName;
    public long sizeBytes;
    /**
     * Defaults to "gba", one of romExtensions.
     */
    public String platform = "gba";
    public String romPath;
    public long playedMillis;
    public long savedAt;
    public int slot;
}
