/*
 * Posted to the UI thread by PreviewStartTask.onStart after it starts the preview; calls the
 * listener's onStart when a listener is set.
 */
package app.core;

public final class StopNotifier
        implements Runnable
    {

        public final void run()
        {
            if(CameraPreview.getListener(task.preview) != null) {
                CameraPreview.getListener(task.preview).onStart();
            }
        }

        public PreviewStartTask task;

        public StopNotifier(PreviewStartTask previewstarttask)
        {
            task = previewstarttask;
        }
    }
