/*
 * Console menu adapter that shows the given labels in list_option rows and marks the save-captures
 * row while capture saving is on.
 */
package com.fenmenix.proxymon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

final class MenuAdapter extends ArrayAdapter<CharSequence> {
    // fields
    private ProxyController proxy = null;

    // constructors
    MenuAdapter(final ProxyController proxy, final Context context, final int resource, final String[] objects) {
        super(context, R.layout.list_option, objects);
        this.proxy = proxy;
    }

    @Override
    final public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Highlights "save captures" while it is on. Positions follow setupMenu.
        view.setBackgroundResource(position == 2 && proxy.activity.saveCaptureEnabled ? R.drawable.list_item_highlight : 0);
        return view;
    }
}
