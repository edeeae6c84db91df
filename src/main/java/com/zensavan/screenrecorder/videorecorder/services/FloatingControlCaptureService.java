/*
 * Runs a floating screenshot button as an overlay window, with a hidden remove target anchored
 * near the bottom of the screen. onCreate builds both views and adds them to the WindowManager. A
 * single touch listener then does three jobs: a tap opens ScreenShotActivity, a drag moves the
 * button and shows the remove target, and a release either snaps the button to the nearer side or,
 * when it is over the target, stores false under "tools_capture" and stops the service.
 * hideRunnable runs snapToEdge after hideDelay, which shrinks the idle button and fades it. A
 * broadcast can hide or show the button, and onDestroy removes both overlays and the pending hide.
 */
package com.zensavan.screenrecorder.videorecorder.services;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lib.core.app.common.prefs.PrefsHelper;

import com.zensavan.screenrecorder.videorecorder.R;
import com.zensavan.screenrecorder.videorecorder.ui.activities.ScreenShotActivity;

public class FloatingControlCaptureService extends Service implements View.OnClickListener {
    /**
     * Display size read once in onCreate; the icon sizes (width/8 active, width/10 idle) and edge
     * snapping are all derived from it.
     */
    public int screenWidth;
    private int screenHeight;
    /**
     * Written on every ACTION_MOVE and read on ACTION_UP to decide between stopping the service
     * and snapping the button.
     */
    public boolean inRemoveArea;
    public SharedPreferences preferences;
    public View removeView;
    public LinearLayout floatLayout;
    public Vibrator vibrator;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public ImageView iconView;
    /**
     * Idle time in milliseconds before hideRunnable shrinks and fades the button; the countdown is
     * restarted after every tap or release.
     */
    private final int hideDelay = 2000;
    private IBinder binder = new LocalBinder();

    /**
     * Gives bound clients in the same process a direct reference to the running service instance.
     */
    public class LocalBinder extends Binder {
        public FloatingControlCaptureService getService() {
            return FloatingControlCaptureService.this;
        }
    }

    @Override
    public void onClick(View view) {
        // A tap also reaches this method because the touch listener returns false, leaving the
        // layout's own click handling to run; the vibration preference defaults to on.
        if (PrefsHelper.getBoolean(this, getString(R.string.preference_vibrate_key), true)) {
            this.vibrator.vibrate(100);
        }
    }

    @Nullable
    public IBinder onBind(Intent intent) {
        return this.binder;
    }


    public void onCreate() {
        super.onCreate();
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.windowManager = windowManager;
        // Inflated with a null parent because the layout is attached to a window through the
        // WindowManager, not to a view hierarchy.
        LinearLayout linearLayout = (LinearLayout) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_floatbutton_control_capture, null);
        this.floatLayout = linearLayout;
        this.iconView = linearLayout.findViewById(R.id.imgIcon);
        this.floatLayout.setOnClickListener(this);
        View removeView = createRemoveView();
        this.removeView = removeView;
        // The remove target is added to the window now but kept GONE, so a drag only has to toggle
        // its visibility.
        addHiddenView(removeView);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        this.layoutParams = layoutParams;
        // TYPE_APPLICATION_OVERLAY exists only from Android O, so older versions fall back to
        // TYPE_TOAST.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // The button starts at the right edge, halfway down; for a 1080x1920 display that is
        // x=1080, y=960.
        layoutParams.x = this.screenWidth;
        layoutParams.y = this.screenHeight / 2;
        this.gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return true;
            }
        });
        this.floatLayout.setOnTouchListener(new View.OnTouchListener() {
            private int startParamX;
            private int startParamY;
            private float downRawX;
            private float downRawY;
            private boolean dragging = false;
            private boolean wasOutsideRemoveArea = false;
            // Holds the same LayoutParams object as the service field, so the offsets changed here
            // move the window that snapToEdge and the release code also edit.
            private final WindowManager.LayoutParams touchParams;

            {
                this.touchParams = FloatingControlCaptureService.this.layoutParams;
            }

            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Cancels any pending hide at the start of every touch so the button does not
                // shrink or jump to an edge mid-gesture.
                FloatingControlCaptureService.this.handler.removeCallbacks(FloatingControlCaptureService.this.hideRunnable);
                if (FloatingControlCaptureService.this.gestureDetector.onTouchEvent(motionEvent)) {
                    FloatingControlCaptureService.this.removeView.setVisibility(View.GONE);
                    FloatingControlCaptureService.this.handler.removeCallbacks(FloatingControlCaptureService.this.hideRunnable);
                    FloatingControlCaptureService.this.handler.postDelayed(FloatingControlCaptureService.this.hideRunnable, hideDelay);
                    // On a tap the release branch is skipped, so the button stays where it is;
                    // only the hide timer is restarted.
                    FloatingControlCaptureService.this.openScreenShot();
                } else {
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        ViewGroup.LayoutParams layoutParams = FloatingControlCaptureService.this.iconView.getLayoutParams();
                        // Pressing restores the full active size, for example 1080/8 = 135 px, and
                        // full opacity after snapToEdge shrank the button.
                        int width = FloatingControlCaptureService.this.screenWidth / 8;
                        layoutParams.height = width;
                        layoutParams.width = width;
                        FloatingControlCaptureService.this.iconView.setLayoutParams(layoutParams);
                        FloatingControlCaptureService.this.floatLayout.setAlpha(1.0f);
                        this.startParamX = this.touchParams.x;
                        this.startParamY = this.touchParams.y;
                        this.downRawX = motionEvent.getRawX();
                        this.downRawY = motionEvent.getRawY();
                        this.dragging = true;
                    } else if (action != MotionEvent.ACTION_UP) {
                        if (action == MotionEvent.ACTION_MOVE) {
                            // Moves the window by the finger's raw travel from the press point; a
                            // start x of 900 with raw x going from 1000 to 850 gives x = 750.
                            this.touchParams.x = this.startParamX + ((int) (motionEvent.getRawX() - this.downRawX));
                            this.touchParams.y = this.startParamY + ((int) (motionEvent.getRawY() - this.downRawY));
                            if (this.dragging) {
                                FloatingControlCaptureService.this.removeView.setVisibility(View.VISIBLE);
                            }
                            FloatingControlCaptureService.this.windowManager.updateViewLayout(FloatingControlCaptureService.this.floatLayout, this.touchParams);
                            // Positions are read after updateViewLayout so the overlap test uses
                            // the button's new place on screen.
                            FloatingControlCaptureService.this.floatLayout.getLocationOnScreen(FloatingControlCaptureService.this.floatLocation);
                            FloatingControlCaptureService.this.removeView.getLocationOnScreen(FloatingControlCaptureService.this.removeViewLocation);
                            // The tolerance is the remove view's width, so a 100 px wide target at
                            // x=500 accepts button left edges from 400 to 600, and the same range
                            // applies around its top edge.
                            boolean inRemoveArea = FloatingControlCaptureService.this.isInRemoveArea(FloatingControlCaptureService.this.floatLocation[0], FloatingControlCaptureService.this.floatLocation[1], FloatingControlCaptureService.this.removeViewLocation[0], FloatingControlCaptureService.this.removeViewLocation[1], FloatingControlCaptureService.this.removeView.getWidth());
                            FloatingControlCaptureService.this.inRemoveArea = inRemoveArea;
                            // Vibrate once when the button enters the remove area
                            if (!inRemoveArea) {
                                this.wasOutsideRemoveArea = true;
                            } else if (this.wasOutsideRemoveArea) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    FloatingControlCaptureService.this.vibrator.vibrate(200);
                                } else {
                                    FloatingControlCaptureService.this.vibrator.vibrate(VibrationEffect.createOneShot(200, 255));
                                }
                                this.wasOutsideRemoveArea = false;
                            } else {
                                this.wasOutsideRemoveArea = false;
                            }
                        } else if (action == MotionEvent.ACTION_CANCEL) {
                            FloatingControlCaptureService.this.removeView.setVisibility(View.GONE);
                        }
                    } else {
                        // The side is chosen by the midpoint: with width 1080, x=300 is less than
                        // 780 and goes to 0, while x=700 is not less than 380 and goes to 1080
                        // minus the layout's width.
                        this.dragging = false;
                        WindowManager.LayoutParams windowParams = FloatingControlCaptureService.this.layoutParams;
                        if (windowParams.x < FloatingControlCaptureService.this.screenWidth - windowParams.x) {
                            FloatingControlCaptureService.this.layoutParams.x = 0;
                        } else {
                            FloatingControlCaptureService.this.layoutParams.x = FloatingControlCaptureService.this.screenWidth - FloatingControlCaptureService.this.floatLayout.getWidth();
                        }
                        if (FloatingControlCaptureService.this.inRemoveArea) {
                            // Stopping the service runs onDestroy, which removes both overlays, so
                            // the window is not updated here.
                            FloatingControlCaptureService.this.preferences.edit().putBoolean("tools_capture", false).apply();
                            FloatingControlCaptureService.this.stopSelf();
                        } else {
                            FloatingControlCaptureService.this.windowManager.updateViewLayout(FloatingControlCaptureService.this.floatLayout, FloatingControlCaptureService.this.layoutParams);
                            FloatingControlCaptureService.this.handler.postDelayed(FloatingControlCaptureService.this.hideRunnable, hideDelay);
                        }
                        FloatingControlCaptureService.this.removeView.setVisibility(View.GONE);
                    }
                }
                // Returning false leaves the event unconsumed, which keeps the layout's click
                // handling, and so onClick, working.
                return false;
            }
        });
        addFloatView();
        this.handler.postDelayed(this.hideRunnable, hideDelay);
        // Registered here and unregistered in onDestroy; the receiver toggles the button while a
        // screenshot is taken.
        registerReceiver(this.captureReceiver, new IntentFilter("acction screen shot"));
    }

    /**
     * FLAG_NOT_FOCUSABLE keeps keyboard focus with the app beneath, and FLAG_LAYOUT_NO_LIMITS lets
     * the window extend past the screen bounds; TYPE_PHONE is used before Android O.
     */
    private static WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // thấp / giữa
        // With BOTTOM gravity, y counts upward from the bottom edge, not from the top.
        p.y = 56; // cách mép dưới 56px
        return p;
    }

    private void addHiddenView(View view) {
        view.setVisibility(View.GONE);
        windowManager.addView(view, createOverlayParams());
    }


    // BroadcastReceiver
    public BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // getInt returns 0 when the key is absent, so an intent that has extras but no
                // "capture" key hides the button; values other than 0 and 1 are ignored.
                int capture = intent.getExtras().getInt("capture");
                if (capture == 0) {
                    // Ẩn LinearLayout
                    floatLayout.setVisibility(View.INVISIBLE);
                } else if (capture == 1) {
                    // Hiện LinearLayout
                    floatLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public boolean isInRemoveArea(int x, int y, int removeX, int removeY, int tolerance) {
        // Compares only the top-left corners of the two views, in screen coordinates, within a
        // square of plus or minus tolerance.
        return x >= removeX - tolerance && x <= removeX + tolerance && y >= removeY - tolerance && y <= removeY + tolerance;
    }


    public GestureDetector gestureDetector;
    /**
     * Created on the thread that constructs the service, the main thread, so hideRunnable runs
     * where the views may be touched.
     */
    public Handler handler = new Handler();
    /**
     * Reused buffers filled by getLocationOnScreen on each move, which avoids allocating new
     * arrays per event.
     */
    public int[] floatLocation = {0, 0};
    public int[] removeViewLocation = {0, 0};

    public void addFloatView() {
        // Guarded because onDestroy calls the matching removeFloatView, and both fields are set
        // only in onCreate.
        if (this.windowManager != null && this.floatLayout != null) {
            this.windowManager.addView(this.floatLayout, this.layoutParams);
        }
    }

    @SuppressLint("InflateParams")
    public View createRemoveView() {
        return LayoutInflater.from(this).inflate(R.layout.overlay_remove_view, null);
    }

    public void onDestroy() {
        removeFloatView();
        unregisterReceiver(captureReceiver);
        WindowManager windowManager = this.windowManager;
        // The remove view was added in onCreate even though it is usually GONE, so it must be
        // removed from the window as well.
        if (!(windowManager == null || this.removeView == null)) {
            windowManager.removeView(this.removeView);
        }
        // Prevents a queued snapToEdge from calling updateViewLayout on a view that has already
        // been removed.
        this.handler.removeCallbacks(this.hideRunnable);
        super.onDestroy();
    }

    public void openScreenShot() {
        Intent intent = new Intent(this, ScreenShotActivity.class);
        // NEW_TASK is needed because a service has no activity task to start the screen into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @SuppressLint({"WrongConstant"})
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command restores the full active size and opacity; the hide timer posted in
        // onCreate still shrinks the button later.
        ViewGroup.LayoutParams layoutParams = this.iconView.getLayoutParams();
        int width = this.screenWidth / 8;
        layoutParams.height = width;
        layoutParams.width = width;
        this.iconView.setLayoutParams(layoutParams);
        this.floatLayout.setAlpha(1.0f);
        return super.onStartCommand(intent, flags, startId);
    }

    public void removeFloatView() {
        if (this.windowManager != null && this.floatLayout != null) {
            this.windowManager.removeView(this.floatLayout);
        }
    }

    public Runnable hideRunnable = new Runnable() {
        public void run() {
            FloatingControlCaptureService.this.snapToEdge();
        }
    };

    public void snapToEdge() {
        ViewGroup.LayoutParams layoutParams = this.iconView.getLayoutParams();
        // The idle size is smaller than the active screenWidth/8, for example 108 px against 135
        // px on a 1080 px wide screen.
        int width = this.screenWidth / 10;
        layoutParams.height = width;
        layoutParams.width = width;
        this.iconView.setImageResource(R.drawable.ic_camera_service);
        this.floatLayout.setAlpha(0.5f);
        this.iconView.setLayoutParams(layoutParams);
        WindowManager.LayoutParams windowParams = this.layoutParams;
        int x = windowParams.x;
        int screenWidth = this.screenWidth;
        // Same midpoint rule as release, but the right-hand target is screenWidth itself rather
        // than screenWidth minus the layout width.
        if (x < screenWidth - x) {
            windowParams.x = 0;
        } else {
            windowParams.x = screenWidth;
        }
        this.windowManager.updateViewLayout(this.floatLayout, windowParams);
    }
}
