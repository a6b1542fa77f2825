/*
 * Logs in as alice and checks the panel title and that the grid shows her four selectors in the
 * given order.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class LoginJobTest extends StandInTestBase {

    @Test
    public void siteUserReachesTheControlPanelWithTheirSelectors() throws Exception {
        startServer();
        ControlPanelActivity panel = logIn("alice", "alice");
        // Entry 5 of company_info_rts is the caption the title begins with, followed by " -
        // Alice".
        String caption = panel.getResources().getStringArray(R.array.company_info_rts)[5];
        assertEquals(caption + " - Alice", panel.getTitle().toString());
        pumpUntil("the grid", 5000, () -> grid().getChildCount() == 4);
        String[] names = {"Bob", "Carol", "Production", "Echo Test"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) grid().getChildAt(i).findViewById(R.id.textViewSelectorName)).getText().toString());
        }
    }
}
