package androidx.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/** Stand-in for the preference library's dialog preference, over the framework Preference, whose
 * change listener it lets its dialog call. */
public abstract class DialogPreference extends Preference {
    /**
     * Unlike the library's DialogPreference, only this constructor exists and no dialog attributes
     * are read from attrs.
     */
    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }
}
