/*
 * Runs the console page: it keeps the log shown in log_list, sends what is typed in command_field
 * to the server through the activity, and offers popups of presets and past commands. The lines
 * list is owned here and changed on the UI thread. The activity's completions and completionPrefix
 * are shared with the popups. The menu calls the save, capture and certificate methods, which
 * report through activity.showMessage and return its true.
 */
package com.fenmenix.proxymon;

import android.content.ClipData;
import android.content.Intent;
import android.provider.Settings;
import android.security.KeyChain;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Console page: the server's log and a command line.
 */
final class ProxyController implements View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener {
    // fields
    ProxyActivity activity = null;
    /**
     * Live log; the activity saves this list on recreation, and logAdapter shows it.
     */
    final ArrayList<CharSequence> lines;
    /**
     * Index of the last copied line; -1 means none.
     */
    int selectedPosition = -1;
    SelectionAdapter logAdapter = null;
    ListView logList = null;
    /**
     * True while the last row is visible; onScroll keeps it current.
     */
    boolean atBottom = true;
    private EditText commandField = null;
    private TextView shellButton = null;

    // constructors
    ProxyController(final ProxyActivity activity) {
        this.activity = activity;
        // Copied so this list is not the same object as the activity's loadedItems.
        this.lines = new ArrayList<CharSequence>(activity.loadedItems);
        this.logAdapter = new SelectionAdapter(this, activity, R.layout.list_cmd, this.lines);
        this.logList = (ListView) activity.findViewById(R.id.log_list);
        this.logList.setAdapter(this.logAdapter);
        this.logList.setOnItemLongClickListener(new ItemLongClickListener(this));
        this.logList.setOnScrollListener(this);
        this.commandField = (EditText) activity.findViewById(R.id.command_field);
        this.commandField.setOnKeyListener(this);
        this.shellButton = (TextView) activity.findViewById(R.id.shell_button);
        this.shellButton.setOnClickListener(this);
        activity.findViewById(R.id.history_button).setOnClickListener(this);
        // Shows the prefix kept on the activity, which starts as # cmd.
        setStatus(activity.completionPrefix);
    }

    /**
     * The status picks how the server starts (directly or through su) and which commands the
     * suggestions offer.
     */
    final boolean setStatus(final String text) {
        // The assignment happens inside the call, so the shared field and the button text always
        // change together.
        this.shellButton.setText(activity.completionPrefix = text);
        return true;
    }

    final boolean setCommandText(final String text) {
        this.commandField.setText(text);
        // Puts the cursor at the end, so typing continues after the inserted text.
        this.commandField.setSelection(text.length());
        return true;
    }

    final boolean copyLogLine(final int position) {
        // position must be a valid index into lines, or get throws.
        activity.getClipboardManager().setPrimaryClip(ClipData.newPlainText(null, this.lines.get(position)));
        this.selectedPosition = position;
        // Redraws the list so the new selectedPosition is shown.
        this.logAdapter.notifyDataSetChanged();
        return activity.showMessage(null, R.string.copy_performed);
    }

    /**
     * The item order must match the positions in MenuItemClickListener and MenuAdapter.
     */
    final boolean setupMenu(final ListView menuList) {
        // Position 2 is save_captures, the row MenuAdapter highlights.
        menuList.setAdapter(new MenuAdapter(this, activity, R.layout.list_option, new String[] {
            activity.getString(R.string.clear_log),
            activity.getString(R.string.save_log),
            activity.getString(R.string.save_captures),
            activity.getString(R.string.create_ca_certificate),
            activity.getString(R.string.install_ca_certificate),
            activity.getString(R.string.delete_ca_certificate),
            activity.getString(R.string.open_security_settings)
        }));
        menuList.setOnItemClickListener(new MenuItemClickListener(this, menuList));
        return true;
    }

    final boolean clearLog() {
        this.lines.clear();
        // Reset as well, because an old index would point past the end of the emptied list.
        this.selectedPosition = -1;
        this.logAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Writes the log to the capture folder; a null name is made from the time.
     */
    final boolean saveLogs(final String name) {
        // A null name gives log_yyyyMMdd_HHmmss.txt with Locale.US digits. Two saves in the same
        // second write the same file, and FileWriter overwrites it.
        final File file = new File(activity.captureDir, name != null ? name : "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            for (final CharSequence line : this.lines) {
                // String concatenation drops any colour spans, so only the text is saved.
                writer.write(line + "\n");
            }
        }
        catch (IOException e) {
            // Any IOException, including a missing folder, shows the folder_unavailable message.
            return activity.showMessage(null, R.string.folder_unavailable);
        }
        // On success the message text is the file's path, so resId 0 is never looked up.
        return activity.showMessage(file.getPath(), 0);
    }

    /**
     * The value is also what is resent after "# server :".
     */
    final boolean saveCapture(final boolean on) {
        // Stored before sending, so the setting is kept even when no server runs and sendCommand
        // returns false.
        activity.saveExtra = on ? 1 : 0;
        return activity.sendCommand("savex " + activity.saveExtra);
    }

    final boolean runCertCommand(final boolean make) {
        // Returns false when no server process exists.
        return activity.sendCommand(make ? "cert 1" : "cert 0");
    }

    /**
     * true opens the certificate installer with the capture folder's ca.crt; false opens the
     * security settings, where installed certificates are removed.
     */
    final boolean installCert(final boolean install) {
        if (!install) {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            return true;
        }
        try {
            // ca.crt is read from the capture folder as raw bytes and handed to the system
            // installer; a missing file lands in the catch.
            activity.startActivity(KeyChain.createInstallIntent().putExtra(KeyChain.EXTRA_CERTIFICATE, Files.readAllBytes(new File(activity.captureDir, "ca.crt").toPath())));
            return true;
        }
        catch (IOException e) {
            return activity.showMessage(null, R.string.folder_unavailable);
        }
    }

    @Override
    final public void onClick(final View view) {
        // Any other view is the history button, the only other view this listener is set on.
        if (view.getId() == R.id.shell_button) {
            activity.showPopup(view, new CommandPresets(this), new CommandClickListener(this));
        }
        else {
            activity.showPopup(view, new PrefixSuggestions(this), new PathClickListener(this));
        }
    }

    /**
     * Enter on key-up sends the command, logs it and stores it at the head of completions.
     */
    @Override
    final public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        // One Enter press sends both a down and an up event. Acting only on up sends each command
        // once. Returning false lets other keys reach the field.
        if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        final String text = this.commandField.getText().toString();
        // Sent even when empty; with no server the command is only logged.
        activity.sendCommand(text);
        activity.addLogLine(text, false);
        // Removing before adding keeps a single copy at the front. For example, sending ls twice
        // under # cmd leaves one "# cmd ls" at index 0.
        activity.completions.remove(activity.completionPrefix + " " + text);
        activity.completions.add(0, activity.completionPrefix + " " + text);
        this.commandField.setText("");
        return true;
    }

    @Override
    final public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    final public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // For example, with 40 rows and 10 visible from row 30, 30 + 10 >= 40 gives true.
        // Scrolling up to start at row 29 gives false.
        this.atBottom = firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
