/*
 * Editor returned by PrefixedPreferences.edit. It maps the key of each put and remove through
 * prefixedKey, forwards the call to the wrapped editor and returns itself for chaining. Changes
 * reach storage only when apply or commit is called.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.Set;

/** Editor that writes through the prefix to the delegate. */
public final class PrefsEditor implements SharedPreferences.Editor
{
    public final PrefixedPreferences prefs;

    public final SharedPreferences.Editor editor;

    public PrefsEditor(PrefixedPreferences prefs, SharedPreferences.Editor editor)
    {
        this.prefs = prefs;
        this.editor = editor;
    }

    public final String mapKey(String key)
    {
        // The profile is read on each call, so the mapping follows profileName as it is at put
        // time, not at edit() time.
        String mapped = prefs.prefixedKey(key);
        return mapped != null ? mapped : key;
    }

    @Override public final void apply()
    {
        editor.apply();
    }

    @Override public final SharedPreferences.Editor clear()
    {
        // Clears the whole underlying store: plain keys and every profile section.
        editor.clear();
        return this;
    }

    @Override public final boolean commit()
    {
        return editor.commit();
    }

    @Override public final SharedPreferences.Editor putBoolean(String key, boolean value)
    {
        editor.putBoolean(mapKey(key), value);
        return this;
    }

    @Override public final SharedPreferences.Editor putFloat(String key, float value)
    {
        editor.putFloat(mapKey(key), value);
        return this;
    }

    @Override public final SharedPreferences.Editor putInt(String key, int value)
    {
        editor.putInt(mapKey(key), value);
        return this;
    }

    @Override public final SharedPreferences.Editor putLong(String key, long value)
    {
        editor.putLong(mapKey(key), value);
        return this;
    }

    @Override public final SharedPreferences.Editor putString(String key, String value)
    {
        editor.putString(mapKey(key), value);
        return this;
    }

    @Override public final SharedPreferences.Editor putStringSet(String key, Set<String> values)
    {
        editor.putStringSet(mapKey(key), values);
        return this;
    }

    @Override public final SharedPreferences.Editor remove(String key)
    {
        // With a profile set, only the profile copy is removed, so later reads fall back to the
        // plain value.
        editor.remove(mapKey(key));
        return this;
    }
}
