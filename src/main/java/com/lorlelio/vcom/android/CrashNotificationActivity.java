package com.lorlelio.vcom.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvidex.vcom.library.common.CompanyInfo;

/**
 * Shows the report that ControlPanelActivity's crash handler passes in the "trace" extra, with a
 * button that starts the login again.
 */
public class CrashNotificationActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crash_notification);

        // This runs in a new process after the crash, where Login.companyInfo is not set, so the
        // caption comes from the resources of the RTS branding that LorlelioLogin uses.
        final CompanyInfo companyInfo = new CompanyInfo(getResources().getStringArray(R.array.company_info_rts));
        setTitle(companyInfo.getCaption() + " has stopped");

        ((TextView) findViewById(R.id.textViewCrashTrace)).setText(getIntent().getStringExtra("trace"));

        findViewById(R.id.buttonCrashRestart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(CrashNotificationActivity.this, LorlelioLogin.class));
                finish();
            }
        });
    }
}
