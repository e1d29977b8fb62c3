/*
 * Float helpers used by drawing code; the class is abstract and holds only static methods.
 */
package app.ui;

import android.graphics.RectF;

import java.util.Random;

/** 绘制里用到的几个小算式。 */
public abstract class GeometryUtil {

    /** 返回 s*p*d + c。 */
    public static float scaleAndOffset(float s, float p, float d, float c) { return s * p * d + c; }

    /** 返回 (min + [0,1) 随机数*range) * scale。 */
    public static float randomRange(Random r, float range, float min, float scale) { return (min + r.nextFloat() * range) * scale; }

    /** 把 RectF 宽/高乘以某比例再加偏移。 */
    public static float scaledWidth(RectF r, float s, float p) { return r.width() * s + p; }
    /**
     * Same as scaledWidth but on height: a rect 120 high with s=0.5 and p=4 gives 64.
     */
    public static float scaledHeight(RectF r, float s, float p) { return r.height() * s + p; }
}
