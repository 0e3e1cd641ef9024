package androidx.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.Set;

/** Stand-in for the preference library's dialog preference, over the framework Preference. */
public abstract class DialogPreference extends Preference {
    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean b(Object newValue) {
        return callChangeListener(newValue);
    }

    public Set<String> v(Set<String> defaultValues) {
        return getPersistedStringSet(defaultValues);
    }

    public boolean f0(Set<String> values) {
        return persistStringSet(values);
    }
}
