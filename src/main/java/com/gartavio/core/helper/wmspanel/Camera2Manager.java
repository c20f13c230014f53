/*
 * Builds CameraInfo records from camera2 characteristics: queryCameraList walks every camera id
 * and queryCameraInfo reads one, both going through readCameraInfo. Each record gets stream sizes,
 * fps ranges in Camera1 units, lens direction and the exposure compensation range and step. Any
 * failure on a camera yields null rather than an exception, and the list leaves such cameras out.
 */
package com.gartavio.core.helper.wmspanel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.wmspanel.libstream.Streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cameras through the camera2 API.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class Camera2Manager extends CameraManager2 {

    /**
     * Cameras whose characteristics can't be read are skipped.
     */
    @Override
    List<CameraInfo> queryCameraList(Context context) {
        List<CameraInfo> cameraInfoList = new ArrayList<>();
        // Looked up on each call; nothing is cached between queries.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraInfo cameraInfo = readCameraInfo(manager, cameraId);
                if (cameraInfo != null) {
                    cameraInfoList.add(cameraInfo);
                }
            }
        } catch (CameraAccessException e) {
            // Only getCameraIdList can throw here, since readCameraInfo catches its own errors, so
            // this path returns an empty list.
            Log.e("Camera2Manager", "failed to list cameras", e);
        }
        return cameraInfoList;
    }

    @Override
    CameraInfo queryCameraInfo(Context context, String cameraId) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        return readCameraInfo(manager, cameraId);
    }

    /**
     * Sizes are the ones the camera can stream to a SurfaceTexture; fps ranges are scaled by 1000
     * like Camera1's, so {15, 30} becomes {15000, 30000}.
     */
    private CameraInfo readCameraInfo(CameraManager manager, String cameraId) {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            CameraInfo cameraInfo = new CameraInfo();
            cameraInfo.cameraId = cameraId;

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a configuration map or SurfaceTexture sizes, recordSizes is left unset
            // rather than set to an empty array.
            Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            if (sizes != null) {
                cameraInfo.recordSizes = new Streamer.Size[sizes.length];
                for (int i = 0; i < sizes.length; i++) {
                    cameraInfo.recordSizes[i] = new Streamer.Size(sizes[i].getWidth(), sizes[i].getHeight());
                }
            }

            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fpsRanges == null) {
                // An absent fps list becomes an empty array, so fpsRanges is always set.
                fpsRanges = new Range[0];
            }
            cameraInfo.fpsRanges = new Streamer.FpsRange[fpsRanges.length];
            for (int i = 0; i < fpsRanges.length; i++) {
                // Each bound is multiplied separately, e.g. {30, 30} becomes {30000, 30000}.
                cameraInfo.fpsRanges[i] = new Streamer.FpsRange(fpsRanges[i].getLower() * 1000, fpsRanges[i].getUpper() * 1000);
            }

            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A missing facing value counts as not back-facing, the same as front or external.
            cameraInfo.lensFacingBack = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;

            Range<Integer> exposure = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            // Without a compensation range, min and max exposure keep their CameraInfo defaults.
            if (exposure != null) {
                cameraInfo.minExposure = exposure.getLower();
                cameraInfo.maxExposure = exposure.getUpper();
            }
            Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            if (step != null) {
                // The step is a Rational, e.g. 1/3 becomes about 0.333 as a float.
                cameraInfo.exposureStep = step.floatValue();
            }
            return cameraInfo;
        } catch (Exception e) {
            Log.e("Camera2Manager", "failed to get camera info, cameraId=" + cameraId);
            return null;
        }
    }
}
