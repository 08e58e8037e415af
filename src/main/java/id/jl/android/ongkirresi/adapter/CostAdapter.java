/*
 * Shows each LocalCost as a list row with a courier/service label and a rupiah price that may
 * carry a delivery estimate. getView inflates the row layout only when no recycled view is given.
 * It caches the two TextViews in a ViewHolder kept as the row's tag, so reused rows skip the
 * findViewById lookups. The two typefaces are loaded once in the constructor and shared by every
 * row.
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
import id.jl.android.ongkirresi.models.LocalCost;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CostAdapter extends ArrayAdapter<LocalCost> {
    private Context context;
    private int layoutResourceId;
    private ArrayList<LocalCost> data = new ArrayList<LocalCost>();
    private Typeface tfRobotoRegular, tfRobotoBold;

    public CostAdapter(Context context, int layoutResourceId, ArrayList<LocalCost> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        // Fonts are read from assets once here rather than on every getView call.
        tfRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        tfRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // The cast needs the constructor's context to be an Activity; any other Context throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.txtCourierCode = (TextView) row.findViewById(R.id.txtCourierCode);
            holder.txtValue = (TextView) row.findViewById(R.id.txtValue);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        LocalCost localCost = data.get(position);
        holder.txtCourierCode.setText(localCost.getCourierCode().toUpperCase() + " / " + localCost.getService().toUpperCase());

        String estimation = "";
        // An empty etd or "0" adds no estimate suffix, so only the price is shown.
        if (!localCost.getEtd().equals("") && !localCost.getEtd().equals("0")) {
            estimation = " / " + getContext().getString(R.string.estimation_day, localCost.getEtd());
        }
        // Example: value "15000" parses to 15000.0, and a comma-grouping default locale formats it
        // as "15,000", giving "Rp. 15.000". A non-numeric value throws NumberFormatException.
        holder.txtValue.setText("Rp. " + NumberFormat.getInstance().format(Double.parseDouble(localCost.getValue())).replace(",", ".") + estimation);
        holder.txtCourierCode.setTextColor(context.getResources().getColor(R.color.on_deliver));

        holder.txtCourierCode.setTypeface(tfRobotoBold);
        holder.txtValue.setTypeface(tfRobotoRegular);

        return row;
    }

    static class ViewHolder {
        TextView txtCourierCode;
        TextView txtValue;
    }
}
