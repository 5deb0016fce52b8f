/*
 * Passes the position of a long-pressed log row to copyLogLine and returns that result, which
 * tells the list whether the long click was consumed.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    // fields
    private ProxyController proxy = null;

    // constructors
    ItemLongClickListener(final ProxyController proxy) {
        this.proxy = proxy;
    }

    @Override
    final public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        return proxy.copyLogLine(position);
    }
}
