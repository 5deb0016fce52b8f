/*
 * Passes the text of a clicked view to the controller's setStatus. The view must be a TextView or
 * the cast fails.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.TextView;

final class CommandClickListener implements View.OnClickListener {
    // fields
    private ProxyController proxy = null;

    // constructors
    CommandClickListener(final ProxyController proxy) {
        this.proxy = proxy;
    }

    @Override
    final public void onClick(final View view) {
        proxy.setStatus(((TextView) view).getText().toString());
    }
}
