/*
 * Binds History records to rows of the given layout, putting each record's waybill number into the
 * row's txtTrack view with a Roboto Regular typeface. The colour is on_deliver when
 * getStatusResi() returns 0 and delivered for any other value. Rows are recycled through a
 * ViewHolder stored as the row tag, so inflation and findViewById run only when there is no old
 * row to reuse.
 */
package id.jl.android.ongkirresi.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.jl.android.ongkirresi.R;
import id.jl.android.ongkirresi.models.History;

import java.util.List;

/**
 * Shows one saved waybill per row, coloured by its status: on_deliver while it is on its way,
 * delivered once it was received.
 */
public class HistoryAdapter extends ArrayAdapter<History> {
    private Context context;
    private int layoutResourceId;
    private List<History> data;
    private Typeface tfRobotoRegular;

    public HistoryAdapter(Context context, int layoutResourceId, List<History> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        // Loaded once per adapter, not once per row.
        tfRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // The context must be an Activity; the cast fails for any other context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.txtTrack = (TextView) row.findViewById(R.id.txtTrack);
            // Later calls that reuse this row read the holder back from the tag instead of
            // searching the view tree again.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        History history = data.get(position);
        holder.txtTrack.setText(history.getResiNo());
        // Only 0 gets on_deliver; any other value, not just 1, gets delivered.
        if (history.getStatusResi() == 0) {
            holder.txtTrack.setTextColor(context.getResources().getColor(R.color.on_deliver));
        } else {
            holder.txtTrack.setTextColor(context.getResources().getColor(R.color.delivered));
        }
        holder.txtTrack.setTypeface(tfRobotoRegular);

        return row;
    }

    static class ViewHolder {
        TextView txtTrack;
    }
}
