/*
 * Binds a list of strings to rows of the given layout, one string per row in the row's txtTrack
 * view, using a Roboto Regular typeface loaded once per adapter. A ViewHolder kept as the row tag
 * lets a reused row skip inflation and findViewById.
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

import java.util.ArrayList;

/**
 * Shows one tracking line per row.
 */
public class TrackAdapter extends ArrayAdapter<String> {
    private Context context;
    private int layoutResourceId;
    /**
     * After construction this is the same list object that ArrayAdapter holds, so items added or
     * removed through the adapter show up here too.
     */
    private ArrayList<String> data = new ArrayList<String>();
    private Typeface tfRobotoRegular;

    public TrackAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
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
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.txtTrack.setText(data.get(position));
        holder.txtTrack.setTypeface(tfRobotoRegular);

        return row;
    }

    static class ViewHolder {
        TextView txtTrack;
    }
}
