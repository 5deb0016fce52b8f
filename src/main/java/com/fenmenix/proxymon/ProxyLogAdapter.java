/*
 * Renders a two-level log list whose row views are filled from the options screen's group and
 * child maps. Each group row shows host, formatted time and byte length. Each child row shows an
 * optional prefix and a line of text, part of which may be colorized. Rows are marked activated
 * when they match the screen's selected indexes.
 */
package com.fenmenix.proxymon;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Map;

final class ProxyLogAdapter extends SimpleExpandableListAdapter
{
    private ProxyOptions screen;

    ProxyLogAdapter(
            ProxyOptions screen, Context ctx,
            List<? extends Map<String, ?>> groups, int groupLayout,
            String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> children,
            int childLayout, String[] childFrom, int[] childTo)
    {
        super(ctx,
                groups, R.layout.group_row,
                groupFrom, groupTo,
                children,
                R.layout.child_row,
                childFrom, childTo);

        this.screen = screen;
    }

    @Override
    public View getChildView(int groupPosition,
        int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent)
    {
        ViewGroup res = (ViewGroup)super.getChildView(
                groupPosition, childPosition, isLastChild, convertView, parent);
        // The prefix comes from the "pfx" key only when showPrefix is set; otherwise null is put
        // into the first text view.
        String pfx = this.screen.activity.showPrefix ? (String)(this.screen.children.get(
            groupPosition).get(childPosition).get("pfx")) : null;
        // If splitLongLines is on and the text is longer than 48 characters, the text is split at
        // index 48 for colorizing, and that takes priority over the colon split.
        String inf = (String)(this.screen.children.get(groupPosition)
            .get(childPosition).get("inf"));
        // scan the leading run of host-name characters; stops on the first other character
        char cur = 0;
        int pos;
        // Reads at most 50 characters and leaves pos at the first one that is not a letter, digit,
        // underscore, dot or hyphen, with cur holding it. For "db.local:5432", pos stops at 8 with
        // cur ':', giving "db.local:" and "5432".
        for (pos=0; inf != null
            && pos < inf.length() && pos < 50; pos++)
        {
            cur = inf.charAt(pos);
            if (cur == 0 || !(cur >= 'A' && cur <= 'Z') && !(cur >= 'a' && cur <= 'z')
                && !(cur >= '0' && cur <= '9')
                && cur != '_' && cur != '.' && cur != '-')
                break;
        }

        ((TextView)res.getChildAt(0)).setText(pfx);
        ((TextView)res.getChildAt(1)).setText(this.screen
                .activity.splitLongLines && inf.length() > 48
            ? this.screen.activity.colorize(new Object[]{
                inf.substring(0, 48), inf.substring(48),
                -8064})
            : cur == ':' ? this.screen.activity.colorize(new Object[]{
                inf.substring(0, pos + 1),
                -8064, inf.substring(pos + 1)}) : inf);
        // A child row is highlighted only when both selected indexes match its position.
        res.setActivated(this.screen.selectedGroup == groupPosition
            && this.screen.selectedChild == childPosition);
        return res;
    }

    @Override
    public View getGroupView(int groupPosition,
        boolean isExpanded, View convertView, ViewGroup parent)
    {
        View res = super.getGroupView(
                groupPosition, isExpanded, convertView, parent);
        String inf = (String)(this.screen.groups.get(groupPosition).get("inf"));
        // The "utc" string is parsed as base 16 and used as milliseconds for Date, so "3e8" gives
        // 1000 ms.
        String utc = (String)(this.screen.groups.get(groupPosition).get("utc"));
        Integer len = (Integer)(this.screen.groups.get(groupPosition).get("len"));
        // Widens the wrapper to the full display width, and when the display is no wider than it
        // is tall, shows only the host text before the first colon.
        DisplayMetrics dim = this.screen.activity.getResources()
                .getDisplayMetrics();
        ((ViewGroup)res.findViewById(R.id.groupwrap)).getLayoutParams().width
            = dim.widthPixels;
        ((TextView)res.findViewById(R.id.grouphost)).setText(dim
                .widthPixels <= dim.heightPixels
            ? inf.split(":")[0] : inf);
        ((TextView)res.findViewById(R.id.grouptime))
            .setText(this.screen.dateFormat.format(new Date(
                Long.parseLong(utc, 16))));
        ((TextView)res.findViewById(R.id.grouplen))
            .setText(len + " B");
        // selectedChild equal to -1 means the group row itself is selected, not one of its
        // children.
        res.setActivated(this.screen.selectedGroup == groupPosition
            && this.screen.selectedChild == -1);
        return res;
    }
}
