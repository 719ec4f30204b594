/*
 * Runs a legacy android.hardware.Camera preview, reduces each frame to one brightness number,
 * filters it through AudioFilter and feeds it to a BeatTracker, reporting along the way to a
 * SensorCallback listener. startPreviewAsync hands a PreviewStartTask to runTaskOnThread, whose
 * looper thread opens the camera with startPreviewSimple or startPreviewWithTexture, chosen by
 * autoStart. Frames from onPreviewFrame are posted to the UI thread as FrameDispatchTask, analysed
 * in processFrame, and their buffers are re-queued through addBuffer. stop and stopPreview release
 * the camera and quit that looper, and the surface callback restarts or stops the preview as the
 * surface comes and goes.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Iterator;
import java.util.List;

public class CameraPreview implements Camera.PreviewCallback, BeatListener
{
    /**
     * Non-static, so each task is bound to the CameraPreview that created it. runTaskOnThread
     * calls onStart after a successful camera start and onStop after a failed one, both on the
     * camera thread.
     */
    public abstract class PreviewTask
    {
        public CameraPreview owner = CameraPreview.this;

        public abstract void onStart();

        public abstract void onStop();
    }

    /**
     * Only sets up state and the surface callback; the camera is opened later, by
     * startPreviewAsync.
     */
    public CameraPreview(SurfaceView surfaceView, Context context, boolean autoStart)
    {
        listener = null;
        beatTracker = new BeatTracker();
        retryCount = 0;
        counter = 0;
        // These match the fallback used when there is no preview size: an area of 25, and previewSide
        // is its square root.
        previewArea = 25;
        previewSide = 5;
        bufferIndex = 0;
        bufferCycle = 10;
        startPending = true;
        previewRunning = false;
        pendingStart = false;
        surfaceReady = false;
        camera = null;
        flashOn = false;
        cameraOpened = false;
        previewStarted = false;
        lastFrameNanos = 0L;
        fps = 30;
        frameIntervalSum = 0.0D;
        frameTotal = 0;
        lastFrameIndex = 0;
        inFlightFrames = 0;
        minTimestamp = -100000;
        frameCount = 0;
        bufferCount = 8;
        this.autoStart = autoStart;
        this.context = context;
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        final CameraPreview self = this;
        surfaceHolder.addCallback(new SurfaceHolder.Callback()
        {

            public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
            }

            public final void surfaceCreated(SurfaceHolder holder)
            {
                self.surfaceReady = true;
                try {
                    // pendingStart is set by startPreviewAsync and cleared by stop, so a start
                    // runs here only if one was requested and not stopped; if the camera is
                    // already open, runTaskOnThread does nothing and the call just resets the
                    // tracker and counters.
                    if (isPendingStart(self)) {
                        self.startPreviewAsync();
                    }
                    // Cleared either way, so a later surfaceCreated restarts only after another
                    // startPreviewAsync.
                    clearPendingStart(self);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            public final void surfaceDestroyed(SurfaceHolder holder)
            {
                try {
                    self.surfaceReady = false;
                    // startPreviewWithTexture shows its preview on this surface, so the camera is
                    // released when the surface goes away.
                    stopPreviewFor(self);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }


        });
        // Here this is the CameraPreview, so tracker events arrive in onCandidate, onBeat and
        // onBpm.
        self.beatTracker.setListener(this);
    }

    /**
     * Called from the thread that runTaskOnThread sets up. Returns true once the preview has
     * started, or false after releasing the camera when an unguarded step throws.
     */
    public final boolean startPreviewWithTexture() {
        try {
            camera = Camera.open();
            SurfaceTexture surfaceTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(surfaceTexture);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = selectPreviewSize(parameters);
            if(size != null) {
                // Dividing the pixel count by 1000 lets processFrame sample about a thousand bytes
                // at any size; 640x480 gives 307200/1000 = 307 and previewSide 17.
                previewArea = size.width * size.height / 1000;
                previewSide = (int)Math.sqrt(previewArea);
                parameters.setPreviewSize(size.width, size.height);
            } else {
                previewArea = 25;
                previewSide = (int)Math.sqrt(25);
                parameters.setPreviewSize(176, 144);
            }
            if(DeviceProfiles.of(context).needsSmallPreview()) {
                // Overrides the chosen size, so previewArea and previewSide follow 176x144.
                parameters.setPreviewSize(176, 144);
                previewArea = 176 * 144 / 1000;
                previewSide = (int)Math.sqrt(previewArea);
            }
            camera.setParameters(parameters);
            // Torch is tried first, with FLASH_MODE_ON as the fallback; if that also throws, the
            // outer catch releases the camera and false is returned.
            if (flashOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    camera.setParameters(parameters);
                }
            }
            // Focus is only set on parameters here; it reaches the camera with the exposure
            // setting in the setParameters below.
            List list = parameters.getSupportedFocusModes();
            if (list.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            else
            if (list.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

            camera.cancelAutoFocus();
            try
            {
                // Zero is set only when the minimum allows it; a rejected setParameters is logged
                // and the start goes on.
                if (parameters.getMinExposureCompensation() <= 0)
                    parameters.setExposureCompensation(0);
                camera.setParameters(parameters);
            }
            catch (Exception exception3)
            {
                exception3.printStackTrace();
            }

            int ai[] = new int[2];
            parameters.getPreviewFpsRange(ai);
            // The range is in frames per second times 1000, so [15000, 30000] gives fps 30.
            fps = ai[1] / 1000;
            // Pins these devices to 20 frames per second; fps still holds the value read above.
            if(DeviceProfiles.of(context).needsFixedFps()) {
                parameters.setPreviewFpsRange(20000, 20000);
                try
                {
                    camera.setParameters(parameters);
                }
                catch (Exception exception1)
                {
                    exception1.printStackTrace();
                }
            } else {
                try
                {
                    parameters.setPreviewFpsRange(ai[1], ai[1]);
                }
                catch (Exception exception2)
                {
                    // Reached only if the parameters object rejects the range: the camera starts
                    // from fresh parameters plus torch, so the rate change is dropped and the
                    // torch is requested whatever flashOn says.
                    exception2.printStackTrace();
                    // Start with fresh parameters and without the preview display
                    Camera.Parameters fallback = camera.getParameters();
                    try
                    {
                        fallback.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(fallback);
                    }
                    catch (Exception exception4)
                    {
                        camera.getParameters();
                        exception4.printStackTrace();
                    }
                    try
                    {
                        camera.setPreviewCallbackWithBuffer(this);
                    }
                    catch (Exception exception5)
                    {
                        exception5.printStackTrace();
                    }
                    allocateBuffers();
                    camera.setDisplayOrientation(90);
                    camera.startPreview();
                    camera.setErrorCallback(new Camera.ErrorCallback() {

                        public void onError(int error, Camera camera) {
                        }

                    });
                    previewStarted = true;
                    previewRunning = true;
                    return true;
                }
                try
                {
                    camera.setParameters(parameters);
                }
                catch (Exception exception1)
                {
                    exception1.printStackTrace();
                }
            }

            try
            {
                camera.setPreviewCallbackWithBuffer(this);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }

            // Buffer size depends on the preview size and format in effect, so this must follow
            // the last setParameters.
            allocateBuffers();
            camera.setPreviewDisplay(surfaceHolder);
            camera.setDisplayOrientation(90);
            camera.startPreview();

            camera.setErrorCallback(new Camera.ErrorCallback() {

                public void onError(int error, Camera camera) {
                }

            });
            previewStarted = true;
            previewRunning = true;
        } catch(Exception exception) {
            try {
                camera.release();
                camera = null;
            } catch(Exception exception1) {
                exception1.printStackTrace();
            }
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isRunning()
    {
        if(camera == null) {
            return false;
        }
        if(!previewRunning) {
            return false;
        } else {
            return true;
        }
    }

    // Picks the last size the camera reports
    public static synchronized Camera.Size selectPreviewSize(Camera.Parameters parameters) {
        // Stays null when the list is missing or empty, which sends both start methods to the
        // 176x144 fallback.
        Camera.Size size ;
        if(parameters.getSupportedPreviewSizes() != null) {
            size = null;
            for(Iterator iterator = parameters.getSupportedPreviewSizes().iterator(); iterator.hasNext();)
            {
                size = (Camera.Size)iterator.next();
            }
        } else {
            size = null;
        }
        return size;
    }

    public static void runOnUiThread(Context context, Runnable runnable)
    {
        // For other contexts the runnable is dropped, not run.
        if(context instanceof Activity) {
            ((Activity)context).runOnUiThread(runnable);
        }
    }

    /**
     * Hands a processed frame buffer back to the camera for reuse; once stopPreview has cleared
     * camera, the buffer is not re-queued.
     */
    public static void addBuffer(CameraPreview cameraPreview, byte abyte0[])
    {

        if(cameraPreview.camera != null) {
            try
            {
                cameraPreview.camera.addCallbackBuffer(abyte0);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when autoStart is set: the preview goes only to an offscreen SurfaceTexture, the
     * camera's own frame-rate range is kept, focus and exposure are left alone and the torch is
     * always requested. Returns false after releasing the camera on failure.
     */
    public final boolean startPreviewSimple()
    {
        try
        {
            camera = Camera.open();
            SurfaceTexture surfaceTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(surfaceTexture);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = selectPreviewSize(parameters);
            if(size != null) {
                parameters.setPreviewSize(size.width, size.height);
                previewArea = size.width * size.height / 1000;
                previewSide = (int)Math.sqrt(previewArea);
            } else {
                previewArea = 25;
                previewSide = (int)Math.sqrt(25);
                parameters.setPreviewSize(176, 144);
            }

            int ai[] = new int[2];
            parameters.getPreviewFpsRange(ai);
            fps = ai[1] / 1000;
            try
            {
                parameters.setPreviewFpsRange(ai[0], ai[1]);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // Requested regardless of flashOn; PreviewStartTask.onStart then calls setTorch with
            // flashOn, which may switch it off again.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            try
            {
                camera.setParameters(parameters);
            }
            catch(Exception e) {
                e.printStackTrace();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                camera.setParameters(parameters);
            }

            try
            {
                camera.setPreviewCallbackWithBuffer(this);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            allocateBuffers();
            camera.setDisplayOrientation(90);
            camera.startPreview();
            camera.setErrorCallback(new Camera.ErrorCallback() {

                public void onError(int error, Camera camera) {
                }

            });
            previewStarted = true;
            previewRunning = true;
        }
        catch(Exception exception)
        {
            try {
                camera.release();
                camera = null;
            } catch(Exception exception1) {
                exception1.printStackTrace();
            }
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Called on the camera thread's looper, since the camera was opened there.
     */
    public void onPreviewFrame(byte[] data, Camera previewCamera)
    {
        // Raised here and lowered by releaseFrame, so it counts frames posted but not yet handled.
        inFlightFrames = inFlightFrames + 1;
        lastFrameNanos = System.nanoTime();
        // Nanoseconds to milliseconds: 5,000,000,000 becomes 5000.
        Runnable frame = new FrameDispatchTask(this, data, lastFrameNanos / 1000000L);
        // Analysis and the buffer's return to the camera both happen on the UI thread, in
        // FrameDispatchTask.
        if((context instanceof Activity)) {
            ((Activity)context).runOnUiThread(frame);
        }
    }

    @Override
    public void onCandidate(long t, int intervalMs)
    {
        if(listener != null) {
            listener.onSensorTick(t, intervalMs);
        }
    }

    @Override
    public void onBeat(long t, int intervalMs)
    {
        if(listener != null) {
            listener.onSensorValue(t, intervalMs);
        }
    }

    @Override
    public void onBpm(int bpm, int pendingIntervalMs, int unused)
    {
        if(listener != null) {
            // Integer division truncates, e.g. 2500 gives 2; the third tracker argument is not
            // passed on.
            listener.onQualityUpdate(bpm, pendingIntervalMs / 1000);
        }
    }

    /**
     * Synchronized with the start and stop methods on this object; returns 0 in both branches.
     */
    public final synchronized int processFrame(byte[] data, long timeMs)
    {

        if(data != null) {
            // With previewArea as the stride, the sample count stays near 1000. In a 12-bit format
            // such as NV21, a 176x144 frame has 38016 bytes, and its first two thirds, 25344
            // bytes, are the luminance plane; a stride of 25 sums 1014 of them.
            int stride = previewArea;
            int sum = 0;
            // Sums every previewArea-th byte of the first two thirds of the frame
            for(int j = (data.length * 2) / 3, reg = 0; reg < j; reg += stride) {
                sum = sum + (data[reg] & 0xff);
            }
            int value = -sum;
            // Steps 0,1,...,10 and then wraps to 0, an 11-frame cycle with bufferCycle at 10.
            if(bufferIndex == bufferCycle) {
                bufferIndex = 0;
            } else {
                bufferIndex = bufferIndex + 1;
            }
            // Two AudioFilter stages run in turn on the negated sum, inputState first and then
            // outputState; the result is truncated to int.
            int iSample = (int)AudioFilter.filterSample(AudioFilter.outputState, AudioFilter.filterSample(AudioFilter.inputState, value));
            if(listener != null) {
                listener.onSensorSample(timeMs, timeMs, iSample, value);
            }
            int bright = 0;
            // Bright means a byte sum above 100000; at 176x144, with 1014 samples, that is an
            // average above about 98.
            if((float)value < -100000F) {
                bright = 1;
            }
            // frameCount moves between 0 and 30, up on bright frames and down otherwise, so from 0
            // it takes 30 bright frames in a row, about a second at 30 fps, to report true.
            if(bright != 0) {
                if(frameCount < 30) {
                    frameCount = frameCount + 1;
                }
            } else
            if(frameCount > 0) {
                frameCount = frameCount - 1;
            }
            // At 30 or 0 the listener is told on every frame; from 1 to 29 nothing is sent.
            if(frameCount >= 30) {
                if(listener != null) {
                    listener.onFingerChanged(true);
                }
            } else
            if(frameCount <= 0 && listener != null) {
                listener.onFingerChanged(false);
            }
            beatTracker.addSample(timeMs, iSample);
            return 0;
        }

        return 0;
    }

    /**
     * Only records the wish; it reaches the camera at the next start, through
     * startPreviewWithTexture or the setTorch call in PreviewStartTask.onStart.
     */
    public void setFlashOn(boolean on)
    {
        flashOn = on;
    }

    public boolean isFlashOn()
    {
        return flashOn;
    }

    public BeatTracker getBeatTracker()
    {
        return beatTracker;
    }

    public SensorCallback flashListener;
    public Context context;
    public BeatTracker beatTracker;
    public int retryCount;
    public int frameCount;
    /**
     * Width times height over 1000; the sampling stride in processFrame.
     */
    public int previewArea;
    public int previewSide;
    public int bufferIndex;
    public int previewWidth;
    public int previewHeight;
    public int bufferCycle;
    public boolean startPending;
    /**
     * Frames are analysed only while this is set; stop and stopPreview clear it.
     */
    public boolean previewRunning;
    /**
     * Set by startPreviewAsync, cleared by stop and surfaceCreated.
     */
    public boolean pendingStart;
    public boolean surfaceReady;
    public Camera camera;
    public boolean flashOn;
    public int counter;
    public boolean cameraOpened;
    public boolean previewStarted;
    public long lastFrameNanos;
    public int fps;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public SensorCallback listener;
    public double frameIntervalSum;
    public int frameTotal;
    public int lastFrameIndex;
    /**
     * Frames posted to the UI thread and not yet released.
     */
    public int inFlightFrames;
    public final int minTimestamp;
    public final int bufferCount;
    public final boolean autoStart;
    /**
     * Set on the camera thread and quit from stopPreview on another thread.
     */
    private volatile Looper cameraLooper;

    /**
     * Post-decrement: returns the count before lowering it, e.g. 3 is returned and the field
     * becomes 2.
     */
    public static int releaseFrame(CameraPreview cameraPreview)
    {
        return (cameraPreview.inFlightFrames--);
    }

    /**
     * Resets the frame statistics and the tracker, marks a start pending, then blocks until the
     * camera thread has tried to start. Returns true on every path; failures reach the listener's
     * onError or the task's onStop.
     */
    public synchronized boolean startPreviewAsync()
    {
        try {
            frameIntervalSum = 0.0D;
            frameTotal = 0;
            beatTracker.reset();
            pendingStart = true;
            runTaskOnThread(new PreviewStartTask(this));
        }
        catch(Exception exception) {
            exception.printStackTrace();
            if(listener != null) {
                Camera.Parameters parameters;
                if(camera != null) {
                    parameters = camera.getParameters();
                } else {
                    parameters = null;
                }
                listener.onError(exception, parameters);
                return true;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Turns the torch off while the camera is still held, since setTorch does nothing once
     * stopPreview clears camera, then releases the camera and tells the listener to reset.
     */
    public synchronized void stop()
    {
        // Cleared first so a recreated surface does not restart the preview.
        pendingStart = false;
        try {
            setTorch(false);
            previewRunning = false;
            stopPreview();
            if(listener != null) {
                listener.onReset();
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Without a camera nothing happens; flashOn changes only when setParameters succeeds.
     */
    public void setTorch(boolean on)
    {
        if(camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                flashOn = on;
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }


    /**
     * Quitting the looper ends Looper.loop so the camera thread can finish; nulling camera lets
     * the next runTaskOnThread open a new one. If a step throws, previewStarted and camera are
     * still cleared.
     */
    public final synchronized void stopPreview()
    {
        try {
            previewRunning = false;
            if(cameraLooper != null) {
                cameraLooper.quit();
                cameraLooper = null;
            }
            if(camera != null) {
                camera.setOneShotPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            previewStarted = false;
            camera = null;
        }
        catch(Exception e) {
            e.printStackTrace();
            previewStarted = false;
            camera = null;
        }
    }

    /**
     * Static pass-throughs that the task and runnable classes use to reach this object's members.
     */
    public static boolean startPreviewFor(CameraPreview cameraPreview) {
        return cameraPreview.startPreviewSimple();
    }

    public static int processFrameFor(CameraPreview cameraPreview, byte abyte0[], long l) {
        return cameraPreview.processFrame(abyte0, l);
    }

    public static boolean isPendingStart(CameraPreview cameraPreview) {
        return cameraPreview.pendingStart;
    }

    public static boolean clearPendingStart(CameraPreview cameraPreview) {
        cameraPreview.pendingStart = false;
        return false;
    }

    public static boolean startPreviewWithTextureFor(CameraPreview cameraPreview) {
        return cameraPreview.startPreviewWithTexture();
    }

    public static void stopPreviewFor(CameraPreview cameraPreview) {
        cameraPreview.stopPreview();
    }

    public static boolean isAutoStart(CameraPreview cameraPreview) {
        return cameraPreview.autoStart;
    }

    /**
     * Does nothing while a camera is held. Otherwise it starts a thread that prepares a looper
     * before opening the camera, since the legacy Camera delivers callbacks to the looper of the
     * thread that called open. It then waits until the start attempt and the task's onStart or
     * onStop have run. Returns true on every path, even when interrupted.
     */
    public final synchronized boolean runTaskOnThread(final PreviewStartTask task) {
        if (camera == null) {
            final Object lock = new Object();
            final CameraPreview self = this;
            Thread thread = new Thread(new Runnable() {

                public final void run()
                {
                    Looper.prepare();
                    self.cameraLooper = Looper.myLooper();
                    if(isAutoStart(self)) {
                        if(startPreviewFor(self)) {
                            task.onStart();
                        } else {
                            task.onStop();
                        }
                    } else
                    if(startPreviewWithTextureFor(self)) {
                        task.onStart();
                    } else {
                        task.onStop();
                    }
                    // Notifies only after the task callback, so the waiting caller sees a finished
                    // start.
                    synchronized (lock) {
                        lock.notify();
                    }
                    // Keeps the thread alive to deliver camera callbacks until stopPreview quits
                    // the looper.
                    Looper.loop();
                }
            });
            synchronized (lock) {
                // Started while the lock is held, so its notify cannot come before the wait.
                thread.start();
                try {
                    lock.wait();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    return true;
                }
            }
        }
        return true;
    }

    public static boolean markPreviewRunning(CameraPreview cameraPreview) {
        cameraPreview.previewRunning = true;
        return true;
    }

    public static boolean isFlashOnFor(CameraPreview cameraPreview) {
        return cameraPreview.flashOn;
    }

    public static Camera getCamera(CameraPreview cameraPreview) {
        return cameraPreview.camera;
    }

    public static Context getContext(CameraPreview cameraPreview) {
        return cameraPreview.context;
    }

    public static boolean isPreviewRunning(CameraPreview cameraPreview) {
        return cameraPreview.previewRunning;
    }

    public static SensorCallback getListener(CameraPreview cameraPreview) {
        return cameraPreview.listener;
    }

    public void setListener(SensorCallback sensorCallback)
    {
        listener = sensorCallback;
    }

    // Queues up to eight frame buffers, keeping the total near 4 MB
    public final void allocateBuffers()
    {
        // Records previewWidth and previewHeight, then sizes the buffers from them. In a 12-bit
        // format, 176x144 needs 38016 bytes and 4000000/38016 is 105, capped to 8; 1920x1080 needs
        // 3110400 bytes, so one buffer is queued.
        if(camera != null) {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
            int bitsPerPixel = ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat());
            int bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
            int buffers = 8;
            if(bufferSize != 0) {
                buffers = Math.max(Math.min(4000000 / bufferSize, 8), 1);
            }
            for(int i = 0; i < buffers; i++)
                try {
                    camera.addCallbackBuffer(new byte[bufferSize]);
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                }
        }
    }
}
