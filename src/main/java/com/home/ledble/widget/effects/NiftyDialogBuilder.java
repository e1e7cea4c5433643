/*
 * Builds a dialog from one inflated layout whose parts are filled through chained setters, each
 * returning the same instance. Text setters also make their view visible, and withTitle shows the
 * divider as well. Parts that are never set keep the visibility the layout gives them. The effect
 * and duration are only stored until show(), which displays the dialog and then starts the effect
 * on the root view.
 */
package com.home.ledble.widget.effects;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ledlamp.R;

/** A dialog with a title, a divider, a message, a custom view and two buttons, shown with an effect. */
public class NiftyDialogBuilder extends Dialog {

    /**
     * Root of the inflated layout. The effect animates this view, and every child field below is
     * looked up inside it once, in the constructor.
     */
    private final View mDialogView;
    private final TextView mTitle;
    private final View mDivider;
    private final TextView mMessage;
    private final FrameLayout mCustomPanel;
    private final Button mButton1;
    private final Button mButton2;
    private View mContentView;
    private Effectstype mEffect;
    private int mDuration;

    public NiftyDialogBuilder(Context context, int theme) {
        super(context, theme);
        // Inflated without a parent, and made the content view only after every child has been
        // found.
        mDialogView = View.inflate(context, R.layout.dialog_nifty, null);
        mTitle = mDialogView.findViewById(R.id.title);
        mDivider = mDialogView.findViewById(R.id.divider);
        mMessage = mDialogView.findViewById(R.id.message);
        mCustomPanel = mDialogView.findViewById(R.id.customPanel);
        mButton1 = mDialogView.findViewById(R.id.button1);
        mButton2 = mDialogView.findViewById(R.id.button2);
        setContentView(mDialogView);
    }

    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    public NiftyDialogBuilder withTitle(CharSequence title) {
        showText(mTitle, title);
        mDivider.setVisibility(View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withTitleColor(String color) {
        // Color.parseColor accepts forms such as #RRGGBB or a colour name and throws
        // IllegalArgumentException on anything else, for example "#12345"; the other colour
        // setters behave the same way.
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withDividerColor(String color) {
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withMessage(CharSequence message) {
        showText(mMessage, message);
        return this;
    }

    public NiftyDialogBuilder withMessageColor(String color) {
        mMessage.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public NiftyDialogBuilder withDuration(int duration) {
        // Only stored here, and it stays 0 if never set. It matters only when an effect has also
        // been set, because show() passes it to that effect.
        mDuration = duration;
        return this;
    }

    public NiftyDialogBuilder withEffect(Effectstype effect) {
        mEffect = effect;
        return this;
    }

    public NiftyDialogBuilder withButton1Text(CharSequence text) {
        showText(mButton1, text);
        return this;
    }

    public NiftyDialogBuilder withButton2Text(CharSequence text) {
        showText(mButton2, text);
        return this;
    }

    public NiftyDialogBuilder setButton1Click(View.OnClickListener click) {
        // A click listener alone does not make the button visible; only withButton1Text does that,
        // and the same holds for button 2.
        mButton1.setOnClickListener(click);
        return this;
    }

    public NiftyDialogBuilder setButton2Click(View.OnClickListener click) {
        mButton2.setOnClickListener(click);
        return this;
    }

    /** Inflates the layout into the dialog's custom panel. */
    public NiftyDialogBuilder setCustomView(int resId, Context context) {
        mContentView = View.inflate(context, resId, null);
        // Clearing the panel first means a second call replaces the earlier custom view instead of
        // stacking a new one on it.
        mCustomPanel.removeAllViews();
        mCustomPanel.addView(mContentView);
        return this;
    }

    public View getContentView() {
        // Null until setCustomView has been called.
        return mContentView;
    }

    @Override
    public void show() {
        super.show();
        // Without withEffect the dialog simply appears. Otherwise the effect starts after
        // super.show(), once the dialog is displayed.
        if (mEffect != null) {
            mEffect.start(mDialogView, mDuration);
        }
    }
}
