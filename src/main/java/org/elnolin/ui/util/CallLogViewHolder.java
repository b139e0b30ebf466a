/*
 * Looks up the four views of one call log row once, when the holder is created, so binding only
 * sets text or hands the flag ImageView to the image loader.
 */
package org.elnolin.ui.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.elnolin.R;

public class CallLogViewHolder extends RecyclerView.ViewHolder {
    private final TextView callStart;
    private final TextView callDuration;
    private ImageView flagImageView;
    private final TextView languageView;

    public CallLogViewHolder(final View view) {
        super(view);
        flagImageView = view.findViewById(R.id.iv_flag_icon);
        languageView = view.findViewById(R.id.txt_language);
        callStart = view.findViewById(R.id.txt_time_start);
        callDuration = view.findViewById(R.id.txt_duration);
    }

    public ImageView getFlagImageView() {
        return flagImageView;
    }

    /**
     * Replacing the field only changes what getFlagImageView returns; the row layout still
     * contains the view found in the constructor.
     */
    public void setFlagImageView(ImageView flagImageView) {
        this.flagImageView = flagImageView;
    }

    public TextView getLanguageView() {
        return languageView;
    }

    public void setLanguageView(String text) {
        languageView.setText(text);
    }

    public void setCallStart(String text) {
        callStart.setText(text);
    }

    public void setCallDuration(String text) {
        callDuration.setText(text);
    }
}
