/*
 * Reads a file from the capture folder and shows it in viewer_list as one expandable group whose
 * children are numbered lines or hex dump rows. groups and children are the same lists handed to
 * ProxyLogAdapter, so load clears and refills them in place and then notifies the adapter. The
 * mode popup switches layout by reloading the current path. The find popup searches the loaded
 * rows. selectedGroup and selectedChild mark one row, with -1 meaning none.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * File viewer below the capture list: one group for the loaded file, one child per line ("# text")
 * or per 16 bytes ("# hex").
 */
final class ProxyOptions implements View.OnClickListener, ExpandableListView.OnChildClickListener
{
    ProxyActivity activity;
    /**
     * Each row map holds pfx (line number or hex offset) and inf (content); the group map also
     * holds utc and len.
     */
    ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
    ArrayList<ArrayList<HashMap<String, Object>>> children = new ArrayList<ArrayList<HashMap<String, Object>>>();
    int selectedGroup = -1;
    int selectedChild = -1;
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS, dd/MM/yy", Locale.US);
    /**
     * Path of the loaded file relative to captureDir; - means nothing is loaded.
     */
    private String path = "-";
    private String mode = "# text";
    private PlaceholderList modes;
    private ExpandableListView listView;
    private ProxyLogAdapter adapter;
    private TextView modeView;

    ProxyOptions(ProxyActivity activity)
    {
        this.activity = activity;
        this.modes = new PlaceholderList(this);
        this.modes.add("# hex");
        this.listView = (ExpandableListView)activity.findViewById(R.id.viewer_list);
        this.adapter = new ProxyLogAdapter(this, activity, groups, R.layout.group_row,
                new String[0], new int[0], children, R.layout.child_row, new String[0], new int[0]);
        this.listView.setAdapter(adapter);
        this.listView.setOnChildClickListener(this);
        this.modeView = (TextView)activity.findViewById(R.id.viewer_mode);
        this.modeView.setOnClickListener(this);
        activity.findViewById(R.id.viewer_find).setOnClickListener(this);
    }

    private static HashMap<String, Object> row(String pfx, String inf)
    {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("pfx", pfx);
        row.put("inf", inf);
        return row;
    }

    /**
     * 16 bytes from offset as "xx " (48 characters, padded on a short row), then their printable
     * characters.
     */
    private static String hexRow(byte[] data, int offset)
    {
        StringBuilder hex = new StringBuilder(), text = new StringBuilder();
        for (int i = offset; i < offset + 16; i++)
        {
            // Short rows pad with three spaces per missing byte, so the text column lines up. For
            // example, 3 bytes left give 9 hex characters and 39 spaces.
            hex.append(i < data.length ? String.format("%02x ", data[i] & 0xff) : "   ");
            if (i < data.length)
                text.append(data[i] >= 0x20 && data[i] < 0x7f ? (char)data[i] : '.');
        }
        return hex.append(text).toString();
    }

    /**
     * "-" empties the viewer. A path under the capture folder is shown in the current mode.
     */
    boolean load(String path)
    {
        this.path = path;
        groups.clear();
        children.clear();
        // Cleared because row indexes from the previous file no longer apply.
        selectedGroup = selectedChild = -1;
        byte[] data = null;
        File file = new File(activity.captureDir, path);
        try
        {
            // For - nothing is read and data stays null, so the viewer is left empty.
            data = path.equals("-") ? null : Files.readAllBytes(file.toPath());
        }
        catch (IOException e)
        {
            // A read failure also leaves data null: the viewer stays empty and load returns false.
            activity.showMessage(null, R.string.folder_unavailable);
        }
        if (data != null)
        {
            HashMap<String, Object> group = row(null, path);
            // lastModified is stored as a hex string of milliseconds; File gives 0 when the time
            // is unavailable.
            group.put("utc", Long.toHexString(file.lastModified()));
            group.put("len", Integer.valueOf(data.length));
            ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
            if (mode.equals("# hex"))
                for (int offset = 0; offset < data.length; offset += 16)
                    rows.add(row(Integer.toHexString(offset), hexRow(data, offset)));
            else
            {
                // Decoded as UTF-8 and split on LF or CRLF. split drops trailing empty strings, so
                // a final newline adds no empty row, while an empty file still gives one empty row
                // 1.
                String[] text = new String(data, StandardCharsets.UTF_8).split("\r?\n");
                for (int i = 0; i < text.length; i++)
                    rows.add(row(String.valueOf(i + 1), text[i]));
            }
            groups.add(group);
            children.add(rows);
        }
        adapter.notifyDataSetChanged();
        if (data != null)
            listView.expandGroup(0);
        // True when a file loaded, or when the viewer was cleared on purpose with -.
        return data != null || path.equals("-");
    }

    void setMode(String mode)
    {
        this.mode = mode;
        modeView.setText(mode);
        // The file is read again from disk so the new mode takes effect.
        load(path);
    }

    /**
     * Selects the first line holding text; no such line clears the selection.
     */
    void findText(String text)
    {
        selectedGroup = selectedChild = -1;
        // Only group 0 is searched, since load makes at most one group; an empty viewer finds
        // nothing.
        for (int i = 0; !children.isEmpty() && i < children.get(0).size(); i++)
        {
            // A case-sensitive substring match on the row content; in hex mode this includes the
            // hex digits as well as the character column.
            if (((String)children.get(0).get(i).get("inf")).contains(text))
            {
                selectedGroup = 0;
                selectedChild = i;
                listView.setSelectedChild(0, i, true);
                break;
            }
        }
        // Redraws the rows so the new selection, or its removal when nothing matched, is shown.
        listView.invalidateViews();
    }

    @Override
    public final void onClick(View v)
    {
        // Any other click comes from viewer_find, which offers past searches.
        if (v == modeView)
            activity.showPopup(v, modes, new FirstActionClickListener(this));
        else
            activity.showPopup(v, activity.searchHistory, new SecondActionClickListener(this));
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        selectedGroup = groupPosition;
        selectedChild = childPosition;
        // Returning true marks the click as handled.
        listView.invalidateViews();
        return true;
    }
}
