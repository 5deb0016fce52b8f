/*
 * Forwards each click on a text view to the options screen, passing the view's displayed text as
 * the new mode.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.TextView;

final class FirstActionClickListener implements View.OnClickListener
{
    private ProxyOptions screen;

    FirstActionClickListener(ProxyOptions screen)
    { this.screen = screen; }

    @Override
    public final void onClick(View v)
    { this.screen.setMode(((TextView)v).getText().toString()); }
}
