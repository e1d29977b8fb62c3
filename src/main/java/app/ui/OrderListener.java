package app.ui;

/** Receives the child tags (or indices) in their new order. */
public interface OrderListener
{
    /**
     * Each entry is a child's Integer tag, or its position when untagged.
     */
    void onReorder(int[] order);
}
