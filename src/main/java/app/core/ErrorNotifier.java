/*
 * Reports a failed camera start on the UI thread, where PreviewStartTask.onStop posts it: the
 * listener's onError receives a new NullPointerException and the camera's parameters, or null when
 * no camera is held.
 */
package app.core;

import android.hardware.Camera;

public final class ErrorNotifier
        implements Runnable
    {

        public final void run()
        {
            Camera.Parameters parameters = null;
            CameraPreview cameraPreview = null;
            cameraPreview = task.preview;
            SensorCallback sensorCallback = CameraPreview.getListener(cameraPreview);
            NullPointerException nullpointerexception = new NullPointerException();
            if(CameraPreview.getCamera(task.preview) != null)
                parameters = CameraPreview.getCamera(task.preview).getParameters();
            sensorCallback.onError(nullpointerexception, parameters);
        }

        public PreviewStartTask task;

        public ErrorNotifier(PreviewStartTask previewstarttask)
        {
            task = previewstarttask;
        }
    }
