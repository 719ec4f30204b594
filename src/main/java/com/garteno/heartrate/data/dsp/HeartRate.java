/*
 * Measures pulse from the camera preview with the torch lit, by tracking the brightness of each
 * frame. The constructor looks up the buffered-callback camera methods by reflection, hooks the
 * surface holder and makes this object the tracker's listener. start() resets state, then blocks
 * while a background thread runs a start path (primary or fallback) that opens and configures the
 * camera and begins the preview. Each preview frame is posted to the UI thread as a FrameTask,
 * reduced by processFrame to one filtered sample, and sent to the data sink and the tracker, whose
 * progress returns through onProgress. Static accessors expose private state and operations to
 * other classes.
 */
package com.garteno.heartrate.data.dsp;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import java.lang.reflect.Method;
import java.util.List;

import common.AppPreferences;
import common.CameraStartTask;
import common.DeviceQuirks;
import common.ErrorReporter;
import common.FallbackErrorCallback;
import common.FlashControl;
import common.FrameTask;
import common.Injected;
import common.MeasurementHost;
import common.PrefManager;
import common.PrimaryErrorCallback;
import common.PulseDetector;
import common.PulseTracker;
import common.RecoveryErrorCallback;
import common.SignalFilters;
import common.StartRequest;
import common.SurfaceCallback;

public class HeartRate
  implements Camera.PreviewCallback, PulseDetector.Listener
{
  /**
   * Upper bound on how many preview callback buffers allocateBuffers queues.
   */
  private final int frameCount;
  HeartRateSourceImpl dataSink;
  @Injected
  PrefManager prefManager;
  private MeasurementHost host;
  private VideoView videoView;
  private Method setCallbackWithBuffer;
  private Method addBufferMethod;
  private SurfaceHolder surfaceHolder;
  /**
   * Constructor flag kept for isBuffered; the reflected methods, not this flag, decide whether
   * buffered callbacks are used.
   */
  private final boolean buffered;
  public PulseTracker tracker;
  private FlashControl flashControl;
  private int sampleCount;
  private int ticks;
  /**
   * Stride between sampled luminance bytes in processFrame; recomputed from the chosen preview
   * size when the camera starts.
   */
  private int step;
  private int frameCounter;
  private int windowSize;
  private boolean useTorch;
  public boolean running;
  private boolean starting;
  public boolean paused;
  public Camera camera;
  private boolean torchOn;
  private boolean released;
  private boolean previewing;
  private long lastFrameTime;
  /**
   * Upper bound of the camera's preview frame rate in whole frames per second, taken from the fps
   * range when starting.
   */
  private int fps;
  private double fpsSum;
  private int fpsSamples;
  private int errorCount;
  /**
   * Incremented per preview frame and decremented through decrementPendingFrames.
   */
  private int pendingFrames;

  public static MeasurementHost getHost(HeartRate rate) {
    return rate.host;
  }

  public static HeartRateSourceImpl getDataSink(HeartRate rate) {
    return rate.dataSink;
  }

  public static boolean markRunning(HeartRate rate) {
    rate.running = true;
    return true;
  }

  public static int handleFrame(HeartRate rate, byte[] data, long timestamp) {
    return rate.processFrame(data, timestamp);
  }

  public static boolean isRunning(HeartRate rate) {
    return rate.running;
  }

  public static Camera getCamera(HeartRate rate) {
    return rate.camera;
  }

  /**
   * A non-Activity context has no UI thread to post to, so the runnable is silently dropped.
   */
  public static void runOnUiThread(Context context, Runnable runnable) {
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(runnable);
    }
  }

  public static boolean isStarting(HeartRate rate) {
    return rate.starting;
  }

  /**
   * Post-decrement: returns the count as it was before this call.
   */
  public static int decrementPendingFrames(HeartRate rate) {
    return rate.pendingFrames--;
  }

  /**
   * Hands a buffer back to the camera so buffered preview callbacks can reuse it; does nothing
   * when the reflected method was not found, and invocation errors are ignored.
   */
  public static void addCallbackBuffer(HeartRate rate, byte[] buffer) {
    if (rate.addBufferMethod != null) {
      try {
        rate.addBufferMethod.invoke(rate.camera, new Object[] { buffer });
      } catch (Exception e) {}
    }
  }

  public static boolean clearStarting(HeartRate rate) {
    rate.starting = false;
    // Always reports false, matching the new value of starting.
    return false;
  }

  public static boolean startFallback(HeartRate rate) {
    return rate.startCameraFallback();
  }

  public static void release(HeartRate rate) {
    rate.releaseCamera();
  }

  public static boolean startPrimary(HeartRate rate) {
    return rate.startCameraPrimary();
  }

  public static boolean isBuffered(HeartRate rate) {
    return rate.buffered;
  }

  public static void enableTorch(HeartRate rate) {
    rate.setTorch(true);
  }

  public HeartRate(VideoView paramView, MeasurementHost paramLifecycleOwner, boolean paramBoolean)
  {
    this.frameCount = 16;

    this.dataSink = null;
    this.tracker = new PulseTracker();
    this.flashControl = new FlashControl();
    this.sampleCount = 0;
    this.ticks = 0;
    this.step = 25;
    this.frameCounter = 0;
    this.windowSize = 10;
    this.useTorch = true;
    this.running = false;
    this.starting = false;
    this.paused = false;
    this.camera = null;
    this.torchOn = true;
    this.released = false;
    this.previewing = false;
    this.lastFrameTime = 0L;
    this.fps = 30;
    this.fpsSum = 0.0D;
    this.fpsSamples = 0;
    this.errorCount = 0;
    this.pendingFrames = 0;

    this.buffered = paramBoolean;
    // If either lookup fails the field stays null, and later code falls back to the plain preview
    // callback or skips buffer allocation.
    try
    {
      this.setCallbackWithBuffer = Camera.class.getMethod("setPreviewCallbackWithBuffer", new Class[] { Camera.PreviewCallback.class });
      this.addBufferMethod = Camera.class.getMethod("addCallbackBuffer", new Class[] { byte[].class });
    }
    catch (SecurityException | NoSuchMethodException localException) {}

    this.host = paramLifecycleOwner;
    this.videoView = paramView;
    this.surfaceHolder = paramView.getHolder();
    this.surfaceHolder.addCallback(new SurfaceCallback(this));
    this.tracker.listener = this;
  }

  /**
   * Counts every camera open in the app preferences; commit writes synchronously, so the count is
   * stored before Camera.open() runs.
   */
  private Camera openCamera() {
    AppPreferences preferences = AppPreferences.get(this.host);
    int v    = preferences.preferences.getInt("Camera.open()", 0);
    preferences.preferences.edit().putInt("Camera.open()", v + 1).commit();
    return Camera.open();
  }

  private void setTorch(boolean turnOn) {
    if (this.camera == null) {
      return;
    }
    // If reading or applying parameters fails the method returns early, so the FlashControl torch
    // method is not invoked either.
    try {
      android.hardware.Camera.Parameters params = this.camera.getParameters();
      if (turnOn) {
        params.setFlashMode("torch");
      } else {
        params.setFlashMode("off");
      }
      this.camera.setParameters(params);
    }
    catch (Exception localException1)
    {
      return;
    }

    try
    {
      if (this.flashControl.torchMethod != null) {
        this.flashControl.torchMethod.invoke(this.flashControl.torchTarget, turnOn);
      }
    }
    catch (Exception localException2)
    {
      return;
    }
  }

  @Override
  public final void onProgress(int paramInt1, int paramInt2)
  {
    if (this.dataSink != null)
    {
      // Integer division drops the remainder, so for example 1500 is delivered as 1.
      this.dataSink.onPulse(paramInt1, paramInt2 / 1000);
      return;
    }
  }

  private void setPreviewCallback()
  {
    // The buffered variant needs buffers queued through addCallbackBuffer, which is why start
    // paths call allocateBuffers right after this.
    if (this.setCallbackWithBuffer == null) {
      this.camera.setPreviewCallback(this);
    } else {
      try
      {
        this.setCallbackWithBuffer.invoke(this.camera, new Object[] { this });
      }
      catch (Exception e) {}
    }
  }

  /**
   * Sets camera to null on every path, even when stopping or releasing throws, so the next start
   * opens a fresh camera.
   */
  private synchronized void releaseCamera()
  {
    try {
      running = false;
      try
      {
        if (this.camera != null)
        {
          this.camera.setOneShotPreviewCallback(null);
          this.camera.stopPreview();
          this.camera.release();
          this.camera = null;
        }
        this.previewing = false;
        this.camera = null;
      }
      catch (Exception localException1)
      {
        this.previewing = false;
        this.camera = null;
      }
    }
    catch (Throwable localThrowable) {}
  }

  private synchronized int processFrame(byte[] data, long timestamp) {
    if (data == null) {
      return 0;
    }
    // Sum a sparse sample of the luminance plane (first two thirds of the NV21 frame)
    int sum = 0;
    int length = data.length;
    // For a 12-bit-per-pixel frame the luminance plane is two thirds of the buffer; with 640x480
    // the buffer is 460800 bytes and this yields 307200.
    int pixelCount = (length << 1) / 3;
    // With 640x480 the step is 307, giving indices 0 through 307000, or 1001 samples; at 176x144
    // with step 25 it gives 1014, so the sum stays near a thousand bytes whatever the resolution.
    for (int sampleIdx = 0; sampleIdx < pixelCount; sampleIdx += this.step) {
      sum += data[sampleIdx] & 0xFF;
    }
    // Negated so the signal rises as the frame darkens.
    int negated = -sum;
    // Cycles through 0 to windowSize, 11 values, then wraps to 0.
    if (this.frameCounter == this.windowSize) {
      this.frameCounter = 0;
    } else {
      this.frameCounter += 1;
    }
    // The raw value passes through the input filter first and then the output filter; the sink
    // gets both the filtered and raw values, the tracker only the filtered one.
    int filtered = (int) SignalFilters.apply(SignalFilters.outputFilter, SignalFilters.apply(SignalFilters.inputFilter, negated));
    if (this.dataSink != null) {
      this.dataSink.onSample(timestamp, filtered, negated);
    }
    this.tracker.addSample(timestamp, filtered);
    return 0;
  }

  private void allocateBuffers()
  {
    if (this.addBufferMethod == null) {
      return;
    }
    android.hardware.Camera.Size previewSize = this.camera.getParameters().getPreviewSize();
    int bitsPerPixel = ImageFormat.getBitsPerPixel(this.camera.getParameters().getPreviewFormat());
    // For 640x480 in a 12-bit format this is 460800 bytes.
    int bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
    int bufferCount = this.frameCount;
    if (bufferSize != 0)
    {
      int maxBytes = 4000000;
      // Caps total buffer memory near 4,000,000 bytes, between 1 and frameCount buffers:
      // 460800-byte frames give 8 buffers, 38016-byte frames (176x144) give 16.
      bufferCount = Math.max(Math.min(maxBytes / bufferSize, this.frameCount), 1);
    }
    for (int i = 0; i < bufferCount; i++) {
      try
      {
        this.addBufferMethod.invoke(this.camera, new Object[] { new byte[bufferSize] });
      }
      catch (Exception e) {}
    }
  }

  public void onPreviewFrame(byte[] paramArrayOfByte, Camera paramCamera) {
    long currentTime = System.nanoTime();
    this.lastFrameTime = currentTime;
    this.pendingFrames += 1;

    MeasurementHost host = this.host;
    // Timestamp in milliseconds from the monotonic nanosecond clock, so samples are not affected
    // by wall-clock changes.
    FrameTask task = new FrameTask(this, paramArrayOfByte, currentTime / 1000000L);
    // Frames arriving while the host is not an Activity are not processed, though pendingFrames
    // still counts them.
    if (host instanceof Activity) {
      ((Activity)host).runOnUiThread(task);
    }
  }

  public final synchronized boolean start() {
    try {
      this.fpsSum = 0.0D;
      this.fpsSamples = 0;
      this.tracker.reset();
      this.starting = true;
      // Blocks until the start thread signals; on any exception the sink receives the camera
      // parameters only if a camera is already open. The method returns true whether or not the
      // camera started.
      startOnThread(new StartRequest(this));
    }
    catch (Exception localException) {
      if (this.dataSink != null) {
        if(camera != null) {
          this.dataSink.onCameraError(localException, this.camera.getParameters());

        } else {
          this.dataSink.onCameraError(localException, null);
        }
      }

    }
    return true;
  }

  private boolean startOnThread(StartRequest taskToCall) {
    synchronized (this) {
      // An already open camera makes start a no-op apart from the resets above.
      if (this.camera == null) {
        Object startLock = new Object();

        // Block until the background thread has opened the camera
        synchronized (startLock) {
          // Started while the lock is held, so its notify cannot come before the wait.
          new Thread(new CameraStartTask(this, taskToCall, startLock)).start();
          try {
            // wait releases only startLock; this instance's monitor stays held, so other
            // synchronized methods block until the start thread notifies.
            startLock.wait();
          } catch (InterruptedException e) {
            // An interrupt ends the wait early and still reports true.
            return true;
          }
        }
      }
      return true;
    }
  }

  private boolean startCameraPrimary() {
    Exception e = null;
    try {
      this.camera = openCamera();
      if (Build.VERSION.SDK_INT >= 11) {
        // A dummy texture gives the camera a preview target even before the surface holder is
        // ready.
        this.camera.setPreviewTexture(new SurfaceTexture(0));
      }
      Camera.Parameters params = this.camera.getParameters();
      Camera.Size previewSize = pickPreviewSize(params);
      if (previewSize != null) {
        int width = previewSize.width;
        int height = previewSize.height;
        // Ties the sampling stride to frame size so roughly a thousand bytes are summed per frame,
        // e.g. 640x480 gives 307.
        this.step = (width * height / 1000);
        params.setPreviewSize(width, height);
      } else {
        this.step = 25;
        params.setPreviewSize(176, 144);
      }
      if (DeviceQuirks.instance == null) {
        DeviceQuirks.instance = new DeviceQuirks();
      }
      DeviceQuirks quirks = DeviceQuirks.instance;
      // Lazily computed tri-state (-1 unknown, 1 force, 0 normal) cached on the shared
      // DeviceQuirks, so the device-name check runs once.
      if (quirks.forceSmallPreview == -1) {
        if (quirks.deviceName.contains("desire hd")) {
          quirks.forceSmallPreview = 1;
        } else {
          quirks.forceSmallPreview = 0;
        }
      }
      if (quirks.forceSmallPreview == 1) {
        params.setPreviewSize(176, 144);
        // 25344 / 1000 rounds down to 25, the same stride as the default size.
        this.step = 176 * 144 / 1000;
      }
      this.camera.setParameters(params);
      // Some devices reject torch mode, so plain flash mode is tried instead; if that also throws,
      // the whole start fails.
      if (this.torchOn) {
        params.setFlashMode("torch");
        try {
          this.camera.setParameters(params);
        } catch (Exception localException9) {
          // torch mode rejected, fall back to plain flash
          params.setFlashMode("on");
          this.camera.setParameters(params);
        }
      }
      List<String> focusModes = params.getSupportedFocusModes();
      // Infinity focus is preferred, macro is the second choice, and otherwise the focus mode is
      // left as it was.
      if (focusModes.contains("infinity")) {
        params.setFocusMode("infinity");
      } else if (focusModes.contains("macro")) {
        params.setFocusMode("macro");
      }
      this.camera.cancelAutoFocus();
      try {
        if (params.getMinExposureCompensation() <= 0) {
          params.setExposureCompensation(0);
        }
        this.camera.setParameters(params);
      } catch (Exception localException11) {
        // extra exposure compensation — silently ignore
      }
      int[] fpsRange = new int[2];
      params.getPreviewFpsRange(fpsRange);
      // Ranges are in thousandths of a frame per second: a range of 15000 to 30000 gives fps 30,
      // and the next step locks the range to 30000 to 30000.
      this.fps = fpsRange[1] / 1000;
      if (DeviceQuirks.instance == null) {
        DeviceQuirks.instance = new DeviceQuirks();
      }
      quirks = DeviceQuirks.instance;
      if (quirks.forceFixedFps == -1) {
        if (quirks.deviceName.contains("droid")) {
          quirks.forceFixedFps = 1;
        } else {
          quirks.forceFixedFps = 0;
        }
      }
      boolean fpsRangeSet = true;
      if (quirks.forceFixedFps == 1) {
        // A fixed 20 frames per second range for devices flagged by the quirk.
        params.setPreviewFpsRange(20000, 20000);
      } else {
        try {
          params.setPreviewFpsRange(fpsRange[1], fpsRange[1]);
        } catch (Exception localException16) {
          fpsRangeSet = false;
        }
      }
      // Only the non-quirk branch can clear this flag.
      if (fpsRangeSet) {
        try {
          this.camera.setParameters(params);
        } catch (Exception localException15) {
          // extra FPS range set failed — silently ignore
        }
        setPreviewCallback();
        allocateBuffers();
        this.camera.setPreviewDisplay(this.surfaceHolder);
        this.camera.startPreview();
        this.camera.setErrorCallback(new PrimaryErrorCallback(this));
        this.previewing = true;
        this.running = true;
        return true;
      }
      // FPS range set failed — start with the camera's current parameters and the torch only
      Camera.Parameters freshParams = this.camera.getParameters();
      try {
        freshParams.setFlashMode("torch");
        this.camera.setParameters(freshParams);
      } catch (Exception localException13) {
        this.camera.getParameters();
        ErrorReporter.report(localException13);
      }
      setPreviewCallback();
      allocateBuffers();
      this.camera.startPreview();
      this.camera.setErrorCallback(new RecoveryErrorCallback(this));
      this.previewing = true;
      this.running = true;
      return true;
    } catch (Exception localException17) {
      e = localException17;
    }
    // Releasing is wrapped in its own try so a failure there does not prevent the original
    // exception from being reported.
    try {
      this.camera.release();
      this.camera = null;
    } catch (Exception localException18) {
      // release after a failed start — silently ignore
    }
    ErrorReporter.report(e);
    return false;
  }

  /**
   * Simpler start path: keeps the camera's own fps range, skips device quirks, focus and exposure
   * settings, attaches no surface holder and reports no error on failure.
   */
  private boolean startCameraFallback() {
    Exception e = null;
    try {
      this.camera = openCamera();
      if (android.os.Build.VERSION.SDK_INT >= 11) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        this.camera.setPreviewTexture(surfaceTexture);
      }
      android.hardware.Camera.Parameters params = this.camera.getParameters();
      android.hardware.Camera.Size previewSize = pickPreviewSize(params);
      if(previewSize == null) {
        this.step = 25;
        params.setPreviewSize(176, 144);
      } else {
        params.setPreviewSize(previewSize.width, previewSize.height);
        int width = previewSize.width * previewSize.height / 1000;
        this.step = width;
      }
      int[] fpsRange = new int[2];
      params.getPreviewFpsRange(fpsRange);
      this.fps = fpsRange[1] / 1000;
      try {
        params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
      } catch (Exception e2) {
        // ignore
      }
      params.setFlashMode("torch");
      try {
        this.camera.setParameters(params);
      } catch(Exception e1) {
        params.setFlashMode("on");
        this.camera.setParameters(params);
      }
      setPreviewCallback();
      allocateBuffers();
      this.camera.startPreview();
      this.camera.setErrorCallback(new FallbackErrorCallback(this));
      this.previewing = true;
      this.running = true;
      return true;
    } catch (Exception e1) {
      e = e1;
    }
    try {
      this.camera.release();
      this.camera = null;
    } catch (Exception e3) {
      return false;
    }
    return false;
  }

  // Returns the last supported preview size, or null if none are reported
  private static synchronized android.hardware.Camera.Size pickPreviewSize(android.hardware.Camera.Parameters params) {
    android.hardware.Camera.Size result = null;
    java.util.List<android.hardware.Camera.Size> sizes = params.getSupportedPreviewSizes();
    if(sizes == null) return result;
    java.util.ListIterator<android.hardware.Camera.Size> it = sizes.listIterator();
    // Keeps overwriting result, so the last size in the camera's list wins and an empty list
    // yields null.
    while(it.hasNext()) {
      result = (android.hardware.Camera.Size)it.next();
    }
    return result;
  }

  public final synchronized void stop() {
    try {
      this.starting = false;
      // The torch is switched off before releasing because setTorch does nothing once camera is
      // null.
      setTorch(false);
      this.running = false;
      releaseCamera();
    } catch (Exception localException1) {
      // cleanup — silently ignore
    }
  }

  /**
   * Abstract holder for start and stop notifications; each instance keeps a reference to its
   * enclosing HeartRate in rate.
   */
  public abstract class Listener {
    private HeartRate rate = HeartRate.this;

    public abstract void onStarted();

    public abstract void onStopped();
  }
}
