package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.taxi.activities.ParkingsWin;
import android.taxi.activities.SettingsWin;
import android.taxi.services.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Fresh install: the launcher starts MainService, which runs the controller and asks for settings. */
    @Test
    public void freshInstallOpensSettings() {
        // Robolectric only records the services and activities started here and does not run them,
        // so the test picks them from those records.
        Robolectric.buildActivity(ParkingsWin.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Other services may be recorded first, so they are skipped until MainService is found.
        Intent started = app.getNextStartedService();
        while (started != null && !MainService.class.getName().equals(started.getComponent().getClassName()))
            started = app.getNextStartedService();
        assertNotNull("MainService started", started);

        // Created from the recorded intent, because the start request alone does not run the
        // service.
        Robolectric.buildService(MainService.class, started).create();
        assertTrue(MainService.isRunning());
        // A non-null connectivity monitor is taken as the sign that the controller started.
        assertNotNull("controller started", TaxiAppController.connectivityMonitor);

        Intent shown = app.getNextStartedActivity();
        // Other activities are skipped the same way until SettingsWin is found.
        while (shown != null && !SettingsWin.class.getName().equals(shown.getComponent().getClassName()))
            shown = app.getNextStartedActivity();
        assertNotNull("settings screen shown", shown);
        assertEquals(SettingsWin.class.getName(), shown.getComponent().getClassName());
    }
}
