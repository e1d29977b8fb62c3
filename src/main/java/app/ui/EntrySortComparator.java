package app.ui;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The sort mode is fixed at construction; any key other than "name" or "added" uses orderById.
 */
public final class EntrySortComparator implements Comparator<GameEntry> {
    public final String sortKey;
    public final Collator collator;
    public final HashMap<String, Long> orderById;

    public EntrySortComparator(String sortKey, Collator collator, HashMap<String, Long> orderById) {
        this.sortKey = sortKey;
        this.collator = collator;
        this.orderById = orderById;
    }

    /** sortKey = "name" 按名称排序，"added" 按 addedAt 降序，
     *  其余按 orderById 中的值降序，相同时再按 addedAt 降序。 */
    public int compare(GameEntry a, GameEntry b) {
        int result;
        if ("name".equals(this.sortKey)) {
            // "name" mode compares label with the collator, not key.
            result = this.collator.compare(a.label, b.label);
        } else if ("added".equals(this.sortKey)) {
            result = Long.compare(b.addedAt, a.addedAt);
        } else {
            // orderById is keyed by the entry key, and larger values sort first.
            Long lb = this.orderById.get(b.key);
            Long la = this.orderById.get(a.key);
            result = Long.compare(lb, la);
            if (result == 0) {
                result = Long.compare(b.addedAt, a.addedAt);
            }
        }
        return result;
    }
}
