/*
 * Robolectric tests of the file viewer, which opens when a capture entry is clicked. viewer is the
 * ProxyOptions that getFileViewer returns. It holds one group, with the file's path and byte
 * length, and one child per line or hex row. The tests check the text view, the hex mode, the find
 * popup, and the toast shown when the file has vanished.
 */
package com.fenmenix.proxymon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileViewerTest extends AppTest {
    static final String FILE = "/d/h/18b_http_80_1234_h";
    ProxyOptions viewer;

    /**
     * Flat position 1 is the only entry under the expanded group. With gone set, the file is
     * deleted after it was listed but before the click.
     */
    void openEntry(boolean gone) throws Exception {
        start("stubs");
        capture(FILE, "GET / HTTP/1.1\r\nHost: h\r\n");
        openCaptures();
        waitFor(() -> activity.panel.hostEntries.size() == 1);
        viewer = activity.getFileViewer();
        ExpandableListView list = activity.panel.listView;
        list.expandGroup(0);
        if (gone) new java.io.File(activity.captureDir, FILE).delete();
        list.performItemClick(null, 1, 0);
    }

    String line(int child) {
        return (String) viewer.children.get(0).get(child).get("inf");
    }

    @Test
    public void entryClickShowsFileAndSearchEmptiesIt() throws Exception {
        openEntry(false);
        assertEquals(FILE, viewer.groups.get(0).get("inf"));
        // 16 bytes for "GET / HTTP/1.1\r\n" plus 9 for "Host: h\r\n" give 25. The lines are shown
        // without their line endings.
        assertEquals(25, viewer.groups.get(0).get("len"));
        assertEquals("Host: h", line(1));
        ExpandableListView list = activity.findViewById(R.id.viewer_list);
        ViewGroup row = (ViewGroup) list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        Spanned text = (Spanned) ((TextView) row.getChildAt(1)).getText();
        ForegroundColorSpan name = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // In a header line, the name up to and including the colon is coloured.
        assertEquals("Host:", text.subSequence(text.getSpanStart(name), text.getSpanEnd(name)).toString());
        click(R.id.options_button);
        assertTrue(viewer.groups.isEmpty());
    }

    @Test
    public void modePopupShowsHex() throws Exception {
        openEntry(false);
        click(R.id.viewer_mode);
        pick("# hex");
        assertEquals("# hex", ((TextView) activity.findViewById(R.id.viewer_mode)).getText().toString());
        assertEquals(2, viewer.children.get(0).size());
        // Hex rows hold 16 bytes, and pfx is the row's offset in hex, so the second row shows
        // "10". Non-printing bytes such as \r and \n appear as dots.
        assertEquals("10", viewer.children.get(0).get(1).get("pfx"));
        assertEquals("47 45 54 20 2f 20 48 54 54 50 2f 31 2e 31 0d 0a GET / HTTP/1.1..", line(0));
        // The 9 bytes of the short row take 27 characters. 21 spaces pad this to the 48 of a full
        // row, so the text column lines up.
        assertEquals("48 6f 73 74 3a 20 68 0d 0a " + " ".repeat(21) + "Host: h..", line(1));
    }

    @Test
    public void findPopupSelectsFirstLineHoldingText() throws Exception {
        openEntry(false);
        activity.searchHistory.add("h");
        activity.searchHistory.add("nowhere");
        click(R.id.viewer_find);
        pick("h");
        assertEquals(1, viewer.selectedChild);
        click(R.id.viewer_find);
        pick("nowhere");
        assertEquals(-1, viewer.selectedChild);
    }

    @Test
    public void goneFileGivesMessage() throws Exception {
        openEntry(true);
        assertTrue(viewer.groups.isEmpty());
        assertEquals(activity.getString(R.string.folder_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
