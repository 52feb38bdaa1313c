// Stand-in for the camera scanner library's CaptureFragment, which no registry serves. In place of
// camera frames it takes a still picture (scanPicture) and decodes it with zxing core, limited to
// decodeFormats, passing a UPC/EAN extension as the second text. Camera focus and rotation are not
// simulated: there is no camera to focus, and the rotation is kept for its callers.
package com.renvinia.CLZXingAndroid;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class CaptureFragment extends Fragment {

    public interface BarcodeCaptureListener {
        void onBarcodeRead(CaptureFragment captureFragment, String data, BarcodeFormat barcodeType,
                           String extensionData, BarcodeFormat extensionType);
    }

    public Collection<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();
    public boolean mManualFocusEnabled;
    public int mRotationModifier;

    private BarcodeCaptureListener mListener;
    private boolean mScanning;
    private boolean mOptimizeForOneDimensional;

    public void setBarcodeCaptureListener(BarcodeCaptureListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void startScanning() {
        mScanning = true;
    }

    public void stopScanning() {
        mScanning = false;
    }

    /** Focuses the camera with manual focus on; there is no camera here. */
    public void requestFocus() {
    }

    public void setOptimizeForOneDimensionalScanning(boolean optimize) {
        mOptimizeForOneDimensional = optimize;
    }

    /**
     * Decodes a picture as the camera would a frame and reports what it reads while scanning is
     * started. Returns whether a code was read.
     */
    public boolean scanPicture(Bitmap picture) {
        if (!mScanning || mListener == null || decodeFormats.isEmpty())
            return false;
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        // zxing tries harder whenever the hint is present, whatever its value.
        if (!mOptimizeForOneDimensional)
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return false;
        }
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        String extension = metadata == null ? null : (String) metadata.get(ResultMetadataType.UPC_EAN_EXTENSION);
        mListener.onBarcodeRead(this, result.getText(), result.getBarcodeFormat(), extension,
                extension == null ? null : BarcodeFormat.UPC_EAN_EXTENSION);
        return true;
    }
}
