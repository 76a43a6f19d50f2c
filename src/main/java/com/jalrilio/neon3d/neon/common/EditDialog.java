package com.jalrilio.neon3d.neon.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * A dialog with one text field; it closes on the positive button only when the listener accepts
 * the text.
 */
public class EditDialog {
    private final Context context;
    private AlertDialog dialog;
    private EditText editText;
    private IOnUpdateListener listener;

    public interface IOnUpdateListener {
        /**
         * Returns true when the text is accepted and the dialog may close.
         */
        boolean onOKClick(CharSequence text);
    }

    public EditDialog(Context context) {
        this.context = context;
    }

    /**
     * Must be called before the setters and show(), which use the dialog and field made here.
     */
    public EditDialog builder() {
        editText = new EditText(context);
        editText.setSingleLine(true);
        dialog = new AlertDialog.Builder(context).setView(editText).create();
        return this;
    }

    public EditDialog setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public EditDialog setMsg(String msg) {
        editText.setText(msg);
        // Puts the cursor after the preset text.
        editText.setSelection(editText.length());
        return this;
    }

    public EditDialog setPositiveButton(String text, IOnUpdateListener listener) {
        this.listener = listener;
        // No click listener here: AlertDialog would close on any button listener; the real handler
        // is set in show().
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, (DialogInterface.OnClickListener) null);
        return this;
    }

    public EditDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    /**
     * The positive button's click is replaced after show, so the dialog does not close by itself.
     */
    public void show() {
        dialog.show();
        // getButton returns null before the dialog is shown, so this must follow show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False keeps the dialog open so the text can be corrected; setPositiveButton must
                // have set the listener.
                if (listener.onOKClick(editText.getText()))
                    dialog.dismiss();
            }
        });
    }
}
