/*
 * Reads each camera's capabilities through the legacy android.hardware.Camera API and turns them
 * into CameraInfo objects. queryCameraList walks ids 0 to count-1, and queryCameraInfo parses a
 * single id string. Both go through readCameraInfo, which opens the camera, copies its preview
 * sizes, fps ranges, facing and exposure limits, and then releases it. A camera that cannot be
 * opened or read is left out of the list, and a single query for it returns null.
 */
package com.gartavio.core.helper.wmspanel;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.wmspanel.libstream.Streamer;

import java.util.ArrayList;
import java.util.List;

public final class Camera1Manager extends CameraManager2 {

    @Override
    @SuppressWarnings("deprecation")
    List<CameraInfo> queryCameraList(Context context) {
        List<CameraInfo> cameraInfoList = new ArrayList<>();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo cameraInfo = readCameraInfo(i);
            // Null means reading that id failed, so the list holds only cameras whose info was
            // read completely.
            if (cameraInfo != null) {
                cameraInfoList.add(cameraInfo);
            }
        }
        return cameraInfoList;
    }

    @Override
    CameraInfo queryCameraInfo(Context context, String cameraIdStr) {
        // A non-numeric id makes Integer.valueOf throw NumberFormatException, and nothing here
        // catches it.
        int cameraId = Integer.valueOf(cameraIdStr);
        return readCameraInfo(cameraId);
    }

    private CameraInfo readCameraInfo(int cameraId) {
        Camera camera = null;
        CameraInfo cameraInfo = null;
        try {
            // Any exception from here on, including a failed open, is handled by the catch below.
            camera = Camera.open(cameraId);
            Camera.Parameters param = camera.getParameters();
            cameraInfo = new CameraInfo();
            cameraInfo.cameraId = Integer.toString(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
            // recordSizes stays null when the parameters report no preview size list.
            if (previewSizes != null) {
                cameraInfo.recordSizes = new Streamer.Size[previewSizes.size()];
                for (int j = 0; j < previewSizes.size(); j++) {
                    cameraInfo.recordSizes[j] = new Streamer.Size(previewSizes.get(j).width,
                                                       previewSizes.get(j).height);
                }
            }

            List<int[]> fpsRanges = param.getSupportedPreviewFpsRange();
            cameraInfo.fpsRanges = new Streamer.FpsRange[fpsRanges.size()];
            for (int i = 0; i < fpsRanges.size(); i++) {
                // Each entry is an int array whose first two elements become the range's min and
                // max.
                cameraInfo.fpsRanges[i] = new Streamer.FpsRange(fpsRanges.get(i)[0], fpsRanges.get(i)[1]);
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraInfo.lensFacingBack = true;
            } else {
                cameraInfo.lensFacingBack = false;
            }

            cameraInfo.minExposure = param.getMinExposureCompensation();
            cameraInfo.maxExposure = param.getMaxExposureCompensation();
            cameraInfo.exposureStep = param.getExposureCompensationStep();

        } catch (Exception e) {
            // Drops the partly filled object, so callers get null instead of incomplete info.
            cameraInfo = null;
            Log.e("CameraManager16", "failed to get camera info, cameraId=" + cameraId);
        } finally {
            // Runs on success and on failure, so the opened device is always released before
            // returning.
            if (camera != null) {
                camera.release();
            }
        }
        return cameraInfo;
    }

}
