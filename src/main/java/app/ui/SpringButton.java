/*
 * Custom-drawn touch button with three looks: a square, a flat round button with a reload icon,
 * and a shaded round ball. Its press depth comes from a damped spring. onTouchEvent only flips
 * pressed and requests a redraw. onDraw then steps position and velocity toward 1 or 0 using the
 * real frame interval, and keeps requesting animation frames until the spring settles.
 * releaseListener fires on ACTION_UP only if the press was not lost by sliding out or a cancel.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import cn.goose.soulgold.Game;

/** 自绘按钮：按下时弹簧位置趋向 1（压下）；松开用二阶弹簧物理回弹
 *  （欠阻尼，速度会让位置冲过 0、越过原位再反弹几下再稳住）。 */
public final class SpringButton extends View {

    public final Game game;
    public final boolean round;
    /**
     * Only read for round buttons. When set, the flat look always draws the reload icon and
     * ignores label.
     */
    public boolean flatStyle; // 深色扁平圆形样式：纯色底盘 + 纵向渐变球体 + 重载图标
    public final String label;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 回弹 = 二阶弹簧（胡克弹力 + 阻尼），按帧积分
    public float position;                  // 弹簧位置：松开=0（原位），按下=1（压下）；速度会让它冲过 0
    public float velocity;                  // 弹簧速度（1/s），按帧积分
    /**
     * Keeps the time of the last drawn frame after the spring settles, so the first frame after a
     * long idle gets the 0.05s cap. A value of 0 means no frame has been drawn yet and uses 1/60s.
     */
    public long lastFrameNanos;             // 上一帧时间戳（算帧间隔 dt，dt 上限 0.05s，卡顿后不会一步甩飞）
    /**
     * Set on down; cleared on up, cancel or sliding out. onDraw reads it to choose the target and
     * the spring constants.
     */
    public boolean pressed;

    public SpringButton(Game game, String label, String contentDescription, boolean round) {
        super(game);
        this.game = game;
        this.round = round;
        this.label = label;
        setContentDescription(contentDescription);
    }

    // 重新加载图标：自绘一个 290° 的弧（留 70° 缺口），缺口处箭头沿切线指向顺时针方向。
    // 用填充三角形画箭头，不依赖任何字体。
    public final void drawReloadIcon(Canvas canvas, float cx, float cy, float size, int color,
                                float density) {
        float r = size * 0.46f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 12% of size but never under 1.6dp. For example, size 20px at density 2
        // gives 2.4px against a 3.2px minimum, so the stroke is 3.2px.
        paint.setStrokeWidth(Math.max(1.6f * density, size * 0.12f));
        paint.setColor(color);
        // 单色弧
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -60f, 290f, false, paint);
        // 实心箭头沿切线顶点方向
        paint.setStyle(Paint.Style.FILL);
        // In screen angles (y down), the arc runs from −60° to 230°, leaving the 70° gap from 230°
        // to 300°. The arrow is anchored at the −60° end.
        double theta = Math.toRadians(-60);                   // 缺口上端（屏幕坐标 -60° = 弧起点）
        float tx = cx + (float) Math.cos(theta) * r;          // 箭头尖顶
        float ty = cy + (float) Math.sin(theta) * r;
        // At θ = −60°, u = (sin θ, −cos θ) is about (−0.87, −0.5), pointing from the arc's start
        // toward decreasing angle, into the gap. n points radially outward.
        double ux = Math.sin(theta), uy = -Math.cos(theta);   // 沿弧切线方向
        double nx = Math.cos(theta), ny = Math.sin(theta);    // 弧外径向
        float len = size * 0.24f;
        Path head = new Path();
        // The tip sits 1.1·len ahead along u. The two wing points sit 0.35·len behind and 0.75·len
        // out on either side of the arc, so the triangle straddles the stroke.
        head.moveTo(tx + (float) (ux * len * 1.1), ty + (float) (uy * len * 1.1));        // 尖
        head.lineTo(tx + (float) (nx * len * 0.75 - ux * len * 0.35),
                    ty + (float) (ny * len * 0.75 - uy * len * 0.35));                    // 后翼（外侧）
        head.lineTo(tx - (float) (nx * len * 0.75 + ux * len * 0.35),
                    ty - (float) (ny * len * 0.75 + uy * len * 0.35));                    // 后翼（内侧）
        head.close();
        canvas.drawPath(head, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    // 画标签（多字符用小字号；"⟲"用自绘图标不靠字体），先画下移 density 的半透明黑影再画字
    public final void drawLabel(Canvas canvas, float cx, float cy, float half, int color, float density) {
        if ("⟲".equals(label)) {
            drawReloadIcon(canvas, cx, cy, half, color, density);
            return;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);                  // 假粗体
        // Text size is 62% of half for labels longer than one character and 90% for a single
        // character. half is the button or ball radius passed from onDraw.
        paint.setTextSize(half * (label.length() > 1 ? 0.62f : 0.9f));
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // until the glyph box's middle sits on cy.
        float ty = cy - (paint.descent() + paint.ascent()) / 2f;
        paint.setColor(0x73000000);
        canvas.drawText(label, cx, ty + density, paint);
        paint.setColor(color);
        canvas.drawText(label, cx, ty, paint);
        paint.setFakeBoldText(false);
    }

    @Override public final void onDraw(Canvas canvas) {
        // 凹陷反馈：position（0=原位，1=下压）由阻尼弹簧积分得到；着色用夹紧到 [0,1] 的 posC。
        float w = getWidth(), h = getHeight();
        float d = getResources().getDisplayMetrics().density;
        // Views smaller than 4px draw nothing and skip the spring step, leaving lastFrameNanos
        // unchanged.
        if (w < 4 || h < 4) return;
        long now = System.nanoTime();
        // Example: 100ms since the last frame gives dt 0.05s, which the loop splits into 24
        // substeps of 1/480s.
        float dt = lastFrameNanos == 0 ? 1f / 60f : Math.min(0.05f, (now - lastFrameNanos) / 1e9f);
        lastFrameNanos = now;
        float target = pressed ? 1f : 0f;
        if (UiHelper.isReduceMotion(game)) {
            position = target;
            velocity = 0f;
        } else {
            // 二阶弹簧物理，半隐式 Euler 积分。按下=临界阻尼（无过冲，快）；松开=欠阻尼
            // （有过冲，越过原位来回晃动、幅度递减再稳住）。
            float stiffness = pressed ? 5200f : 1500f;
            // Pressed damping is 2√5200 ≈ 144, critical for stiffness 5200 at unit mass. Released
            // damping is 26 against √1500 ≈ 38.7, a damping ratio near 0.34, so the button
            // overshoots and rings at roughly 6 Hz.
            float damping = pressed ? 2f * (float) Math.sqrt(5200f) : 26f;   // 松开阻尼小 → 过冲+摇摆
            final float subDt = 1f / 480f;            // 480Hz 内部子步
            for (float t = 0f; t < dt; t += subDt) {
                // The last substep is shortened to dt − t so the integrated time equals dt. For
                // example, dt 1/60s gives 8 full substeps.
                float step = Math.min(subDt, dt - t);
                float accel = stiffness * (target - position) - damping * velocity;   // 胡克弹力 + 阻尼
                velocity += accel * step;
                position += velocity * step;          // 用更新后的速度前进 → 半隐式欧拉
            }
            // Settling needs both a distance under 0.002 and a speed under 0.02 per second. Until
            // then, each frame posts another animation frame.
            if (Math.abs(target - position) < 0.002f && Math.abs(velocity) < 0.02f) {
                position = target;                    // 摇稳了就定在目标
                velocity = 0f;
            } else {
                postInvalidateOnAnimation();          // 还在摆动 → 逐帧
            }
        }
        // pos lets the ball overshoot up to 0.25 above rest and 0.05 past full press for movement.
        // posC keeps colors and alphas between their rest and pressed values.
        float pos = Math.max(-0.25f, Math.min(1.05f, position));   // 弹簧可越过 0 回弹一点点
        float posC = Math.max(0f, Math.min(1f, position));         // 着色用夹紧，回弹越界不过饱和
        float cx = w / 2f, cy = h / 2f;
        if (!round) {                                 // 方形按钮：暗色渐变圆角底 + 细亮框
            // Half the smaller side minus 1dp keeps the outline inside the view. The corner radius
            // is 55% of that, and the darker gradient is used only once posC passes 0.5.
            float r = Math.min(w, h) / 2f - d;
            paint.setShader(new LinearGradient(0, 0, 0, h,
                posC > 0.5f ? 0xCC1C242C : 0x99303C48, posC > 0.5f ? 0xCC10161C : 0x99151C24,
                Shader.TileMode.CLAMP));
            canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, r * .55f, r * .55f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, d));
            paint.setColor(0x55FFFFFF);
            canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, r * .55f, r * .55f, paint);
            paint.setStyle(Paint.Style.FILL);
            drawLabel(canvas, cx, cy, r, 0xFFF4F1E6, d);
            return;
        }
        float R = Math.min(w, h) / 2f;
            // Example: a 100px-wide view gives R = 50 and visR ≈ 43.1, leaving a ring for the 3dp
            // downward travel and the shadow.
            float visR = R / 1.16f;                       // 球体直径 = 边框的 86%
            if (flatStyle) {
            // 扁平样式：纯色底盘 + 双色细边
                paint.setColor(0xFF0B1016);
                canvas.drawCircle(cx, cy, R, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, d));
                paint.setColor(0x99000000);
                // The arcs are inset by half the stroke so the line stays on the disc. 200°–340°
                // is the top edge (dark) and 20°–160° the bottom edge (light).
                float et = d / 2f;
                canvas.drawArc(cx - R + et, cy - R + et, cx + R - et, cy + R - et, 200f, 140f, false, paint);
                paint.setColor(0x26FFFFFF);
                canvas.drawArc(cx - R + et, cy - R + et, cx + R - et, cy + R - et, 20f, 140f, false, paint);
                // 球体：纵向渐变，按下时整体压暗
                paint.setStyle(Paint.Style.FILL);
                // The ball fills the disc minus 2.5dp, and both gradient colors darken by up to
                // 25% at full press.
                float ballR = R - 2.5f * d;
                int pEdge = TouchPadView.shadeColor(0xFF2C3540, -0.25f * posC);
                int pCore = TouchPadView.shadeColor(0xFF252D37, -0.25f * posC);
                paint.setShader(new LinearGradient(0, cy - ballR, 0, cy + ballR, pEdge, pCore,
                    Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, ballR, paint);
                paint.setShader(null);
                // The top shade fades from alpha 0x96·posC at the ball's top to clear at 0.3·ballR
                // above center.
                if (posC > 0) {                           // 按下时顶部加一层暗渐变
                    paint.setShader(new LinearGradient(0, cy - ballR, 0, cy - ballR * 0.3f,
                        Color.argb(Math.round(0x96 * posC), 0, 0, 0), 0, Shader.TileMode.CLAMP));
                    canvas.drawCircle(cx, cy, ballR, paint);
                    paint.setShader(null);
                }
                // 球体细描边
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, d));
                paint.setColor(0x14FFFFFF);
                canvas.drawCircle(cx, cy, ballR, paint);
                paint.setStyle(Paint.Style.FILL);
            // Here the icon size is ballR, and it sinks by up to 0.6dp as posC grows.
            drawReloadIcon(canvas, cx, cy + posC * 0.6f * d, ballR, 0xFFC9D1DA, d);
            return;
            }
            paint.setShader(new RadialGradient(cx, cy, R,
            new int[]{0xFF0A0E13, 0xFF0A0E13, 0xFF141A21, 0xFF28313B},
            new float[]{0f, 0.8f, 0.93f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, R, paint);                                 // 底盘
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);                                      // 细边框：上方暗弧 + 下方亮弧
        paint.setStrokeWidth(Math.max(1f, d));
        paint.setColor(0x99000000);
        canvas.drawArc(cx - R, cy - R, cx + R, cy + R, 200f, 140f, false, paint);  // 上方暗弧
        paint.setColor(0x24FFFFFF);
        canvas.drawArc(cx - R, cy - R, cx + R, cy + R, 20f, 140f, false, paint);   // 下方亮弧
        paint.setStyle(Paint.Style.FILL);
        // 阴影：未按下时偏下 3dp；按下后回到球下，略微收小、变淡
        float sinking = 1f - posC;
        // The shadow offset is 3dp·(1−posC)+0.5dp: 3.5dp below center at rest and 0.5dp at full
        // press. Its alpha drops to 20% of 0x96.
        float asy = cy + d * 3f * sinking+d*.5f;
        float shR = visR * (1f - 0.03f * posC);
        paint.setColor(Color.argb(Math.round(0x96 * (1f - 0.8f * posC)), 0, 0, 0));
        canvas.drawCircle(cx, asy, shR, paint);
        // The ball center moves by 3dp·pos, so a −0.25 overshoot lifts it 0.75dp above center. The
        // radius shrinks 4.5% at full press.
        float bcy = cy + d * 3f * pos;                                         // 球体：跟着按下往下移
        float bhr = visR * (1f - 0.045f * pos);                                // 球体：下压时略缩小
        int base = TouchPadView.shadeColor(0xFF3A4552, -0.12f * posC);             // 球体基色，按下时压暗
            // 球体：三点径向渐变（加亮→基色→加深），中心偏左上。
        int bBright = TouchPadView.shadeColor(base, +0.32f);                       // 左上中心加亮
        int bDark   = TouchPadView.shadeColor(base, -0.5f);                      // 边缘渐深
        // The gradient center sits 0.32 and 0.4 radii up-left with reach 1.3·bhr, so the
        // lower-right edge, about 1.5·bhr away, clamps to the dark color.
        paint.setShader(new RadialGradient(cx - bhr*0.32f, bcy - bhr*0.4f, bhr*1.3f,
            new int[]{bBright, base, bDark},
            new float[]{0f, 0.58f, 1f},
            Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, bcy, bhr, paint);
        paint.setShader(null);
            paint.setColor(Color.argb(Math.round(0x30 * (1f - 0.7f * posC)), 0xFF, 0xFF, 0xFF));   // 左上高光椭圆，按下时变淡
        canvas.drawOval(cx - bhr*.62f, bcy - bhr*.82f, cx + bhr*.12f, bcy - bhr*.36f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, d));
        paint.setColor(0x47000000);
        canvas.drawCircle(cx, bcy, bhr, paint);
        paint.setStyle(Paint.Style.FILL);
        drawLabel(canvas, cx, bcy, bhr, 0xFFE4E9EE, d);
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                game.vibrate();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A press survives moves up to 20px outside the bounds. Beyond that it is dropped
                // without firing releaseListener, and moving back inside does not press again.
                boolean inside = event.getX() >= -20 && event.getY() >= -20
                    && event.getX() <= getWidth() + 20 && event.getY() <= getHeight() + 20;
                if (!inside && pressed) {
                    pressed = false;
                    removeCallbacks(releaseTask);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(releaseTask);
                // The listener runs after the redraw is requested, and only if the press was not
                // already cleared by a move-out or cancel.
                if (pressed) {
                    pressed = false;
                    invalidate();
                    Runnable listener = releaseListener;
                    if (listener != null) listener.run();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(releaseTask);
                pressed = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public Runnable releaseListener;

    public final TaskRunnable releaseTask = new TaskRunnable(this, 1);
}
