/*
 * Static tables of game titles, ids and edition names, plus a shared list of registered
 * ValueAnimators that setAnimationsPaused pauses or resumes together.
 */
package app.ui;

import android.animation.ValueAnimator;

import java.util.ArrayList;

/** 游戏目录：游戏名、编号与版本名。 */
public abstract class GameCatalog {
    public static final String[] gameNames = {"灵魂金", "西班牙火箭队", "绿宝石肉鸽", "英雄之旅", "口袋妖怪ER"};
    public static final int[] gameIds = {0, 2, 6, 8, 10, 11};
    public static final String[] editionNames = {
        "普通版", "永久 Mega 版", "独立普通版", "独立永久 Mega 版", "独立多次 Mega 版",
        "独立 M 版", "独立普通版", "独立永久 Mega 版", "独立普通版", "独立永久 Mega 版", "标准版"};

    /** 已登记的 ValueAnimator，可经 setAnimationsPaused 统一暂停/恢复。 */
    public static final ArrayList animators = new ArrayList();

    /** paused=true 暂停全部已登记动画，false 恢复。 */
    public static void setAnimationsPaused(boolean paused) {
        // Iteration holds the list's own lock, so registrations synchronized on the same list
        // cannot change it mid-loop. Every element must be a ValueAnimator for the cast loop to
        // work.
        synchronized (animators) {
            for (ValueAnimator animator : (ArrayList<ValueAnimator>) animators) {
                if (paused) animator.pause();
                else animator.resume();
            }
        }
    }
}
