/*
 * Robolectric tests of the console. They cover commands typed into command_field and sent with
 * Enter, and the log list kept by activity.controller with its size cap, selection, scrolling,
 * copy and menu. They also cover the shell and history popups, which fill the field from
 * activity.completions, and the certificate actions reached from the log menu.
 */
package com.fenmenix.proxymon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.security.KeyChain;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest extends AppTest {
    EditText field() {
        return activity.findViewById(R.id.command_field);
    }

    void type(String command) {
        // Setting the text and sending an Enter key-up submits the command. The field is then
        // expected to be empty.
        field().setText(command);
        field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void commandReachesServerAndAnswerIsLogged() throws Exception {
        openCaptures();
        type("timeo 9");
        waitFor(() -> logHas("# timeo 9"));
        // The sent command is logged as typed, next to the server's echo, and is stored at the
        // front of completions with a "# cmd " prefix.
        assertTrue(activity.controller.lines.contains("timeo 9"));
        assertEquals("# cmd timeo 9", activity.completions.get(0));
        assertEquals("", field().getText().toString());
    }

    @Test
    public void logKeepsLast5000LinesAndItsSelectionAndFollowsBottom() throws Exception {
        start("stubs");
        for (int i = 0; i < 5000; i++) activity.addLogLine("line " + i, false);
        activity.controller.selectedPosition = 1;
        activity.addLogLine("last", false);
        waitFor(() -> true);
        assertEquals(5000, activity.controller.lines.size());
        assertEquals("line 1", activity.controller.lines.get(0).toString());
        assertEquals(0, activity.controller.selectedPosition);
        assertEquals(4999, activity.controller.logList.getLastVisiblePosition());
    }

    @Test
    public void statusPicksSuAndItsSuggestions() throws Exception {
        start("stubs");
        activity.completions.add("# cmd find /");
        // A completion carries the "# su " prefix with extra spaces. After "# su" is chosen in the
        // shell popup, the history popup offers it trimmed to "sslon 1", with the cursor at its
        // end, position 7.
        activity.completions.add("# su  sslon 1 ");
        click(R.id.shell_button);
        pick("# su");
        click(R.id.history_button);
        pick("sslon 1");
        assertEquals("sslon 1", field().getText().toString());
        assertEquals(7, field().getSelectionStart());
        openCaptures();
        // The server is then launched through the chosen su, so its command path ends in /su.
        assertTrue(activity.server.info().command().get().endsWith("/su"));
    }

    @Test
    public void longPressCopiesAndMarksLogLine() throws Exception {
        start("stubs");
        activity.addLogLine("a", false);
        activity.addLogLine("b", false);
        ListView log = activity.controller.logList;
        // A long press on row 1 copies "b" and marks only that row as activated.
        log.getOnItemLongClickListener().onItemLongClick(log, null, 1, 0);
        assertEquals("b", activity.getClipboardManager().getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(log.getAdapter().getView(1, null, log).isActivated());
        assertFalse(log.getAdapter().getView(0, null, log).isActivated());
        assertEquals(activity.getString(R.string.copy_performed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logMenuSavesAndClearsTheLog() throws Exception {
        start("stubs");
        activity.addLogLine("hello", false);
        // menu(1) saves the log to a file in captureDir, shows the file's path as a toast and
        // writes each line followed by a newline. menu(0) then clears the log.
        menu(1);
        File saved = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(activity.captureDir, saved.getParentFile());
        assertEquals("hello\n", new String(Files.readAllBytes(saved.toPath())));
        menu(0);
        assertTrue(activity.controller.lines.isEmpty());
    }

    @Test
    public void logMenuSwitchesSaveCapturesAndHandlesCertificate() throws Exception {
        openCaptures();
        click(R.id.toggle_service_button);
        // menu(2) switches savex on, and its row gets a background as a highlight.
        ListView menu = menu(2);
        waitFor(() -> logHas("# savex 1"));
        assertTrue(menu.getAdapter().getView(2, null, menu).getBackground() != null);
        // menu(3) asks the server for a CA certificate, which the test expects as ca.crt in the
        // capture folder. menu(4) then starts an install intent carrying that file's bytes.
        menu(3);
        File cert = new File(activity.captureDir, "ca.crt");
        waitFor(() -> logHas("# cert /ca.crt"));
        menu(4);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(Files.readAllBytes(cert.toPath()), install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        // menu(5) deletes the certificate. A later menu(4) finds no file and shows the
        // folder_unavailable toast instead.
        menu(5);
        waitFor(() -> logHas("# cert 0"));
        assertFalse(cert.exists());
        menu(4);
        assertEquals(activity.getString(R.string.folder_unavailable), ShadowToast.getTextOfLatestToast());
        menu(6);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.server.destroy();
        waitFor(() -> activity.connection == null);
        activity.startConnection("data");
        // When the connection is started again, savex is sent once more, so its echo appears twice
        // in the log.
        waitFor(() -> activity.controller.lines.stream().filter(l -> l.toString().equals("# savex 1")).count() == 2);
    }

    @Test
    public void rootErrorShowsMessage() throws Exception {
        start("stubs");
        // An "# error root" log line is also shown as a toast.
        activity.addLogLine("# error root", false);
        assertEquals("# error root", ShadowToast.getTextOfLatestToast());
    }
}
