/*
 * Starts FloatingControlCaptureService when the app may draw over other apps, or else opens the
 * system screen that grants that right to this package. Either way the activity finishes at once
 * and never shows a UI of its own.
 */
package com.zensavan.screenrecorder.videorecorder.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.zensavan.screenrecorder.videorecorder.services.FloatingControlCaptureService;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button is an overlay: without the right to draw over other apps, ask for it first.
        if (Settings.canDrawOverlays(this)) {
            startService(new Intent(this, FloatingControlCaptureService.class));
        } else {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        // finish() runs on both branches. Nothing here starts the service after the right is
        // granted, so the launcher has to be opened again.
        finish();
    }
}
