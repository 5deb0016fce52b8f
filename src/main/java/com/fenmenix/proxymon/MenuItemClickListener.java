/*
 * Sends each tap on the log menu, by position, to a controller action, then redraws the list so
 * each row's state is refreshed.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class MenuItemClickListener implements AdapterView.OnItemClickListener {
    // fields
    private ProxyController proxy = null;
    private final ListView listView;

    // constructors
    MenuItemClickListener(final ProxyController proxy, final ListView listView) {
        this.proxy = proxy;
        this.listView = listView;
    }

    @Override
    final public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            proxy.clearLog();
        }
        if (position == 1) {
            proxy.saveLogs(null);
        }
        if (position == 2) {
            // The flag is flipped first and the new value is passed on, so saveCapture receives
            // the state just chosen.
            proxy.saveCapture(proxy.activity.saveCaptureEnabled = !proxy.activity.saveCaptureEnabled);
        }
        if (position == 3) {
            // Positions 3 and 5 both call runCertCommand, and positions 4 and 6 both call
            // installCert; each pair differs only in the boolean it passes.
            proxy.runCertCommand(true);
        }
        if (position == 4) {
            proxy.installCert(true);
        }
        if (position == 5) {
            proxy.runCertCommand(false);
        }
        if (position == 6) {
            proxy.installCert(false);
        }
        listView.invalidateViews();
    }
}
