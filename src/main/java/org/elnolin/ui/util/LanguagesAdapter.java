/*
 * Shows languages as RecyclerView rows with name, working time, flag image and a status line.
 * Every language passed to setData starts with the "not available" string as its status. Later
 * status changes arrive through updateUserStateAdapter, keyed by task id. Tapping a row hands that
 * row's Language to the hosting MainActivity, which drives authorization and the call, so the
 * context must be that activity.
 */
package org.elnolin.ui.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

import org.elnolin.R;
import org.elnolin.model.Language;
import org.elnolin.ui.MainActivity;

public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesViewHolder> {
    private ArrayList<Language> data;
    private Context context;

    /**
     * @param context Object used to pass into Picasso lib
     *                to get image from some resource and to read string resources
     */
    public LanguagesAdapter(ArrayList<Language> langs, Context context) {
        // context is needed by setData
        setContext(context);
        setData(langs);
    }

    @Override
    public LanguagesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.lang_item, null);

        return new LanguagesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LanguagesViewHolder holder, int position) {
        holder.setPosition(position);
        final Language language = data.get(position);
        holder.setLanguage(language.mLanguage);
        holder.setWorkingTime(language.working_time);
        Picasso.with(context).load(language.mIcon).into(holder.getFlagImageView());
        holder.setStatus(language.getStatus());
        // Rows are recycled, so every bind sets a fresh listener that replaces the one from the
        // row's previous language and captures the Language at this position.
        holder.getCallButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForAuthorizationAndMakeACall(language);
            }
        });
    }

    /**
     * try to make a call after authorization
     *
     * @param language as a start point to make a call
     */
    private void askForAuthorizationAndMakeACall(Language language) {
        ((MainActivity) context).doAuthStateChange(language);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Reads a string resource, so context must already be set; it overwrites the status of every
     * incoming language, so statuses set earlier are lost on reload.
     */
    public void setData(ArrayList<Language> data) {
        if (data != null) {
            for (Language language : data)
                language.setStatus(getContext().getString(R.string.not_available));
            this.data = data;
            notifyDataSetChanged();
        }
    }

    public ArrayList<Language> getData() {
        return data;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Changes only the first language whose task equals taskId ignoring case, e.g. "ABC" matches
     * "abc"; with no match nothing is redrawn, and a match refreshes the whole list.
     */
    public void updateUserStateAdapter(String taskId, String status) {
        if (this.data != null) {
            Iterator<Language> iterator = data.iterator();
            while (iterator.hasNext()) {
                Language language = iterator.next();
                if (language.task.equalsIgnoreCase(taskId)) {
                    language.setStatus(status);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
