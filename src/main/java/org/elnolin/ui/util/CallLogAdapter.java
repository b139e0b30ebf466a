/*
 * Binds a list of call log items to RecyclerView rows, one row per item. Each bound row shows a
 * flag image loaded by Picasso, a "language1 - language2" pair, a formatted start time and a
 * duration in seconds. Both times arrive as strings of epoch seconds and are parsed during
 * binding, so a non-numeric value throws NumberFormatException there. The stored Context serves
 * Picasso and the start and duration labels read from string resources.
 */
package org.elnolin.ui.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.elnolin.R;
import org.elnolin.model.CallLogItem;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {
    /**
     * Stays null if the constructor receives null, because setData ignores null; getItemCount then
     * reports zero rows.
     */
    private ArrayList<CallLogItem> data;
    private Context context;

    /**
     * @param context Object used to pass into Picasso lib
     *                to get image from some resource and to read string resources
     */
    public CallLogAdapter(ArrayList<CallLogItem> calls, Context context) {
        setData(calls);
        setContext(context);
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.call_log_item, null);

        return new CallLogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        final CallLogItem callLogItem = data.get(position);
        Picasso.with(context).load(callLogItem.icon).into(holder.getFlagImageView());
        holder.setLanguageView(String.format(Locale.getDefault(), "%s - %s",
        callLogItem.language1, callLogItem.language2));
        holder.setCallStart(String.format(Locale.getDefault(), "%s: %s",
        context.getString(R.string.call_start), getSimpleDateTime(callLogItem.time_start)));
        holder.setCallDuration(String.format(Locale.getDefault(), "(%s: %s s)",
        context.getString(R.string.duration), getDuration(callLogItem.time_start, callLogItem.time_end)));
    }

    /**
     * Subtracts the two epoch-second values, e.g. start "1000" and end "1090" give "90"; nothing
     * clamps the result, so an end before the start yields a negative number.
     */
    private String getDuration(String time_start, String time_end) {
        long start = Long.parseLong(time_start);
        long end = Long.parseLong(time_end);

        return "" + (end - start);
    }

    private String getSimpleDateTime(String time_start) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy, HH:mm", Locale.getDefault());
        // The value is in seconds, e.g. "60" becomes 60000 ms, one minute after the epoch,
        // formatted in the device's default time zone.
        Date date = new Date(Long.parseLong(time_start) * 1000L); // *1000 to get milliseconds
        return sdf.format(date);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * A null argument leaves the current list in place; a non-null list is kept by reference and
     * every row is redrawn.
     */
    public void setData(ArrayList<CallLogItem> data) {
        if (data != null) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    public ArrayList<CallLogItem> getData() {
        return data;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
