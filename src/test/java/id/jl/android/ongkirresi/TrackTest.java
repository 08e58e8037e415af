/*
 * Drives waybill tracking from the third tab of MainActivity through the ListTrack and ListHistory
 * screens under Robolectric. check enters a number and presses track; the expected rows, statuses
 * and error texts are those of JT0001DLV (delivered), JT0002TRN (in transit) and JT0003NUL (with
 * null fields). A successful track also saves a History row, which is read back here through a new
 * Repo. The history tests must therefore track a number before they can list, re-track or delete
 * it.
 */
package id.jl.android.ongkirresi;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import id.jl.android.ongkirresi.data.Repo;
import id.jl.android.ongkirresi.models.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackTest extends AppCase {

    private static void check(MainActivity main, String waybill) {
        View tab = showTab(main, 2, TrackTab.class);
        ((TextView) tab.findViewById(R.id.resi_no)).setText(waybill);
        tab.findViewById(R.id.btn_track).performClick();
    }

    /**
     * The always-true waitFor gives that helper one pass before the list is read. Each row is then
     * built fresh from the adapter, with no view to reuse, and read as a single TextView.
     */
    private static List<String> rows(ListView listView) {
        waitFor(() -> true);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.add(((TextView) listView.getAdapter().getView(i, null, listView)).getText().toString());
        }
        return rows;
    }

    /**
     * getByResiNo returns null for an unsaved number, as the unknown-waybill test shows, so this
     * only suits numbers already tracked.
     */
    private static int status(Context context, String waybill) {
        return new Repo(context).History.getByResiNo(waybill).getStatusResi();
    }

    @Test
    public void trackListsTheWaybillAndSavesItDelivered() {
        MainActivity main = startMain();
        // The number is typed in lower case, but the rows and the stored History use the
        // upper-case number.
        check(main, "jt0001dlv");
        ListTrack list = opened(main, ListTrack.class);
        assertEquals(main.getString(R.string.track), list.getSupportActionBar().getTitle());
        // Twelve fixed rows of summary and delivery details come first, then one row per manifest
        // entry. The indexes in the next test count on this layout.
        assertEquals(List.of(
                "Waybill : JT0001DLV",
                "Status : DELIVERED",
                "Courier : JNE / REG",
                "Weight : 1 KG",
                "Origin : JAKARTA",
                "Destination : BANDUNG",
                "Waybill date : 01-Dec-2026",
                "Shipper : RINA WULANDARI",
                "Shipper address : JL. KEBON SIRIH 12 / MENTENG / JAKARTA PUSAT",
                "Delivered on : 03-Dec-2026  14:30",
                "Receiver : BUDI SANTOSO",
                "Receiver address : JL. BRAGA 5 / BANDUNG",
                "JAKARTA / 01-Dec-2026  18:00 / SHIPMENT PICKED UP",
                "BANDUNG / 03-Dec-2026  14:30 / RECEIVED ON DESTINATION"), rows(list.findViewById(R.id.listViewTrack)));
        // Status 1 is stored for a delivered waybill, and 0 below for one not yet delivered.
        assertEquals(1, status(main, "JT0001DLV"));
    }

    @Test
    public void trackKeepsUndeliveredAndNullFieldsBlank() {
        MainActivity main = startMain();
        check(main, "JT0002TRN");
        List<String> inTransit = rows(opened(main, ListTrack.class).findViewById(R.id.listViewTrack));
        // Index 9 is the delivery time, left blank while the parcel is on its way.
        assertEquals("Delivered on : ", inTransit.get(9));
        assertEquals("JAKARTA / 12-Dec-2026  22:40 / ON TRANSIT", inTransit.get(13));
        assertEquals(0, status(main, "JT0002TRN"));

        check(main, "JT0003NUL");
        List<String> nulls = rows(opened(main, ListTrack.class).findViewById(R.id.listViewTrack));
        // There are only the twelve fixed rows, so this shipment has no manifest entries; its null
        // date and address fields show as blank values.
        assertEquals(12, nulls.size());
        assertEquals("Waybill date : ", nulls.get(6));
        assertEquals("Shipper address : ", nulls.get(8));
        assertEquals("Delivered on : ", nulls.get(9));
        assertEquals(0, status(main, "JT0003NUL"));
    }

    @Test
    public void trackReportsBlankAndUnknownWaybills() {
        MainActivity main = startMain();
        // Whitespace alone counts as empty, and the dialog is read without waiting.
        check(main, "  ");
        assertEquals("Waybill number cannot be empty", dialogText());
        waitForDialog().dismiss();

        check(main, "NOPE123");
        waitFor(() -> dialogText().equals("Invalid waybill"));
        assertNull(new Repo(main).History.getByResiNo("NOPE123"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void trackAndHistoryWithoutConnectionCloseTheProgressDialog() {
        MainActivity main = startMain();
        // A first online track stores JT0001DLV in History for the offline history click below,
        // and opened consumes the started ListTrack.
        check(main, "JT0001DLV");
        opened(main, ListTrack.class);
        goOffline();
        check(main, "JT0001DLV");
        waitFor(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is this track's progress dialog, which must be closed once the failure
        // is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(main).clickMenuItem(R.id.action_history);
        ListHistory history = opened(main, ListHistory.class);
        // Clearing the earlier toast makes the wait below depend only on the toast from the
        // history click.
        ShadowToast.reset();
        ((ListView) history.findViewById(R.id.listViewTrack)).performItemClick(null, 0, 0);
        waitFor(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void leavingWhileTrackingRunsNoCallback() {
        MainActivity main = startMain();
        goOffline();
        check(main, "JT0001DLV");
        // Destroying the activity while the offline track is pending, then waiting a second, lets
        // any late callback run during the test. The test has no assertion and fails only if that
        // callback throws.
        mainController.pause().stop().destroy();
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void trackRowsCopyAndClose() {
        MainActivity main = startMain();
        check(main, "JT0002TRN");
        ListTrack list = opened(main, ListTrack.class);
        ListView listView = list.findViewById(R.id.listViewTrack);
        // Position 4 is the Origin row; clicking it copies that row's text and shows a toast.
        listView.performItemClick(null, 4, 0);
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Origin : SURABAYA", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(list.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());

        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
    }

    @Test
    public void historyListsRetracksAndDeletesSavedWaybills() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_history);
        ListHistory empty = opened(main, ListHistory.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());

        // Saved while it was still on its way; it has been delivered since.
        new History("JT0001DLV", 0).save(new Repo(main));
        // JT0002TRN is tracked after the saved JT0001DLV, so it is listed first and, still on its
        // way, shown in the on_deliver colour.
        check(main, "JT0002TRN");
        opened(main, ListTrack.class);

        shadowOf(main).clickMenuItem(R.id.action_history);
        ListHistory history = opened(main, ListHistory.class);
        ListView listView = history.findViewById(R.id.listViewTrack);
        assertEquals(List.of("JT0002TRN", "JT0001DLV"), rows(listView));
        TextView onDeliver = (TextView) listView.getAdapter().getView(0, null, listView);
        assertEquals(history.getResources().getColor(R.color.on_deliver), onDeliver.getCurrentTextColor());

        // Clicking the older entry tracks it again, and the track now finds it delivered.
        listView.performItemClick(null, 1, 0);
        ListTrack track = opened(history, ListTrack.class);
        assertEquals("Waybill : JT0001DLV", rows(track.findViewById(R.id.listViewTrack)).get(0));

        listView.showContextMenuForChild(listView.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first context-menu item deletes the pressed row, JT0002TRN, and the list view is
        // looked up again before it is read.
        shadowOf(menu).clickOnItem(0);
        listView = history.findViewById(R.id.listViewTrack);
        assertEquals(List.of("JT0001DLV"), rows(listView));
        assertNull(new Repo(main).History.getByResiNo("JT0002TRN"));
        TextView delivered = (TextView) listView.getAdapter().getView(0, null, listView);
        // The re-track above updated the status saved at 0, so the row now takes the delivered
        // colour.
        assertEquals(history.getResources().getColor(R.color.delivered), delivered.getCurrentTextColor());

        shadowOf(history).clickMenuItem(android.R.id.home);
        assertTrue(history.isFinishing());
    }
}
