/*
 * Main activity holding the state shared by the console page (ProxyController), the capture page
 * (ProxyPanel) and the file viewer (ProxyOptions), each built in onCreate with a reference back
 * here. It launches the server binary from the native library folder as a child process and writes
 * commands to its stdin. A ServerReader thread reads the process's merged output. Log lines from
 * any thread go through addLogLine, which posts them to the UI thread. The flipper and the menu
 * button act on whichever page is showing.
 */
package com.fenmenix.proxymon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen: the console page (0) and the capture page (1), joined to the server process
 * that it starts.
 */
public final class ProxyActivity extends Activity implements View.OnClickListener {
	// fields
	static int apiLevel = Build.VERSION.SDK_INT;
	/**
	 * Log restored from saved state. ProxyController copies it when it is built, so the restore in
	 * onCreate must come first.
	 */
	ArrayList<CharSequence> loadedItems = new ArrayList<CharSequence>();
	ArrayList<CharSequence> searchHistory = new ArrayList<CharSequence>();
	boolean searchBarVisible = true;
	String pathText = "/";
	int currentPage = 0;
	/**
	 * The address the proxy listens on while its process runs; null before and after.
	 */
	volatile InetSocketAddress connection = null;
	int sslOn = 0;
	int interceptCa = 0;
	/**
	 * 0 or 1; saveCapture sets it and sends it to the server as savex.
	 */
	int saveExtra = 0;
	int saveExtraSize = 0;
	int timeout = 30;
	int maxLength = 0x10000;
	int scanValue = 3;
	boolean scanEnabled = true;
	boolean showPrefix = true;
	boolean splitLongLines = true;
	/**
	 * MenuAdapter reads this to highlight the save-captures row.
	 */
	boolean saveCaptureEnabled = false;
	/**
	 * External files folder: the server is started on it, and logs, ca.crt and viewed files are
	 * read or written there.
	 */
	File captureDir = null;
	/**
	 * Server executable, looked up by name inside the app's native library folder.
	 */
	File serverBinary = null;
	/**
	 * Sent commands as "<status> <command>", newest first.
	 */
	List<String> completions = new ArrayList<String>();
	/**
	 * Status shown on the shell button; it also prefixes every stored completion.
	 */
	String completionPrefix = "# cmd";
	ProxyController controller = null;
	ProxyPanel panel = null;
	private ProxyOptions fileViewer = null;
	private ViewFlipper pages = null;
	/**
	 * Child process; it stays null until startConnection succeeds. ServerReader clears connection
	 * when output ends, but it does not clear this field.
	 */
	Process server = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (savedInstanceState != null && savedInstanceState.containsKey("lines")) {
			this.loadedItems = savedInstanceState.getCharSequenceArrayList("lines");
		}
		this.captureDir = getExternalFilesDir(null);
		this.serverBinary = new File(getApplicationInfo().nativeLibraryDir, getString(R.string.server_binary_name));
		this.pages = (ViewFlipper) findViewById(R.id.pages);
		findViewById(R.id.menu_button).setOnClickListener(this);
		// The controller copies loadedItems, so it must be built after the restore above and
		// before the panel and viewer.
		this.controller = new ProxyController(this);
		this.panel = new ProxyPanel(this);
		this.fileViewer = new ProxyOptions(this);
		// currentPage is not stored in the bundle, so a recreated activity always opens on page 0.
		this.pages.setDisplayedChild(this.currentPage);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the controller's live list, not loadedItems, so lines added since launch survive
		// recreation.
		outState.putCharSequenceArrayList("lines", this.controller.lines);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A return to the app counts as a device change.
		this.panel.updatePanelState(this.currentPage == 1, true);
	}

	@Override
	public void onBackPressed() {
		// When goHome returns false, Back falls through to the normal behaviour and finishes the
		// activity.
		if (!this.panel.goHome()) {
			super.onBackPressed();
		}
	}

	@Override
	public final void onClick(final View clicked) {
		switch (clicked.getId()) {
			case R.id.toggle_service_button: {
				// 1 - currentPage flips between 0 and 1. The flipper and updatePanelState both get
				// the new value, with false as the device-change flag.
				this.pages.setDisplayedChild(this.currentPage = 1 - this.currentPage);
				this.panel.updatePanelState(this.currentPage == 1, false);
				break;
			}
			case R.id.menu_button: {
				// A fresh ListView each time; the page that is showing fills it with its own items
				// and click handler.
				final ListView menuList = new ListView(this);
				if (this.currentPage == 1) {
					this.panel.setupMenu(menuList);
				}
				else {
					this.controller.setupMenu(menuList);
				}
				new AlertDialog.Builder(this, R.style.list_dialog).setView(menuList).show();
				break;
			}
		}
	}

	/**
	 * 1 starts the server, 2 reloads the capture list.
	 */
	public final boolean runAction(final int action) {
		// Action 1 names the reader thread data. Any value other than 1 or 2 does nothing and
		// returns false.
		return (action == 1 ? startConnection("data") : action == 2 ? this.panel.search(this.panel.findPrefix) : false);
	}

	/**
	 * Starts the server on the capture folder, through su when the status is "# su". A thread named
	 * name hands its lines to the log and the capture page.
	 */
	public final boolean startConnection(final String name) {
		try {
			// Under su, the binary and folder are joined into one shell string for su -c;
			// otherwise they are separate arguments. redirectErrorStream merges stderr into the
			// stream ServerReader reads.
			this.server = (this.completionPrefix.equals("# su") ?
				new ProcessBuilder("su", "-c", this.serverBinary.getPath() + " " + this.captureDir.getPath())
				:
				new ProcessBuilder(this.serverBinary.getPath(), this.captureDir.getPath())).redirectErrorStream(true).start();
			// Set only after start succeeds. If the port resource is not a number, parseInt throws
			// into the catch below.
			this.connection = new InetSocketAddress(getString(R.string.proxy_address), Integer.parseInt(getString(R.string.proxy_port)));
			new Thread(new ServerReader(this, this.server), name).start();
			return true;
		}
		catch (Exception e) {
			// The failure is logged, not shown as a toast, and the method returns false.
			addLogLine("# error " + e.getMessage(), false);
			return false;
		}
	}

	public final boolean sendCommand(final String line) {
		// With no process started, the command is dropped and false is returned; a failed write
		// also returns false.
		if (this.server == null) {
			return false;
		}
		try {
			// Each command is one newline-ended line. flush pushes it through the buffered stdin
			// right away.
			this.server.getOutputStream().write((line + "\n").getBytes());
			this.server.getOutputStream().flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * A highlighted line is one of the app's own notes.
	 */
	public final void addLogLine(final CharSequence line, final boolean highlight) {
		// runOnUiThread runs the add at once on the UI thread and posts it from other threads,
		// such as ServerReader's.
		runOnUiThread(new LogLineRunnable(this.controller, highlight ? colorize(new Object[] {line, 0xff80c0ff}) : line));
	}

	public final boolean showMessage(final CharSequence text, final int resId) {
		// A null text falls back to the string resource. The method always returns true, so
		// callers can return its result as their own.
		Toast.makeText(this, text == null ? getString(resId) : text, Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Joins the CharSequence parts; an Integer part colours the part just before it.
	 */
	public final SpannableStringBuilder colorize(final Object[] parts) {
		final SpannableStringBuilder text = new SpannableStringBuilder();
		// start marks where the last text part began, so a colour covers only that part. For
		// example, parts "a", "bc" and then an Integer colour indexes 1 to 3. An Integer given
		// first colours the empty range 0 to 0.
		int start = 0;
		for (final Object part : parts) {
			if (part instanceof Integer) {
				text.setSpan(new ForegroundColorSpan((Integer) part), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else {
				start = text.length();
				text.append((CharSequence) part);
			}
		}
		return text;
	}

	public final boolean showPopup(final View anchor, final List<? extends CharSequence> items, final View.OnClickListener listener) {
		final ListPopupWindow popup = new ListPopupWindow(this);
		popup.setAnchorView(anchor);
		// The items are copied, so later changes to the caller's list do not reach an open popup.
		popup.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.list_option, new ArrayList<CharSequence>(items)));
		popup.setOnItemClickListener(new PopupClickListener(popup, listener));
		popup.show();
		return true;
	}

	public final ProxyOptions getFileViewer() {
		return this.fileViewer;
	}

	public final ClipboardManager getClipboardManager() {
		return (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	}

	public final InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
}
