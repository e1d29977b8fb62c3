/*
 * Horizontal LinearLayout that paints its own raised panel behind its children. The panel has a
 * darker lower layer, a face in the owner's platform colour, a faint outline and four corner
 * markers. It uses the same recipe as FrameDrawable's mode 0 frame, but reserves a deeper base at
 * the bottom.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.LinearLayout;

import cn.goose.soulgold.Game;

public final class PanelLayout extends LinearLayout {
    public final GameLibraryView owner;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public PanelLayout(GameLibraryView ownerEntry) {
        super(ownerEntry.game);
        this.owner = ownerEntry;
        Game game = ownerEntry.game;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.TOP);
        // A LinearLayout without a background skips onDraw unless this is cleared.
        setWillNotDraw(false);
        // The 18 dp bottom padding is the 10 dp used on the other sides plus the 8 dp depth, which
        // keeps the children off the reserved bottom band.
        setPadding(UiHelper.dp(game, 10.0f), UiHelper.dp(game, 10.0f), UiHelper.dp(game, 10.0f), UiHelper.dp(game, 18.0f));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float stroke = UiHelper.dp(this.owner.game, 1.0f);
        float radius = UiHelper.dp(this.owner.game, 14.0f);
        float depth = UiHelper.dp(this.owner.game, 8.0f);
        int platformColor = GameLibraryView.platformColor(this.owner);

        this.bounds.set(0f, 0f, width, height - depth);

        this.paint.setShader(null);
        this.paint.setColor(TouchPadView.shadeColor(platformColor, -0.5f));
        // The lower layer is the face shape shifted down 3 dp, so only a 3 dp band shows below the
        // face, and the last depth - 3 = 5 dp of the view stay empty.
        canvas.drawRoundRect(0f, UiHelper.dp(this.owner.game, 3.0f), width, (height - depth) + UiHelper.dp(this.owner.game, 3.0f), radius, radius, this.paint);

        this.paint.setColor(platformColor);
        canvas.drawRoundRect(this.bounds, radius, radius, this.paint);

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(Math.max(1f, stroke));
        this.paint.setColor(0x24FFFFFF);
        // bounds is reused and reset at the start of each onDraw, so this inset only affects the
        // outline pass.
        this.bounds.inset(0.5f * stroke, 0.5f * stroke);
        canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
        // paint is shared across draws, so the style must go back to FILL before the markers and
        // the next lower layer.
        this.paint.setStyle(Paint.Style.FILL);

        float markerSize = UiHelper.dp(this.owner.game, 7.0f);
        float markerRadius = UiHelper.dp(this.owner.game, 2.2f);
        // The bottom markers use height - depth so they sit on the face and not on the reserved
        // band.
        float[][] markers = {
            {markerSize, markerSize},
            {width - markerSize, markerSize},
            {markerSize, (height - depth) - markerSize},
            {width - markerSize, (height - depth) - markerSize}
        };
        for (float[] marker : markers) {
            this.paint.setColor(0x66000000);
            canvas.drawCircle(marker[0], marker[1] + stroke * 0.6f, markerRadius, this.paint);
            this.paint.setColor(TouchPadView.shadeColor(platformColor, 0.35f));
            canvas.drawCircle(marker[0], marker[1], markerRadius * 0.8f, this.paint);
        }
    }

}
