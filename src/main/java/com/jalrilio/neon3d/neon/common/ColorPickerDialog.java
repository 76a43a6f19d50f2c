/*
 * Wraps a ColorPicker view in an AlertDialog through chained calls. with() makes the holder, and
 * builder(color) must come next because it creates both the picker and the AlertDialog.Builder
 * that the title and button setters write into. show() then creates and shows the dialog.
 */
package com.jalrilio.neon3d.neon.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.larswerkman.holocolorpicker.ColorPicker;

/**
 * A dialog around a colour wheel; the positive button hands the picked colour on.
 */
public class ColorPickerDialog {
    private final Context context;
    /**
     * Null until builder(int) runs; every setter and show() depend on it.
     */
    private AlertDialog.Builder dialogBuilder;
    private ColorPicker picker;

    private ColorPickerDialog(Context context) {
        this.context = context;
    }

    public static ColorPickerDialog with(Context context) {
        return new ColorPickerDialog(context);
    }

    /**
     * The wheel starts at the given colour, which also stays shown in the centre's old half.
     */
    public ColorPickerDialog builder(int color) {
        picker = new ColorPicker(context);
        picker.setColor(color);
        picker.setOldCenterColor(color);
        dialogBuilder = new AlertDialog.Builder(context).setView(picker);
        return this;
    }

    public ColorPickerDialog setTitle(String title) {
        dialogBuilder.setTitle(title);
        return this;
    }

    public ColorPickerDialog setPositiveButton(String text, final ColorPicker.OnColorSelectedListener listener) {
        dialogBuilder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The colour is read when the button is pressed, so the listener gets the wheel's
                // last position rather than the starting colour.
                listener.onColorSelected(picker.getColor());
            }
        });
        return this;
    }

    public ColorPickerDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        dialogBuilder.setNegativeButton(text, listener);
        return this;
    }

    public void show() {
        dialogBuilder.create().show();
    }
}
