/*
 * Base class for Robolectric tests that run the real ProxyActivity with a server binary taken from
 * a chosen folder, then drive it through clicks, popups and menus as a user would. Server output
 * arrives on the reader thread, so tests poll with waitFor, which runs queued UI work between
 * checks. The @After hook destroys the child process so it does not outlive the test.
 */
package com.fenmenix.proxymon;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app with the server's stand-in from stubs/, and drives it as a user does. */
abstract class AppTest {
    ProxyActivity activity;

    ProxyActivity start(String binaryDir) {
        // Setting nativeLibraryDir before setup makes onCreate build serverBinary from this
        // folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File(binaryDir).getAbsolutePath();
        return activity = Robolectric.buildActivity(ProxyActivity.class).setup().get();
    }

    /** Opens the capture page, which starts the server, and waits for the settings it resends. */
    ProxyActivity openCaptures() throws Exception {
        if (activity == null) start("stubs");
        click(R.id.toggle_service_button);
        // Polls the controller's log until some line contains # maxlen.
        waitFor(() -> logHas("# maxlen"));
        return activity;
    }

    @After
    public void stopServer() {
        if (activity != null && activity.server != null) activity.server.destroy();
    }

    File capture(String path, String content) throws Exception {
        File file = new File(activity.captureDir, path);
        // Creates the parent folders so nested capture paths can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the UI work the click posted, such as log lines, before returning.
        ShadowLooper.idleMainLooper();
    }

    boolean logHas(String text) {
        for (CharSequence line : activity.controller.lines) if (line.toString().contains(text)) return true;
        return false;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 checks 50 ms apart, about 30 seconds, before failing.
        for (int i = 0; i < 600; i++) {
            // Idling before each check lets lines posted from the reader thread land in the log.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Clicks the row of the latest popup that reads text. */
    static void pick(String text) {
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListView list = popup.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(text)) {
                // The click goes through PopupClickListener, so the popup must already be
                // dismissed afterwards.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                assertTrue(!popup.isShowing());
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + text);
    }

    /** Opens the page's menu and clicks a row. */
    ListView menu(int position) {
        click(R.id.menu_button);
        // The menu ListView sits somewhere inside the dialog's decor view, so find walks the view
        // tree for it.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        return list;
    }

    static ListView find(View view) {
        // Searches depth first and returns the first ListView found, or null when there is none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
