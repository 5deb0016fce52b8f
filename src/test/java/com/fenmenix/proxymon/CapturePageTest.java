/*
 * Robolectric tests of the capture page. Each test starts the app, writes capture files through
 * the AppTest helpers and opens the capture list. It then drives the list view, the filter field,
 * the buttons and the menus. Because the listing fills in over time, tests poll with waitFor until
 * the panel's hostGroups and hostEntries reach the expected shape, and only then assert. The
 * helpers below read host names and entry counts from the panel, and turn group and child indexes
 * into the flat row positions the list view clicks on.
 */
package com.fenmenix.proxymon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CapturePageTest extends AppTest {
    /**
     * Capture paths take the form /folder/host/file. GET and POST share folder d and host h, and
     * OTHER sits under e/k. At the root, folders become groups: d holds two entries and e holds
     * one.
     */
    static final String GET = "/d/h/18b_http_80_1234_h", POST = "/d/h/18c_http_80_1235_h", OTHER = "/e/k/18d_https_443_1236_k";

    void startWithCaptures() throws Exception {
        start("stubs");
        capture(GET, "GET / HTTP/1.1\r\nHost: h\r\n");
        capture(POST, "POST / HTTP/1.1\r\n");
        capture(OTHER, "CONNECT k:443");
        // This path lies directly in the capture folder rather than under folder/host, so the
        // tests expect it never to be listed. That is why the wait counts two groups, d and e, and
        // why x.txt survives delete-all in menuDeletesSelectedEntryThenAllAfterConfirm.
        capture("/x.txt", "plain");
        openCaptures();
        // Both sizes are checked together because the groups can appear before all of their
        // entries. An assertion made right after openCaptures could see a partial list.
        waitFor(() -> activity.panel.hostGroups.size() == 2 && activity.panel.hostEntries.get(0).size() == 2);
    }

    String host(int group) {
        return activity.panel.hostGroups.get(group).get("host");
    }

    /**
     * Sums the children of every group. At the root with the sample captures this is 3: GET and
     * POST under d, and OTHER under e.
     */
    int entries() {
        return activity.panel.hostEntries.stream().mapToInt(e -> e.size()).sum();
    }

    void clickGroup(int group) {
        ExpandableListView list = activity.panel.listView;
        // Packing the group index and converting it gives the row the group actually occupies.
        // That row shifts once any group above it is expanded, so the raw group index cannot be
        // clicked directly.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(null, flat, 0);
    }

    void clickEntry(int group, int child) {
        ExpandableListView list = activity.panel.listView;
        // The group is expanded first so that the child has a row in the flat list to click.
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    void filter(String text) {
        ((EditText) activity.findViewById(R.id.filter_field)).setText(text);
    }

    @Test
    public void listsFoldersThenHostsAndGoesBack() throws Exception {
        startWithCaptures();
        // Each setting the app sends at startup is expected back in the log as "# name value".
        assertTrue(logHas("# sslon 0") && logHas("# intca 0") && logHas("# savex 0") && logHas("# savexs 0") && logHas("# timeo 30"));
        assertEquals("d", host(0));
        assertEquals("e", host(1));
        // Clicking folder e descends into /e/. There the list regroups by host, so the single
        // group is k, holding only the OTHER entry, and the back button is labelled with the
        // folder name.
        clickGroup(1);
        assertEquals("/e/", activity.panel.currentPath);
        waitFor(() -> entries() == 1);
        assertEquals("k", host(0));
        assertEquals("e", ((TextView) activity.findViewById(R.id.back_button)).getText().toString());
        activity.onBackPressed();
        // Going back restores the root view, where all three entries appear again.
        waitFor(() -> entries() == 3);
        assertEquals("/", activity.panel.currentPath);
    }

    @Test
    public void scanAddsNewCapturesThatMatchTheFilter() throws Exception {
        startWithCaptures();
        // Only the GET capture's content begins with "GET", so after the options button applies
        // the filter just one entry remains.
        filter("GET");
        click(R.id.options_button);
        waitFor(() -> entries() == 1);
        // Of the two captures written later, only the one whose text starts with "GET" is expected
        // to join the list.
        capture("/d/h/18e_http_80_1_h", "POST /new");
        capture("/d/h/18f_http_80_2_h", "GET /new");
        waitFor(() -> entries() == 2);
        activity.sendCommand("timeo 7");
        waitFor(() -> logHas("# timeo 7"));
        assertEquals(2, entries());
        // The new file name 18f sorts after 18b, so it becomes child 1 of group d.
        assertEquals("/d/h/18f_http_80_2_h", activity.panel.hostEntries.get(0).get(1).get("path"));
    }

    @Test
    public void filterListsMatchingCapturesAndHistoryRefillsIt() throws Exception {
        startWithCaptures();
        filter("POST");
        View field = activity.findViewById(R.id.filter_field);
        // Pressing Enter in the field applies the filter. Clearing the field and then picking
        // "POST" from the filter button's popup shows that this press also stored the text in the
        // history.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> entries() == 1);
        assertEquals(POST, activity.panel.hostEntries.get(0).get(0).get("path"));
        filter("");
        click(R.id.filter_button);
        pick("POST");
        assertEquals("POST", ((EditText) field).getText().toString());
    }

    @Test
    public void expandAllAndCollapseAll() throws Exception {
        startWithCaptures();
        TextView mode = activity.findViewById(R.id.mode_button);
        // Each click toggles between expanding and collapsing every group, and the button label
        // changes to name the opposite action.
        click(R.id.mode_button);
        assertTrue(activity.panel.listView.isGroupExpanded(0) && activity.panel.listView.isGroupExpanded(1));
        assertEquals(activity.getString(R.string.collapse_all), mode.getText().toString());
        click(R.id.mode_button);
        assertFalse(activity.panel.listView.isGroupExpanded(0) || activity.panel.listView.isGroupExpanded(1));
        assertEquals(activity.getString(R.string.expand_all), mode.getText().toString());
    }

    @Test
    public void longPressCopiesEntryOrFolder() throws Exception {
        startWithCaptures();
        ExpandableListView list = activity.panel.listView;
        list.expandGroup(0);
        // With group 0 expanded, flat position 1 is its first child, the GET entry. The copied
        // text joins its type, host and port fields, and the same text is logged.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertEquals("http, h, 80 - 1234", activity.getClipboardManager().getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(logHas("http, h, 80 - 1234"));
        assertEquals(activity.getString(R.string.copy_performed), ShadowToast.getTextOfLatestToast());
        // Position 3 counts group d (0), its two children (1 and 2) and then group e (3). A long
        // press on a group row copies the folder name.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        assertEquals("e", activity.getClipboardManager().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void menuDeletesSelectedEntryThenAllAfterConfirm() throws Exception {
        startWithCaptures();
        // Child 1 of group d is the POST capture, because 18c sorts after 18b. menu(0) deletes
        // only this selected entry, once the dialog is confirmed.
        clickEntry(0, 1);
        menu(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> entries() == 2);
        assertFalse(new File(activity.captureDir, POST).exists());
        assertTrue(new File(activity.captureDir, GET).exists());
        // menu(1) deletes every listed capture. x.txt was never listed, so it stays on disk.
        menu(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> entries() == 0 && !new File(activity.captureDir, GET).exists());
        assertTrue(new File(activity.captureDir, "x.txt").exists());
    }

    @Test
    public void menuSwitchesSettingsAndHighlightsThem() throws Exception {
        openCaptures();
        // Each menu row switches one setting on. The test waits for the matching echo and expects
        // the row to be highlighted with a GradientDrawable background.
        int[] rows = {2, 3, 4, 8};
        String[] echoes = {"# sslon 1", "# intca 1", "# maxlen 4096 /127.0.0.1 8080", "# savexs 1"};
        for (int i = 0; i < rows.length; i++) {
            View row = menu(rows[i]).getAdapter().getView(rows[i], null, null);
            String echo = echoes[i];
            waitFor(() -> logHas(echo));
            assertTrue(row.getBackground() instanceof GradientDrawable);
        }
        // menu(9) hides the filter bar.
        menu(9);
        assertEquals(View.GONE, activity.panel.getFilterBar().getVisibility());
        activity.server.destroy();
        waitFor(() -> activity.connection == null);
        // After the server is destroyed and the connection has dropped, menu(5) starts it again,
        // so the "# proxymon" banner appears twice. maxLength still holds the 4096 set from row 4.
        menu(5);
        waitFor(() -> activity.controller.lines.stream().filter(l -> l.toString().startsWith("# proxymon")).count() == 2);
        assertEquals(4096, activity.maxLength);
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        start("stubs");
        // Scanning is turned off so that the capture written after opening can reach the list only
        // through the refresh.
        activity.scanEnabled = false;
        openCaptures();
        capture(GET, "GET");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.panel.listView.getParent();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection. SwipeRefreshLayout offers no public call that fires the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> entries() == 1);
        // Once reloading ends, the spinner must be off.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void titlePopupShowsChosenPath() throws Exception {
        startWithCaptures();
        click(R.id.current_path);
        pick("/e/");
        assertEquals("/e/", ((TextView) activity.findViewById(R.id.current_path)).getText().toString());
    }

    @Test
    public void insertionKeepsSelectionOnItsRow() throws Exception {
        start("stubs");
        ProxyPanel panel = activity.panel;
        // "# find" lines are handed straight to ServerMessageHandler. Both of these land in folder
        // m, which becomes group 0 with children 2 and 3.
        new ServerMessageHandler(panel, "# find /m/h/2_t_1_2_h 5").run();
        new ServerMessageHandler(panel, "# find /m/h/3_t_1_2_h 5").run();
        panel.selectedGroup = 0;
        panel.selectedChild = 1;
        // After the selection is set to /m/h/3, the /m/h/1 line inserts a child before it and
        // /a/h/1 inserts group a before m. For the selection to stay on its row it must move to
        // group 1, child 2; /z/h/1 adds a group after m and leaves it unchanged.
        new ServerMessageHandler(panel, "# find /m/h/1_t_1_2_h 5").run();
        new ServerMessageHandler(panel, "# find /a/h/1_t_1_2_h 5").run();
        new ServerMessageHandler(panel, "# find /z/h/1_t_1_2_h 5").run();
        assertEquals("/m/h/3_t_1_2_h", panel.hostEntries.get(panel.selectedGroup).get(panel.selectedChild).get("path"));
        // A "# scan" line for a path already listed updates that entry's len in place rather than
        // adding a fourth child.
        new ServerMessageHandler(panel, "# scan /m/h/3_t_1_2_h 9").run();
        assertEquals(9L, panel.hostEntries.get(1).get(2).get("len"));
        assertEquals(3, panel.hostEntries.get(1).size());
    }

    @Test
    public void entryRecordSplitsFileName() {
        // The first array is the split "# find path len" line and the second is the split file
        // name. Hex 1f gives utc 31, "80" and "99" are joined into "80 - 99", and the last field
        // is the host.
        EntryRecord full = new EntryRecord(null, "# find /d/h/1f_http_80_99_host 12".split(" "), "1f_http_80_99_host".split("_"));
        assertEquals(31L, full.get("utc"));
        assertEquals("http", full.get("type"));
        assertEquals("80 - 99", full.get("port"));
        assertEquals("host", full.get("host"));
        assertEquals(12L, full.get("len"));
        // A file name with one field takes it as the type and leaves utc and port null. A length
        // that is not a number, such as "x", gives 0.
        EntryRecord bare = new EntryRecord(null, "# find /d/h/name x".split(" "), new String[] {"name"});
        assertEquals("name", bare.get("type"));
        assertNull(bare.get("utc"));
        assertNull(bare.get("port"));
        assertEquals(0L, bare.get("len"));
    }
}
