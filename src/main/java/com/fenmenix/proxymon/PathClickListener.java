/*
 * Copies the text of a clicked view into the controller through setCommandText. The view must be a
 * TextView.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.TextView;

final class PathClickListener implements View.OnClickListener {
    // fields
    private ProxyController proxy = null;

    // constructors
    PathClickListener(final ProxyController proxy) {
        this.proxy = proxy;
    }

    @Override
    final public void onClick(final View view) {
        proxy.setCommandText(((TextView) view).getText().toString());
    }
}
