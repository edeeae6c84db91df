/*
 * Robolectric tests that build, create and start a fresh FloatingControlCaptureService for each
 * test. They drive its overlay by dispatching touch events straight to floatLayout and by
 * advancing the main looper's clock, which fires the timed shrink. Assertions read the service's
 * own fields and check the window manager, vibrator, preferences and started activities through
 * Robolectric shadows. Together they cover the button's whole life: placed at the right edge,
 * shrunk after two idle seconds, dragged with a vibrating remove target, snapped to the nearer
 * side on release, removed on a drop, and hidden or shown by the "acction screen shot" broadcast.
 */
package com.zensavan.screenrecorder.videorecorder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zensavan.screenrecorder.videorecorder.R;
import com.zensavan.screenrecorder.videorecorder.ui.activities.ScreenShotActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingControlCaptureServiceTest {
    private Application app;
    private ServiceController<FloatingControlCaptureService> controller;
    private FloatingControlCaptureService service;
    /**
     * Its shadow records the length of the latest vibration, which reads 0 when none has happened.
     */
    private Vibrator vibrator;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        vibrator = (Vibrator) app.getSystemService("vibrator");
        // Passes flags 0 and start id 1, so every test begins after onCreate and the first start
        // command have run.
        controller = Robolectric.buildService(FloatingControlCaptureService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    /**
     * An event from obtain carries its x and y as raw coordinates too, because no window offset is
     * applied. Idling afterwards runs any work the touch posted, such as window updates.
     */
    private void touch(int action, int rawX, int rawY) {
        long now = SystemClock.uptimeMillis();
        service.floatLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, rawX, rawY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The window moves on the next frame, so the hit test sees a position once the finger rests there.
    private void drag(int rawX, int rawY) {
        touch(MotionEvent.ACTION_MOVE, rawX, rawY);
        touch(MotionEvent.ACTION_MOVE, rawX, rawY);
    }

    private void idle(int seconds) {
        // idleFor advances the looper's fake clock and runs delayed callbacks, such as the idle
        // shrink, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void broadcast(int capture) {
        // Sends the same action and extra that ScreenShotActivity sends. It then idles so the
        // registered receiver has run before the assertions.
        app.sendBroadcast(new Intent("acction screen shot").putExtra("capture", capture));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createAddsButtonAndHiddenRemoveTarget() {
        WindowManager windowManager = (WindowManager) app.getSystemService("window");
        // The two views are the floating button and the remove target, which is already added but
        // hidden.
        assertEquals(2, ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().size());
        WindowManager.LayoutParams button = (WindowManager.LayoutParams) service.floatLayout.getLayoutParams();
        // The button starts with x equal to the screen width, at the right edge, and y at half the
        // display height.
        assertEquals(service.screenWidth, button.x);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels / 2, button.y);
        assertEquals(Gravity.TOP | Gravity.START, button.gravity);
        assertEquals(2038, button.type);
        WindowManager.LayoutParams remove = (WindowManager.LayoutParams) service.removeView.getLayoutParams();
        assertEquals(View.GONE, service.removeView.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, remove.gravity);
        assertEquals(56, remove.y);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("acction screen shot")));
        // Idling past the shrink delay after destroy runs anything the service left queued. The
        // test therefore also fails if that work throws on removed views.
        controller.destroy();
        idle(2);
    }

    @Test
    public void idleShrinksToNearerEdge() {
        // After two idle seconds the icon width drops from an eighth to a tenth of the screen
        // width, for example from 1080 / 8 = 135 to 1080 / 10 = 108 pixels. The drawable becomes
        // the camera icon and the button turns half transparent.
        idle(2);
        assertEquals(service.screenWidth / 10, service.iconView.getLayoutParams().width);
        assertEquals(R.drawable.ic_camera_service, shadowOf(service.iconView.getDrawable()).getCreatedFromResId());
        assertEquals(0.5f, service.floatLayout.getAlpha(), 0);
        assertEquals(service.screenWidth, service.layoutParams.x);
        // One pixel left of the middle counts as the left half, so the button snaps to x 0. The
        // release test shows that the exact middle goes right.
        service.layoutParams.x = service.screenWidth / 2 - 1;
        service.snapToEdge();
        assertEquals(0, service.layoutParams.x);
    }

    @Test
    public void touchDownEnlargesAndCancelsShrink() {
        // A touch down cancels the pending shrink. Even three seconds later the icon stays at an
        // eighth of the screen width and fully opaque.
        touch(MotionEvent.ACTION_DOWN, service.layoutParams.x, service.layoutParams.y);
        idle(3);
        assertEquals(service.screenWidth / 8, service.iconView.getLayoutParams().width);
        assertEquals(1f, service.floatLayout.getAlpha(), 0);
    }

    @Test
    public void dragFollowsFingerAndVibratesOnEnteringRemoveArea() {
        touch(MotionEvent.ACTION_DOWN, service.layoutParams.x, service.layoutParams.y);
        drag(150, 200);
        // The touch began exactly at the button's position, so the window lands on the finger's
        // point.
        assertEquals(150, service.layoutParams.x);
        assertEquals(200, service.layoutParams.y);
        // Any drag shows the remove target, but no vibration happens until the button enters it.
        assertEquals(View.VISIBLE, service.removeView.getVisibility());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        int[] target = new int[2];
        // The remove target's on-screen corner serves as the drop point, and the hit test counts
        // it as inside.
        service.removeView.getLocationOnScreen(target);
        drag(target[0], target[1]);
        assertTrue(service.inRemoveArea);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // After the reset, a one-pixel move inside the area gives no new vibration. The 200 ms
        // buzz fires only on entering the area, and leaving and coming back fires it again.
        ShadowVibrator.reset();
        drag(target[0] + 1, target[1]);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        drag(150, 200);
        drag(target[0], target[1]);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void removeAreaIsRemoveViewWidthAroundItsCorner() {
        // The last argument is a distance from the corner given by the middle two. With corner
        // (500, 1800) and distance 120, x from 380 to 620 and y from 1680 to 1920 are inside,
        // bounds included. 379, 621, 1679 and 1921 fall outside.
        assertTrue(service.isInRemoveArea(380, 1680, 500, 1800, 120));
        assertTrue(service.isInRemoveArea(620, 1920, 500, 1800, 120));
        assertFalse(service.isInRemoveArea(379, 1800, 500, 1800, 120));
        assertFalse(service.isInRemoveArea(621, 1800, 500, 1800, 120));
        assertFalse(service.isInRemoveArea(500, 1679, 500, 1800, 120));
        assertFalse(service.isInRemoveArea(500, 1921, 500, 1800, 120));
    }

    @Test
    public void releaseSnapsToNearerSideAndShrinks() {
        touch(MotionEvent.ACTION_DOWN, service.layoutParams.x, service.layoutParams.y);
        drag(service.screenWidth / 2 - 1, 200);
        touch(MotionEvent.ACTION_UP, service.screenWidth / 2 - 1, 200);
        assertEquals(0, service.layoutParams.x);
        assertEquals(View.GONE, service.removeView.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 0, 200);
        drag(service.screenWidth / 2, 200);
        touch(MotionEvent.ACTION_UP, service.screenWidth / 2, 200);
        // Released at the exact middle, the button goes right so that its right side meets the
        // screen edge: x is the screen width minus the button's width.
        assertEquals(service.screenWidth - service.floatLayout.getWidth(), service.layoutParams.x);
        idle(2);
        assertEquals(0.5f, service.floatLayout.getAlpha(), 0);
        // A plain release starts the idle shrink again and leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void releaseOnRemoveAreaTurnsOffAndStops() {
        touch(MotionEvent.ACTION_DOWN, service.layoutParams.x, service.layoutParams.y);
        drag(150, 200);
        int[] target = new int[2];
        service.removeView.getLocationOnScreen(target);
        drag(target[0], target[1]);
        touch(MotionEvent.ACTION_UP, target[0], target[1]);
        // Dropping on the target stores false for "tools_capture", overriding the true default
        // read here, and the service stops itself.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tools_capture", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroy then removes both overlay views and unregisters the capture receiver.
        controller.destroy();
        WindowManager windowManager = (WindowManager) app.getSystemService("window");
        assertTrue(((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("acction screen shot")));
    }

    @Test
    public void tapOpensScreenShotAndVibrates() {
        // A down and an up at the same point, with no move between them, count as a tap.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), opened.getComponent().getClassName());
        // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK, and that is
        // the only flag set here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
        // A tap vibrates for 100 ms, half the length of the remove-area buzz, and then the idle
        // shrink is scheduled again.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        idle(2);
        assertEquals(0.5f, service.floatLayout.getAlpha(), 0);
    }

    @Test
    public void tapWithVibrationOffOnlyOpensScreenShot() {
        // commit writes synchronously, so the service reads false on this tap. The preference
        // stops only the vibration, and the screenshot still opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_vibrate_key), false).commit();
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        assertEquals(ScreenShotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void captureBroadcastHidesAndShowsButton() {
        // Only capture 1 shows the button again. 0 hides it, and another value such as 7 leaves it
        // hidden.
        broadcast(0);
        assertEquals(View.INVISIBLE, service.floatLayout.getVisibility());
        broadcast(7);
        assertEquals(View.INVISIBLE, service.floatLayout.getVisibility());
        broadcast(1);
        assertEquals(View.VISIBLE, service.floatLayout.getVisibility());
    }

    @Test
    public void startCommandRestoresFullSize() {
        idle(2);
        // A later start command, here start id 2, brings a shrunk button back to full size and
        // full opacity.
        controller.startCommand(0, 2);
        assertEquals(service.screenWidth / 8, service.iconView.getLayoutParams().width);
        assertEquals(1f, service.floatLayout.getAlpha(), 0);
    }

    @Test
    public void bindHandsOutService() {
        // The binder hands back the very instance that is running, not a copy.
        assertSame(service, ((FloatingControlCaptureService.LocalBinder) service.onBind(new Intent())).getService());
    }
}
