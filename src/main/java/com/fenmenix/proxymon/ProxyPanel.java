/*
 * Drives the capture browser screen: a two-level list of host groups and their captured files
 * under currentPath, a filter field with search history, an options menu and navigation buttons. A
 * search clears both lists and sends a find command. The results arrive later as server lines
 * through handleServerLine, and ServerMessageHandler refills the lists on the UI thread.
 * hostEntries at index i holds the child rows of group i, and selectedGroup and selectedChild
 * index into both lists. Each setting change is stored on the activity and also sent to the server
 * as a command.
 */
package com.fenmenix.proxymon;

import android.app.AlertDialog;
import android.content.ClipData;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class ProxyPanel implements View.OnClickListener, View.OnKeyListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	ProxyActivity activity = null;
	private TextView backButton = null;
	private TextView modeButton = null;
	private TextView toggleButton = null;
	ExpandableListView listView = null;
	private TextView pathView = null;
	private EditText inputField = null;

	/**
	 * Stays true until the capture screen is first shown, when updatePanelState runs action 1. It
	 * starts false when the activity already has loaded items.
	 */
	private boolean initPending = true;
	/**
	 * The filter of the last search, reused when the folder changes or the list is cleared.
	 */
	String findPrefix = "";
	/**
	 * "/" is the root, which lists hosts. Inside a host it has the form "/host/", as HostEntry
	 * builds it.
	 */
	String currentPath = "/";
	/**
	 * Fixed to Locale.US so the formatted text does not depend on the device locale.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS, dd/MM/yy", Locale.US);
	SimpleExpandableListAdapter listAdapter = null;
	/**
	 * Group row maps, kept sorted by "host" so ServerMessageHandler can binary-search them.
	 */
	ArrayList<HashMap<CharSequence, String>> hostGroups = new ArrayList<HashMap<CharSequence,String>>();
	/**
	 * Child rows for each group, parallel to hostGroups and sorted by "path".
	 */
	ArrayList<ArrayList<HashMap<CharSequence, Object>>> hostEntries = new ArrayList<ArrayList<HashMap<CharSequence,Object>>>();
	/**
	 * -1 when no group is selected.
	 */
	int selectedGroup = -1;
	/**
	 * -1 when no child is selected; with a valid selectedGroup, this means the group row itself is
	 * selected.
	 */
	int selectedChild = -1;

	/**
	 * Finds the screen's views and attaches listeners. The service toggle reports to the activity
	 * and every other control reports to this panel.
	 */
	public ProxyPanel(final ProxyActivity activity) {
		this.activity = activity;
		initPending = this.activity.loadedItems.isEmpty();
		this.backButton = (TextView) this.activity.findViewById(R.id.back_button);
		this.backButton.setOnClickListener(this);
		this.modeButton = (TextView) this.activity.findViewById(R.id.mode_button);
		this.modeButton.setOnClickListener(this);
		this.toggleButton = (TextView) this.activity.findViewById(R.id.toggle_service_button);
		this.toggleButton.setOnClickListener(this.activity);
		this.pathView = (TextView) this.activity.findViewById(R.id.current_path);
		this.pathView.setOnClickListener(this);
		this.inputField = (EditText) this.activity.findViewById(R.id.filter_field);
		this.inputField.setOnKeyListener(this);
		((TextView) this.activity.findViewById(R.id.filter_button)).setOnClickListener(this);
		((TextView) this.activity.findViewById(R.id.options_button)).setOnClickListener(this);
		this.listView = (ExpandableListView) this.activity.findViewById(R.id.capture_list);
		this.listView.setEnabled(true);
		this.listView.setOnGroupClickListener(this);
		this.listView.setOnChildClickListener(this);
		this.listView.setOnItemLongClickListener(new ExpandableLongClickListener(this));
		// Gives the group indicator zero width.
		this.listView.setIndicatorBounds(0, 0);
		this.listView.setIndicatorBoundsRelative(0, 0);
		// The adapter holds the live hostGroups and hostEntries lists, so later changes to them
		// only need notifyDataSetChanged.
		this.listAdapter = new CaptureExpandableAdapter(this,
			this.activity,
			this.hostGroups,
			R.layout.list_host,
			new String[0],
			new int[0],
			this.hostEntries,
			R.layout.list_file,
			new String[0],
			new int[0]);
		this.listView.setAdapter(this.listAdapter);
		((SwipeRefreshLayout) this.listView.getParent()).setOnRefreshListener(new RefreshListener2(this));
		// Removing before inserting leaves exactly one empty entry, at the top of the history.
		this.activity.searchHistory.remove("");
		this.activity.searchHistory.add(0, "");
		// Applies the stored visibility without changing it.
		setSearchBarVisible(this.activity.searchBarVisible);
	}

	/**
	 * Returns the parsed value, or the default when parsing fails for any reason, including a null
	 * string. For example, ("ff", 16, null) gives 255 and ("x", 10, 0L) gives 0.
	 */
	public static Long parseLongOrDefault(String number, int base, Long defaultValue){
		try{
			defaultValue = Long.parseLong(number, base);
		}
		catch(Exception e){
		}
		return defaultValue;
	}

	/**
	 * Deletes children before their folder, because a folder must be empty before it can be
	 * deleted. Using & rather than && means the remaining children are still deleted after one
	 * fails, and the result is false overall.
	 */
	private boolean deleteRecursively(File file)
	{
		boolean success = true;
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			if(children != null)
				for(File child : children)
					success &= deleteRecursively(child);
		}
		// plain files directly inside the capture folder are kept
		return (file.isDirectory() || !new File(file.getParent()).getPath().equals(activity.captureDir.getPath()) ? success & file.delete() : success);
	}

	/**
	 * Sets the mode button label and returns true unless exactly groupPosition is expanded and no
	 * other group is, so it is true when another group is open or groupPosition is collapsed. With
	 * -1, it is true when any group is open. From onGroupClick it runs before the list applies the
	 * click, so a collapsed group that is about to open gives "collapse all".
	 */
	private boolean updateExpandToggle(int groupPosition) {
		boolean toggled = false;

		for (int position = 0; position < this.hostGroups.size(); position++) {
			if (position == groupPosition ^ this.listView.isGroupExpanded(position)) {
				toggled = true;
				break;
			}
		}
		this.modeButton.setText(toggled ? R.string.collapse_all : R.string.expand_all);
		return toggled;
	}

	/**
	 * Moves to a new folder and reruns the last search there. It returns false when the path is
	 * unchanged, so clicking the current folder does nothing. A null path is stored without a
	 * search.
	 */
	private boolean setCurrentPath(final String path) {
		if (!this.currentPath.equals(path)) {
			this.currentPath = path;
			if (path != null) {
				return search(findPrefix);
			}
		}
		return false;
	}

	public final View getFilterBar() {
		return activity.findViewById(R.id.filter_bar);
	}

	/**
	 * Called when the visible screen changes, and does work only for the capture screen. Action 1
	 * runs once, on the first display; action 2 runs on each device change; a missing connection
	 * shows the command-failed message.
	 */
	public final void updatePanelState(final boolean isCaptureScreen, boolean isDeviceChange) {
		this.toggleButton.setActivated(isCaptureScreen);
		if (isCaptureScreen && this.initPending) {
			this.initPending = false;
			this.activity.runAction(1);
		}
		if (isCaptureScreen && isDeviceChange) {
			this.activity.runAction(2);
		}
		if (isCaptureScreen && this.activity.connection == null) {
			this.activity.showMessage(null, R.string.command_failed);
		}
		if (isCaptureScreen) {
			this.backButton.setOnClickListener(this);
			this.modeButton.setOnClickListener(this);
			// The label is the folder without slashes: "/h/" gives "h" and the root gives an empty
			// label.
			this.backButton.setText(this.currentPath.replace("/", ""));
			updateExpandToggle(-1);
		}
	}

	/**
	 * The value is stored on the activity so MenuAdapter2's highlight and ServerMessageHandler's
	 * replay on "# server :" use it.
	 */
	public final boolean setSslOn(final int isOn) {
		activity.sslOn = isOn;
		return activity.sendCommand("sslon " + isOn);
	}

	/**
	 * A negative childPosition copies the group's host name; otherwise it copies the child's
	 * "type, host, port", for example "tcp, h, 1 - 2". The text goes to the clipboard and the log,
	 * and the result of showing the confirmation is returned.
	 */
	public final boolean copyEntry(final int groupPosition, final int childPosition) {
		final CharSequence entry = (childPosition < 0 ?
			this.hostGroups.get(groupPosition).get("host")
			:
			this.hostEntries.get(groupPosition).get(childPosition).get("type") + ", " + this.hostEntries.get(groupPosition).get(childPosition).get("host") + ", " + this.hostEntries.get(groupPosition).get(childPosition).get("port"));

		this.activity.getClipboardManager().setPrimaryClip(ClipData.newPlainText(null, entry));
		this.activity.addLogLine(entry, true);
		return this.activity.showMessage(null, R.string.copy_performed);
	}

	/**
	 * The order of these strings fixes the positions that OptionItemClickListener and MenuAdapter2
	 * test, so changing it means updating both.
	 */
	public final boolean setupMenu(final ListView menuList) {
		menuList.setAdapter(
			new MenuAdapter2(this, activity, R.layout.list_option,
				new String[] {
					activity.getString(R.string.delete_selected_entry),
					activity.getString(R.string.delete_all_entries),
					activity.getString(R.string.toggle_ssl_tls),
					activity.getString(R.string.toggle_ssl_ca_interception),
					activity.getString(R.string.http_request_limit_4k),
					activity.getString(R.string.http_request_limit_64k),
					activity.getString(R.string.http_request_limit_1m),
					activity.getString(R.string.http_request_limit_1g),
					activity.getString(R.string.toggle_extra_sni_save),
					activity.getString(R.string.toggle_top_search_bar)
				}
			)
		);
		menuList.setOnItemClickListener(new OptionItemClickListener(this, menuList));
		return true;
	}

	/**
	 * Also stores the text on the activity as pathText before sliding it into view.
	 */
	public final boolean showTitle(final String text) {
		this.pathView.setText(activity.pathText = text);
		this.pathView.startAnimation(AnimationUtils.makeInAnimation(activity, true));
		return true;
	}

	/**
	 * Acts on the current selection: one child row, or the whole group when selectedChild is -1.
	 * With ask, it only opens a confirmation dialog and returns whether the dialog was shown.
	 * Without ask, it deletes the matching file or folder under captureDir and removes the row
	 * only if that succeeded. A missing selection shows the folder-unavailable message.
	 */
	public final boolean removeSelected(boolean ask) {
		boolean success = false;

		// A selectedChild of -1 always passes the last check, so deleting a group needs only a
		// valid group index.
		if (this.selectedGroup >= 0 && this.selectedGroup < this.hostEntries.size() && this.selectedChild < this.hostEntries.get(this.selectedGroup).size()) {
			if (ask) {
				success = new AlertDialog.Builder(this.activity, R.style.list_dialog).setMessage(activity.getString(
					R.string.delete_single_prompt,
					this.selectedChild < 0 ?
						this.hostGroups.get(this.selectedGroup).get("path")
						:
						this.hostEntries.get(this.selectedGroup).get(this.selectedChild).get("path")
				)).setPositiveButton(R.string.delete_selected_entry, new StopClickListener(this)).show() != null;
			}
			else if (success = deleteRecursively(
				new File(
					this.activity.captureDir,
					(
						this.selectedChild < 0 ?
							this.hostGroups.get(this.selectedGroup).get("path")
							:
							this.hostEntries.get(this.selectedGroup).get(this.selectedChild).get("path")
					).toString()
				)
			)) {
				if (this.selectedChild < 0) {
					this.hostGroups.remove(this.selectedGroup);
					// Both parallel lists drop the same index, so groups and their children stay
					// aligned.
					this.hostEntries.remove(this.selectedGroup);
				}
				else {
					this.hostEntries.get(this.selectedGroup).remove(this.selectedChild);
				}

				this.listAdapter.notifyDataSetChanged();
				// The file viewer is loaded with "-" after a row is removed.
				success = this.activity.getFileViewer().load("-");
			}
		}
		else {
			this.activity.showMessage(null, R.string.folder_unavailable);
		}
		return success;
	}

	/**
	 * Returns to the root only when page 1 is showing; otherwise it returns false.
	 */
	public final boolean goHome() {
		return (activity.currentPage == 1 ? setCurrentPath("/") : false);
	}

	/**
	 * Same pattern as setSslOn: the value is stored for later replay and then sent to the server.
	 */
	public final boolean setInterceptCa(final int isOn) {
		activity.interceptCa = isOn;
		return activity.sendCommand("intca " + isOn);
	}

	public final boolean setFilterText(final String text) {
		inputField.setText(text);
		// Puts the cursor after the new text.
		inputField.setSelection(text.length());
		inputField.startAnimation(AnimationUtils.makeInAnimation(activity, false));
		return true;
	}

	/**
	 * With ask, it only shows the prompt, whose positive button calls back with ask false. Without
	 * ask, it deletes everything under the current folder and reruns the search, which rebuilds
	 * the lists. Plain files directly inside captureDir are kept, as deleteRecursively shows.
	 */
	public final boolean clearAll(boolean ask) {
		boolean success = false;

		if (ask) {
			success = new AlertDialog.Builder(this.activity, R.style.list_dialog).setMessage(R.string.delete_all_prompt).setPositiveButton(R.string.delete_selected_entry, new DeleteConfirmListener(this)).show() != null;
		}
		else {
			deleteRecursively(new File(this.activity.captureDir, this.currentPath));
			success = search(findPrefix);
		}
		return success;
	}

	/**
	 * Same store-then-send pattern, with the savexs command.
	 */
	public final boolean setSaveExtraSize(final int isOn) {
		activity.saveExtraSize = isOn;
		return activity.sendCommand("savexs " + isOn);
	}

	/**
	 * Clears both lists and the selection and notifies the adapter before sending the find
	 * command, so stale rows are not shown while results arrive as server lines. At "/h/" with
	 * query "x", the command is "find /h/ 0 x". The query moves to the front of searchHistory
	 * without a duplicate, and the mode button goes back to expand all.
	 */
	public final boolean search(final String query) {
		this.hostGroups.clear();
		selectedGroup = -1;
		this.hostEntries.clear();
		selectedChild = -1;
		this.listAdapter.notifyDataSetChanged();
		this.findPrefix = query;
		this.activity.sendCommand("find " + this.currentPath + " 0 " + query);
		this.activity.getFileViewer().load("-");
		this.activity.searchHistory.remove(query);
		this.activity.searchHistory.add(0, query);
		this.backButton.setText(this.currentPath.replace("/", ""));
		this.modeButton.setText(R.string.expand_all);
		return true;
	}

	/**
	 * Shows or hides the whole bar around the input field with a fade. The state itself is not
	 * stored here.
	 */
	public final boolean setSearchBarVisible(final boolean isVisible) {
		((View) this.inputField.getParent()).setVisibility(isVisible ? View.VISIBLE : View.GONE);
		((View) this.inputField.getParent()).startAnimation(AnimationUtils.loadAnimation(this.activity, isVisible ? android.R.anim.fade_in : android.R.anim.fade_out));
		return true;
	}

	/**
	 * With no connection, it starts one with "data" and returns that result, leaving maxLength
	 * unchanged. Otherwise it stores the limit and sends "maxlen <limit> <address> <port>".
	 */
	public final boolean setMaxLength(final int lengthLimit) {
		if (this.activity.connection == null) {
			return this.activity.startConnection("data");
		}
		this.activity.sendCommand("maxlen " + (activity.maxLength = lengthLimit) + (this.activity.connection == null ? "" : " " + this.activity.connection.getAddress() + " " + this.activity.connection.getPort()));
		return true;
	}

	/**
	 * Posts the line to the UI thread, because ServerMessageHandler changes the lists the adapter
	 * shows.
	 */
	public final boolean handleServerLine(final String line) {
		this.activity.runOnUiThread(new ServerMessageHandler(this, line));
		return true;
	}

	/**
	 * Selects the child, redraws the list for the highlight and loads the child's file. It returns
	 * false so the list still handles the click itself.
	 */
	@Override
	final public boolean onChildClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition, final long id) {
		this.selectedGroup = groupPosition;
		this.selectedChild = childPosition;
		this.listView.invalidateViews();
		this.activity.getFileViewer().load((String) this.hostEntries.get(groupPosition).get(childPosition).get("path"));
		return false;
	}

	@Override
	final public void onClick(final View clicked) {
		switch (clicked.getId()) {
			case R.id.back_button: {
				setCurrentPath("/");
				break;
			}
			case R.id.mode_button: {
				// If any group is open, every group collapses; otherwise every group expands.
				final boolean expand = !this.updateExpandToggle(-1);
				this.selectedChild = -1;

				for (int listIndex = 0; listIndex < this.hostGroups.size(); listIndex++) {
					if (expand) this.listView.expandGroup(listIndex);
					else this.listView.collapseGroup(listIndex);
				}
				this.listView.invalidateViews();
				// With selectedChild just cleared, this scrolls the selected group's row to the
				// top, or scrolls to position 0 when no group is selected, over 100 ms.
				this.listView.smoothScrollToPositionFromTop(
					this.selectedGroup < 0 ?
						0
						:
						this.listView.getFlatListPosition(this.selectedChild < 0 ? ExpandableListView.getPackedPositionForGroup(this.selectedGroup) : ExpandableListView.getPackedPositionForChild(this.selectedGroup, this.selectedChild)),
					this.selectedChild < 0 ?
						0
						:
						this.listView.getHeight() / 4,
					100);

				((View) this.listView.getParent()).scrollTo(0, 0);
				// The label changes only while the toggle button is activated, which
				// updatePanelState sets for the capture screen.
				if (this.toggleButton.isActivated()) {
					this.modeButton.setText(expand ? R.string.collapse_all : R.string.expand_all);
				}
				break;
			}
			case R.id.current_path: {
				this.activity.showPopup(clicked, new PlainTextList(this), new TextClickListener(this));
				break;
			}
			case R.id.filter_button: {
				this.activity.showPopup(clicked, this.activity.searchHistory, new CommandClickListener2(this));
				break;
			}
			case R.id.options_button: {
				search(inputField.getText().toString());
				break;
			}
		}
	}

	/**
	 * At the root, a group click opens that host's folder and returns search's true, which stops
	 * the default expand. Deeper down, it only updates the label and returns false so the group
	 * still toggles.
	 */
	@Override
	public final boolean onGroupClick(final ExpandableListView parent, final View clicked, final int groupPosition, final long id) {
		this.selectedGroup = groupPosition;
		this.selectedChild = -1;
		if (this.currentPath.length() < 2) {
			return setCurrentPath(this.hostGroups.get(groupPosition).get("path"));
		}
		updateExpandToggle(groupPosition);
		return false;
	}

	/**
	 * Acts only when Enter is released. It runs the search and hides the keyboard, and returns
	 * true only when both succeed, so other keys are not consumed.
	 */
	@Override
	final public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
		return (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER ? search(inputField.getText().toString()) && activity.getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0) : false);
	}
}
