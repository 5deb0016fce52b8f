/*
 * A fixed list of two preset command lines, kept in insertion order, for anywhere a list of char
 * sequences is needed.
 */
package com.fenmenix.proxymon;

import java.util.ArrayList;

final class CommandPresets extends ArrayList<CharSequence> {
    // fields
    private ProxyController proxy = null;

    // constructors
    CommandPresets(final ProxyController proxy) {
        this.proxy = proxy;

        add("# cmd");
        add("# su");
    }
}
