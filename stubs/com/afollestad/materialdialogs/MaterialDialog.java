// Stand-in for material-dialogs 0.9's com.afollestad.materialdialogs.MaterialDialog (+ Builder, InputCallback):
// the served AAR needs the old Android support library, which is not served. Built on androidx AlertDialog.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a title, icon, content text and, optionally, a text input whose value goes to
 * an InputCallback when the positive button is pressed. The positive button stays disabled while
 * the input is empty (unless empty input is allowed) or outside the input range.
 */
public class MaterialDialog extends AlertDialog {

    /** Receives the input when the positive button is pressed. */
    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private EditText inputEditText;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.icon != null) {
            setIcon(builder.icon);
        }
        if (builder.content != null) {
            setMessage(builder.content);
        }
        setCancelable(builder.cancelable);

        if (builder.inputCallback != null) {
            inputEditText = new EditText(builder.context);
            inputEditText.setInputType(builder.inputType);
            inputEditText.setHint(builder.inputHint);
            if (builder.inputPrefill != null) {
                inputEditText.setText(builder.inputPrefill);
                inputEditText.setSelection(inputEditText.length());
            }
            // The LengthFilter stops typing at inputMaxLength and no length counter is shown. In
            // material-dialogs the text may run past the limit, and the counter and the disabled
            // positive button mark it as too long.
            if (builder.inputMaxLength > 0) {
                inputEditText.setFilters(new android.text.InputFilter[]{
                        new android.text.InputFilter.LengthFilter(builder.inputMaxLength)});
            }
            FrameLayout container = new FrameLayout(builder.context);
            int pad = Math.round(20 * builder.context.getResources().getDisplayMetrics().density);
            container.setPadding(pad, pad / 2, pad, 0);
            container.addView(inputEditText);
            setView(container);
        }

        CharSequence positive = builder.positiveText;
        if (positive == null && builder.inputCallback != null) {
            positive = builder.context.getText(android.R.string.ok);
        }
        if (positive != null) {
            setButton(BUTTON_POSITIVE, positive, (DialogInterface.OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }

        setOnShowListener(dialog -> {
            Button positiveButton = getButton(BUTTON_POSITIVE);
            if (positiveButton != null) {
                if (builder.positiveColor != null) {
                    positiveButton.setTextColor(builder.positiveColor);
                }
                positiveButton.setOnClickListener(v -> onPositive());
            }
            Button negativeButton = getButton(BUTTON_NEGATIVE);
            if (negativeButton != null) {
                if (builder.negativeColor != null) {
                    negativeButton.setTextColor(builder.negativeColor);
                }
                negativeButton.setOnClickListener(v -> cancel());
            }
            if (inputEditText != null) {
                inputEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updatePositiveState();
                    }
                });
                updatePositiveState();
            }
            if (builder.showListener != null) {
                builder.showListener.onShow(dialog);
            }
        });
    }

    /** Whether the input is acceptable: non-empty unless allowed, and inside the input range. */
    private boolean isInputValid() {
        int length = inputEditText.getText().length();
        if (length == 0) {
            return builder.inputAllowEmpty;
        }
        return length >= builder.inputMinLength
                && (builder.inputMaxLength <= 0 || length <= builder.inputMaxLength);
    }

    private void updatePositiveState() {
        Button positiveButton = getButton(BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setEnabled(isInputValid());
        }
    }

    private void onPositive() {
        if (inputEditText != null) {
            if (!isInputValid()) {
                return;
            }
            builder.inputCallback.onInput(this, inputEditText.getText().toString());
        }
        dismiss();
    }

    /**
     * Collects a MaterialDialog's settings; build() creates it, show() creates and shows it.
     */
    public static class Builder {

        protected final Context context;
        protected CharSequence title;
        protected Drawable icon;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected ColorStateList positiveColor;
        protected ColorStateList negativeColor;
        protected boolean cancelable = true;
        protected DialogInterface.OnShowListener showListener;
        protected int inputType = InputType.TYPE_CLASS_TEXT;
        protected int inputMinLength = -1;
        protected int inputMaxLength = -1;
        protected CharSequence inputHint;
        protected CharSequence inputPrefill;
        protected boolean inputAllowEmpty;
        protected InputCallback inputCallback;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder positiveColor(ColorStateList color) {
            this.positiveColor = color;
            return this;
        }

        public Builder negativeColor(ColorStateList color) {
            this.negativeColor = color;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder showListener(DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        /**
         * Input length limits: the positive button is enabled only for {@code minLength} to
         * {@code maxLength} characters ({@code maxLength} > 0).
         */
        public Builder inputRange(int minLength, int maxLength) {
            if (maxLength > 0 && minLength > maxLength) {
                throw new IllegalArgumentException("minLength must not exceed maxLength");
            }
            this.inputMinLength = minLength;
            this.inputMaxLength = maxLength;
            if (minLength > 0) {
                this.inputAllowEmpty = false;
            }
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            this.inputCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
