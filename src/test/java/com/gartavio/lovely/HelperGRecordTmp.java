package com.gartavio.lovely;

import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.gartavio.core.community.fragment.record.RecordFragment;
import com.gartavio.core.models.RecordModel;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HelperGRecordTmp {
    @Test
    public void records() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = c.get();
        final RecordFragment fragment = new RecordFragment();
        final RecordModel[] result = new RecordModel[1];
        fragment.setRecordListener(new RecordFragment.RecordListener() {
            @Override
            public void finish(RecordModel recordModel) {
                result[0] = recordModel;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        Field fw = RecordFragment.class.getDeclaredField("previewWidth"); fw.setAccessible(true);
        Field fh = RecordFragment.class.getDeclaredField("previewHeight"); fh.setAccessible(true);
        Field fc = RecordFragment.class.getDeclaredField("camera"); fc.setAccessible(true);
        int w = fw.getInt(fragment), h = fh.getInt(fragment);
        Camera camera = (Camera) fc.get(fragment);
        System.out.println("preview " + w + "x" + h + " camera " + camera);
        assertNotNull(camera);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) nv21[i] = (byte) ((i % w) * 255 / w);
        for (int i = w * h; i < nv21.length; i++) nv21[i] = (byte) 128;

        View root = fragment.getView();
        for (int seg = 0; seg < 2; seg++) {
            root.findViewById(R.id.ibRecordShot).performClick();
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 1800) {
                shadowOf(camera).invokePreviewCallback(nv21);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(33);
            }
            root.findViewById(R.id.ibRecordShot).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecordModel model = fragment.getRecordModel();
        System.out.println("total " + model.totalSecond + " segments " + model.segments.size());
        Thread.sleep(2000);
        for (RecordModel.Segment s : model.segments) System.out.println("pre seg " + s.videoPath + " " + new File(s.videoPath).length() + " " + s.second + " sync " + s.isVideoSync.get());
        root.findViewById(R.id.ibRecordNext).performClick();
        long start = System.currentTimeMillis();
        while (result[0] == null && System.currentTimeMillis() - start < 60000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(result[0]);
        System.out.println("video " + model.videoPath + " " + new File(model.videoPath).length() + " audio " + model.audioPath + " " + new File(model.audioPath).length()
                + " frames " + model.getFrameInfoSize() + " videoSecond " + model.videoSecond);
        for (RecordModel.Segment s : model.segments) System.out.println("seg " + s.videoPath + " " + new File(s.videoPath).length() + " " + s.second + " sync " + s.isVideoSync.get());
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(model.videoPath);
        g.start();
        System.out.println("out " + g.getImageWidth() + "x" + g.getImageHeight() + " audio ch " + g.getAudioChannels() + " len " + g.getLengthInTime());
        g.stop();
        FFmpegFrameGrabber a = new FFmpegFrameGrabber(model.audioPath);
        a.start();
        System.out.println("aac " + a.getFormat() + " " + a.getSampleRate() + " len " + a.getLengthInTime());
        a.stop();
        System.out.println("last ts " + model.getFrameInfo(model.getFrameInfoSize() - 1).timeStamp);
    }
}
