/*
 * Takes one screenshot. On creation it broadcasts capture 0 so the floating button hides, then
 * asks the user for screen-capture consent. On consent it mirrors the real screen into an
 * ImageReader through a virtual display, writes the first image as a PNG in the app's external
 * Pictures folder, and releases everything in order. Both the refusal path and the saved-image
 * path end in done(), which broadcasts capture 1 so the button reappears, then finishes. The
 * projection callback, the virtual display and the image listener all deliver on the one handler.
 */
package com.zensavan.screenrecorder.videorecorder.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShotActivity extends Activity {
    private MediaProjectionManager projectionManager;
    /**
     * Created with the activity, so it posts to the thread that built it. The projection callback,
     * the virtual display and the image listener all share it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The floating button hides first, so that it is not in the shot.
        sendCapture(0);
        this.projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // onActivityResult does not check request code 1, so any result it receives is treated as
        // the answer to this request.
        startActivityForResult(this.projectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result skips getMediaProjection. An OK result can still give null, and that
        // case ends the same way as a refusal.
        final MediaProjection projection = resultCode == RESULT_OK ? this.projectionManager.getMediaProjection(resultCode, data) : null;
        if (projection == null) {
            done();
            return;
        }
        // The platform refuses a capture from a projection that has no callback.
        projection.registerCallback(new MediaProjection.Callback() {
        }, this.handler);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics covers the whole physical display, including the system bars, so the shot
        // is the full screen rather than the app window.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // acquireLatestImage needs room for at least two images, and maxImages of 2 gives it that
        // room.
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // AUTO_MIRROR on a display with no content of its own makes it copy the default display
        // into the reader's surface, at the screen's size and density.
        final VirtualDisplay display = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, this.handler);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                // The listener can fire with nothing ready. Returning leaves everything open, so a
                // later frame is still handled.
                if (image == null) {
                    return;
                }
                // Only the first image is saved. The teardown that follows returns the image
                // before closing its reader and releases the display before stopping the
                // projection, and done() comes last.
                save(image, width, height);
                image.close();
                display.release();
                reader.close();
                projection.stop();
                done();
            }
        }, this.handler);
    }

    private void save(Image image, int width, int height) {
        // Rows may be padded past the screen's width: copy the padded rows, then crop to the screen.
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        // Example: width 1080 at 4 bytes per pixel needs 4320 bytes. A row stride of 4352 leaves
        // 32 bytes of padding, so the padded bitmap is 1080 + 32 / 4 = 1088 pixels wide and the
        // crop keeps the left 1080.
        int rowPadding = plane.getRowStride() - pixelStride * width;
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        // The millisecond timestamp gives each shot its own name, provided two shots are not taken
        // in the same millisecond.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Screenshot_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write is only logged. done() still runs afterwards, so the button comes
            // back even though no file was saved.
            e.printStackTrace();
        }
    }

    private void done() {
        sendCapture(1);
        finish();
    }

    private void sendCapture(int capture) {
        // The action string and the "capture" extra must match what the service's receiver listens
        // for. In the service test, 0 hides the button and 1 shows it again.
        sendBroadcast(new Intent("acction screen shot").putExtra("capture", capture));
    }
}
