/*
 * Shows a list of shipping costs passed in the starting intent, with a header row above the
 * entries and a title in the toolbar. Tapping an entry copies a one-line summary of courier,
 * service and price to the clipboard. Long-pressing builds the same summary and sends it to an app
 * that accepts plain text. Both listeners subtract the header count from the list position before
 * indexing localCostArrayList, so the header row itself does nothing.
 */
package id.jl.android.ongkirresi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import id.jl.android.ongkirresi.adapter.CostAdapter;
import id.jl.android.ongkirresi.models.LocalCost;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ListCost extends AppCompatActivity {

    private Toolbar toolbar;
    private Typeface tfRobotoBold;
    private ArrayList<LocalCost> localCostArrayList;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listactivity_localcost);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tfRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        // getExtras() must not be null. A missing "costTitle" falls back to the app name, but
        // "costHeaderTitle" has no fallback and must be present because it is upper-cased below.
        String title = getIntent().getExtras().getString("costTitle", getString(R.string.app_name));
        String headerTitle = getIntent().getExtras().getString("costHeaderTitle");
        // The same list the sender put under "costData"; CostAdapter renders its rows in this
        // order.
        localCostArrayList = getIntent().getParcelableArrayListExtra("costData");

        getSupportActionBar().setTitle(title);

        View header = getLayoutInflater().inflate(R.layout.listview_header_row, null);
        TextView tvHeader = (TextView) header.findViewById(R.id.tvHeader);
        tvHeader.setText(headerTitle.toUpperCase());
        tvHeader.setTypeface(tfRobotoBold);

        CostAdapter adapter = new CostAdapter(this, R.layout.listview_localcost_item_row,
            localCostArrayList);
        ListView listViewCost = (ListView) findViewById(R.id.listViewLocalCost);
        // The header takes position 0, so entry i sits at list position i + 1.
        listViewCost.addHeaderView(header);
        listViewCost.setAdapter(adapter);

        listViewCost.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                // list positions include the header row
                int index = position - ((ListView) parent).getHeaderViewsCount();
                // Position 0 gives index -1, so a tap on the header is ignored.
                if (index < 0) {
                    return;
                }
                LocalCost localCost = localCostArrayList.get(index);

                String etd = "";
                // An etd that is empty or "0" adds no suffix; any other value is formatted by
                // estimation_day after " / ".
                if (!localCost.getEtd().equals("")
                    && (!localCost.getEtd().equals("0"))) {
                    etd = " / " + getResources().getString(R.string.estimation_day,
                            localCost.getEtd());
                }

                // The stored value must parse as a double. Formatting uses the default locale and
                // commas become dots, e.g. "162500" formatted as "162,500" ends as "Rp. 162.500".
                String valueCost = "Rp. " + NumberFormat.getInstance()
                        .format(Double.parseDouble(localCost.getValue()))
                        .replace(",", ".") + etd;

                // E.g. code "pos" and service "express" give "POS / EXPRESS -- Rp. 162.500".
                String extraText = localCost.getCourierCode().toUpperCase()
                        + " / "
                        + localCost.getService().toUpperCase()
                        + " -- "
                        + valueCost;

                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip;
                myClip = ClipData.newPlainText("text", extraText);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(ListCost.this, getString(R.string.copy_to_clipboard),
                    Toast.LENGTH_LONG).show();
            }
        });

        listViewCost.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
                // list positions include the header row
                int index = position - ((ListView) parent).getHeaderViewsCount();
                if (index < 0) {
                    // Returning false leaves a long press on the header unhandled; the true below
                    // consumes the press so no tap is delivered as well.
                    return false;
                }
                // The summary is built exactly as in the tap handler, so copied and shared text
                // match.
                LocalCost localCost = localCostArrayList.get(index);

                String etd = "";
                if (!localCost.getEtd().equals("")
                    && (!localCost.getEtd().equals("0"))) {
                    etd = " / " + getResources().getString(R.string.estimation_day,
                            localCost.getEtd());
                }

                String valueCost = "Rp. " + NumberFormat.getInstance()
                        .format(Double.parseDouble(localCost.getValue()))
                        .replace(",", ".") + etd;

                String extraText = localCost.getCourierCode().toUpperCase()
                        + " / "
                        + localCost.getService().toUpperCase()
                        + " -- "
                        + valueCost;
                shareTextUrl(extraText);
                return true;
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate simply closes this screen.
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Starts an ACTION_SEND intent with the text as EXTRA_TEXT and type text/plain, leaving the
     * choice of receiving app to the system.
     */
    private void shareTextUrl(String extraText) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }
}
