/*
 * Holds the views of one language row, looked up once at creation so the adapter can set the name,
 * working time, status and flag image and attach a click listener.
 */
package org.elnolin.ui.util;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.elnolin.R;

public class LanguagesViewHolder extends RecyclerView.ViewHolder {
    private final TextView mLanguageTextView;
    private final TextView mStatus;
    private final ImageView mLangFlagIcon;
    private final TextView mWorkingTime;
    private final ImageView mCallButton;
    private final RelativeLayout mWholeRowToCall;

    public LanguagesViewHolder(final View view) {
        super(view);
        mWholeRowToCall = view.findViewById(R.id.whole_row_to_call);
        mLanguageTextView = view.findViewById(R.id.txt_language);
        mStatus = view.findViewById(R.id.txt_status);
        mLangFlagIcon = view.findViewById(R.id.iv_flag_icon);
        mWorkingTime = view.findViewById(R.id.txt_working_time);
        mCallButton = view.findViewById(R.id.iv_call);
    }

    public void setPosition(int position) {
    }

    public void setLanguage(String language) {
        mLanguageTextView.setText(language);
    }

    public void setWorkingTime(String workingTime) {
        // Null or empty input becomes "", so a language without working time shows a blank field.
        String whenIsOnline = TextUtils.isEmpty(workingTime) ? "" : workingTime;
        mWorkingTime.setText(whenIsOnline);
    }

    public ImageView getFlagImageView() {
        return mLangFlagIcon;
    }

    public void setStatus(String status) {
        this.mStatus.setText(status);
    }

    /**
     * Returns the whole-row layout rather than the call icon, so a listener set through it reacts
     * to taps anywhere on the row.
     */
    public RelativeLayout getCallButton() {
        return mWholeRowToCall;
    }
}
