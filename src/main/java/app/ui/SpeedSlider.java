/*
 * A view that picks a fast-forward speed from five stops and draws a labelled track with a
 * draggable cap. Touch maps the finger's x to a fractional stop position, tgt, and at once sets
 * game.gameSpeed to the rounded stop. onDraw moves the drawn position p with a damped spring
 * integrated per frame. While pressed it aims at tgt; after release it aims at the stop nearest
 * the current speed. Stop speeds are read from game.settings again on every draw and touch, and
 * drawing keeps scheduling frames until the spring settles.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import cn.goose.soulgold.Game;

// 快进档位滑条：5 个档位横排，拖动时滑块弹簧跟手，松手回弹到离当前速度最近的档位。
public final class SpeedSlider extends View {
    // 默认档位速度；设置里的 ffStop0..ffStop4 可覆盖
    public static final float[] STOP_SPEEDS = {1f, 2f, 3f, 5f, 8f};

    public final Game game;
    public final Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float p = -1f;     // 渲染位置 0..4；-1=尚未定位，首帧直接落到目标
    /**
     * sv is the spring velocity in stops per second, and tgt is the finger position in stops, from
     * 0 to 4. prevNs holds the last frame time and is 0 before the first frame.
     */
    public float sv, tgt;
    public long prevNs;
    public boolean pressing;

    // 从设置读 5 个档位速度，缺项用默认值
    public static float[] loadStops(Game g) {
        // Missing keys fall back to STOP_SPEEDS. If only ffStop2 is set, to 4, the result is {1,
        // 2, 4, 5, 8}.
        float[] s = new float[5];
        for (int i = 0; i < 5; i = i + 1) s[i] = g.settings.getFloat("ffStop" + i, STOP_SPEEDS[i]);
        return s;
    }

    // 离当前速度最近的档位下标
    public int nearestStopIndex() {
        float[] s = loadStops(game);
        int idx = 0;
        // The comparison is strict, so ties keep the lower index. At speed 2.5 with stops 2 and 3,
        // both 0.5 away, index 1 is returned.
        for (int i = 1; i < 5; i = i + 1) if (Math.abs(s[i] - game.gameSpeed) < Math.abs(s[idx] - game.gameSpeed)) idx = i;
        return idx;
    }

    public SpeedSlider(Game g) {
        super(g);
        game = g;
        setContentDescription("快进拨钮");
    }

    @Override
    public void onDraw(Canvas c) {
        int W = getWidth(), H = getHeight();
        float d = getResources().getDisplayMetrics().density;
        // A view narrower or shorter than 4px draws nothing and does not advance the spring.
        if (W >= 4 && H >= 4) {
        int nearest = nearestStopIndex();

        // --- 弹簧：拖动跟手(强) → 松手回弹到最近档 ---
        float target = pressing ? tgt : nearest;
        long now = System.nanoTime();
        // Elapsed time is capped at 50ms so a long pause cannot make the spring jump; the very
        // first frame assumes 1/60 s.
        float dt = prevNs == 0 ? 1f / 60f : Math.min(0.05f, (now - prevNs) / 1e9f);
        prevNs = now;
        // A negative p means not yet placed, and with reduced motion enabled the cap always snaps
        // straight to the target.
        if (p < 0f || UiHelper.isReduceMotion(game)) {
            p = target;
            sv = 0;
        } else {
            // When pressed, stiffness 6000 with damping 2·√6000 ≈ 155 is critically damped for
            // unit mass, so the cap follows without overshoot. When released, stiffness 2200 with
            // damping 34 is below critical (≈ 93.8), so the cap overshoots the stop and settles
            // back.
            float k = pressing ? 6000f : 2200f;
            float cc = pressing ? (float) Math.sqrt(6000.0) * 2f : 34f;
            // Semi-implicit Euler runs in 1/480 s substeps. A 1/60 s frame takes 8 of them, and a
            // final partial step covers any remainder.
            float h = 1f / 480f, acc = 0;
            while (acc < dt) {
                float ts = Math.min(h, dt - acc);
                sv += (k * (target - p) - cc * sv) * ts;
                p += sv * ts;
                acc += h;
            }
            // The spring counts as settled within 0.002 stops and below 0.02 stops/s; otherwise
            // another animation frame is requested.
            if (Math.abs(target - p) < 0.002f && Math.abs(sv) < 0.02f) {
                p = target;
                sv = 0;
            } else {
                postInvalidateOnAnimation();
            }
        }

        float[] stops = loadStops(game);
        // 两端各留 0.62×高 的边距
        float tx = H * 0.62f, ty = H * 0.5f;
        // For W=300 and H=40: tx = 24.8 and usable = 250.4, so stop i sits at 24.8 + 62.6·i, and p
        // = 2 puts the thumb at 150, the center.
        float usable = W - tx * 2;
        float thumbX = tx + usable * p / 4f;

        // 槽：收窄、下移，给上方档名腾出空间
        float trackH = Math.max(6 * d, H * 0.20f), trackMid = H * 0.56f, trackTop = trackMid - trackH / 2;
        // The track reaches 0.55·tx from each edge, so it extends past the outer stops; in the
        // example it runs from 13.64 to 286.36.
        float trackInset = tx * 0.55f;
        RectF track = new RectF(trackInset, trackTop, W - trackInset, trackMid + trackH / 2);
        gp.setColor(0x26FFFFFF);
        // A light copy 1dp lower is drawn first, then the dark body, then a black fade from top to
        // bottom that makes the track look recessed.
        c.drawRoundRect(track.left, track.top + d, track.right, track.bottom + d, trackH / 2, trackH / 2, gp);
        gp.setColor(0xFF070B10);
        c.drawRoundRect(track, trackH / 2, trackH / 2, gp);
        gp.setShader(new LinearGradient(0, track.top, 0, track.bottom, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
        c.drawRoundRect(track, trackH / 2, trackH / 2, gp);
        gp.setShader(null);

        gp.setTextAlign(Paint.Align.CENTER);
        gp.setFakeBoldText(true);
        gp.setTextSize(Math.min(H * 0.27f, 11 * d));
        for (int i = 0; i < 5; i = i + 1) {
            float lx = tx + usable * i / 4f;
            gp.setColor(i == nearest ? ThemeView.accentColor : 0xFF4D5864);
            // Dots sit 0.55 track heights plus 1dp below the track, with a radius of at least
            // 1.2dp; the nearest stop's dot and label use the accent color.
            c.drawCircle(lx, trackH * 0.55f + track.bottom + d, Math.max(1.2f * d, trackH * 0.12f), gp);
            String txt = Game.formatFloat(stops[i]);
            float ly = trackTop - H * 0.08f;
            gp.setColor(0x30FFFFFF);
            // Each label is drawn three times: a light copy 1dp lower, a dark copy 0.8dp higher,
            // then the final colour on top.
            c.drawText(txt, lx, ly + d, gp);
            gp.setColor(0xD0020407);
            c.drawText(txt, lx, ly - 0.8f * d, gp);
            gp.setColor(i == nearest ? ThemeView.accentColor : 0xFF56616E);
            c.drawText(txt, lx, ly, gp);
        }
        gp.setFakeBoldText(false);

        // 持钮键帽：投影 + 缎面渐变 + 镜缘描边 + 中间凹槽
        // 尺寸：宽取 16dp 与半个档距的较大者，高为视图高的一半
        // The cap is half the spacing between adjacent stops, but never narrower than 16dp.
        float thumbW = Math.max(16 * d, usable / 4f * 0.5f);
        float g = ty;
        RectF cap = new RectF(thumbX - thumbW / 2, trackMid - g / 2, thumbX + thumbW / 2, trackMid + g / 2);
        float r = g * 0.28f;
        gp.setColor(0x8C000000);
        c.drawRoundRect(cap.left, cap.top + 2.5f * d, cap.right, cap.bottom + 2.5f * d, r, r, gp);
        gp.setShader(new LinearGradient(0, cap.top, 0, cap.bottom, new int[]{0xFF6B7683, 0xFF46515E, 0xFF2A333D}, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(cap, r, r, gp);
        gp.setShader(null);
        // 镜缘
        gp.setStyle(Paint.Style.STROKE);
        gp.setStrokeWidth(Math.max(1f, d));
        gp.setColor(0xFF7D8996);
        c.drawRoundRect(cap.left + d / 2, cap.top + d / 2, cap.right - d / 2, cap.bottom - d / 2, r, r, gp);
        // 五道细拉槽（键帽居中）
        gp.setStrokeWidth(Math.max(1f, d));
        for (int gi = -2; gi <= 2; gi = gi + 1) {
            // Five grooves, for gi = -2 to 2, are placed around thumbX through
            // GeometryUtil.scaleAndOffset and span the middle 52% of the cap height.
            float gx = GeometryUtil.scaleAndOffset(gi, thumbW, 0.16f, thumbX);
            gp.setColor(0x99141A21);
            c.drawLine(gx, cap.top + g * 0.24f, gx, cap.bottom - g * 0.24f, gp);
            gp.setColor(0x33FFFFFF);
            c.drawLine(gx + d, cap.top + g * 0.24f, gx + d, cap.bottom - g * 0.24f, gp);
        }
        gp.setStyle(Paint.Style.FILL);
        // 拖动指示小条（沿用 accent）
        gp.setColor(ThemeView.accentColor);
        // The indicator bar sits near the top of the cap. Its half-width is 0.18·thumbW and its
        // height at least 1.5dp.
        float pw = 0.18f * thumbW, py = cap.top + g * 0.08f;
        c.drawRoundRect(thumbX - pw, py, thumbX + pw, py + Math.max(1.5f * d, g * 0.07f), d, d, gp);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The 0.62·H side margin matches tx in onDraw, so x positions map onto the same stop
        // positions that are drawn.
        float ty = getHeight() * 0.62f;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressing = true;
            // Stops parent views from intercepting the drag once the finger is down.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float usable = getWidth() - ty * 2;
            // With W=300 and H=40, x=200 gives (200 − 24.8) / 250.4 · 4 ≈ 2.80, clamped to 0..4,
            // so hot rounds to 3.
            tgt = Math.max(0, Math.min(4, (e.getX() - ty) / usable * 4));
            int hot = Math.round(tgt);
            // 仅在换档或当前速度不等于该档时才改速
            float[] stopsHere = loadStops(game);
            // Speed is changed and a vibration fires only when hot differs from the nearest stop
            // or the speed is not exactly that stop's value, so moving within one stop does not
            // vibrate again.
            if (hot != nearestStopIndex() || game.gameSpeed != stopsHere[hot]) {
                game.gameSpeed = stopsHere[hot];
                game.updateSpeedLabel();
                game.vibrate();
            }
            invalidate();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // After release, onDraw's spring target becomes the stop nearest the current speed,
            // which is the last hot stop set during the drag.
            pressing = false;
            invalidate();
        }
        // Returning true consumes every event, so this view keeps receiving the whole gesture.
        return true;
    }
}
