/*
 * Appends one line to the controller's log on the UI thread, keeps the log capped and following
 * its tail, and reacts to two marker prefixes. A line starting "# proxymon" requests missing
 * permissions on API 23 and later and checks the line for the server binary name. A line starting
 * "# error root" is shown as a message.
 */
package com.fenmenix.proxymon;

import android.content.pm.PackageManager;

import java.util.ArrayList;

final class LogLineRunnable implements Runnable {
    // fields
    private ProxyController proxy = null;
    private final CharSequence line;

    // constructors
    LogLineRunnable(final ProxyController proxy, final CharSequence line) {
        this.proxy = proxy;
        this.line = line;
    }

    @Override
    final public void run() {
        // drop the oldest line once the log holds more than 5000 lines
        if (proxy.lines.add(line) && proxy.lines.size() > 5000) {
            proxy.lines.remove(0);
            // The selection index moves back with the removed row, so it still points at the same
            // line.
            proxy.selectedPosition--;
        }

        proxy.logAdapter.notifyDataSetChanged();

        if (proxy.atBottom) {
            // The list follows new lines only while the user is already at the bottom.
            proxy.logList.setSelection(proxy.lines.size() - 1);
        }
        if (line.toString().startsWith("# proxymon")) {
            final ProxyActivity activity = proxy.activity;
            if (ProxyActivity.apiLevel >= 23) {
                try {
                    ArrayList<String> required = new ArrayList<String>();
                    // Collects the permissions the manifest requests that are not yet granted, and
                    // requests them with code 1. Any exception here is ignored, including one from
                    // a null permission array.
                    android.content.pm.PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                    for (String permission : packageInfo.requestedPermissions) {
                        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            required.add(permission);
                        }
                    }
                    activity.requestPermissions(required.toArray(new String[required.size()]), 1);
                }
                catch (Exception e) {
                }
            }

            if (!line.toString().contains(proxy.activity.getString(R.string.server_binary_name))) {
                proxy.activity.serverBinary.setExecutable(false);
            }
        }
        else if (line.toString().startsWith("# error root")) {
            proxy.activity.showMessage(line, 0);
        }
    }
}
