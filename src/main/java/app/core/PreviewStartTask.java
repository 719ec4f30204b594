/*
 * Finishes a camera start on the camera thread. onStart reapplies the recorded torch state and, if
 * the preview is not yet running, starts it and posts StopNotifier to the UI thread, with any
 * failure sent to onError; onStop posts ErrorNotifier.
 */
package app.core;

public final class PreviewStartTask extends CameraPreview.PreviewTask
    {

        @Override
        public void onStart()
        {
            CameraPreview self = preview;
            preview.setTorch(CameraPreview.isFlashOnFor(self));
            // Both start methods set previewRunning before returning true, so on the path from
            // runTaskOnThread this returns right after the torch is reapplied.
            if(CameraPreview.isPreviewRunning(preview)) {
                return;
            }
            try {
                preview.camera.setDisplayOrientation(90);
                preview.camera.startPreview();
                CameraPreview.markPreviewRunning(preview);
                CameraPreview.runOnUiThread(CameraPreview.getContext(preview), new StopNotifier(this));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                if(CameraPreview.getListener(preview) != null)
                    CameraPreview.getListener(preview).onError(e, CameraPreview.getCamera(preview) != null ? CameraPreview.getCamera(preview).getParameters() : null);
                return;
            }
        }

        @Override
        public void onStop()
        {

            CameraPreview.runOnUiThread(CameraPreview.getContext(preview), new ErrorNotifier(this));

        }

        public final CameraPreview preview;

        public PreviewStartTask(CameraPreview cameraPreview)
        {
            cameraPreview.super();
            preview = cameraPreview;
        }
    }
