/*
 * Runs on the main looper and steps through PREVIEW, SUCCESS and DONE. The constructor builds the
 * decode hints and starts the decoding thread, whose start blocks until that thread's handler
 * exists, and then asks for the first frame. Each frame travels from CameraManager to the thread's
 * handler as R.id.decode and comes back here as decode_succeeded or decode_failed. A failure asks
 * for the next frame; a success pauses the loop until restart_preview arrives.
 */
package la.droid.qr.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import la.droid.qr.R;
import la.droid.qr.ZXingScan;

/**
 * Runs the scan: preview frames go to a decoding thread; a code found is handed to the scanner
 * with a thumbnail of the frame, otherwise the next frame is asked for. It also carries out what
 * the scanner asks once a code is found (restart, reply to the calling app, open a link).
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * PREVIEW means frames are being decoded, SUCCESS means a code was found and the loop is
     * paused, and DONE follows quitSynchronously.
     */
    private enum State { PREVIEW, SUCCESS, DONE }

    private final ZXingScan fragment;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureActivityHandler(ZXingScan fragment, Vector<BarcodeFormat> formats, String characterSet,
            CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats != null && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        decodeThread = new DecodeThread(hints);
        decodeThread.start();
        // Set to SUCCESS because restartPreviewAndDecode acts only from that state; this is what
        // sends the first frame request.
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            // Focus is asked for again only while previewing, so the focus cycle ends after a
            // success or a quit.
            if (state == State.PREVIEW) {
                cameraManager.requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            fragment.handleDecode((Result) message.obj, message.getData() == null ? null
                    : (Bitmap) message.getData().getParcelable(DecodeThread.BARCODE_BITMAP));
        } else if (message.what == R.id.decode_failed) {
            // Sets PREVIEW and asks for exactly one more frame, which keeps the frame loop going.
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.handler, R.id.decode);
        } else if (message.what == R.id.return_scan_result) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
                activity.finish();
            }
        } else if (message.what == R.id.launch_product_query) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) message.obj));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(intent);
            }
        }
    }

    /** Stops decoding and the preview, waiting for the decoding thread to end. */
    public void quitSynchronously() {
        // With DONE set, neither restartPreviewAndDecode nor the focus cycle does anything
        // further.
        state = State.DONE;
        cameraManager.stopPreview();
        // The quit message is queued behind any pending decode; join waits at most 500 ms and
        // teardown continues even if the thread has not ended.
        Message.obtain(decodeThread.handler, R.id.quit).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // ending anyway
        }
        // Drops results already posted, so that handleDecode is not called after quitting.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.handler, R.id.decode);
            cameraManager.requestAutoFocus(this, R.id.auto_focus);
            fragment.drawViewfinder();
        }
    }

    /** The thread that decodes frames, so that the screen never waits for it. */
    private final class DecodeThread extends Thread {

        static final String BARCODE_BITMAP = "barcode_bitmap";

        private final MultiFormatReader reader = new MultiFormatReader();
        /**
         * Volatile because the decoding thread writes it and the main thread reads it.
         */
        private volatile Handler handler;
        private final Object ready = new Object();

        DecodeThread(Map<DecodeHintType, Object> hints) {
            reader.setHints(hints);
        }

        @Override
        public synchronized void start() {
            super.start();
            synchronized (ready) {
                while (handler == null) {
                    try {
                        ready.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        @Override
        public void run() {
            // Must come before the Handler is created, since that Handler binds to this thread's
            // looper.
            Looper.prepare();
            synchronized (ready) {
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == R.id.decode) {
                            decode((byte[]) message.obj, message.arg1, message.arg2);
                        } else if (message.what == R.id.quit) {
                            // Ending the loop makes run return, which ends the thread and lets
                            // join return.
                            Looper.myLooper().quit();
                        }
                    }
                };
                ready.notifyAll();
            }
            Looper.loop();
        }

        /** Tries the frame as it comes, then turned a quarter, for codes held across the camera. */
        private void decode(byte[] data, int width, int height) {
            Result result = null;
            PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                try {
                    // Tries the Y plane turned clockwise, with width and height swapped, e.g. a
                    // 640x480 frame becomes 480 wide and 640 tall.
                    source = new PlanarYUVLuminanceSource(rotate(source.getMatrix(), width, height), height, width,
                            0, 0, height, width, false);
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException e2) {
                    // no code in this frame
                }
            } finally {
                // The reader is reset after either attempt, whether it succeeded or failed.
                reader.reset();
            }
            if (result != null) {
                Message message = Message.obtain(CaptureActivityHandler.this, R.id.decode_succeeded, result);
                android.os.Bundle bundle = new android.os.Bundle();
                // source is the rotated one when only the second attempt succeeded, so the
                // thumbnail then shows the turned frame.
                bundle.putParcelable(BARCODE_BITMAP, thumbnail(source));
                message.setData(bundle);
                message.sendToTarget();
            } else {
                Message.obtain(CaptureActivityHandler.this, R.id.decode_failed).sendToTarget();
            }
        }

        private byte[] rotate(byte[] y, int width, int height) {
            byte[] rotated = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // Pixel (row, col) goes to new row col and new column height-1-row; with width
                    // 3 and height 2, the top-left pixel lands at index 1, the new top-right
                    // corner.
                    rotated[col * height + height - row - 1] = y[row * width + col];
                }
            }
            return rotated;
        }

        /** The frame in grey, half size; the scanner draws the code's points on it. */
        private Bitmap thumbnail(PlanarYUVLuminanceSource source) {
            int width = source.getThumbnailWidth();
            int height = source.getThumbnailHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(source.renderThumbnail(), 0, width, 0, 0, width, height);
            return bitmap;
        }
    }
}
