/*
 * Checks what the control panel holds while it is up and gives back on logout. That means an
 * ongoing notification with id 9999, a partial wake lock and one Wi-Fi lock, plus location
 * reporting when the server enables geo-mapping. assertPanelUp groups the notification and lock
 * checks so they can be repeated at several points: after login, after returning from another
 * screen, and after a second login in the same process. Location fixes go in through the shadow
 * LocationManager and are followed into the client statistics and the server's status log.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.network.ConnectionThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** What the control panel holds while it is up: the ongoing notification, the locks, location reporting. */
public class PanelServicesJobTest extends PanelJobTestBase {

    @Test
    public void panelPostsTheOngoingNotificationAndHoldsTheLocksWhileItIsUp() throws Exception {
        startServer();
        logIn("alice", "alice");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertPanelUp(nm, wm);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("VCOM Partial Wake Lock", shadowOf(wakeLock).getTag());
        backToPanel(openFromMenu(R.id.menuItemAbout, About.class)); // the paused panel released the wake lock
        // Returning from About must take the wake lock again along with everything else.
        assertPanelUp(nm, wm);

        logOut();
        // Logout removes the notification and releases the Wi-Fi lock and the wake lock.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, shadowOf(wm).getActiveLockCount());
        assertFalse(wakeLock.isHeld());
        // The second login waits until the flag that ends all connection threads has cleared
        // again.
        pumpUntil("the old connection to end", 10000, () -> !ConnectionThread.getKillAllConnectionThreads());
        logIn("alice", "alice"); // the same process logs in again
        assertPanelUp(nm, wm);
    }

    @Test
    public void panelCreatedFromTheOngoingNotificationComesUpWithItsVersion() throws Exception {
        startServer();
        logIn("alice", "alice");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap is replayed through the Intent saved in the notification's PendingIntent.
        Intent tapped = shadowOf(shadowOf(nm).getNotification(9999).contentIntent).getSavedIntent();
        // A panel that the tap creates anew (no running one to return to).
        ControlPanelActivity panel = Robolectric.buildActivity(ControlPanelActivity.class, tapped).setup().get();
        pump(200);
        assertFalse(panel.isFinishing());
        // The recreated panel keeps the same notification text rather than losing its version.
        assertEquals("v4.1.0", shadowOf(nm).getNotification(9999).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static void assertPanelUp(NotificationManager nm, WifiManager wm) {
        Notification n = shadowOf(nm).getNotification(9999);
        String caption = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.company_info_rts)[5];
        assertEquals(caption, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("v4.1.0", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ongoing flag is what the notification is checked for, beyond its title and text.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue("wake lock held", ShadowPowerManager.getLatestWakeLock().isHeld());
        // Exactly one Wi-Fi lock must be active, so a second lock taken on resume without
        // releasing the first would fail here.
        assertEquals("Wi-Fi locks held", 1, shadowOf(wm).getActiveLockCount());
    }

    @Test
    public void positionsReachTheServerWhenGeoMappingIsEnabled() throws Exception {
        startServer("options.geoMappingDisabled = false");
        // The location permission is granted before login so the panel can request updates when it
        // comes up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn("alice", "alice");
        backToPanel(openFromMenu(R.id.menuItemAbout, About.class)); // the stopped panel stopped the updates
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.858093);
        fix.setLongitude(2.294694);
        fix.setAltitude(330.7);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed in only after the panel has been stopped and resumed, so it proves the
        // updates were requested again.
        shadowOf(locationManager()).simulateLocation(fix);
        pump(100);
        GeoMappingPosition position = Login.getAndroidClient().getClientStatistics().getGeoMappingPosition();
        assertEquals(48.858093, position.getDblLatitude(), 1e-9);
        // The altitude of 330.7 m is stored as whole metres and reads back as 330.
        assertEquals(330, position.getSiAltitudeInMeters());
        awaitServerLog("alice: status v5 .* lat=48.858093 lon=2.294694");
    }

    @Test
    public void noPositionsAreRequestedWhenGeoMappingIsDisabled() throws Exception {
        startServer(); // the example site disables geo-mapping
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn("alice", "alice");
        // With geo-mapping disabled, no location listener is registered at all.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
