/*
 * Carries out steps of a drag-to-reorder gesture on a DragReorderLayout. Kind 0 finds the child
 * under the stored touch-down point and records its position as both the source and target index.
 * It then swaps in a highlighted background and lifts the child with a scale, alpha and elevation
 * animation, vibration and haptic feedback. Any other kind updates the drag position, but only
 * while dragging is on.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewParent;

import cn.goose.soulgold.Game;

public final class LongPressRunnable implements Runnable {
    public final int kind;
    public final DragReorderLayout host;

    public LongPressRunnable(DragReorderLayout host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            // Pick the child under the touch-down point
            for (int i = 0; i < host.getChildCount(); i++) {
                View child = host.getChildAt(i);
                // The bounds are inclusive, so a touch on an edge two children share picks the
                // earlier child, because the loop stops at the first match.
                if (host.downX >= child.getLeft() && host.downX <= child.getRight() && host.downY >= child.getTop() && host.downY <= child.getBottom()) {
                    host.dragView = child;
                    host.fromIndex = i;
                    host.toIndex = i;
                    break;
                }
            }
            if (host.dragView != null) {
                // The previous background is stored on the host before the highlight replaces it.
                host.dragBackground = host.dragView.getBackground();
                host.dragView.setBackground(UiHelper.strokedRoundRect(0xFF202B38, 12f, 0x1FFFFFFF, host.getContext()));
                host.dragging = true;
                ViewParent parent = host.getParent();
                if (parent != null) {
                    // Asks ancestors, such as a scrolling container, not to intercept the touch
                    // stream once the drag starts.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                host.dragView.animate().scaleX(1.05f).scaleY(1.05f).alpha(1.0f).translationZ(UiHelper.dp(host.getContext(), 10.0f)).setDuration(120L).start();
                if (host.getContext() instanceof Game) {
                    ((Game)host.getContext()).vibrate();
                }
                host.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            break;
        default:
            if (host.dragging) {
                host.updateDragPosition();
            }
            break;
        }
    }
}
