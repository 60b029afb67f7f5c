/*
 * An ImageView that toggles a checked flag on each click, reports it to a listener, and adds
 * state_checked to its drawable state so a state-list drawable shows it.
 */
package com.daldarel.adhub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that flips a checked state on each click and shows it through the drawable's
 * state_checked.
 */
public class CheckImageView extends ImageView {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;
    private OnCheckChangedListener listener;

    public interface OnCheckChangedListener {
        void onCheckChanged(boolean isChecked);
    }

    public CheckImageView(Context context) {
        super(context);
    }

    public CheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The flag changes and the drawable state is rebuilt before the listener and the click
        // listener run, so both see the new state.
        checked = !checked;
        refreshDrawableState();
        if (listener != null) {
            listener.onCheckChanged(checked);
        }
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that merging CHECKED_STATE has room in the array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
