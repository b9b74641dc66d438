/*
 * Two-button confirm dialog: optional title (an empty one is not shown), a message, "确定" runs
 * onConfirm and "取消" runs onCancel; either button then closes the dialog. It wraps a plain
 * AlertDialog, which is what the listeners receive (so their reflection on Dialog's mShowing
 * finds the field on the receiver's superclass).
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.dk.yingerjian.R;

public class ConfirmDialog {
    private final AlertDialog dialog;

    public ConfirmDialog(Context context, String title, String message,
                         DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.base_ok, onConfirm)
                .setNegativeButton(R.string.base_cancel, onCancel)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void showDialog() {
        show();
    }
}
