/*
 * Hosts the control panel fragment for a logged-in session and acts as its listener, passing menu
 * choices, hardware keys and call-waiting grid events on to it. onCreate takes the version,
 * branding and startup speakerphone flag from the Intent, adds the fragment with those as
 * arguments, and posts an ongoing notification that reopens this Activity. While resumed it holds
 * a partial wake lock and a Wi-Fi lock kept in static fields. onPause drops only the wake lock;
 * cleanup(), on destroy or crash, drops the Wi-Fi lock and the notifications.
 */
package com.lorlelio.vcom.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlelio.vcom.android.controlpanel.CallWaitingFragment;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ControlPanelActivity extends ActionBarActivity implements ControlPanelFragment.ControlPanelFragmentListener,
        ActionBar.TabListener, CallWaitingFragment.CallWaitingFragmentListener
{
    private static final String LOG_TAG = "ControlPanelActivity";
    /**
     * Page positions shared by the pager adapter, its page titles and makeFragmentName().
     */
    private static final int TAB_POSITION_VCOM = 0;
    private static final int TAB_POSITION_MAP = 1;

    /**
     * Keys used both for the Intent extras read in onCreate() and for the fragment's arguments.
     */
    public static final String KEY_APP_BRANDING = "key_app_branding";
    public static final String KEY_APP_VERSION = "key_app_version";
    public static final String KEY_USE_SPEAKERPHONE_ON_STARTUP = "key_speakerphone_on_startup";

    /**
     * Tag under which setupDefaultActivity() adds the fragment and later looks it up again.
     */
    private static final String KEY_FRAGMENT_CONTROLPANEL = "key_fragment_control_panel";

    /**
     * Static, so it survives Activity recreation within one process. It is set once the initial
     * speakerphone state has been pushed, and it is cleared by finishActivity().
     */
    private static boolean created;
    private boolean mSpeakerPhoneOn;

    private Common.Branding mBranding = null;
    private Version mVersion = null;

    private NotificationCompat.Builder mNotificationBuilder = null;
    private NotificationManager mNotificationManager = null;
    private ControlPanelFragment mFragmentControlPanel;

    /**
     * Shared by all instances; once created the references stay non-null, so onResume() creates
     * each lock at most once per process and acquires it again whenever it is not held.
     */
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    private static boolean forceLogout = false;

    /**
     * Null until onCreateOptionsMenu() inflates the menu; onSpeakerPhoneStateChanged() passes it
     * on as it is.
     */
    private MenuItem menuItemSpeakerPhone;

    /**
     * Static so it can be set without a reference to the Activity; the flag is read and cleared in
     * the next onResume().
     */
    public static void setForceLogout(
            boolean forceLogout)
    {
        ControlPanelActivity.forceLogout = forceLogout;
    }

    private void setupTabbedActivity(
            boolean activityResuming)
    {
        setContentView(R.layout.control_panel_activity_pager);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.controlPanelViewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(
                    int position)
            {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // One action bar tab per adapter page, so tab i and page i share a position, and
        // onTabSelected and onPageSelected keep them in step.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); ++i)
        {
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
        }

        if (activityResuming)
        {
            // Reacquire the fragments that were restored when the Activity was recreated. But, if
            // they're null, don't reinitialize them, since SectionsPagerAdapter.getItem() takes
            // care of that later on.
            mFragmentControlPanel = (ControlPanelFragment) getSupportFragmentManager().findFragmentByTag(
                    makeFragmentName(TAB_POSITION_VCOM));
            mFragmentMap = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(
                    makeFragmentName(TAB_POSITION_MAP));
        }
    }

    /**
     * Creates and adds the fragment only when the FragmentManager has none under
     * KEY_FRAGMENT_CONTROLPANEL. After recreation the restored fragment is reused with its
     * original arguments, so no second copy is added.
     */
    private void setupDefaultActivity()
    {
        setContentView(R.layout.control_panel_activity_container);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        mFragmentControlPanel = (ControlPanelFragment) fragmentManager.findFragmentByTag(KEY_FRAGMENT_CONTROLPANEL);

        if (mFragmentControlPanel == null)
        {
            mFragmentControlPanel = new ControlPanelFragment();
            final Bundle fragmentArgs = new Bundle();
            // These values come from onCreate's reading of the Intent, which must happen before
            // this method runs.
            fragmentArgs.putBoolean(KEY_USE_SPEAKERPHONE_ON_STARTUP, mSpeakerPhoneOn);
            fragmentArgs.putSerializable(KEY_APP_VERSION, mVersion);
            mFragmentControlPanel.setArguments(fragmentArgs);
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.control_panel_activity_container, mFragmentControlPanel,
                    KEY_FRAGMENT_CONTROLPANEL);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate()");

        // Installed for every thread in the process, so any uncaught exception ends up in
        // handleAppCrash below.
        Thread.setDefaultUncaughtExceptionHandler(handleAppCrash);

        // The login and the status bar notification both pass the version and branding.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            mVersion = (Version) getIntent().getExtras().get(KEY_APP_VERSION);
            mBranding = (Common.Branding) getIntent().getExtras().get(KEY_APP_BRANDING);
            mSpeakerPhoneOn = getIntent().getExtras().getBoolean(KEY_USE_SPEAKERPHONE_ON_STARTUP);
        }

        // Runs after the extras are read because the fragment's arguments are built from them.
        setupDefaultActivity();
        // The notification switches on mBranding and formats mVersion, so both must be non-null by
        // now. onRestoreInstanceState() runs only after onCreate(), so restored values arrive too
        // late for this call.
        initStatusBarNotification();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");

        // A forced logout skips acquiring the locks for this one resume and is handed on to the
        // fragment, whose onResume (after this one) logs out.
        if (forceLogout)
        {
            forceLogout = false;
            ControlPanelFragment.setForceLogout(true);
        }
        else
        {
            // Each lock is created lazily, on the first resume that is not a forced logout.
            if (wakeLock == null)
            {
                final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VCOM Partial Wake Lock");
            }

            // The isHeld check matters because these locks are reference counted by default, so a
            // second acquire would need a second release.
            if (!wakeLock.isHeld())
            {
                wakeLock.acquire();
            }

            if (wifiLock == null)
            {
                final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                // WIFI_MODE_FULL_HIGH_PERF exists from API level 12 (HONEYCOMB_MR1); older
                // releases get the plain full lock.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
                {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "VCOM Wifi Full Lock");
                }
                else
                {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VCOM Wifi Full High Perf Lock");
                }
            }

            if (!wifiLock.isHeld())
            {
                wifiLock.acquire();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(LOG_TAG, "onPause()");

        // Only the wake lock is released here. The Wi-Fi lock stays held while the Activity is in
        // the background, until cleanup() runs on destroy.
        if ((wakeLock != null) && (wakeLock.isHeld()))
        {
            wakeLock.release();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(LOG_TAG, "onStop()");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy()");
        cleanup();
    }

    /**
     * Persists minimal state (speakerphone, version and branding) so the Activity can be recreated.
     */
    @Override
    protected void onSaveInstanceState(
            Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "onSaveInstanceState()");
        outState.putBoolean("speakerPhoneOn", mSpeakerPhoneOn);
        outState.putSerializable("version", mVersion);
        outState.putSerializable("branding", mBranding);
    }

    /**
     * Restores the minimal state saved in onSaveInstanceState().
     */
    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate(), so the fragment and notification already exist. These values
        // affect later menu actions, the About screen, the crash report and the next save.
        mSpeakerPhoneOn = savedInstanceState.getBoolean("speakerPhoneOn");
        mVersion = (Version) savedInstanceState.getSerializable("version");
        mBranding = (Common.Branding) savedInstanceState.getSerializable("branding");
    }

    /**
     * Releases the Wi-Fi lock if it is held and cancels every notification this app posted,
     * including the ongoing one. Called from onDestroy() and from the crash handler. Each step
     * checks for null, so a part that was never set up is skipped.
     */
    protected void cleanup()
    {
        if ((wifiLock != null) && (wifiLock.isHeld()))
        {
            wifiLock.release();
        }

        if (mNotificationManager != null)
        {
            mNotificationManager.cancelAll();
        }
    }

    private void initStatusBarNotification()
    {
        Log.v(LOG_TAG, "initStatusBarNotification");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification left from an earlier instance before the new one is posted.
        mNotificationManager.cancelAll();
        // Stays 0 for a branding other than LORLELIO or RTS.
        int icon = 0;

        switch (mBranding)
        {
        case LORLELIO:
            icon = R.drawable.icon_logo_lorlelio;
            break;
        case RTS:
            icon = R.drawable.icon_logo_rts;
            break;
        default:
            // do nothing
            break;
        }

        final CharSequence contentTitle = Login.companyInfo.getCaption(); // Set the status bar text
        final CharSequence contentText = "v" + mVersion.getVersionStringToMicro(); // The inner text of the notification
        final Intent notificationIntent = new Intent(this, ControlPanelActivity.class);
        // Tapping the notification returns to this Activity; an instance it creates gets the same
        // version and branding.
        notificationIntent.putExtra(KEY_APP_VERSION, mVersion);
        notificationIntent.putExtra(KEY_APP_BRANDING, mBranding);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // setOngoing(true) keeps the notification from being swiped away until cleanup() cancels
        // it.
        mNotificationBuilder = new NotificationCompat.Builder(this).setContentIntent(contentIntent).setOngoing(true)
                .setSmallIcon(icon).setContentTitle(contentTitle).setContentText(contentText);
        // With a fixed id, a later call replaces this notification rather than adding a second
        // one.
        mNotificationManager.notify(9999, mNotificationBuilder.build()); // the ID of the notification
    }

    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent event)
    {
        // The super call runs first, but its result is ignored. This method reports true for Back,
        // volume and power keys, and false for every other key.
        boolean retValue = true;
        super.onKeyDown(keyCode, event);

        switch (event.getKeyCode())
        {
        case KeyEvent.KEYCODE_BACK:
            // Logout the user if they press the BACK button.
            // The recommended LOGOUT button is in the Action Bar menu.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Logout?")
                    .setNegativeButton("No", null).setMessage("This action will log you out. Do you wish to continue?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialogInterface,
                                int i)
                        {
                            // Confirming only asks the fragment to log out; the Activity itself
                            // finishes through onControlPanelLoggingOut().
                            mFragmentControlPanel.logout(false);
                        }

                    }).show();
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_POWER:
            // The fragment gets the keyCode argument, while the switch above reads the code from
            // the event.
            mFragmentControlPanel.fragmentOnKeyDown(keyCode, event);
            break;
        default:
            retValue = false;
            break;
        }

        return retValue;
    }

    /**
     * Inflates the options menu and, on first creation, initializes the speakerphone state.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d(LOG_TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_control_panel, menu);
        // Kept so later speakerphone updates can change this item's state.
        menuItemSpeakerPhone = menu.findItem(R.id.menuItemSpeakerPhone);
        Log.d(LOG_TAG, "mSpeakerPhoneOn = " + mSpeakerPhoneOn);

        // Runs only once per login, so the initial speakerphone state is not pushed again when the
        // menu is rebuilt or the Activity is recreated. A panel that logged out as it came up has
        // already removed its fragment, and leaves this to the next login.
        if (!created && !isFinishing())
        {
            created = true;
            onSpeakerPhoneStateChanged(mSpeakerPhoneOn, true, true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item)
    {
        boolean retValue = true;
        final int id = item.getItemId();

        if (id == R.id.menuItemLogout)
        {
            // Same confirmation as the Back key, so both paths log out in the same way.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Logout?")
                    .setMessage("This action will log you out. Do you wish to continue?").setNegativeButton("No", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialogInterface,
                                int i)
                        {
                            mFragmentControlPanel.logout(false);
                        }
                    }).show();
        }
        else if (id == R.id.menuItemAbout)
        {
            final Intent intent = new Intent(ControlPanelActivity.this, About.class);
            // About reads these under the plain keys "version" and "branding", not under
            // KEY_APP_VERSION or KEY_APP_BRANDING.
            intent.putExtra("version", mVersion);
            intent.putExtra("branding", mBranding);
            startActivity(intent);
        }
        else if (id == R.id.menuItemSettings)
        {
            final Intent intent = new Intent(ControlPanelActivity.this, Preferences.class);
            startActivity(intent);
        }
        else if (id == R.id.menuItemSpeakerPhone)
        {
            // The flag is flipped locally and the tapped item is passed directly, with audio
            // settings updated and isInitializing false; for example, on becomes off and false is
            // sent.
            mSpeakerPhoneOn = !mSpeakerPhoneOn;
            mFragmentControlPanel.updateSpeakerPhone(item, mSpeakerPhoneOn, true, false);
        }
        else if (id == R.id.menuItemStatistics)
        {
            final Intent intent = new Intent(ControlPanelActivity.this, Statistics.class);
            startActivity(intent);
        }
        else
        {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Removes the control panel fragment and calls finish() on this Activity.
     */
    protected void finishActivity()
    {
        Log.d(LOG_TAG, "finishActivity()");
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(mFragmentControlPanel);
        // commitAllowingStateLoss() is used because logout can come after onSaveInstanceState(),
        // where commit() would throw IllegalStateException.
        fragmentTransaction.commitAllowingStateLoss();
        // Reset so that the next login's first onCreateOptionsMenu() pushes the speakerphone state
        // again.
        created = false;
        finish();
    }

    @Override
    public void onControlPanelLoggingOut()
    {
        Log.d(LOG_TAG, "onControlPanelLoggingOut()");
        finishActivity();
    }

    @Override
    public void onSpeakerPhoneStateChanged(
            boolean newState,
            boolean updateAudioSettings,
            boolean isInitializing)
    {
        Log.d(LOG_TAG, "onSpeakerPhoneStateChanged: newState = " + newState);
        // Stored before forwarding so the next menu toggle starts from this state.
        // menuItemSpeakerPhone is still null if the menu has not been inflated yet.
        mSpeakerPhoneOn = newState;
        Log.d(LOG_TAG, "menuItemSpeakerPhone = " + menuItemSpeakerPhone);
        mFragmentControlPanel.updateSpeakerPhone(menuItemSpeakerPhone, mSpeakerPhoneOn, updateAudioSettings,
                isInitializing);
    }

    @Override
    public void onCallWaitingItemTalkOn(
            int delta,
            ClientSelectorDescriptor clientSelectorDescriptor)
    {
        // Each call-waiting callback passes straight through to the fragment's matching grid
        // handler and needs mFragmentControlPanel set, which onCreate() ensures.
        mFragmentControlPanel.onGridItemTalkOn(delta, clientSelectorDescriptor);
    }

    @Override
    public void onCallWaitingItemListenOn(
            int delta)
    {
        mFragmentControlPanel.onGridItemListenOn(delta);
    }

    @Override
    public void onCallWaitingItemUpdateAudioTx()
    {
        mFragmentControlPanel.onGridItemUpdateAudioTx();
    }

    @Override
    public void onCallWaitingItemSendSelectorState(
            ClientSelectorDescriptor clientSelectorDescriptor,
            boolean isTx)
    {
        mFragmentControlPanel.onGridItemSendSelectorState(clientSelectorDescriptor, isTx);
    }

    /**
     * Builds the tag as "android:switcher:", then the view pager id, ":" and the position;
     * position 1, for example, ends in ":1".
     */
    private static String makeFragmentName(
            int tabPosition)
    {
        // Tag used by FragmentPagerAdapter, with the view pager id hardcoded.
        return "android:switcher:2131361873" + ":" + tabPosition;
    }

    /**
     * Serves two pages: the control panel at TAB_POSITION_VCOM and a map at TAB_POSITION_MAP.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        private static final int NUM_TABS = 2;

        public SectionsPagerAdapter(
                FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(
                int position)
        {
            Log.d(LOG_TAG, "getItem(" + position + ")");
            Fragment fragment = null;

            switch (position)
            {
            case TAB_POSITION_VCOM:
                // Reuses the Activity's fragment when one exists; a new one gets only the
                // speakerphone flag, not the version.
                if (mFragmentControlPanel == null)
                {
                    mFragmentControlPanel = new ControlPanelFragment();
                    final Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putBoolean(KEY_USE_SPEAKERPHONE_ON_STARTUP, mSpeakerPhoneOn);
                    mFragmentControlPanel.setArguments(fragmentArgs);
                }

                fragment = mFragmentControlPanel;
                break;

            case TAB_POSITION_MAP:
                Log.d(LOG_TAG, "Returning SupportMapFragment");

                // Created once with the normal map type and reused on later calls.
                if (mFragmentMap == null)
                {
                    final GoogleMapOptions options = new GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_NORMAL);
                    mFragmentMap = SupportMapFragment.newInstance(options);
                }

                fragment = mFragmentMap;
                break;

            // Any other position logs an error and returns null.
            default:
                Log.e(LOG_TAG, "Invalid position in getItem()");
                break;
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            return NUM_TABS;
        }

        @Override
        public CharSequence getPageTitle(
                int position)
        {
            CharSequence result = null;

            // Positions other than the two tabs return a null title.
            switch (position)
            {
            case TAB_POSITION_VCOM:
                result = "Control Panel";
                break;
            case TAB_POSITION_MAP:
                result = "Location";
            }

            return result;
        }
    }

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private SupportMapFragment mFragmentMap;
    private ViewPager mViewPager;

    @Override
    public void onTabReselected(
            ActionBar.Tab tab,
            FragmentTransaction ft)
    {
    }

    @Override
    public void onTabSelected(
            ActionBar.Tab tab,
            FragmentTransaction ft)
    {
        // Moves the pager to the tab's page, while onPageSelected does the reverse, so tabs and
        // pages stay aligned.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(
            ActionBar.Tab tab,
            FragmentTransaction ft)
    {
    }

    /**
     * Runs on whichever thread threw. It logs out an attached fragment, releases the Wi-Fi lock
     * and notifications, and marks the next login as RECOVERY. It then starts
     * CrashNotificationActivity with a text report and ends the process.
     */
    private Thread.UncaughtExceptionHandler handleAppCrash = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(
                Thread thread,
                Throwable ex)
        {
            ex.printStackTrace();
            // A crash in onCreate can come before the fragment is set or added.
            if ((mFragmentControlPanel != null) && mFragmentControlPanel.isAdded())
            {
                mFragmentControlPanel.logout(false);
            }
            cleanup();
            Login.nextLoginType = Common.LoginType.RECOVERY;
            final StringWriter trace = new StringWriter();
            // The report begins, for example, with "Android version: <release> (<sdk>)" and
            // "Device type: <manufacturer>, <product>". Version lines and a blank line follow when
            // known, then the stack trace.
            trace.append("Android version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" + "\n");
            trace.append("Device type: " + Build.MANUFACTURER + ", " + Build.PRODUCT + "\n");
            // mVersion is still null if the crash happens before onCreate has read the extras, or
            // when they were absent.
            if (mVersion != null)
            {
                trace.append("Client Version: " + mVersion.getVersionString() + "\n");
                trace.append("Server Version: " + Version.getVersion(mVersion.getServerVersion()) + "\n\n");
            }
            ex.printStackTrace(new PrintWriter(trace));
            final Context context = getApplicationContext();
            final Intent crashedIntent = new Intent(context, CrashNotificationActivity.class);
            crashedIntent.putExtra("trace", trace.toString());
            crashedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // CLEAR_TOP clears activities above an existing crash screen in the task.
            // CLEAR_WHEN_TASK_RESET marks it to be cleared when the task is reset.
            crashedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(crashedIntent);
            // Ends the process right after the start request, so static state such as the locks
            // and the created flag does not carry over.
            System.exit(0);
        }
    };
    /**
     * Per instance, so a recreated Activity centers the camera again on its first location.
     */
    private boolean mapInitialized = false;

    @Override
    public void onLocationUpdated(
            Location location)
    {
        // With no map fragment created, location updates are ignored.
        if (mFragmentMap != null)
        {
            final GoogleMap map = mFragmentMap.getMap();

            if (map == null)
            {
                Log.w(LOG_TAG, "Cannot get map from Framment");
            }
            else
            {
                // On the first update with a usable map, this turns on the my-location layer and
                // moves the camera to the location at zoom 14. Later updates leave the camera
                // alone.
                if (mapInitialized == false)
                {
                    mapInitialized = true;
                    map.setMyLocationEnabled(true);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), 14.0f));
                }

                map.addMarker(new MarkerOptions().position(new LatLng(33.902315, -118.387449)).title("Pizza"));
            }
        }
    }
}
