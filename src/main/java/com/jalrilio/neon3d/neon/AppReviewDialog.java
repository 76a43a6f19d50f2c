/*
 * Builds a rating dialog from a Builder's settings and routes the user's star choice. build()
 * passes the whole Builder to the private constructor, which lays out the stars, a hidden feedback
 * field and a hidden Submit button in code. A rating change either hands the activity to
 * PHomeActivity.rate and closes, or reveals the feedback row, whose Submit passes the typed text
 * to the listener. show() keeps a counter in shared preferences, so most calls return without
 * showing anything.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.jalrilio.neon3d.neon.common.LockUtils;

/**
 * Asks for a star rating: a rating at or above the threshold opens the store page, a lower one
 * asks for feedback instead. show() opens it only on every session-th call.
 */
public class AppReviewDialog extends AlertDialog implements RatingBar.OnRatingBarChangeListener {
    /**
     * Kept after construction because the rating and submit handlers read its threshold, context
     * and listener.
     */
    private final Builder builder;
    private final EditText etFeedback;
    private final Button btnSubmit;

    public interface RatingDialogFormListener {
        void onFormSubmitted(String feedback);
    }

    private AppReviewDialog(final Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        int padding = (int) LockUtils.DpiUtil.dipToPx(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        // A step of 1 makes the bar report whole stars, so with the default threshold of 4 a
        // rating of 4 or 5 passes and 1 to 3 asks for feedback.
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setOnRatingBarChangeListener(this);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Stays hidden until a rating below the threshold shows it, together with the Submit
        // button.
        etFeedback = new EditText(context);
        etFeedback.setHint("Suggest us what went wrong and we'll work on it");
        etFeedback.setVisibility(View.GONE);
        layout.addView(etFeedback, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        btnSubmit = new Button(context);
        btnSubmit.setText("Submit");
        btnSubmit.setVisibility(View.GONE);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever is typed, an empty string included, then closes; a listener must
                // have been set on the Builder before Submit is pressed.
                builder.listener.onFormSubmitted(etFeedback.getText().toString());
                dismiss();
            }
        });
        layout.addView(btnSubmit);

        setTitle(builder.title);
        setView(layout);
        // A button without a listener just closes the dialog.
        setButton(BUTTON_POSITIVE, builder.positiveButtonText, (OnClickListener) null);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // fromUser is not checked, so a rating set from code takes these paths too. When the
        // context is not an Activity, a high rating just closes the dialog.
        if (rating >= builder.threshold) {
            if (builder.context instanceof Activity)
                PHomeActivity.rate((Activity) builder.context);
            dismiss();
        } else {
            etFeedback.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts the calls across launches; the session-th call opens the dialog and starts the count
     * again.
     */
    @Override
    public void show() {
        // Example with session 3: the first two calls store 1 and 2 and show nothing, and the
        // third reaches 3, shows the dialog and stores 0. With the default session of 1, every
        // call shows it.
        SharedPreferences pref = builder.context.getSharedPreferences("app_review", Context.MODE_PRIVATE);
        int count = pref.getInt("session_count", 0) + 1;
        if (count >= builder.session) {
            count = 0;
            super.show();
        }
        // commit() writes synchronously, so the new count is saved before show() returns, whether
        // or not the dialog opened.
        pref.edit().putInt("session_count", count).commit();
    }

    /**
     * Each setter returns the same Builder, so calls chain and build() can come after any of them.
     */
    public static class Builder {
        private final Context context;
        private String title = "How was your experience with us?";
        private String positiveButtonText = "Maybe Later";
        private int threshold = 4;
        private int session = 1;
        private RatingDialogFormListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            this.listener = listener;
            return this;
        }

        public AppReviewDialog build() {
            return new AppReviewDialog(this);
        }
    }
}
