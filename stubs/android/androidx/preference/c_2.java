package androidx.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

/** Stand-in for the preference library's dialog fragment, over the framework DialogFragment: shows
 * j2(context) with OK and Cancel and reports the button with k2(positive) when it closes. */
public abstract class c_2 extends DialogFragment {
    private boolean positive;

    public void D1(Bundle arguments) {
        setArguments(arguments);
    }

    public DialogPreference g2() {
        return (DialogPreference) ((PreferenceFragment) getTargetFragment()).findPreference(getArguments().getString("key"));
    }

    protected abstract View j2(Context context);

    public abstract void k2(boolean positiveResult);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        positive = false;
        return new AlertDialog.Builder(getActivity()).setView(j2(getActivity()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> positive = true)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        k2(positive);
    }
}
