/*
 * Mutable pair of float offsets for a touch, in X and Y.
 */
package app.ui;

public final class TouchOffset { public float offsetX; public float offsetY; }
