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
 * onCreateDialogView(context) with OK and Cancel and reports the button with
 * onDialogClosed(positive) when it closes. */
public abstract class PreferenceDialogFragmentCompat extends DialogFragment {
    private boolean positive;

    public DialogPreference getPreference() {
        return (DialogPreference) ((PreferenceFragment) getTargetFragment()).findPreference(getArguments().getString("key"));
    }

    protected abstract View onCreateDialogView(Context context);

    public abstract void onDialogClosed(boolean positiveResult);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        positive = false;
        // Unlike the library, which titles the dialog and labels its buttons from the
        // DialogPreference, this builder sets no title and ignores the preference's texts.
        return new AlertDialog.Builder(getActivity()).setView(onCreateDialogView(getActivity()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> positive = true)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogClosed(positive);
    }
}
