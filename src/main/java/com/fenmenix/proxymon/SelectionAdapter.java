package com.fenmenix.proxymon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter for the log list that marks the row at the controller's selectedPosition as activated,
 * so the row layout can draw it as selected.
 */
final class SelectionAdapter extends ArrayAdapter<CharSequence> {
    // fields
    private ProxyController proxy = null;

    // constructors
    SelectionAdapter(final ProxyController proxy, final Context context, final int resource, final List<CharSequence> objects) {
        super(context, R.layout.list_cmd, objects);
        this.proxy = proxy;
    }

    @Override
    final public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every call, true or false, because a recycled row view would otherwise keep the
        // activated state of the row it last showed.
        view.setActivated(proxy.selectedPosition == position);
        return view;
    }
}
