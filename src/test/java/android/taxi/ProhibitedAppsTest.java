package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.taxi.activities.DeleteInstruction;
import android.taxi.services.MainService;

import host.RealClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class ProhibitedAppsTest extends AppTestCase {

    /** A listed app that is absent changes nothing; once installed the app stops and shows how to remove it, again at the next launch. */
    @Test
    public void absentThenInstalled() throws Exception {
        loggedIn();
        server.option("PROHIBITEDAPPS", "com.example.spy");
        device.command("wait 1");
        assertTrue(MainService.isRunning());
        assertFalse(device.current() instanceof DeleteInstruction);

        device.command("install com.example.spy");
        server.option("PROHIBITEDAPPS", "com.example.other;com.example.spy");
        waitFor("instruction", () -> device.current() instanceof DeleteInstruction);
        waitFor("stopped", () -> !MainService.isRunning());
        device.command("tap Продолжить");
        Intent settings = device.systemIntents.get(device.systemIntents.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.spy", settings.getData().toString());

        // Launched again with the app still installed: logs in and is stopped again.
        android.app.Activity instruction = device.current();
        device.command("launch");
        waitFor("instruction again", () -> device.current() instanceof DeleteInstruction && device.current() != instruction);
    }
}
