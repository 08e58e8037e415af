/*
 * Tests the cost check flow end to end against the server, covering the suggestion lists of both
 * tabs, the header and rows of ListCost, validation dialogs, and copying, sharing and closing from
 * the cost list. The helpers fill the three fields and tap check, list an autocomplete adapter's
 * items by toString, render each cost row below the header through the list adapter, and read the
 * clipboard. Each test starts MainActivity with downloaded master data through AppCase. localCost
 * runs the same Jakarta Pusat to Bandung (Kota), 1500 gram check in three tests.
 */
package id.jl.android.ongkirresi;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test method calls startMain itself, because each runs on a fresh application.
 */
public class CostTest extends AppCase {

    /**
     * Sets the text directly, skipping typing and the dropdown, then clicks check even when a
     * field is blank, which the validation cases rely on.
     */
    private static void fill(View tab, String from, String to, String weight) {
        ((TextView) tab.findViewById(R.id.location_from)).setText(from);
        ((TextView) tab.findViewById(R.id.location_to)).setText(to);
        ((TextView) tab.findViewById(R.id.weight)).setText(weight);
        tab.findViewById(R.id.btn_check).performClick();
    }

    private static List<String> suggestions(View tab, int field) {
        // Lists the adapter's items in adapter order, each by its toString.
        ListAdapter adapter = ((AutoCompleteTextView) tab.findViewById(field)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    /** Each cost row as the user reads it: "COURIER / SERVICE | value". */
    private static List<String> rows(ListCost list) {
        ListView listView = list.findViewById(R.id.listViewLocalCost);
        List<String> rows = new ArrayList<>();
        // Starts past the header views, so with one header, adapter position 1 becomes the first
        // entry of the result.
        for (int i = listView.getHeaderViewsCount(); i < listView.getAdapter().getCount(); i++) {
            // Builds a fresh row with no recycled view, so rows outside the visible area can be
            // read too.
            View row = listView.getAdapter().getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.txtCourierCode)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtValue)).getText());
        }
        return rows;
    }

    private static String header(ListCost list) {
        // The header is the list's first laid-out child, which holds tvHeader.
        return ((TextView) ((ListView) list.findViewById(R.id.listViewLocalCost)).getChildAt(0)
                .findViewById(R.id.tvHeader)).getText().toString();
    }

    private static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text of the primary clip's first item, which is what a copy put there.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static ListCost localCost(MainActivity main) {
        // Tab 0 is LocalTab; opened waits for the started ListCost and builds it from that intent.
        fill(showTab(main, 0, LocalTab.class), "Jakarta Pusat", "Bandung (Kota)", "1500");
        return opened(main, ListCost.class);
    }

    @Test
    public void localCheckListsEveryCourierServicePrice() {
        MainActivity main = startMain();
        View tab = showTab(main, 0, LocalTab.class);
        // Both fields expect the same seven cities in this order.
        List<String> cities = List.of("Bandung", "Bandung (Kota)", "Bogor", "Jakarta Barat", "Jakarta Pusat", "Surabaya", "Yogyakarta");
        assertEquals(cities, suggestions(tab, R.id.location_from));
        assertEquals(cities, suggestions(tab, R.id.location_to));

        ListCost list = localCost(main);
        long dispatchers = volleyThreads();
        localCost(main);
        // A second identical check must not add Volley dispatcher threads, so both checks share
        // the threads already running.
        assertEquals(dispatchers, volleyThreads());
        assertEquals(main.getString(R.string.local), list.getSupportActionBar().getTitle());
        // The header upper-cases both names and appends the weight in grams, so "Jakarta Pusat"
        // becomes "JAKARTA PUSAT".
        assertEquals("JAKARTA PUSAT - BANDUNG (KOTA) / 1500 GRAM", header(list));
        // Rows are grouped by courier. The last two rows, TIKI / ONS and ESL / RDS, end at the
        // price with no " / ... day" part, and estimateIsLeftOffForEmptyAndZero checks those rows
        // when copied and shared.
        assertEquals(List.of(
                "JNE / OKE | Rp. 30.000 / 2-3 day",
                "JNE / REG | Rp. 36.000 / 1-2 day",
                "JNE / YES | Rp. 54.000 / 1 day",
                "POS / PAKET KILAT KHUSUS | Rp. 32.000 / 2-4 day",
                "TIKI / ECO | Rp. 28.000 / 4 day",
                "TIKI / ONS | Rp. 50.000",
                "ESL / RDS | Rp. 26.000"), rows(list));
    }

    @Test
    public void localCheckReportsBlankAndUnknownFieldsAndApiErrors() {
        MainActivity main = startMain();
        View tab = showTab(main, 0, LocalTab.class);
        // Each case is from, to, weight and the expected dialog text. Whitespace-only counts as
        // empty, and 0 grams is refused. In the Atlantis/Atlantis case only From is reported,
        // because From is checked before To.
        String[][] cases = {
                {" ", "Bogor", "1000", "From cannot be empty"},
                {"Bogor", "", "1000", "To cannot be empty"},
                {"Bogor", "Surabaya", " ", "Weight cannot be empty"},
                {"Atlantis", "Atlantis", "1000", "From is not a valid location"},
                {"Bogor", "Atlantis", "1000", "To is not a valid location"},
                {"Bogor", "Surabaya", "0", "Weight must be more than 0 grams"},
        };
        for (String[] c : cases) {
            fill(tab, c[0], c[1], c[2]);
            // Waits for this case's text, then dismisses the dialog so the next case reads a fresh
            // one.
            waitFor(() -> dialogText().equals(c[3]));
            waitForDialog().dismiss();
        }
    }

    @Test
    public void internationalCheckPricesInRupiahAndShowsApiErrors() {
        MainActivity main = startMain();
        View tab = showTab(main, 1, InternationalTab.class);
        // From offers only a subset of the local cities, without Bandung, Bogor or Yogyakarta; To
        // offers countries.
        assertEquals(List.of("Bandung (Kota)", "Jakarta Barat", "Jakarta Pusat", "Surabaya"), suggestions(tab, R.id.location_from));
        assertEquals(List.of("Australia", "Malaysia", "Singapore", "United States"), suggestions(tab, R.id.location_to));

        fill(tab, "Surabaya", "Singapore", "1200");
        ListCost list = opened(main, ListCost.class);
        assertEquals(main.getString(R.string.worldwide), list.getSupportActionBar().getTitle());
        assertEquals("SURABAYA - SINGAPORE / 1200 GRAM", header(list));
        // International prices are in rupiah with dots between thousands and carry no estimate.
        assertEquals(List.of(
                "POS / SURAT R LN | Rp. 387.500",
                "POS / EMS | Rp. 953.250",
                "TIKI / TIKI INTERNATIONAL | Rp. 565.750"), rows(list));

        // Bogor is a known city but not in the international From list, so the check ends in a
        // dialog.
        fill(tab, "Bogor", "Malaysia", "1000");
        waitFor(() -> dialogText().equals("Origin is not an international origin"));
        // The first ListCost intent was already taken by opened, so null here means this check
        // started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void costRowsCopyShareAndClose() {
        ListCost list = localCost(startMain());
        ListView listView = list.findViewById(R.id.listViewLocalCost);

        // Position 2 is the second cost row because position 0 is the header; a tap copies
        // "COURIER / SERVICE -- value" and shows a toast.
        listView.performItemClick(null, 2, 0);
        assertEquals("JNE / REG -- Rp. 36.000 / 1-2 day", clipboard(list));
        assertEquals(list.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());

        // Calls the long-click listener directly at position 1, the first row; it must start an
        // ACTION_SEND intent with the same " -- " text.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 0);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("JNE / OKE -- Rp. 30.000 / 2-3 day", share.getStringExtra(Intent.EXTRA_TEXT));

        // Home in the action bar must finish ListCost.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
    }

    @Test
    public void estimateIsLeftOffForEmptyAndZero() {
        ListCost list = localCost(startMain());
        ListView listView = list.findViewById(R.id.listViewLocalCost);
        // Positions 6 and 7 are TIKI / ONS and ESL / RDS; without an estimate, copied and shared
        // text also ends at the price.
        listView.performItemClick(null, 6, 0);
        assertEquals("TIKI / ONS -- Rp. 50.000", clipboard(list));
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 7, 0);
        assertEquals("ESL / RDS -- Rp. 26.000", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
