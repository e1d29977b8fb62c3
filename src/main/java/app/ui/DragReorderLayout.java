/*
 * Reorders its children by long-press and drag. A DOWN event posts longPressTask after 450 ms, and
 * moving past the touch slop first cancels it. When the task fires, the child under the down point
 * becomes dragView and dragging turns on. From then on onInterceptTouchEvent returns true, so
 * moves reach onTouchEvent, which calls updateDragPosition to translate the dragged child, slide
 * the others aside and auto-scroll the parent, reposting scrollTick while the parent keeps
 * scrolling. Up or cancel clears all translations, moves dragView to toIndex and reports the order
 * of child tags to orderListener.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

import cn.goose.soulgold.Game;

/**
 * Long-press-to-drag reordering container.
 *
 * Long-press a child to start dragging. While dragging, every child between
 * origin and target slot slides one slot in the opposite direction. The real
 * child order is only changed on drop.
 */
public final class DragReorderLayout extends LinearLayout
{
    // Vertical list vs horizontal strip.
    public final boolean vertical;
    /**
     * Called after every drop, even when the order did not change; null means no callback is made.
     */
    public OrderListener orderListener;
    /**
     * Distance in pixels the finger may travel before the pending long press is cancelled.
     */
    public final int touchSlop;

    // Drag state (only valid while dragging).
    public View dragView;
    /**
     * Index of dragView when the drag began; children are not reordered until the drop, so it
     * stays valid for the whole drag.
     */
    public int fromIndex;
    /**
     * Slot the dragged child would drop into; it equals fromIndex until the child's center passes
     * another child.
     */
    public int toIndex;
    public Drawable dragBackground;
    /**
     * Point of the DOWN event in this layout's coordinates; auto-scroll shifts it by the scrolled
     * amount so that the translation keeps matching the finger's travel.
     */
    public float downX;
    public float downY;
    /**
     * Latest finger position, updated only by drag events in onTouchEvent; scrollTick reuses it
     * between moves.
     */
    public float lastX;
    public float lastY;
    public boolean dragging;

    public final Runnable longPressTask = new Runnable()
    {
        @Override public void run()
        {
            // Looks up the child under the DOWN point; if there is none, the long press ends
            // without starting a drag.
            dragView = DragReorderLayout.findHandle(DragReorderLayout.this, downX, downY);
            if (dragView == null)
            {
                return;
            }
            dragging = true;
            // Keeps a scrolling parent from taking the drag's moves as its own scroll.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Both indices start at the child's current slot, so a drop without movement leaves
            // the order alone.
            fromIndex = toIndex = indexOfChild(dragView);
            // The background is stored and cleared while the child is lifted, and the end action
            // of the drop animation puts it back.
            dragBackground = dragView.getBackground();
            dragView.setBackground(null);
            // Scaling about the center makes the lift grow evenly on all sides.
            dragView.setPivotX(dragView.getWidth() / 2f);
            dragView.setPivotY(dragView.getHeight() / 2f);
            dragView.animate().scaleX(1.04f).scaleY(1.04f).alpha(0.93f).translationZ(UiHelper.dp(getContext(), 8)).setDuration(120).start();
            if (getContext() instanceof Game)
            {
                ((Game) getContext()).vibrate();
            }
        }
    };

    public final Runnable scrollTick = new Runnable()
    {
        @Override public void run()
        {
            // A tick that runs after the drop or after detach does nothing, so a late callback
            // never touches the cleared dragView.
            if (dragging && isAttachedToWindow())
            {
                updateDragPosition();
            }
        }
    };

    public DragReorderLayout(Context context, boolean vertical)
    {
        super(context);
        this.vertical = vertical;
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Children that are scaled, raised or translated past the layout's edges or padding stay
        // visible instead of being cut off.
        setClipChildren(false);
        setClipToPadding(false);
    }

    // Moves the dragged child with the finger and picks the slot its center has passed.
    public final void updateDragPosition()
    {
        // The translation along the main axis is the finger's travel since the down point.
        float pos = vertical ? lastY - downY : lastX - downX;
        if (vertical)
        {
            dragView.setTranslationY(pos);
        }
        else
        {
            dragView.setTranslationX(pos);
        }
        // Center of the dragged child in layout coordinates: its untranslated position plus the
        // travel.
        float center = pos + (vertical ? dragView.getTop() + dragView.getHeight() / 2f
                                       : dragView.getLeft() + dragView.getWidth() / 2f);
        int target = fromIndex;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child == dragView)
            {
                continue;
            }
            float childCenter = vertical ? child.getTop() + child.getHeight() / 2f
                                         : child.getLeft() + child.getWidth() / 2f;
            // A child counts as passed once the dragged center crosses its center. With 100 px
            // children and no margins, dragging index 1 down 160 px puts the center at 100 + 50 +
            // 160 = 310. That is past child 2 (250) but not child 3 (350), so the target becomes
            // 2; max and min keep the farthest child passed.
            if (i > fromIndex && center > childCenter)
            {
                target = Math.max(target, i);
            }
            if (i < fromIndex && center < childCenter)
            {
                target = Math.min(target, i);
            }
        }
        // Only a change of slot calls the context's vibrate, so crossing three children in one
        // drag gives three calls.
        if (target != toIndex)
        {
            toIndex = target;
            if (getContext() instanceof Game)
            {
                ((Game) getContext()).vibrate();
            }
        }
        // Displacement = one slot (own size incl. margins) in the opposite
        // direction for every child between origin and target.
        LayoutParams dragLp = (LayoutParams) dragView.getLayoutParams();
        // Every displaced child moves by the dragged child's size, so neighbours of a different
        // size still fill exactly the slot it vacates.
        float shift = vertical ? dragView.getHeight() + dragLp.topMargin + dragLp.bottomMargin
                               : dragView.getWidth() + dragLp.leftMargin + dragLp.rightMargin;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child == dragView)
            {
                continue;
            }
            float t = 0f;
            // In the example above, a move from 1 to 2 with 100 px slots sets child 2 to -100 and
            // all others to 0, which also undoes shifts for slots the finger has moved back over.
            if (fromIndex < toIndex && i > fromIndex && i <= toIndex)
            {
                t = -shift;
            }
            else if (fromIndex > toIndex && i < fromIndex && i >= toIndex)
            {
                t = shift;
            }
            float current = vertical ? child.getTranslationY() : child.getTranslationX();
            // A new animation starts only when the current translation differs from the target, so
            // repeated moves do not restart a finished slide.
            if (current != t)
            {
                ViewPropertyAnimator a = child.animate();
                (vertical ? a.translationY(t) : a.translationX(t)).setDuration(140).start();
            }
        }
        // Auto-scroll the parent while the finger is near its edge and keep
        // ticking as long as it actually scrolls.
        ViewParent parent = getParent();
        if (parent instanceof View)
        {
            View pv = (View) parent;
            int[] loc = new int[2];
            int[] pLoc = new int[2];
            getLocationOnScreen(loc);
            pv.getLocationOnScreen(pLoc);
            // Finger position measured from the parent's top or left edge, found by combining both
            // views' screen locations.
            float tPos = vertical ? loc[1] + lastY - pLoc[1] : loc[0] + lastX - pLoc[0];
            float len = vertical ? pv.getHeight() : pv.getWidth();
            int dir = 0;
            // At density 2 the edge band is 88 px and each step is 24 px, so with an 800 px tall
            // parent a finger at 750 scrolls down 24 px per step.
            float edge = UiHelper.dp(getContext(), 44);
            if (tPos < edge)
            {
                dir = -UiHelper.dp(getContext(), 12);
            }
            else if (tPos > len - edge)
            {
                dir = UiHelper.dp(getContext(), 12);
            }
            if (dir != 0)
            {
                int before = vertical ? pv.getScrollY() : pv.getScrollX();
                if (vertical)
                {
                    pv.scrollBy(0, dir);
                }
                else
                {
                    pv.scrollBy(dir, 0);
                }
                // The offset change is measured instead of assuming dir, which keeps downX and
                // downY in step when the parent scrolls less than requested.
                int scrolled = (vertical ? pv.getScrollY() : pv.getScrollX()) - before;
                if (scrolled != 0)
                {
                    // Shift the start point so the dragged view stays under the finger.
                    if (vertical)
                    {
                        downY -= scrolled;
                    }
                    else
                    {
                        downX -= scrolled;
                    }
                    // The repost keeps scrolling even without new move events. It stops once the
                    // parent can no longer scroll, and a pending tick is replaced so that move
                    // events never run more than one loop.
                    removeCallbacks(scrollTick);
                    postDelayed(scrollTick, 16);
                }
            }
        }
    }

    public final void handleTouch(MotionEvent event)
    {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // A new gesture resets the origin and latest position and restarts the long-press
            // timer, dropping any timer left from an earlier gesture.
            downX = event.getX();
            downY = event.getY();
            lastX = downX;
            lastY = downY;
            removeCallbacks(longPressTask);
            postDelayed(longPressTask, 450);
            return;
        }
        // Before a drag starts only the slop check matters; these moves are not stored in lastX or
        // lastY.
        if (action == MotionEvent.ACTION_MOVE && !dragging)
        {
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
            {
                removeCallbacks(longPressTask);
            }
            return;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Lifting before the 450 ms are up cancels the long press; once dragging, the drop is
            // handled by onTouchEvent instead.
            if (!dragging)
            {
                removeCallbacks(longPressTask);
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Watch until the long-press fires; from then on take all events.
        handleTouch(event);
        boolean taken = dragging;
        // Returning true also sends ACTION_CANCEL to the child that held the gesture. An up taken
        // here never reaches onTouchEvent, so the drop runs now.
        int action = event.getActionMasked();
        if (taken && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
        {
            onTouchEvent(event);
        }
        return taken;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // Returning true while not dragging makes the rest of a gesture that no child took arrive
        // here, so the slop check and the timer still run.
        if (!dragging)
        {
            handleTouch(event);
            return true;
        }
        int action = event.getActionMasked();
        lastX = event.getX();
        lastY = event.getY();
        if (action == MotionEvent.ACTION_MOVE)
        {
            updateDragPosition();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Reset all translations, then move the dragged child to its slot.
            dragging = false;
            removeCallbacks(longPressTask);
            // Translations are cleared before the view moves, otherwise children would keep their
            // slide offsets on top of their new layout positions; the dragged child snaps back at
            // once while scale, alpha and elevation animate.
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                child.animate().cancel();
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
            // Locals are captured for the end action because dragView is set to null below, before
            // the animation finishes.
            final View ghost = dragView;
            final Drawable back = dragBackground;
            ghost.animate().scaleX(1f).scaleY(1f).alpha(1f).translationZ(0f).setDuration(140)
              .withEndAction(new Runnable()
            {
                @Override public void run()
                {
                    ghost.setBackground(back);
                }
            }).start();
            if (toIndex != fromIndex)
            {
                // Removing first and then inserting at toIndex gives the final index directly:
                // moving index 1 to 3 among five children leaves four after the removal, and
                // inserting at 3 puts it fourth.
                removeView(dragView);
                addView(dragView, toIndex);
            }
            dragView = null;
            if (orderListener != null)
            {
                int[] order = new int[getChildCount()];
                for (int i = 0; i < order.length; i++)
                {
                    Object tag = getChildAt(i).getTag();
                    // Each entry is the child's Integer tag, or its new index when the tag is
                    // missing or not an Integer.
                    order[i] = tag instanceof Integer ? (Integer) tag : i;
                }
                orderListener.onReorder(order);
            }
            return true;
        }
        return true;
    }

    /** Direct child of the layout under the given point. */
    private static View findHandle(LinearLayout layout, float x, float y)
    {
        // The point is hit-tested in layout coordinates against the layout's direct children, so
        // the first hit is returned at once; null means the point lies between or outside
        // children.
        View target = layout;
        while (true)
        {
            int childAbove = indexOfChildAt(target, x, y);
            if (childAbove < 0)
            {
                return null;
            }
            View child = ((android.view.ViewGroup) target).getChildAt(childAbove);
            float cx = x - child.getLeft();
            float cy = y - child.getTop();
            if (child.getParent() == layout)
            {
                return child;
            }
            x = cx;
            y = cy;
            target = child;
        }
    }

    private static int indexOfChildAt(View parent, float x, float y)
    {
        if (!(parent instanceof android.view.ViewGroup))
        {
            // A view that is not a group has no children to hit and reports -1.
            return -1;
        }
        android.view.ViewGroup vg = (android.view.ViewGroup) parent;
        // Scanning from the last child means the child drawn on top wins where bounds overlap;
        // bounds are half-open, so a point on a shared edge belongs to the later child.
        for (int i = vg.getChildCount() - 1; i >= 0; i--)
        {
            View child = vg.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
            {
                return i;
            }
        }
        return -1;
    }
}
