/*
 * Wraps a SharedPreferences so that, while profileName is non-null, the listed setting keys are
 * read from and written to a per-profile copy in the same store. prefixedKey decides which keys
 * are mapped. Reads go through resolveKey and fall back to the plain key when the profile has no
 * value of its own, while the editor from edit() always writes the mapped key. getAll and the
 * change listeners pass straight through, so they see the raw stored keys.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Profile-aware preferences: while a profile is set, the keys below (and their
 * ".portrait" variants) go to a profile section ("g.&lt;profile&gt;.key") of the
 * same file; all other keys stay plain.
 */
public final class PrefixedPreferences implements SharedPreferences
{
    /**
     * Only these names, optionally followed by ".portrait", are mapped; every other key is stored
     * plain.
     */
    public static final HashSet<String> settingKeys =
        new HashSet<>(Arrays.asList("filter", "quality", "screenMode",
            "landscapeScale", "portraitScale", "scale", "borderless", "frameStyle", "orientation", "portrait",
            "speedStyle", "holdBoost", "holdRate", "padLayout", "menuX", "menuY", "menuSize", "menuAlpha",
            "webSpeedLayout", "speedKeyAlpha", "dpadStyle", "abStyle", "portraitOffsetX", "portraitOffsetY",
            "landscapeOffsetX", "landscapeOffsetY", "layoutPreset", "hitStats", "padUndo", "rewindEnabled"));

    public final SharedPreferences delegate;
    
    /**
     * Current profile; null turns mapping off. It is read on every call, so changing it switches
     * sections for all later reads and writes.
     */
    public String profileName;

    public PrefixedPreferences(SharedPreferences delegate)
    {
        this.delegate = delegate;
    }

    public final String prefixedKey(String key)
    {
        // The 9 characters stripped are the ".portrait" suffix. With profile p1, "menuX.portrait"
        // is checked as "menuX" and maps to "g.p1.menuX.portrait", while "volume" returns null.
        if (profileName == null || key == null || !settingKeys.contains(key.endsWith(".portrait") ? key.substring(0, key.length() - 9) : key))
        {
            return null;
        }
        return "g." + profileName + "." + key;
    }

    public final String resolveKey(String key)
    {
        String prefixed = prefixedKey(key);
        // A profile without its own value reads the plain global one, so a new profile starts from
        // the shared settings.
        return prefixed != null && delegate.contains(prefixed) ? prefixed : key;
    }

    @Override
    public final boolean contains(String key)
    {
        String prefixed = prefixedKey(key);
        // && binds tighter than ||, so this is true when either the profile copy or the plain key
        // is stored.
        return prefixed != null && delegate.contains(prefixed) || delegate.contains(key);
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue)
    {
        return delegate.getBoolean(resolveKey(key), defValue);
    }

    @Override
    public final float getFloat(String key, float defValue)
    {
        return delegate.getFloat(resolveKey(key), defValue);
    }

    @Override
    public final int getInt(String key, int defValue)
    {
        return delegate.getInt(resolveKey(key), defValue);
    }

    @Override
    public final long getLong(String key, long defValue)
    {
        return delegate.getLong(resolveKey(key), defValue);
    }

    @Override
    public final String getString(String key, String defValue)
    {
        return delegate.getString(resolveKey(key), defValue);
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues)
    {
        return delegate.getStringSet(resolveKey(key), defValues);
    }

    @Override
    public final Map<String, ?> getAll()
    {
        return delegate.getAll();
    }

    @Override
    public final Editor edit()
    {
        return new PrefsEditor(this, delegate.edit());
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // Whether any key is stored under the given profile.
    public final boolean hasProfileKey(String profile)
    {
        // Scans every stored key and uses the argument rather than profileName, so any profile can
        // be checked.
        String prefix = "g." + profile + ".";
        for (String key : delegate.getAll().keySet())
        {
            if (key.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }
}
