/*
 * Wraps a ready-made Dialog in a DialogFragment so the fragment manager can show it, and forwards
 * a cancel to an optional listener. When no dialog is stored, for example after the framework
 * re-creates the fragment through its no-argument constructor, it falls back to an empty
 * AlertDialog and turns off dialog display.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class CancellableDialogFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    public static CancellableDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener onCancelListener) {
        CancellableDialogFragment instance = new CancellableDialogFragment();
        // A null dialog fails here with the given message, before any fragment state is set.
        Dialog wrappedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // The wrapped dialog's own listeners are cleared; cancels reach the caller only through
        // onCancel below.
        wrappedDialog.setOnCancelListener(null);
        wrappedDialog.setOnDismissListener(null);
        instance.dialog = wrappedDialog;
        if (onCancelListener != null) {
            instance.cancelListener = onCancelListener;
        }
        return instance;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = this.dialog;
        // The null case has no content to show, so setShowsDialog(false) is set and a single blank
        // AlertDialog is created and reused.
        if (dialog == null) {
            setShowsDialog(false);
            if (this.fallbackDialog == null) {
                this.fallbackDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity())).create();
            }
            dialog = this.fallbackDialog;
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }
}
