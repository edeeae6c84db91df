/*
 * Robolectric tests of the launcher's two branches, with the overlay right set through
 * ShadowSettings. With the right, the activity finishes and starts the floating-button service,
 * whose button then shows on screen. Without it, the activity finishes, starts no service and
 * opens the overlay-permission screen for this package.
 */
package com.zensavan.screenrecorder.videorecorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.zensavan.screenrecorder.videorecorder.services.FloatingControlCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsFloatingButton() {
        // Each test sets the overlay right explicitly before building the activity rather than
        // relying on a default.
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingControlCaptureService.class.getName(), started.getComponent().getClassName());
        // The started intent is fed into a real service build, which checks that the requested
        // service attaches its button and shows it.
        FloatingControlCaptureService service = Robolectric.buildService(FloatingControlCaptureService.class, started).create().startCommand(0, 1).get();
        assertTrue(service.floatLayout.isAttachedToWindow());
        assertEquals(View.VISIBLE, service.floatLayout.getVisibility());
    }

    @Test
    public void launcherWithoutOverlayRightAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // getNextStartedService gives null when nothing was started, which proves the service
        // start was skipped.
        assertNull(shadowOf(app).getNextStartedService());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
    }
}
