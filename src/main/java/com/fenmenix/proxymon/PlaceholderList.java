/*
 * Builds a string list, tied to an options screen, that starts with one entry.
 */
package com.fenmenix.proxymon;

import java.util.ArrayList;

final class PlaceholderList extends ArrayList<String>
{
    private ProxyOptions screen;

    PlaceholderList(ProxyOptions screen)
    { 
        super();
        this.screen = screen;
        add("# text");
    }
}
