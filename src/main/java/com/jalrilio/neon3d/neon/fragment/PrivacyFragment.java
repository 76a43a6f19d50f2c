/*
 * A settings list for choosing how the app is locked. onCreateView inflates rows into
 * lin_passcode, each with a small integer view id that onClick switches on: 1 none, 2 passcode, 3
 * random keyboard switch, 4 pattern, 5 passcode theme. Preferences set the start state: lock style
 * -1, 0 or 1 shows the mark on the none, passcode or pattern row, and isRandomLock checks the
 * switch, whose checkbox id is 103. Choosing none moves the mark and calls activity.setNone();
 * passcode and pattern only call setPin or setPattern. The theme row opens a color dialog that
 * stores the chosen color.
 */
package com.jalrilio.neon3d.neon.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrilio.neon3d.neon.PSecureActivity;
import com.jalrilio.neon3d.neon.R;
import com.jalrilio.neon3d.neon.common.ColorPickerDialog;
import com.jalrilio.neon3d.neon.common.LockUtils;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;
import com.larswerkman.holocolorpicker.ColorPicker;

public class PrivacyFragment extends Fragment implements View.OnClickListener {

    private LinearLayout linLock;

    public PrivacyFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_security, container, false);
        linLock = rootView.findViewById(R.id.lin_passcode);

        // Every row is 50dp high and spans the full width; the rows are added in the order shown,
        // not in id order.
        int itemHeight = (int) LockUtils.DpiUtil.dipToPx(getActivity(), 50);

        // Item ids: 1 none, 2 passcode, 3 random keyboard, 4 pattern, 5 passcode theme
        linLock.addView(initItem(1, R.string.none),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));

        linLock.addView(initItem(4, R.string.pattern),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));

        linLock.addView(initItem(2, R.string.passcode),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));

        linLock.addView(initItemSwitch(3, R.string.pref_random_kayboard),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));

        linLock.addView(initItem(5, R.string.passcode_theme),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));

        // Style -1 marks none, 0 marks passcode and 1 marks pattern. Any other value leaves all
        // three marks hidden.
        int type = PreferencesHelper.getInstance(getActivity()).getLockStyle();
        changeSummary(linLock, 1, type == -1);
        changeSummary(linLock, 2, type == 0);
        changeSummary(linLock, 4, type == 1);
        changeCheck(linLock, 3, PreferencesHelper.getInstance(getActivity()).isRandomLock());

        return rootView;
    }

    /**
     * The switch checkbox's id is its row id plus 100, so 103 is the random keyboard. Any check
     * change writes the preference, including the setChecked in onCreateView when it flips the
     * box, which writes back the value just read.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();

            if (id == 3 + 100) {
                PreferencesHelper.getInstance(getActivity()).setRandomLock(isChecked);
            }
        }
    };

    /**
     * Tapping row 3 toggles its checkbox, which fires changeListener, so the row and the box both
     * store the setting. Rows 2 and 4 leave the marks unchanged here.
     */
    @Override
    public void onClick(View v) {
        final PSecureActivity activity = (PSecureActivity) getActivity();
        int id = v.getId();

        switch (id) {
            case 1:
                changeSummary(linLock, 1, true);
                changeSummary(linLock, 2, false);
                changeSummary(linLock, 4, false);
                activity.setNone();
                break;
            case 2:
                activity.setPin();
                break;
            case 4:
                activity.setPattern();
                break;
            case 3:
                changeCheckState(linLock, id);
                break;
            case 5:
                // The color is saved only from the dialog's positive button; the negative button
                // has no listener.
                ColorPicker.OnColorSelectedListener colorChanged = new ColorPicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        PreferencesHelper.getInstance(getActivity()).setPasscodeThemeColor(color);
                    }
                };
                int passcodeColor = PreferencesHelper.getInstance(getActivity()).getPasscodeThemeColor();
                showColorDialog(passcodeColor, R.string.passcode_theme, colorChanged);
                break;
        }
    }

    private void showColorDialog(int color, int strTitle, ColorPicker.OnColorSelectedListener action) {
        // builder(color) seeds the picker with the current color before the title and buttons are
        // set.
        ColorPickerDialog colorDialog = ColorPickerDialog.with(getActivity());

        colorDialog.builder(color);
        colorDialog.setTitle(getActivity().getResources().getString(strTitle));
        colorDialog.setPositiveButton(getString(R.string.btn_set), action);
        colorDialog.setNegativeButton(getString(R.string.keypad_cancel), null);

        colorDialog.show();
    }

    private View initItem(int id, int strName) {
        // Inflated without a parent, so the row's layout params come only from the addView call.
        // The small id set below is what the change helpers find through linLock.findViewById.
        View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_setting_image, null);

        TextView tvTitle = viewItem.findViewById(R.id.title);

        tvTitle.setText(strName);
        viewItem.setId(id);
        viewItem.setOnClickListener(this);

        return viewItem;
    }

    /**
     * initItemSwitch renames the row's checkbox from cb_item to id + 100, so the cb_item lookup
     * misses on switch rows and the id + 100 fallback finds the box.
     */
    private void changeCheck(LinearLayout parentView, int id, boolean isCheck) {
        View genView = parentView.findViewById(id);

        if (genView == null) return;

        CheckBox ckbItem = genView.findViewById(R.id.cb_item);

        if (ckbItem == null) {
            ckbItem = parentView.findViewById(id + 100);
        }

        if (ckbItem != null) {
            ckbItem.setVisibility(View.VISIBLE);
            ckbItem.setChecked(isCheck);
        }
    }

    /**
     * Finds the checkbox the same way as changeCheck, but flips its state instead of setting it.
     */
    private void changeCheckState(LinearLayout parentView, int id) {
        View genView = parentView.findViewById(id);

        if (genView == null) return;

        CheckBox ckbItem = genView.findViewById(R.id.cb_item);

        if (ckbItem == null) {
            ckbItem = parentView.findViewById(id + 100);
        }

        if (ckbItem != null) {
            ckbItem.setVisibility(View.VISIBLE);
            ckbItem.toggle();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the mark's space, so rows do not shift when the selection
     * moves.
     */
    private void changeSummary(LinearLayout parentView, int id, boolean isOpen) {
        View genView = parentView.findViewById(id);
        if (genView == null) return;
        View imgItem = genView.findViewById(R.id.img_item);

        if (imgItem != null) {
            imgItem.setVisibility((isOpen) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Resolves the string resource and builds the row through the String overload.
     */
    private View initItemSwitch(int id, int strName) {
        return initItemSwitch(id, getString(strName));
    }

    /**
     * Builds a row with a checkbox whose id becomes row id + 100 and which reports to
     * changeListener; the row itself reports clicks to onClick.
     */
    private View initItemSwitch(int id, String strName) {
        View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_setting_switch, null);

        TextView itemTitle = viewItem.findViewById(R.id.title);
        CheckBox ckItem = viewItem.findViewById(R.id.cb_item);

        if (ckItem != null) {
            ckItem.setId(id + 100);
            ckItem.setOnCheckedChangeListener(changeListener);
        }

        itemTitle.setText(strName);
        viewItem.setId(id);
        viewItem.setOnClickListener(this);

        return viewItem;
    }
}
