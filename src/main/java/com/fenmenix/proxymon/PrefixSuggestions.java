/*
 * Builds completion suggestions from those activity completions that start with completionPrefix,
 * keeping only the trimmed rest. For example, prefix "ab" and completion "abc d " give "c d".
 */
package com.fenmenix.proxymon;

import java.util.ArrayList;

final class PrefixSuggestions extends ArrayList<CharSequence> {
    // fields
    private ProxyController proxy = null;

    // constructors
    PrefixSuggestions(final ProxyController proxy) {
        this.proxy = proxy;

        for (final String completion : proxy.activity.completions) {
            if (completion.startsWith(proxy.activity.completionPrefix)) {
                add(completion.substring(proxy.activity.completionPrefix.length()).trim());
            }
        }
    }
}
