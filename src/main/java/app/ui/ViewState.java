/*
 * Mutable holder for a position, counts, a title, a scale and pan offsets.
 */
package app.ui;

public final class ViewState {
    public int index;
    public int total;
    public int count;
    public String title;
    public float scale;
    public float offsetX;
    public float offsetY;
}
