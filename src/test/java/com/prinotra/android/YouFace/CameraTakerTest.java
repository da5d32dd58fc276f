package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTakerTest {
    private Application app;
    private MediaStoreHost media;
    private ActivityController<CameraTaker> controller;
    private CameraTaker camera;

    @Before
    public void openCamera() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        media = MediaStoreHost.install();

        AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
        settle();
        home.findViewById(ViewIds.cameraButton).performClick();
        Intent next;
        Intent open = null;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started " + next);
            if (next.getComponent() != null && next.getComponent().getClassName().equals(CameraTaker.class.getName())) open = next;
        }
        controller = Robolectric.buildActivity(CameraTaker.class, open).setup();
        camera = controller.get();
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void printTree(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try { line.append(" #").append(view.getResources().getResourceEntryName(view.getId())); } catch (Exception e) { line.append(" #").append(view.getId()); }
        }
        line.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        line.append(String.format(" [%d,%d %dx%d]", view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()));
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void explore() throws Exception {
        printTree(camera.getWindow().getDecorView(), "");
        System.out.println("camera id " + ShadowCamera.getLastOpenedCameraId());
    }
}
