/*
 * Each static entry point builds a new manager from the camera2 flag and delegates to its query
 * method. No state is kept between calls, and subclasses supply queryCameraList and
 * queryCameraInfo.
 */
package com.gartavio.core.helper.wmspanel;

import android.content.Context;

import java.util.List;

/**
 * Class abstracts device-specific logic: obtaining a list of available cameras and camera info
 */
public abstract class CameraManager2 {

    public static List<CameraInfo> getCameraList(Context context, boolean camera2) {
        CameraManager2 manager = createManager(camera2);
        return manager.queryCameraList(context);
    }

    public static CameraInfo getCameraInfo(Context context, String cameraId, boolean camera2)  {
        CameraManager2 manager = createManager(camera2);
        return manager.queryCameraInfo(context, cameraId);
    }

    private static CameraManager2 createManager(boolean camera2) {
        // true selects Camera2Manager and false selects Camera1Manager.
        return camera2 ? new Camera2Manager() : new Camera1Manager();
    }

    abstract List<CameraInfo> queryCameraList(Context context);
    abstract CameraInfo queryCameraInfo(Context context, String cameraId);
}
