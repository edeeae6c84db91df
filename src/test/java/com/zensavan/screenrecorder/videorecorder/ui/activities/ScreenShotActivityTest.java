/*
 * Robolectric tests that run the screenshot flow from a tap on a real
 * FloatingControlCaptureService. The intent started by the tap builds ScreenShotActivity, and the
 * consent answer is delivered through ShadowActivity. The tests check that the button hides while
 * the activity is open. They also check that refusal or a missing projection shows the button
 * again and finishes the activity. Finally, granted consent must create a virtual display named
 * "screenshot" the size of the real screen.
 */
package com.zensavan.screenrecorder.videorecorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.zensavan.screenrecorder.videorecorder.services.FloatingControlCaptureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh service is built before each test, so its receiver is registered to react to the
     * activity's capture broadcasts.
     */
    private FloatingControlCaptureService service;

    @Before
    public void startService() {
        service = Robolectric.buildService(FloatingControlCaptureService.class).create().startCommand(0, 1).get();
    }

    // Taps the floating button and opens the screen that the tap asks for.
    private Activity tapButton() {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point count as a tap, which starts ScreenShotActivity
        // through the application.
        service.floatLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        service.floatLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // setup runs the activity through create, start and resume, so onCreate has already
        // broadcast capture 0 and asked for consent. Idling then lets the service handle that
        // broadcast.
        Activity activity = Robolectric.buildActivity(ScreenShotActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void answer(Activity activity, int resultCode, Intent data) {
        // Takes the consent request recorded by onCreate and answers it with the given code and
        // data. Idling afterwards lets done() and its broadcast take effect.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingHidesButtonAndAsksForCapture() {
        Activity activity = tapButton();
        assertEquals(View.INVISIBLE, service.floatLayout.getVisibility());
        // The two intents are compared by component, which names the consent screen.
        Intent asked = ((MediaProjectionManager) app.getSystemService("media_projection")).createScreenCaptureIntent();
        assertEquals(asked.getComponent(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void refusedOrNoProjectionShowsButtonAndFinishes() {
        Activity refused = tapButton();
        // A cancelled result never reaches getMediaProjection.
        answer(refused, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, service.floatLayout.getVisibility());
        assertTrue(refused.isFinishing());
        Activity noProjection = tapButton();
        // Here RESULT_OK with an empty intent gives no projection, so it takes the refusal path.
        answer(noProjection, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, service.floatLayout.getVisibility());
        assertTrue(noProjection.isFinishing());
    }

    @Test
    public void grantedCapturesWholeScreen() {
        Activity activity = tapButton();
        // A Binder under this extra is enough for getMediaProjection to return a projection here.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder()));
        DisplayManager displayManager = (DisplayManager) app.getSystemService("display");
        Display capture = null;
        // The virtual display is found by the name that onActivityResult gives it.
        for (Display display : displayManager.getDisplays()) {
            if ("screenshot".equals(display.getName())) {
                capture = display;
            }
        }
        assertNotNull(capture);
        Point size = new Point();
        Point screen = new Point();
        capture.getRealSize(size);
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(screen);
        // The capture must match the default display's real size, system bars included, which is
        // what getRealMetrics supplies.
        assertEquals(screen, size);
        // The activity has not finished, because done() runs only on refusal or after an image is
        // saved.
        assertFalse(activity.isFinishing());
    }
}
