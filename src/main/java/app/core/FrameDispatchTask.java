/*
 * Handles one camera frame on the UI thread after onPreviewFrame posts it. The frame is analysed
 * only while the preview is running, but in either case the buffer is re-queued and the in-flight
 * count lowered.
 */
package app.core;

public final class FrameDispatchTask
        implements Runnable
    {

        public final void run()
        {
            if(CameraPreview.isPreviewRunning(preview)) {
                CameraPreview.processFrameFor(preview, data, timestamp);
            }
            CameraPreview.addBuffer(preview, data);
            CameraPreview.releaseFrame(preview);
        }

        public byte data[];
        public CameraPreview preview;
        public long timestamp;

        public FrameDispatchTask(CameraPreview cameraPreview, byte[] data, long timestamp)
        {
            preview = cameraPreview;
            this.data = data;
            this.timestamp = timestamp;
        }
    }
