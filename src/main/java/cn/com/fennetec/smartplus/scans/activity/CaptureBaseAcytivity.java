/*
 * Builds a QR screen body in code and drives the legacy camera API. A camera preview with a hint
 * over it sits above a row where a code can be typed, and below that is a frame for the subclass's
 * layout; the whole stack becomes the TitleActivity body. The camera opens only once both onResume
 * has run and the preview surface exists, whichever comes second, and it closes in onPause;
 * mHasSurface and mCamera are the shared state. Typed codes, and codes passed to handleDecode, end
 * in the subclass's OnDealQR, while scanQrCodeFailed restarts the preview for another try.
 */
package cn.com.fennetec.smartplus.scans.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.scans.camera.open.CameraFacing;

/**
 * Base of the QR code screens: the camera preview with a hint, and a text field with a button so
 * a code can also be typed. A code, read or typed, goes to OnDealQR, which the subclass
 * implements. The subclass's own layout is placed under the scanner.
 */
public abstract class CaptureBaseAcytivity extends TitleActivity implements SurfaceHolder.Callback {

    private static final String TAG = "CaptureBaseAcytivity";

    /** Room passed by the caller as "INTENT_ROOM", for the device to be added to. */
    protected BLRoomInfo mBlRoomInfo;

    private LinearLayout mCaptureLayout;
    private FrameLayout mContentLayout;
    private SurfaceView mPreviewView;
    private TextView mHintView;
    private EditText mCodeView;

    private Camera mCamera;
    /**
     * True between surfaceCreated and surfaceDestroyed. It lets onResume open the camera at once
     * when the surface outlived the pause.
     */
    private boolean mHasSurface;

    /**
     * Acts on a code read by the camera or typed by the user.
     */
    public abstract void OnDealQR(String result);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the caller sent no room.
        mBlRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        initCaptureLayout();
        // TitleActivity's setContentView puts this into the body; this class's own override would
        // add it into its own child frame.
        super.setContentView(mCaptureLayout);
    }

    private void initCaptureLayout() {
        mCaptureLayout = new LinearLayout(this);
        mCaptureLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout scanLayout = new FrameLayout(this);
        scanLayout.setBackgroundColor(Color.BLACK); // under the white hint until the camera's preview shows
        mPreviewView = new SurfaceView(this);
        scanLayout.addView(mPreviewView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHintView = new TextView(this);
        mHintView.setGravity(Gravity.CENTER);
        mHintView.setTextColor(getResources().getColor(R.color.bl_white));
        scanLayout.addView(mHintView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Height 0 with weight 1 gives the preview all the height that the input row and the
        // subclass frame leave.
        mCaptureLayout.addView(scanLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputLayout = new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.setBaselineAligned(false); // the button stays on the screen's bottom edge
        mCodeView = new EditText(this);
        mCodeView.setSingleLine(true);
        mCodeView.setHint(R.string.manual_input_txt);
        inputLayout.addView(mCodeView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button codeButton = new Button(this);
        codeButton.setText(R.string.str_common_ok);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is sent even when empty, so OnDealQR can receive an empty
                // string.
                handleDecode(mCodeView.getText().toString().trim());
            }
        });
        inputLayout.addView(codeButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mCaptureLayout.addView(inputLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mContentLayout = new FrameLayout(this);
        // Wraps its content, so a tall subclass layout shrinks the preview above it.
        mCaptureLayout.addView(mContentLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The subclass's layout goes under the scanner and the input row.
     */
    @Override
    public void setContentView(int layoutResID) {
        mContentLayout.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mContentLayout, true);
    }

    @Override
    public void setContentView(View view) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view);
    }

    public void setHintText(String hint) {
        mHintView.setText(hint);
    }

    /**
     * Hands a read or typed code to OnDealQR.
     */
    public void handleDecode(String result) {
        OnDealQR(result);
    }

    /**
     * The code could not be used: tells the user and scans again.
     */
    public void scanQrCodeFailed() {
        Toast.makeText(this, R.string.scan_qr_code_failed, Toast.LENGTH_SHORT).show();
        // Shows the toast first, then restarts the preview; with no open camera, only the toast
        // appears.
        restartPreview();
    }

    public void restartPreview() {
        if (mCamera != null) {
            try {
                mCamera.startPreview();
            } catch (RuntimeException e) {
                // A failure is logged and dropped; typing a code still works.
                Log.e(TAG, "startPreview", e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = mPreviewView.getHolder();
        // Registered on every resume, so surfaceCreated can open the camera when the surface comes
        // later.
        holder.addCallback(this);
        if (mHasSurface) {
            openCamera(holder);
        }
    }

    @Override
    protected void onPause() {
        if (!mHasSurface) {
            // Without a surface, the callback is removed and onResume adds it again. While the
            // surface exists, the callback stays so surfaceDestroyed can still clear the flag.
            mPreviewView.getHolder().removeCallback(this);
        }
        // Closed on every pause so the camera is not held while this screen is hidden.
        closeCamera();
        super.onPause();
    }

    private int findCamera(CameraFacing facing) {
        int wanted = facing == CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        // When no camera faces the wanted way, this falls back to index 0, or -1 when there is no
        // camera. With one front camera at index 0, asking for BACK returns 0 and that front
        // camera is used.
        return count > 0 ? 0 : -1;
    }

    /**
     * Opens the back camera into the preview when there is one and the camera permission is
     * granted; without a camera the typed code still works.
     */
    private void openCamera(SurfaceHolder holder) {
        // Already open: onResume and surfaceCreated can both reach here for the same surface.
        if (mCamera != null) {
            return;
        }
        // No permission is requested here; without the grant, the preview stays black and only
        // typing works.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            int cameraId = findCamera(CameraFacing.BACK);
            if (cameraId < 0) {
                return;
            }
            mCamera = Camera.open(cameraId);
            if (mCamera == null) {
                return;
            }
            // Fixed at 90 degrees for a portrait preview; the device's actual rotation and sensor
            // orientation are not read.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
            // Releases a camera opened before the failing step, e.g. when setPreviewDisplay
            // throws.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "stopPreview", e);
            }
            // Release runs even when stopPreview failed, and clearing mCamera lets openCamera open
            // a camera anew.
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            // Set before openCamera, so the flag holds even when the camera cannot open.
            mHasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera is released in onPause, not here.
        mHasSurface = false;
    }
}
