/*
 * Orders slot numbers by their newest save time, with b compared against a so the most recent
 * comes first. For example, save times 100 and 300 put slot b (300) before slot a (100).
 */
package app.ui;

import cn.goose.soulgold.Game;

import java.util.Comparator;

public final class KeyOrderComparator implements Comparator<Integer> {

    public final Game game;
    public final int index;

    public KeyOrderComparator(Game game, int index) {
        this.game = game;
        this.index = index;
    }

    @Override
    public final int compare(Integer a, Integer b) {
        return Long.compare(CheatUtils.latestSaveTime(CheatUtils.slotFile(this.game, this.index, b)), CheatUtils.latestSaveTime(CheatUtils.slotFile(this.game, this.index, a)));
    }
}
