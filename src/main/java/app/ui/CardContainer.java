/*
 * Hosts a single GameCoverView for one library entry and paints a framed card around it. bind
 * replaces the child only when the entry's slot or the cover's timestamp changes. Drawing is
 * layered: onDraw paints the card body and a notch at the bottom edge, then dispatchDraw adds
 * offset depth layers behind the child, then the child itself, then the badge and star overlays.
 * One paint object serves every pass, so each pass resets the shader and returns the style to fill
 * after stroking. onMeasure ties the height to the width.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.FrameLayout;

import java.io.File;

public final class CardContainer extends FrameLayout {
    public final GameLibraryView owner;
    public GameCoverView card;
    /**
     * Shared by all drawing passes. Stroke style and cap changes are undone after use so later
     * fills are not affected.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * The number of stacked layers drawn behind the cover; 0 draws none.
     */
    public int depth;
    /**
     * When true, the badge overlay is skipped and onDraw draws a plus sign instead. Every bind
     * clears it.
     */
    public boolean highlighted;
    public boolean starred;
    /**
     * 0 draws no badge. 2 draws an outlined ring with a check mark. Any other positive value dims
     * the whole card and draws a plain circle.
     */
    public int badge;

    public CardContainer(GameLibraryView owner) {
        super(owner.game);
        this.owner = owner;
        // Drawing is enabled so this FrameLayout's onDraw runs, and children may draw past their
        // bounds.
        setWillNotDraw(false);
        setClipChildren(false);
    }

    public final void bind(GameEntry entry, boolean capsuleStyle) {
        this.highlighted = false;
        GameLibraryView host = this.owner;
        // In capsule style, the continue image is used when that file exists; otherwise the cover
        // file is used.
        File cover = capsuleStyle && GameLibraryView.continueImageFile(host.game, entry.key).isFile() ? GameLibraryView.continueImageFile(host.game, entry.key) : GameLibraryView.coverFile(host.game, entry.key);
        long modified = 0L;
        if (cover.isFile()) {
            // A continue image's timestamp is negated, so 5000 becomes -5000, and switching
            // between it and a cover with the same time still counts as a change. A missing file
            // leaves 0.
            modified = capsuleStyle && cover.getName().endsWith(".continue.png") ? -cover.lastModified() : cover.lastModified();
        }
        // The child is rebuilt only when there is none, or when the slot or timestamp changed;
        // otherwise the existing card and its listeners are kept.
        if (this.card == null || this.card.gameId != entry.slot || this.card.coverModified != modified) {
            this.removeAllViews();
            this.card = new GameCoverView(host, host.game, entry.slot, capsuleStyle);
            this.card.setOnClickListener(new ClickHandler(this, this.card, 5));
            this.card.setOnLongClickListener(new GameLongClickListener(this, entry, 2));
            this.card.setOnTouchListener(new PressFeedbackListener(this));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(UiHelper.dp(host.game, 14.0f), UiHelper.dp(host.game, 12.0f), UiHelper.dp(host.game, 14.0f), UiHelper.dp(host.game, 18.0f));
            this.addView(this.card, lp);
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // Depth layers need a child that has been laid out with a nonzero width.
        if (this.depth > 0 && this.card != null && this.card.getWidth() > 0) {
            RectF coverRect = this.card.coverBounds();
            // The cover rect is offset by the child's left and top to place it in this container's
            // coordinates.
            coverRect.offset(this.card.getLeft(), this.card.getTop());
            // Layers go from deepest to nearest so nearer ones paint over farther ones. With depth
            // 2, the layer shifted by 2 times dp(5) right and up is drawn before the one shifted
            // by dp(5).
            for (int i = this.depth; i >= 1; i--) {
                RectF copy = new RectF(coverRect);
                copy.offset((float) UiHelper.dp(owner.game, 5.0f) * i, -((float) UiHelper.dp(owner.game, 5.0f)) * i);
                this.paint.setShader(null);
                this.paint.setColor(i == 2 ? -14341325 : -13683136);
                // The corner radius is 7% of the shorter side. Layer 2 gets a different fill from
                // the others, and each layer then gets a thin outline.
                canvas.drawRoundRect(copy, (float) Math.min(copy.width(), copy.height()) * 0.07f, (float) Math.min(copy.width(), copy.height()) * 0.07f, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(Math.max(1.0f, (float) UiHelper.dp(owner.game, 1.0f)));
                this.paint.setColor(855638016);
                canvas.drawRoundRect(copy, (float) Math.min(copy.width(), copy.height()) * 0.07f, (float) Math.min(copy.width(), copy.height()) * 0.07f, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
            }
        }
        // Children draw after the depth layers and before the overlays.
        super.dispatchDraw(canvas);
        if (this.badge > 0 && !this.highlighted) {
            float bx;
            float radius = (float) UiHelper.dp(owner.game, 12.0f);
            // The badge centre sits dp(8) plus the radius from the top-left corner. bx keeps that
            // centre x for the check mark.
            float x = (bx = (float) UiHelper.dp(owner.game, 8.0f) + radius);
            float y = (float) UiHelper.dp(owner.game, 8.0f) + radius;
            if (this.badge == 2) {
                this.paint.setShader(null);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(UiHelper.dp(owner.game, 3.0f));
                this.paint.setColor(-875718);
                // The outline is inset by half its stroke width, so the stroke's outer edge meets
                // the view edge without being cut off.
                canvas.drawRoundRect((float) UiHelper.dp(owner.game, 1.5f), (float) UiHelper.dp(owner.game, 1.5f), this.getWidth() - UiHelper.dp(owner.game, 1.5f), this.getHeight() - UiHelper.dp(owner.game, 1.5f), UiHelper.dp(owner.game, 16.0f), UiHelper.dp(owner.game, 16.0f), this.paint);
                this.paint.setStyle(Paint.Style.FILL);
            } else {
                this.paint.setShader(null);
                this.paint.setColor(1711276032);
                // Other badge values dim the whole card instead of outlining it.
                canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), this.paint);
            }
            this.paint.setColor(this.badge == 2 ? -875718 : -871492580);
            canvas.drawCircle(x, y, radius, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(UiHelper.dp(owner.game, 2.0f));
            this.paint.setColor(this.badge == 2 ? -875718 : -1775122);
            canvas.drawCircle(x, y, radius - (float) UiHelper.dp(owner.game, 1.0f), this.paint);
            if (this.badge == 2) {
                this.paint.setColor(-15003130);
                this.paint.setStrokeWidth(UiHelper.dp(owner.game, 2.6f));
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                // The check mark is two strokes whose points scale with the radius, so it grows
                // with the badge.
                canvas.drawLine(bx - radius * 0.42f, y, bx - radius * 0.08f, y + radius * 0.36f, this.paint);
                canvas.drawLine(bx - radius * 0.08f, y + radius * 0.36f, bx + radius * 0.45f, y - radius * 0.32f, this.paint);
                // The cap is reset because later strokes reuse the same paint.
                this.paint.setStrokeCap(Paint.Cap.BUTT);
            }
            this.paint.setStyle(Paint.Style.FILL);
        }
        if (this.starred) {
            float size = (float) UiHelper.dp(owner.game, 22.0f);
            float left = (float) this.getWidth() - (float) UiHelper.dp(owner.game, 8.0f) - size;
            float top = (float) UiHelper.dp(owner.game, 8.0f);
            this.paint.setShader(null);
            this.paint.setColor(-434824155);
            canvas.drawRoundRect(left, top, left + size, top + size, (float) UiHelper.dp(owner.game, 6.0f), (float) UiHelper.dp(owner.game, 6.0f), this.paint);
            Paint textStar = new Paint(Paint.ANTI_ALIAS_FLAG);
            textStar.setColor(-875718);
            textStar.setTextSize(UiHelper.dp(owner.game, 14.0f));
            textStar.setTextAlign(Paint.Align.CENTER);
            float cx = left + size / 2.0f;
            float cy = top + size / 2.0f;
            // Shifting by half of ascent plus descent centres the glyph vertically on cy.
            float baseline = cy - (textStar.descent() + textStar.ascent()) / 2.0f;
            canvas.drawText("\u2605", cx, baseline, textStar);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = this.getWidth();
        float h = this.getHeight();
        GameLibraryView host = this.owner;
        float line = UiHelper.dp(host.game, 1.0f);
        float radius = UiHelper.dp(host.game, 14.0f);
        int accent = GameLibraryView.platformColor(host);
        this.bounds.set(0.0f, 0.0f, w, h);
        this.paint.setShader(null);
        this.paint.setColor(TouchPadView.shadeColor(accent, 0.2f));
        canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
        // The inner panel is inset 1.5 lines at the top and sides but only 0.5 at the bottom, so
        // the accent border left showing is thinner along the bottom.
        this.bounds.set(1.5f * line, 1.5f * line, w - 1.5f * line, h - 0.5f * line);
        this.paint.setColor(-15723494);
        canvas.drawRoundRect(this.bounds, radius - line, radius - line, this.paint);
        // The clip keeps the two edge gradients and the cover backing inside the panel's rounded
        // corners; restore removes it before the notch is drawn.
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(this.bounds, radius - line, radius - line, Path.Direction.CW);
        canvas.clipPath(clip);
        // The fade runs from the top edge down across dp(16), and the next one runs from the left
        // edge across dp(10).
        this.paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, UiHelper.dp(host.game, 16.0f), -872415232, 0, Shader.TileMode.CLAMP));
        canvas.drawRect(this.bounds, this.paint);
        this.paint.setShader(new LinearGradient(0.0f, 0.0f, (float) UiHelper.dp(host.game, 10.0f), 0.0f, 1996488704, 0, Shader.TileMode.CLAMP));
        canvas.drawRect(this.bounds, this.paint);
        this.paint.setShader(null);
        if (this.card != null && this.card.getWidth() > 0) {
            RectF coverRect = this.card.coverBounds();
            coverRect.offset(this.card.getLeft(), this.card.getTop());
            // The backing plate is the cover rect grown by dp(5) on each side and nudged by dp(1)
            // right and dp(2) down.
            coverRect.inset(-UiHelper.dp(host.game, 5.0f), -UiHelper.dp(host.game, 5.0f));
            coverRect.offset(UiHelper.dp(host.game, 1.0f), UiHelper.dp(host.game, 2.0f));
            this.paint.setColor(-16316148);
            canvas.drawRoundRect(coverRect, UiHelper.dp(host.game, 9.0f), UiHelper.dp(host.game, 9.0f), this.paint);
        }
        canvas.restore();
        float eclipseY = h;
        // The notch radius is the smaller of dp(17) and 11% of the width. If dp(17) is 51 and the
        // width is 300, the radius is min(51, 33) = 33.
        float eclipseRadius = Math.min(UiHelper.dp(host.game, 17.0f), (float)w * 0.11f);
        this.paint.setColor(TouchPadView.shadeColor(accent, 0.2f));
        // The accent ring is 1.5 lines wider than the dark disc drawn over it, and a gradient then
        // shades the top of the disc.
        canvas.drawCircle((float)w / 2.0f, eclipseY, eclipseRadius + 1.5f * line, this.paint);
        this.paint.setColor(-16052718);
        canvas.drawCircle((float)w / 2.0f, eclipseY, eclipseRadius, this.paint);
        this.paint.setShader(new LinearGradient(0.0f, eclipseY - eclipseRadius, 0.0f, eclipseY - eclipseRadius * 0.3f, -1728053248, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle((float)w / 2.0f, eclipseY, eclipseRadius, this.paint);
        this.paint.setShader(null);
        this.paint.setColor(accent);
        float capHeight = line * 2.0f;
        // The accent rectangle spans the notch width plus capHeight on each side, starting at the
        // bottom edge and reaching down by the radius plus capHeight.
        canvas.drawRect((float)w / 2.0f - eclipseRadius - capHeight, eclipseY, (float)w / 2.0f + eclipseRadius + capHeight, eclipseY + eclipseRadius + capHeight, this.paint);
        if (this.highlighted) {
            // Arms are 7% of the shorter side, and the bar is at least two lines thick or 20% of
            // the arm if that is larger. A 300 by 258 card gives an arm of 18.06.
            float arm = Math.min(w, h) * 0.07f;
            float bar = Math.max(capHeight, 0.2f * arm);
            this.paint.setColor(1728053247);
            canvas.drawRoundRect((float)w / 2.0f - arm, (float)h / 2.0f - bar / 2.0f, (float)w / 2.0f + arm, (float)h / 2.0f + bar / 2.0f, bar / 2.0f, bar / 2.0f, this.paint);
            canvas.drawRoundRect((float)w / 2.0f - bar / 2.0f, (float)h / 2.0f - arm, (float)w / 2.0f + bar / 2.0f, (float)h / 2.0f + arm, bar / 2.0f, bar / 2.0f, this.paint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is 86% of the width, rounded, and the incoming height spec is ignored; a width of
        // 300 gives 258. An UNSPECIFIED width of 0 yields a 0 by 0 card.
        int height = Math.round((float)width * 0.86f);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
