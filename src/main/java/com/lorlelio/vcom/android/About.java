package com.lorlelio.vcom.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;

/**
 * The Class About shows the about screen for the application, including company and copyright
 * information.
 */
public class About extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both extras are required, and ControlPanelActivity's About menu item supplies them. A
        // null version throws when the title is formatted, and a null branding throws in the
        // switch below.
        Version version = (Version) getIntent().getExtras().get("version");
        Common.Branding branding = (Common.Branding) getIntent().getExtras().get("branding");

        setContentView(R.layout.about);

        setTitle("About " + Login.companyInfo.getCaption());

        ((TextView) findViewById(R.id.aboutTitleTextView)).setText(String.format("%s %s", Login.companyInfo.getCaption(),
                version.getVersionStringToMicro()));
        ((TextView) findViewById(R.id.aboutCopyright)).setText(String.format("%s %s. %s",
                getResources().getString(R.string.about_copyright1), Login.companyInfo.getCompanyName(),
                getResources().getString(R.string.about_copyright2)));
        ((TextView) findViewById(R.id.aboutSupportWebsite)).setText(Login.companyInfo.getWebsite());
        ((TextView) findViewById(R.id.aboutSupportEmail)).setText(Login.companyInfo.getEmail());

        // Only LORLELIO and RTS replace the logo; any other branding leaves the ImageView as the
        // layout defines it.
        switch (branding)
        {
        case LORLELIO:
            ((ImageView) findViewById(R.id.aboutLogo)).setImageResource(R.drawable.icon_logo_lorlelio);
            break;
        case RTS:
            ((ImageView) findViewById(R.id.aboutLogo)).setImageResource(R.drawable.icon_logo_rts);
            break;
        default:
            // do nothing
            break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
