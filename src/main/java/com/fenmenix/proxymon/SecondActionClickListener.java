/*
 * Sends the clicked text view's displayed text to the options screen's findText method each time
 * the view is clicked.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.TextView;

final class SecondActionClickListener implements View.OnClickListener
{
    private ProxyOptions screen;

    SecondActionClickListener(ProxyOptions screen)
    { this.screen = screen; }

    @Override
    public final void onClick(View v)
    { this.screen.findText(((TextView)v).getText().toString()); }
}
