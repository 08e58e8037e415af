/*
 * Shows the tracking lines passed in its starting Intent and copies a tapped line to the
 * clipboard. The title comes from the "trackTitle" extra and the lines from the "trackData" extra.
 */
package id.jl.android.ongkirresi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import id.jl.android.ongkirresi.adapter.TrackAdapter;

import java.util.ArrayList;

public class ListTrack extends AppCompatActivity{

    private Toolbar toolbar;
    private String back;
    private ArrayList<String> trackArrayList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity_track);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getExtras() is used directly, so the starting Intent must carry extras. The "status"
        // value defaults to "track", and ListHistory passes "history".
        back = getIntent().getExtras().getString("status", "track");
        String title = getIntent().getExtras().getString("trackTitle",getString(R.string.app_name));
        // The same list feeds both the adapter and the click handler, so a tapped position maps to
        // the string shown in that row.
        trackArrayList  = getIntent().getStringArrayListExtra("trackData");
        getSupportActionBar().setTitle(title);
        //Initialize the adapter
        TrackAdapter adapter = new TrackAdapter(this, R.layout.listview_track_item_row, trackArrayList);
        ListView listViewTrack = (ListView) findViewById(R.id.listViewTrack);
        listViewTrack.setAdapter(adapter);

        listViewTrack.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String extraText = trackArrayList.get(position);
                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The whole line is copied, including its "label : " prefix.
                ClipData myClip = ClipData.newPlainText("text", extraText);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(ListTrack.this, getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The up arrow finishes this screen. Any other item is left to the superclass.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
