package com.sf.sp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * A dialog with one text field. The positive button does not close it: the callback decides,
 * so it can keep the dialog open while the input is wrong.
 */
public class OneEntryDialog {

    public interface Callback {
        public void selectedNegative(DialogInterface dialog, String input);

        public void selectedPositive(DialogInterface dialog, String input);
    }

    private final Context mContext;
    private final Callback mCallback;

    public OneEntryDialog(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public AlertDialog create(String title, String positive, String negative) {
        final EditText input = new EditText(mContext);
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(title).setView(input)
                .setPositiveButton(positive, null)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        mCallback.selectedNegative(d, input.getText().toString());
                    }
                }).create();
        // The button's own listener is replaced once it exists, so a tap no longer dismisses.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.selectedPositive(dialog, input.getText().toString());
                    }
                });
            }
        });
        return dialog;
    }
}
