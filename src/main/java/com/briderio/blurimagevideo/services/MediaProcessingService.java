/*
 * Runs one blur job in the background. It reads an EditingMedia from the work intent, can track
 * marked objects through the video with OpenCV template matching, and turns the filter models into
 * timed BlurSelection entries backed by PNG mask files, which it hands to an
 * FfmpegCommand.Builder. The command runs up to ten times; between runs the FFmpeg log callback
 * sorts error lines into resultCode and edits the builder so the next run differs, and
 * GlMediaProcessor takes its place while useFfmpeg is false. Progress, status and outcome go back
 * through the caller's PendingIntent: request code 2 for progress, 3 for status strings, 0 for
 * success and 6 for failure. The wake lock, stop receiver and progress notification are set up in
 * onHandleWork and released by finishProcessing or the failure path.
 */
package com.briderio.blurimagevideo.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.NotificationActivity;
import com.briderio.blurimagevideo.components.SerializableRect;

import app.blur.model.BlurConstants;
import app.blur.model.BlurFilterModel;
import app.blur.model.BlurSelection;
import app.blur.model.Dimension;
import app.blur.model.EditingMedia;
import app.blur.model.MediaConstants;
import app.blur.model.MediaFile;
import app.blur.model.MediaStreamInfo;
import app.blur.model.SegmentLocator;
import app.blur.model.SizeMapper;
import app.blur.model.TimeRange;
import app.filter.FfmpegCommand;
import opengl.GlMediaProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import drawing.DrawnPath;
import detection.MatchSegment;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import util2.MediaHelper;
import util2.MediaUtils;
import util2.NotificationHelper;
import util2.PrefsStore;

public class MediaProcessingService extends JobIntentService {
    public static int RESULT_REQUEST_CODE = 987;
    /**
     * Built once in onHandleWork and then changed in place by the log callback and renameOutput,
     * so each retry runs the adjusted command rather than a rebuilt one.
     */
    private FfmpegCommand.Builder commandBuilder;
    /**
     * Probe result for the input; its duration and frame rate drive the progress math, and its
     * codec names drive the audio copy and stream conversion decisions.
     */
    private MediaStreamInfo mediaInfo = null;
    /**
     * The caller's PendingIntent from the pending_result extra; every report is sent through it,
     * and the request code tells the caller what kind of message the extras carry.
     */
    PendingIntent resultIntent = null;

    /**
     * Written by the stop receiver, which runs on the main thread, and read by the work thread. It
     * is not reset between retries, so several log rules compare against the earlier value to move
     * from a first outcome to a second, e.g. TOO_MANY_BITS to TOO_MANY_BITS_RETRY.
     */
    protected volatile int resultCode = 0; // result of the processing, the default is 0
    /**
     * The job as received; normalizeSegments, the detection code and buildSegments rewrite and
     * remove its filters in place, and the log callback may replace its outputPath.
     */
    private EditingMedia editModel = null;
    private MediaProcessingService.FfmpegLogCallback ffmpegLogCallback = null;
    /**
     * Every non-empty FFmpeg log line of every attempt, one per line; a new buffer is created at
     * the start of onHandleWork.
     */
    protected StringBuffer logBuffer;
    /**
     * Set by the stop receiver; the retry loop, the detection loops, preparePath and
     * publishProgress check it so a stopped job sends no more work or progress.
     */
    private volatile boolean cancelled = false;
    /**
     * With scoped storage it is 1, so a parsed 100 percent is reported as 99 and 50.5 as 49.5.
     */
    private int progressOffset = 0;// deducted from the progress reported to the caller
    /**
     * Chooses between the FFmpeg command and GlMediaProcessor; the stop receiver reads it to know
     * which one to cancel, and a failed GL run turns it on for the next attempt.
     */
    private boolean useFfmpeg = false;
    /**
     * Static, so every instance shares one lock; releaseWakeLock sets it back to null, which makes
     * getWakeLock create a new lock for the next job.
     */
    private static volatile PowerManager.WakeLock wakeLock;
    /**
     * FfmpegLogCallback.reset sets it back to 0 before each attempt, so notifyProgress sends
     * conversion_started again on the first progress line of every retry.
     */
    protected long startTime = 0;  // to notify processing start and to compute the processing time we keep the starting time
    private PendingIntent notificationIntent;
    private NotificationHelper notificationHelper;
    private GlMediaProcessor renderer;
    /**
     * Collects the non-info log lines of all attempts, plus the preceding line for messages split
     * over two lines; it is never cleared and goes into the failure report.
     */
    private final StringBuilder errorLog = new StringBuilder();

    protected String preferredEncoder;
    protected String fallbackEncoder;
    /**
     * The broadcast action the stop receiver is registered for; broadcasts with any other action
     * do nothing.
     */
    protected String stopAction = "com.briderio.blurimagevideo.stopvideoprocessing";
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is tested first, so a broadcast without an action is ignored instead
            // of throwing.
            if (intent.getAction() != null && intent.getAction().equals(stopAction)) {
                try {
                    // The log callback is removed before the session is cancelled, so lines FFmpeg
                    // prints while stopping are not parsed into resultCode.
                    if (useFfmpeg) {
                        FFmpegKitConfig.enableLogCallback(null);
                        FFmpegKitConfig.getLastSession().cancel();
                    } else if (renderer != null) {
                        renderer.cancel();
                    }
                    // PROCESSING_STOPPED is what onHandleWork checks after the retry loop, so it
                    // returns without sending a failure report.
                    resultCode = MediaConstants.PROCESSING_STOPPED;
                    cancelled = true;
                    // The receiver unregisters itself here; unregisterStopReceiver swallows the
                    // IllegalArgumentException when the finish or failure path calls it again.
                    unregisterStopReceiver();
                    if (notificationHelper != null) notificationHelper.cancelNotification(BlurConstants.progressNotificationId);
                    Intent data = new Intent();
                    data.putExtra("RESULT", "conversion_stopped");
                    try {
                        // Request code 3 carries string status messages, like this one and
                        // conversion_started.
                        resultIntent.send(MediaProcessingService.this, 3, data);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The partial output file is removed, and the deleted path is scanned only when
                // the delete succeeded so the media index learns it is gone. Any failure here,
                // including a null editModel, is ignored.
                try {
                    MediaFile outputFile = new MediaFile(editModel.outputPath);
                    if (outputFile.fileExists()) {
                        if (outputFile.getFile().delete()) {
                            MediaHelper.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getFile().getAbsolutePath()});
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Lazily creates a partial wake lock tagged with this class name. It is reference counted, so
     * each acquire needs its own release; onHandleWork acquires only when the lock is not held,
     * which keeps the count at one.
     */
    private synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MediaProcessingService.class.getName());
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    /**
     * Cached PendingIntent that opens NotificationActivity with the notification extra set; the
     * progress, detection and completion notifications all reuse it.
     */
    private PendingIntent getNotificationIntent() {
        if(notificationIntent == null) {
            Intent i = new Intent(this, NotificationActivity.class);
            i.putExtra("notification", true);
            notificationIntent = PendingIntent.getActivity(this, 123411340, i, MediaHelper.getImmutableFlag());
        }
        return notificationIntent;
    }

    /**
     * Runs whatever command the builder holds now, so changes the log callback made during the
     * previous attempt take effect here. The callback is reset first so errorDetected and lastLine
     * from the previous attempt do not affect this one. Nothing runs once the job is cancelled.
     */
    private void runFfmpegCommand() {
        if(!cancelled) {
            ArrayList<String> command = commandBuilder.getCommand();
            Log.i("fmpg", "Command:" + TextUtils.join(" ", command));
            ffmpegLogCallback.reset();
            MediaUtils.executeCommand(command, ffmpegLogCallback);
        }
    }

    /**
     * True only when emptyAudioOkay is true and the probed audio codec name contains aac; a null
     * probe or no audio stream gives false.
     */
    protected boolean hasAacAudio(boolean emptyAudioOkay){
        if(emptyAudioOkay && mediaInfo != null && mediaInfo.audioCodec != null && mediaInfo.audioCodec.contains("aac")) {
            return true;
        }
        return false;
    }

    /**
     * Runs the whole job on the JobIntentService worker thread. The order matters: the output path
     * is made unique before the builder takes it, the job string is captured before the filters
     * are rewritten, detection runs before buildSegments reads its results, and the builder gets
     * the areas before the retry loop starts.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try
        {
            // Read first, so the outer catch below can still report a failure through it.
            resultIntent = intent.getParcelableExtra("pending_result");

            // From API 33 the typed getSerializableExtra is used; older versions check the type by
            // hand. With a wrong type editModel stays null, resolveOutputPath throws, and the
            // outer catch sends request code 6 with resultCode 0.
            if(Build.VERSION.SDK_INT >=33) {
                editModel = intent.getSerializableExtra("IntentData_Blur_Editor", EditingMedia.class);
            } else {
                Serializable data = intent.getSerializableExtra("IntentData_Blur_Editor");
                if (data instanceof EditingMedia) {
                    editModel = (EditingMedia) data;
                } else {
                    MediaHelper.logException(new Exception("onHandleWork wrong Constants.IntentData class"));
                }
            }

            logBuffer = new StringBuffer();
            // Must run before the builder is created, since the builder takes
            // editModel.outputPath; an existing file at that path leads to a new unique name
            // instead of being overwritten.
            resolveOutputPath();
            ffmpegLogCallback = new MediaProcessingService.FfmpegLogCallback();
            notificationHelper = new NotificationHelper(this);

            // Registered before any work, so a stop broadcast can interrupt object detection as
            // well as encoding.
            registerStopReceiver();
            // With this set, the retry loop runs FFmpeg and buildRenderResult is not called; the
            // GL branch runs only while it is false.
            useFfmpeg = true;
            // The probe result feeds both the builder settings and the progress math in the log
            // callback.
            mediaInfo = MediaUtils.probeMetadata(editModel.media.contentPath);
            commandBuilder = new FfmpegCommand.Builder(editModel.media.contentPath, editModel.outputPath, editModel.mediaType, editModel.media.rotation, editModel.targetSize).withSettings(mediaInfo);
            //some files report no width or height, take them from the media info
            if(editModel.media.width == 0 || editModel.media.height == 0) {
                // A model that reports 0 for either side takes both sides from the probe, e.g.
                // 1920 and 1080.
                editModel.media.width = mediaInfo.videoResolution.width;
                editModel.media.height = mediaInfo.videoResolution.height;
            }
            // keep the CPU awake while processing
            PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
            // Acquired only when not already held, so the reference count stays at one and the
            // single release in releaseWakeLock frees it.
            if (!lock.isHeld()) lock.acquire();

            // Enters the foreground with the same notification id that notifyProgress later
            // updates and the finish paths cancel.
            showForegroundNotification();

            // normalizeSegments, detection and buildSegments rewrite and remove filters, so the
            // string captured here describes the job as received; it is what the failure report
            // logs.
            String editModelDetailString = editModel.toString(); //must be called before normalize segments

            //get the video size (width X height )
            Dimension videoSize = editModel.media.getDisplayResolution();

            // Detection fills objectMatch.segments, which buildSegments reads, so this must come
            // first. If detection fails, disableObjectDetection turns it off and processing
            // continues without it.
            prepareSegments();
            // From the scoped storage SDK on, one point is taken off every reported percentage.
            if (Build.VERSION.SDK_INT >= BlurConstants.scopedStorageSdk()) {
                progressOffset = 1;
            }

            // The SegmentLocator for the GL renderer is built only when FFmpeg is not used;
            // otherwise filters stays null and the loop runs FFmpeg.
            SegmentLocator filters = null;
            if (!useFfmpeg) filters = buildRenderResult();
            // buildSegments reads useFfmpeg: when it is false every case is treated as having
            // full-duration boxes, so the selections it returns depend on the chosen path.
            ArrayList<BlurSelection> allAreas = buildSegments();

            // The two calls differ only in the boolean, which is true for 90 and 270 degree
            // rotations; the width and height passed are the display resolution read above.
            if (editModel.media.rotation == 90 || editModel.media.rotation == 270) {
                commandBuilder.setAreas(allAreas, editModel.blurIntensity, editModel.aspectRatio, videoSize.width, videoSize.height, true, editModel.backgroundBlurIntensity, editModel.pixelBlockSize, editModel.outputQuality);
            } else {
                commandBuilder.setAreas(allAreas, editModel.blurIntensity, editModel.aspectRatio, videoSize.width, videoSize.height, false, editModel.backgroundBlurIntensity, editModel.pixelBlockSize, editModel.outputQuality);
            }

            // For mediaType 87 an odd side, e.g. 1081x720, has the builder correct the dimensions
            // before the first run instead of after an encoder error.
            if (editModel.mediaType == 87) {
                if (videoSize.width % 2 != 0 || videoSize.height % 2 != 0) {
                    commandBuilder.fixOddDimensions();
                }
            }

            //for safety if there is vorbis audio or webm vp8 video, the audio is not copied
            if (mediaInfo.audioCodec != null && mediaInfo.audioCodec.trim().toLowerCase().equals("vorbis")) {
                commandBuilder.setCopyAudio(false);
            } else if (mediaInfo.videoCodec != null && mediaInfo.videoCodec.trim().toLowerCase().equals("vp8")) {
                commandBuilder.setCopyAudio(false);
            }

            // Cleared only by a failed GL run; on the FFmpeg path it stays true and success is
            // read from the last session's return code instead.
            boolean processed = true;
            //if the process fails retry up to 10 times, waiting two seconds between attempts
            for (int retryCount = 0; retryCount < 10; retryCount++) {
                if (!useFfmpeg && filters != null) {
                    // Process media using opengl
                    try {
                        ffmpegLogCallback.reset();
                        // A new processor per attempt, sharing the log callback so its
                        // opengl-es-processed-time lines drive progress.
                        renderer = new GlMediaProcessor(editModel, filters, ffmpegLogCallback);
                        renderer.process(MediaProcessingService.this);
                    } catch (Exception e) {
                        MediaHelper.logMessage("Error while processing using opengl-es retry count=" + retryCount);
                        MediaHelper.logException(e);
                        processed = false;
                    }
                } else {
                    //process media using ffmpeg
                    runFfmpegCommand();
                }

                // Success needs the job not to be cancelled and either a SUCCESS return code from
                // the last FFmpeg session or a GL run that threw nothing. finishProcessing then
                // publishes and reports the output, and the loop ends.
                if (!cancelled && ((useFfmpeg && FFmpegKitConfig.getLastSession().getReturnCode().getValue() == ReturnCode.SUCCESS) || (!useFfmpeg && processed))) {
                    finishProcessing();
                    break;
                }//end if succeeds

                // Stops retrying once the bitrate was reported too low or the job was stopped; any
                // other recognized error is retried with the command as the log callback left it.
                if (!shouldContinue()) break;
                // fall back to ffmpeg if opengl processing failed
                if (!processed) useFfmpeg = true;
                //give a break of two seconds
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                }
            }//end retry

            // A successful last session means finishProcessing already reported the result, and a
            // stop means the receiver already cleaned up and reported; both return without the
            // failure report below.
            if (FFmpegKitConfig.getLastSession().getReturnCode().getValue() == ReturnCode.SUCCESS || resultCode == MediaConstants.PROCESSING_STOPPED) return;
            // Failure path: the same teardown as finishProcessing, done before the error is
            // reported.
            unregisterStopReceiver();
            releaseWakeLock();
            notificationHelper.cancelNotification(BlurConstants.progressNotificationId);
            try {
                String msg = "";
                String textError = "";
                // Builds a diagnostic from the final command, the collected error lines,
                // resultCode, the probe and the job string captured before segmenting; any
                // exception while building it is ignored so the result is still sent.
                try{
                    ArrayList<String> command = commandBuilder.getCommand();
                    String cmd = TextUtils.join(" ", command);
                    textError = errorLog.toString();
                    int errorCode = resultCode;

                    Log.i("fmpg", " EditMediaModel:" + editModelDetailString);
                    String mediaInfoDetail = mediaInfo.toString();

                    msg += "Command:" + cmd + " error:" + textError + errorCode;

                    msg += " Media Info:" + mediaInfoDetail + " EditMediaModel:" + editModelDetailString;
                    MediaHelper.logException(new Exception(msg));
                } catch (Exception ex){
                }

                Intent data = new Intent();
                // result_code carries the final classification, e.g. NO_SPACE_LEFT, or 0 when no
                // log line matched a rule.
                data.putExtra("result_code", resultCode);
                resultIntent.send(this, 6, data);//return the actual code if none of the retrying is succeded
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }  catch (Exception e){
            e.printStackTrace();
            MediaHelper.logException(e);
            Intent data = new Intent();
            data.putExtra("result_code", resultCode);
            try {
                resultIntent.send(this, 6, data);//return the actual code if none of the retrying is succeded
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }//end onHandleWork

    /**
     * Handles "Error while opening encoder" lines. When the line names the preferred encoder, the
     * code becomes 2 if the audio is aac and resultCode is still below 2, or if resultCode is
     * already 4; every other case gives 10. The && binds tighter than ||, so resultCode 4 alone is
     * enough for 2.
     */
    protected void classifyError(String line)
    {
        if(line.contains(preferredEncoder)) {
            if(hasAacAudio(true) && resultCode < 2 || resultCode == 4){
                resultCode = 2;
            } else {//audio may be in other format, like opus
                resultCode = 10;
            }
        } else {
            resultCode = 10;
        }
    }

    /**
     * Sends the percentage as a double with request code 2 and shows it truncated to int in the
     * notification, e.g. 49.9 as 49. Nothing is sent after a stop or when no result intent was
     * given.
     */
    protected void publishProgress(double progress) {
        if(!cancelled) {
            Intent data = new Intent();
            data.putExtra("RESULT", progress);
            try {
                if (resultIntent != null) {
                    notifyProgress((int) progress);
                    resultIntent.send(MediaProcessingService.this, 2, data);
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paired with unregisterStopReceiver, which may run more than once for the same job.
     */
    protected void registerStopReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(stopAction);
        registerReceiver(stopReceiver, filter);
    }

    /**
     * Releases only a held lock; an exception from release is logged and the static field keeps
     * the old lock.
     */
    protected void releaseWakeLock() {
        PowerManager.WakeLock lock = getWakeLock(getApplicationContext());

        if (lock.isHeld()) {
            try {
                lock.release();
                wakeLock = null;
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception when releasing wakelock", e);
            }
        }
    }

    /**
     * Called by the receiver itself, by finishProcessing and by the failure path, so the later
     * calls find it already unregistered.
     */
    protected void unregisterStopReceiver() {
        try {
            unregisterReceiver(stopReceiver);
        } catch (IllegalArgumentException e) {
            //already unregistered
        }
    }

    /**
     * The first call after startTime was cleared records the start time and sends
     * conversion_started with request code 3; every call then refreshes the progress notification
     * with that start time and the percent.
     */
    protected void notifyProgress(int percent) {
        if ( startTime == 0) {
            startTime = new Date().getTime();
            Intent data = new Intent();
            data.putExtra("RESULT", "conversion_started");
            try {
                resultIntent.send(MediaProcessingService.this, 3, data);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        notificationHelper.updateProgress(getString(R.string.processing_media_notification_title), getString(R.string.processing_media_notification_text), getNotificationIntent(), startTime, percent, false, true, BlurConstants.progressNotificationId);
    }

    /**
     * Only a too-low bitrate or a stop ends the retry loop early; every other resultCode lets it
     * try again.
     */
    private boolean shouldContinue() {
        return resultCode != MediaConstants.BITRATE_TOO_LOW && !cancelled;
    }

    /**
     * Parses every FFmpeg log line. Info lines give progress; other lines go to errorLog and are
     * matched against known messages, which set resultCode and change commandBuilder so the next
     * retry runs a different command. errorDetected keeps most rules to the first match per
     * attempt, and lastLine lets messages split over two lines be recognized.
     */
    private class FfmpegLogCallback implements LogCallback {
        /**
         * Set by the first recognized error of an attempt; while it is set, only the space,
         * invalid input and missing-file rules still run. reset clears it.
         */
        private boolean errorDetected = false;
        /**
         * The previous non-empty line, for messages whose first half came one line earlier.
         */
        private String lastLine = "";

        @Override
        public void apply(com.arthenica.ffmpegkit.Log log) {
            String line = log.getMessage();
            // Blank lines are dropped before logging, buffering and the lastLine update.
            if(line != null && line.trim().length() > 0) {
                Log.i("fmpg", line);
                logBuffer.append(line).append(System.getProperty("line.separator"));
                // Info lines are progress lines; every other level goes to the error branch below.
                if (log.getLevel() == com.arthenica.ffmpegkit.Level.AV_LOG_INFO) {
                    // do progress calculations here
                    String timeString = "time=";
                    // Progress needs the probe and a positive frame rate; without them info lines
                    // are only buffered.
                    if (mediaInfo != null && mediaInfo.frameRate > 0) {
                        // The GL renderer reports its position as opengl-es-processed-time=<ms>;
                        // e.g. 30000 of a 120000 ms video is 25 percent.
                        if (line.startsWith("opengl-es-processed-time=")) {
                            long processedMs = Long.parseLong(line.replace("opengl-es-processed-time=", "").trim());
                            double progress = (processedMs * 1.0) / mediaInfo.videoDurationMillis * 100;
                            if (progress > 0) {
                                publishProgress(progress - progressOffset);
                            }
                        } else if (line.contains(timeString)) {
                            // E.g. "... time=00:01:05.50 bitrate=..." is cut after "time=" and
                            // before "bitrate", leaving "00:01:05.50", which splits into hours,
                            // minutes and seconds.
                            String parts[] = line.split(timeString);
                            parts = parts[1].split("bitrate");
                            String timeSegments[] = parts[0].trim().split(":");
                            // Hours, minutes and seconds are all read; a parse error, including
                            // one from too few fields, is printed and no progress is sent for that
                            // line.
                            if (timeSegments.length > 1) {
                                try {
                                    String[] seconds = timeSegments[2].split("\\.");
                                    long second = Long.parseLong(seconds[0]);
                                    long fraction = 0;
                                    // The fraction keeps its place value: ".5" and ".50" both give
                                    // 500 ms.
                                    if (seconds.length > 1)
                                        fraction =  (long) (Float.parseFloat("." + seconds[1]) * 1000);
                                    // E.g. 0 h, 1 min, 5 s and 500 ms give 65500 ms; over a 131000
                                    // ms video that is 50 percent, sent as 49 with scoped storage.
                                    double progress = (TimeUnit.HOURS.toMillis(Long.parseLong(timeSegments[0])) + TimeUnit.MINUTES.toMillis(Long.parseLong(timeSegments[1])) + TimeUnit.SECONDS.toMillis(second) + fraction) * 1.0 / mediaInfo.videoDurationMillis * 100;
                                    // Zero or negative values are not sent.
                                    if (progress > 0) {
                                        publishProgress(progress - progressOffset);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } else {
                    // Every non-info line is kept for the failure report, whether or not a rule
                    // matches it.
                    errorLog.append(" ").append(line);
                    // These first three rules run even after errorDetected is set, so a later
                    // space, input or missing-file line replaces an earlier code.
                    if(line.contains("No space left on device")) {
                        errorDetected = true;
                        resultCode = MediaConstants.NO_SPACE_LEFT;
                    } else if (line.contains("moov atom not found") || line.contains("unspecified pixel format") || line.contains("Error applying options to the filter")) {
                        errorDetected = true;
                        resultCode = MediaConstants.INVALID_INPUT;
                    } else if (line.contains("No such file or directory")) {
                        errorDetected = true;
                        resultCode = MediaConstants.FILE_NOT_FOUND;
                    } else if (!errorDetected) {
                        // From here on only the first recognized error of each attempt is
                        // classified.
                        if (line.contains("Too many packets buffered for output stream")) {
                            errorDetected = true;
                            // The builder enlarges the muxing queue for the next attempt.
                            commandBuilder.enlargeQueue();
                        } else if (line.startsWith("Error while opening encoder for output stream")) {
                            errorDetected = true;
                            classifyError(line);
                        } else if (line.trim().startsWith("Encoder") && line.trim().contains("not found for output stream")) {
                            // A missing preferred encoder gives PREFERRED_ENCODER_NOT_FOUND only
                            // while resultCode is below 3; every other case ends in
                            // ENCODER_NOT_FOUND.
                            errorDetected = true;
                            if (line.contains(preferredEncoder) && resultCode < 3) {
                                resultCode = MediaConstants.PREFERRED_ENCODER_NOT_FOUND;
                            } else if (line.contains(fallbackEncoder) && resultCode != 4) {
                                resultCode = MediaConstants.ENCODER_NOT_FOUND;
                            } else {
                                resultCode = MediaConstants.ENCODER_NOT_FOUND;
                            }
                        } else if (lastLine.contains("Unable to find a suitable output format for") && line.contains("Invalid argument")) {
                            //the output format is reported on the previous line
                            errorDetected = true;
                            // The preceding line, which names the format, is added to the error
                            // log too. If no code was set yet this is INVALID_OUTPUT_FORMAT; any
                            // earlier code gives the retry variant.
                            errorLog.append(" ").append(lastLine);
                            if (resultCode == 0)
                                resultCode = MediaConstants.INVALID_OUTPUT_FORMAT;
                            else
                                resultCode = MediaConstants.INVALID_OUTPUT_FORMAT_RETRY;
                        } else if (line.contains("width not divisible by 2") || line.contains("height not divisible by 2")) {
                            // Odd width or height: the builder corrects the dimensions for the
                            // next attempt.
                            errorDetected = true;
                            resultCode = MediaConstants.ODD_DIMENSIONS;
                            commandBuilder.fixOddDimensions();
                        } else if (((lastLine.contains("The specified picture size of") && lastLine.contains("is not valid for")) && line.contains("Valid sizes are"))
                                || (line.contains("The specified picture size of") && line.contains("is not valid for"))  && line.contains("Valid sizes are")
                                || line.contains("H.263 does not support resolutions above")) {
                            // Matches the picture size message whether "Valid sizes are" follows
                            // on the same line or the next, and the H.263 resolution limit. The
                            // first hit re-encodes the video and sets ENCODER_NOT_FOUND; a hit
                            // while that code is already set gives UNSUPPORTED_PICTURE_SIZE.
                            errorLog.append(" ").append(lastLine);
                            errorDetected = true;
                            if (resultCode != MediaConstants.ENCODER_NOT_FOUND) {
                                resultCode = MediaConstants.ENCODER_NOT_FOUND;
                                commandBuilder.reencodeVideo();
                            } else {
                                //the video has already been re-encoded
                                resultCode = MediaConstants.UNSUPPORTED_PICTURE_SIZE;
                            }
                        } else if (line.contains("Only VP8 or VP9 or AV1 video and Vorbis or Opus audio and WebVTT subtitles are supported for WebM.")) {
                            //WEBM can't hold these streams, switch the output to mp4 with aac audio
                            errorDetected = true;
                            // The extension and builder output path change together through
                            // renameOutput, the audio becomes aac and the video is re-encoded, so
                            // the next attempt writes mp4.
                            renameOutput("mp4");
                            commandBuilder.setAudioCodec("aac");
                            commandBuilder.reencodeVideo();
                        } else if (line.contains("w/h must be a multiple of 4")) {
                            // The same two-step rule as the picture size case: the first hit
                            // re-encodes, a second one while ENCODER_NOT_FOUND is set gives
                            // UNSUPPORTED_PICTURE_SIZE.
                            errorDetected = true;
                            if (resultCode != MediaConstants.ENCODER_NOT_FOUND) {
                                resultCode = MediaConstants.ENCODER_NOT_FOUND;
                                commandBuilder.reencodeVideo();
                            } else {// video scaling is not a fix
                                resultCode = MediaConstants.UNSUPPORTED_PICTURE_SIZE;
                            }
                        } else if (line.contains("Too many bits per frame requested")) {
                            // A second hit while TOO_MANY_BITS is already set becomes
                            // TOO_MANY_BITS_RETRY.
                            errorDetected = true;
                            if (resultCode != MediaConstants.TOO_MANY_BITS)
                                resultCode = MediaConstants.TOO_MANY_BITS;
                            else resultCode = MediaConstants.TOO_MANY_BITS_RETRY;
                        } else if(line.contains("Input frame sizes do not match")) {
                            // Turns on scaling without setting errorDetected or resultCode, so a
                            // later line of the same attempt can still be classified.
                            commandBuilder.enableScale();
                        } else if ((line.contains("Bitrate") && line.contains("is extremely low")) || line.contains("bitrate too low for this video with these parameters") || line.contains("requested bitrate is too low")) {
                            errorDetected = true;
                            // BITRATE_TOO_LOW makes shouldContinue false, so the loop ends after
                            // this attempt.
                            resultCode = MediaConstants.BITRATE_TOO_LOW;
                        } else if ( (line.contains("Error selecting an encoder for stream" ) && lastLine.contains("Please choose an encoder manually") )
                                || (line.contains("Error initializing output stream") && lastLine.contains("can't configure encoder")) ) {
                            // Both variants carry the encoder problem on the preceding line.
                            errorDetected = true;
                            //the container and codec did not match, switch the output to mp4
                            resultCode = MediaConstants.ENCODER_SELECTION_FAILED;
                            // Only streams the probe found are converted; the format and extension
                            // switch to mp4 either way.
                            if (mediaInfo.audioCodec != null) {//audio stream is there
                                commandBuilder.setAudioCodec("aac");//convert it to aac codec
                            }
                            if (mediaInfo.videoCodec != null) {
                                //video stream is there
                                commandBuilder.reencodeVideo();
                            }
                            commandBuilder.setFormat("mp4");
                            renameOutput("mp4");
                        } else if (line.contains("Invalid argument") && lastLine.contains("Requested output format") && lastLine.contains("is not a suitable output format")) {
                            errorDetected = true;
                            // Format and file extension switch to mp4 together so the written
                            // container and the name agree.
                            resultCode = MediaConstants.UNSUITABLE_OUTPUT_FORMAT;
                            commandBuilder.setFormat("mp4");
                            renameOutput("mp4");
                        } else if (line.contains("Could not find tag for codec")) {

                            // Only the "not supported in container" form is handled by dropping
                            // the audio copy; any other missing codec tag is treated as invalid
                            // input.
                            if(line.contains("codec not currently supported in container")) {
                                errorDetected = true;
                                //the audio codec is not supported in the container format, so the audio is not copied
                                resultCode = MediaConstants.CODEC_NOT_SUPPORTED;
                                commandBuilder.setCopyAudio(false);
                            } else {
                                errorDetected = true;
                                resultCode = MediaConstants.INVALID_INPUT;
                            }
                        } else if (line.contains("File name too long")) {
                            // Does not set errorDetected. The output is renamed in the same folder
                            // to a timestamp name built from the pattern below plus the old
                            // extension, and both editModel and the builder get the new path.
                            resultCode = MediaConstants.FILE_NAME_TOO_LONG;
                            MediaFile mFile = new MediaFile(editModel.outputPath);
                            String targetExtension = mFile.getExtension();
                            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss.SSS", Locale.US);
                            String filenameSub = sdf.format(new Date());
                            String newFName = String.format("%s.%s", filenameSub, targetExtension);
                            String outPath = new File(mFile.getParentPath(), newFName).getAbsolutePath();
                            editModel.outputPath = outPath;
                            commandBuilder.setOutputPath(outPath);
                        } else if (line.contains("Use '-frames:v 1' for a single image, or '-update' option")) {
                            // The builder writes a single frame on the next attempt.
                            commandBuilder.enableSingleFrame();
                            errorDetected = true;
                        } else if (line.contains("Frame rate very high for a muxer not efficiently supporting it") && line.contains("Please consider specifying a lower framerate, a different muxer or -vsync 2")) {
                            // The running session is cancelled at once so the next retry uses a
                            // constant frame rate; a cancelled session does not return SUCCESS and
                            // cancelled stays false, so the loop retries.
                            commandBuilder.enableConstantFrameRate();
                            errorDetected = true;
                            try {
                                FFmpegKitConfig.getLastSession().cancel();
                            } catch (Exception e) {
                                //ok
                            }
                        } else if (line.contains("Filter split:") && line.contains("has an unconnected output") && line.split(":").length > 1) {
                            // E.g. "Filter split:out1 has an unconnected output" splits on ":"
                            // into "Filter split" and "out1 has an unconnected output", leaving
                            // the label "out1".
                            String outputLabel = line.split(":")[1];
                            outputLabel = outputLabel.replace("has an unconnected output", "").trim();
                            commandBuilder.addRemovedIndex(outputLabel);
                        }

                        // Runs for every line that reaches this point, after the rules above; its
                        // return value becomes errorDetected for the following lines.
                        if (commandBuilder.getFilterGraph() != null) {
                            errorDetected = commandBuilder.getFilterGraph().handleFilterError(line);
                        }
                    }
                }
                // Stored after all checks, so the rules above compare with the line before this
                // one.
                lastLine = line;
            }
        }

        /**
         * Called before each FFmpeg or GL attempt. It also zeroes the service's startTime, so the
         * first progress of every attempt sends conversion_started again.
         */
        void reset() {
            this.errorDetected = false;
            lastLine = "";
            startTime = 0;
        }

    }//end FfmpegLogCallback

    /**
     * All work for this service goes through JobIntentService under the fixed job id 1619;
     * JobIntentService expects one id per service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, MediaProcessingService.class, 1619, work);
    }

    /**
     * Runs once after a successful attempt: it publishes the output, tears down the receiver, wake
     * lock and progress notification, reports the result with request code 0 and shows a
     * completion notification.
     */
    private void finishProcessing(){
        //on scoped storage the output is saved in a temporary folder first and then added to the gallery
        if (Build.VERSION.SDK_INT >= BlurConstants.scopedStorageSdk()) {
            // If the copy fails, the local file stays and editModel.uri is left as it was, so the
            // result message falls back to the file's own URI.
            try {
                addToMediaStore();
            } catch (Exception e) {
                e.printStackTrace();
                MediaHelper.logException(new Exception("Exception in addProcessedMediaToMediaStore:" + e.getMessage()));
            }
        }
        MediaFile outputFile = null;
        try {
            // Teardown comes before reporting, so a late stop broadcast no longer reaches this
            // job.
            unregisterStopReceiver();
            releaseWakeLock();
            if(notificationHelper != null) notificationHelper.cancelNotification(BlurConstants.progressNotificationId);
            outputFile = new MediaFile(editModel.outputPath);
            // Before scoped storage the file stays where FFmpeg wrote it and is renamed and
            // scanned in place. The target name is the prefix plus the input's base name with any
            // existing prefix removed, plus the output extension; e.g. input clip.mov and output
            // .mp4 give com.briderio.blurimagevideo_clip.mp4.
            if (Build.VERSION.SDK_INT < BlurConstants.scopedStorageSdk()) {
                //derive the name of the destination file, rename the output file and add it to the media library
                String targetFileName = "com.briderio.blurimagevideo_" + new MediaFile(editModel.media.contentPath).getBaseName().replace("com.briderio.blurimagevideo_", "") + "." + outputFile.getExtension();
                // The rename only runs when this preference is 625 and the output is not already
                // at the target name in the media folder. An existing file with the target name is
                // deleted first; if that fails, the output keeps its name.
                int overwriteOrSaveAsNew = (Integer) PrefsStore.getValue("PreferenceOverwriteOrSaveAsNew", 627);
                if (overwriteOrSaveAsNew == 625 && !outputFile.getFile().getAbsolutePath().equals(new File(MediaHelper.getMediaDir(editModel.mediaType), targetFileName).getAbsolutePath())) {
                    File newFile = new File(outputFile.getParentPath(), targetFileName);
                    // The rename goes ahead when nothing exists at the new name or that file could
                    // be deleted; otherwise the output keeps its name.
                    if(!newFile.exists() || newFile.delete()) {
                        try {
                            // The target path is scanned before the rename and the final path
                            // after; if renameTo fails, outputFile keeps the old path and that
                            // path is scanned and reported.
                            MediaHelper.scanMediaFiles(getApplicationContext(), new String[]{newFile.getAbsolutePath()});
                            if(outputFile.getFile().renameTo(newFile)) {
                                outputFile = new MediaFile(newFile.getAbsolutePath());
                            }
                            MediaHelper.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getFile().getAbsolutePath()});
                        } catch (Exception e) {
                            // On any exception the target path is still scanned.
                            try {
                                MediaHelper.scanMediaFiles(getApplicationContext(), new String[]{newFile.getAbsolutePath()});
                            }catch (Exception ex) {
                            }
                        }
                    }
                } else {
                    try {
                        // Without a rename the parent folder is scanned, falling back to the file
                        // itself if that throws.
                        MediaHelper.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getParentPath()});
                    } catch (Exception e) {
                        MediaHelper.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getFile().getAbsolutePath()});
                    }
                }
                MediaHelper.scanMediaFiles(getApplicationContext(), new String[]{outputFile.getFile().getAbsolutePath()});
            }
            String msg;
            // Result format: "!a@" plus the MediaStore URI when addToMediaStore set one, otherwise
            // the file's URI string, then "||##" and the path and "||##" and the MIME type, e.g.
            // "!a@<uri>||##/dir/out.mp4||##<mime>".
            if (editModel.uri != null) {
                msg = "!a@" + editModel.uri.toString();
            } else {
                msg = outputFile.getUriString();
            }
            msg += "||##" + outputFile.getFile().getAbsolutePath() + "||##" + outputFile.getMimeType();
            Intent data = new Intent().putExtra("RESULT", msg);
            resultIntent.send(MediaProcessingService.this, 0, data);//the result code 0 is for successful processing
            // The completion notification uses its own id, so it stays after the progress
            // notification is cancelled.
            notificationHelper.showNotification(getString(R.string.message_title_processing_complete), String.format(getString(R.string.message_media_processing_complete), outputFile.getFileName()), getNotificationIntent(), BlurConstants.completionNotificationId);//specific completed media filename in notification
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * normalizeSegments must come first, since it may turn drawn paths into rectangles that
     * detection and buildSegments both read. Detection runs only when some filter has detectObject
     * set and an objectMatch.
     */
    private void prepareSegments() {
        normalizeSegments();
        if(hasDetectedObjects()){
            performObjectDetection();
        }
    }

    /**
     * Turns editModel.filters into the selection list for the builder. Pixelated and tracked areas
     * become plain rect selections; the rest become timed mask selections whose PNG combines every
     * uncolored area active in that span with the full-duration layers. It removes handled models
     * from editModel.filters and clears the ranges of full-duration ones, so it must run once per
     * job.
     */
    private ArrayList<BlurSelection> buildSegments(){
        ArrayList<BlurSelection> allAreas = new ArrayList<>();
        ArrayList<BlurFilterModel> fullDurationFilters = new ArrayList<>();
        boolean hasFullBoxes = false;
        // Walks backwards because handled models are removed from editModel.filters during the
        // loop.
        for (int i = editModel.filters.size() - 1; i >= 0; i--) {
            BlurFilterModel model = editModel.filters.get(i);
            if(!model.detectObject){
                // Full duration means no ranges, or a single range that starts at 0 and ends at 0
                // or within 1000 ms of the duration; e.g. [0,59400] on a 60000 ms video qualifies.
                if(model.filters == null || model.filters.size() == 0 || (model.filters.size() == 1 && model.filters.get(0).start == 0 && (model.filters.get(0).end == 0 || ( Math.abs(model.filters.get(0).end - editModel.media.durationMillis) < 1000)))) {
                    //the filter covers the whole duration
                    if(model.blurType == BlurConstants.pixelatedAreaType) {
                        // Pixelated full-duration rectangles become untimed selections at once;
                        // other full-duration models are kept for the mask step.
                        BlurSelection selection = new BlurSelection();
                        selection.addRect(model.rect);
                        selection.blurType = model.areaType;
                        selection.pixelate = true;
                        selection.id = allAreas.size() + 1;
                        allAreas.add(selection);
                    } else {
                        // The ranges are cleared so the model is not also expanded into timed
                        // copies; it is handled through fullDurationFilters instead.
                        model.filters = new ArrayList<>();
                        fullDurationFilters.add(model);
                    }
                    // Removed so the timed expansion below does not handle it a second time.
                    editModel.filters.remove(i);
                } else if (model.blurType == BlurConstants.pixelatedAreaType) {
                    // Pixelated timed models get one rect selection per range and are removed for
                    // the same reason.
                    for (TimeRange tr : model.filters) {
                        BlurSelection selection = new BlurSelection();
                        selection.addRect(model.rect);
                        selection.blurType = model.areaType;
                        selection.pixelate = true;
                        selection.startTime = tr.start;
                        selection.endTime = tr.end;
                        selection.id = allAreas.size() + 1;
                        allAreas.add(selection);
                    }
                    editModel.filters.remove(i);
                }
                // Any non-detect model with a drawn path sets hasFullBoxes, timed or not.
                if (model.path != null) hasFullBoxes = true;
            } else {
                //detected e.g. face, car, object etc
                if (model.objectMatch != null && model.objectMatch.segments.size() > 0) {
                    for (MatchSegment ms : model.objectMatch.segments) {
                        if (ms.rect != null) {
                            BlurSelection selection = new BlurSelection();
                            selection.addRect(ms.rect);
                            selection.color = model.color;
                            selection.blurType = model.areaType;
                            selection.startTime = ms.start;
                            selection.endTime = ms.end;
                            selection.pixelate = (model.blurType == BlurConstants.pixelatedAreaType);
                            selection.id = allAreas.size() + 1;
                            allAreas.add(selection);
                        }
                    }
                }
            }
        }

        // Without FFmpeg the plain rect branch below is not used.
        if(!useFfmpeg){
            hasFullBoxes = true;
        }

        // one filter model per time range
        ArrayList<BlurFilterModel> timedAreas = new ArrayList<>();
        // E.g. a model with ranges [0,2000] and [5000,7000] becomes two models with one range
        // each; path, color, rect and types are shared by reference, and index is not copied.
        for (int i = 0; i < editModel.filters.size(); i++) {
            BlurFilterModel af = editModel.filters.get(i);
            if(!af.detectObject) {
                for (TimeRange tr : af.filters) {
                    BlurFilterModel fm = new BlurFilterModel();
                    fm.path = af.path;
                    fm.color = af.color;
                    fm.rect = af.rect;
                    fm.blurType = af.blurType;
                    fm.areaType = af.areaType;
                    fm.filters = new ArrayList<>();
                    fm.filters.add(tr);
                    timedAreas.add(fm);
                }
            }
        }

        ArrayList<BlurFilterModel> bfs = new ArrayList<>();
        ArrayList<BlurFilterModel> bfsc = new ArrayList<>();
        // Sorts full-duration models: an uncolored rect goes to bfsc, otherwise a path goes to
        // bfs; a colored rect goes to neither and appears only as a selection in the next loop.
        for (int i = 0; i < fullDurationFilters.size(); i++) {
            BlurFilterModel model = fullDurationFilters.get(i);
            if(model.rect != null && (model.color == null || model.color.length() == 0) ) {
                bfsc.add(model);//rectangle without color
            } else if(model.path != null) {
                bfs.add(model);//drawn path
            }
        }

        //include all full duration rectangles among the other items
        for (int i = 0; i < fullDurationFilters.size(); i++) {
            BlurFilterModel model = fullDurationFilters.get(i);
            if (model.rect != null) {
                BlurSelection selection = new BlurSelection();
                selection.addRect(model.rect);
                selection.color = model.color;
                selection.blurType = model.areaType;
                selection.pixelate = (model.blurType == BlurConstants.pixelatedAreaType);
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }
        }

        // phase numbers the mask files "cahceg<phase>" and goes up after each mask written, so
        // masks do not overwrite each other; the helpers return the new value.
        int phase = 0;
        // Three cases follow: only full-duration items, timed items without any paths, or both.
        if(timedAreas.size() == 0) {
            //only full duration items
            if(hasFullBoxes) {//use desired filter for whole duration
                // One mask from the full-duration paths only, since full-duration rectangles were
                // added as selections above; it goes to the front of the list and gets no start or
                // end time.
                String ppath = preparePath("cahceg" + phase, bfs, new ArrayList<>());
                if (ppath.length() > 0) {
                    BlurSelection selection = new BlurSelection();
                    selection.maskPath = ppath;
                    selection.id = allAreas.size() + 1;
                    allAreas.add(0, selection);
                }
            }
        }
        else if(!hasFullBoxes){
            //only items with start time and end time
            for (BlurFilterModel fm : timedAreas) {
                // No paths and FFmpeg in use: each timed item becomes a plain rect selection over
                // its own range.
                BlurSelection selection = new BlurSelection();
                selection.addRect(fm.rect);
                selection.color = fm.color;
                selection.blurType = fm.areaType;
                selection.startTime = fm.filters.get(0).start;
                selection.endTime = fm.filters.get(0).end;
                selection.pixelate = (fm.blurType == BlurConstants.pixelatedAreaType);
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }
        }
        else {
            //both full duration items and timed items
            SparseArray<ArrayList<TimeRange>> range = new SparseArray<>();
            // timedAreas may grow during this loop when a middle overlap splits an item. The size
            // is re-read on every pass, so the appended tail is processed too.
            for (int i = 0; i < timedAreas.size(); i++) {
                BlurFilterModel fm = timedAreas.get(i);
                TimeRange tr = fm.filters.get(0);
                // Colored timed items also get their own rect selection; the masks below leave
                // colored rects out.
                if(fm.color != null && fm.color.length() > 0) {
                    //colored area
                    BlurSelection selection = new BlurSelection();
                    selection.addRect(fm.rect);
                    selection.color = fm.color;
                    selection.blurType = fm.areaType;
                    selection.pixelate = (fm.blurType == BlurConstants.pixelatedAreaType);
                    selection.startTime = tr.start;
                    selection.endTime = tr.end;
                    selection.id = allAreas.size() + 1;
                    allAreas.add(selection);
                }
                // range, filled by splitSegments, holds per model index the spans already drawn in
                // an overlap mask; this item is trimmed against them before its own masks are
                // written.
                boolean rangeError = false;
                if(range.get(fm.index) != null) {
                    for (TimeRange mime : range.get(fm.index)) {
                        if (mime.start <= tr.end && mime.end >= tr.start) {
                            // Lying wholly inside a recorded span means it is already drawn, so
                            // the item is skipped.
                            if (mime.start <= tr.start && mime.end >= tr.end) {//in between case
                                rangeError = true;
                                break;
                            } else if (mime.start <= tr.start) {//start range overlap
                                tr.start = mime.end;
                            } else if (mime.end >= tr.end) {//end range overlap
                                tr.end = mime.start;
                            } else {//middle case
                                // A recorded span in the middle splits the item: recorded
                                // [2000,4000] turns tr [1000,6000] into [1000,2000] and appends a
                                // new item for [4000,6000].
                                TimeRange ctr = new TimeRange();
                                ctr.start = mime.end;
                                ctr.end = tr.end;

                                BlurFilterModel cfm = new BlurFilterModel();
                                cfm.path = fm.path;
                                cfm.rect = fm.rect;
                                cfm.blurType = fm.blurType;
                                cfm.areaType = fm.areaType;
                                cfm.filters = new ArrayList<>();
                                cfm.filters.add(ctr);
                                timedAreas.add(cfm);
                                tr.end = mime.start;
                            }
                        }
                    }
                }

                if(rangeError) {
                    continue;
                }

                // This is the same item as fm.
                BlurFilterModel nextFm = timedAreas.get(i);
                // Each later item is compared with this one; splitSegments writes masks only for
                // overlaps and returns the same phase when nothing overlapped.
                if(i < timedAreas.size() - 1) {
                    int phaseBefore = phase;
                    for (int k = i + 1; k < timedAreas.size(); k++) {
                        BlurFilterModel fm1 = timedAreas.get(k);
                        TimeRange tr1 = fm1.filters.get(0);
                        phase = splitSegments(allAreas, phase, bfs, bfsc, range, fm, tr, fm1, tr1);
                    }
                    if(phaseBefore == phase) {
                        //no overlap with the other timed items
                        phase = addPendingSegment(allAreas, phase, bfs, bfsc, nextFm);
                    }
                } else {//last item
                    phase = addPendingSegment(allAreas, phase, bfs, bfsc, nextFm);
                }
            }

            if(fullDurationFilters.size() > 0){
                //time ranges not covered by uncolored selections get the full duration mask
                ArrayList<TimeRange> mimes = new ArrayList<>();

                // Finds the times not covered by any uncolored selection, which then get the
                // full-duration mask on its own.
                for (BlurSelection selection: allAreas){
                    // The first uncolored selection seeds mimes with the parts of the video it
                    // leaves out; e.g. on a 10000 ms video [2000,5000] gives [0,2000] and
                    // [5000,10000].
                    if(mimes.size() == 0 && (selection.color == null || selection.color.length() == 0)) {
                        if (selection.startTime == 0) {
                            TimeRange tail = new TimeRange();
                            tail.start = selection.endTime;
                            tail.end = editModel.media.durationMillis;//end time
                            mimes.add(tail);
                        } else if(Math.abs(selection.endTime - editModel.media.durationMillis) < 1000) {
                            // A selection ending within 1000 ms of the end counts as reaching it,
                            // so only the head gap is added.
                            TimeRange tail = new TimeRange();
                            tail.start = 0;//head start time
                            tail.end = selection.startTime;
                            mimes.add(tail);
                        } else {
                            //add head time
                            TimeRange head = new TimeRange();
                            head.start = 0;//head start time
                            head.end = selection.startTime;
                            mimes.add(head);
                            //add tail time
                            TimeRange tail = new TimeRange();
                            tail.start = selection.endTime;
                            tail.end = editModel.media.durationMillis;//end time
                            mimes.add(tail);
                        }
                    } else {
                        // Each later uncolored selection is cut out of the gaps: full cover
                        // removes a gap, a middle cut splits it, and head or tail overlaps trim
                        // it; e.g. [4000,7000] trims [5000,10000] to [7000,10000]. Colored
                        // selections change nothing.
                        ArrayList<TimeRange> latest = new ArrayList<>();
                        // Walks backwards so removals keep indices valid; split halves go into
                        // latest and are added after the pass.
                        for (int i = mimes.size() - 1; i >= 0; i--) {
                            TimeRange mime = mimes.get(i);
                            if (selection.color == null || selection.color.length() == 0) {
                                if (selection.startTime <= mime.end && selection.endTime >= mime.start) {//overlapping range
                                    if(selection.startTime <= mime.start && selection.endTime >= mime.end) {
                                        //complete overlap
                                        mimes.remove(i);
                                    } else if(selection.startTime > mime.start  && selection.endTime < mime.end) {
                                        //overlap in the middle, split into two ranges
                                        TimeRange head = new TimeRange();
                                        head.start = mime.start;
                                        head.end = selection.startTime;

                                        TimeRange tail = new TimeRange();
                                        tail.start = selection.endTime;
                                        tail.end = mime.end;


                                        latest.add(head);
                                        latest.add(tail);

                                        mimes.remove(i);
                                    } else if(selection.startTime <= mime.start && selection.endTime < mime.end) {//overlap at the head
                                        mime.start = selection.endTime;
                                    } else if (selection.endTime >= mime.end && selection.startTime > mime.start) {//overlap at the tail
                                        mime.end = selection.startTime;
                                    }
                                }
                            }
                        }
                        mimes.addAll(latest);
                    }
                }
                // All remaining gaps share one mask of the full-duration paths and rectangles,
                // each inserted at the front.
                if(mimes.size() > 0) {
                    String ppath = preparePath("cahceg" + phase, bfs, bfsc);
                    if (ppath.length() > 0) {
                        for (TimeRange t : mimes) {
                            BlurSelection selection = new BlurSelection();
                            selection.maskPath = ppath;
                            selection.startTime = t.start;
                            selection.endTime = t.end;
                            selection.id = allAreas.size() + 1;
                            allAreas.add(0, selection);
                        }
                    }
                }
            }
        }
        return allAreas;
    }

    /**
     * Compares item tr with a later item tr1 and writes masks for how they overlap. Each mask
     * holds the items' uncolored rects or paths plus the full-duration layers bfs and bfsc. The
     * span drawn for tr1 is recorded in range under fm1.index so fm1's own turn is trimmed.
     * Returns phase, advanced once per mask written; no overlap leaves it unchanged, which the
     * caller uses to fall back to addPendingSegment.
     */
    private int splitSegments(ArrayList<BlurSelection> allAreas, int phase, ArrayList<BlurFilterModel> bfs, ArrayList<BlurFilterModel> bfsc, SparseArray<ArrayList<TimeRange>> range, BlurFilterModel fm, TimeRange tr, BlurFilterModel fm1, TimeRange tr1){
        ArrayList<BlurFilterModel> afs = new ArrayList<>();//drawn paths
        ArrayList<BlurFilterModel> afsc = new ArrayList<>();//rectangles

        // E.g. tr [2000,4000] inside tr1 [1000,5000] gives one mask with both items over
        // [2000,4000], recorded for fm1.
        if(tr1.start <= tr.start && tr1.end >= tr.end) {
            //full overlap
            if (fm.path != null) {
                afs.add(fm);
            } else if(fm.rect != null){
                afsc.add(fm);
            }

            if (fm1.path != null) {
                afs.add(fm1);
            } else if (fm1.rect != null && (fm1.color == null || fm1.color.length() == 0)) {
                afsc.add(fm1);
            }
            afsc.addAll(bfsc);
            afs.addAll(bfs);
            String ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;
                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr.start;
                selection.endTime = tr.end;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }
            // Recorded so that fm1's own turn trims [tr.start, tr.end] out of its range.
            TimeRange ctr = new TimeRange();
            ctr.start = tr.start;
            ctr.end = tr.end;
            if(range.get(fm1.index) != null){
                range.get(fm1.index).add(ctr);
            } else {
                ArrayList<TimeRange> mimes = new ArrayList<>();
                mimes.add(ctr);
                range.put(fm1.index,  mimes);
            }

        } else if (tr1.start > tr.start && tr1.start < tr.end && tr1.end >= tr.end) {
            // In this case tr1 starts inside tr and runs past its end. Example: tr [1000,5000] and
            // tr1 [3000,8000] give a mask for [1000,3000] with fm only, then a mask for
            // [3000,5000] with fm and fm1. The span [3000,5000] is recorded for fm1.
            if (fm.path != null) {
                afs.add(fm);
            } else if(fm.rect != null && (fm.color == null || fm.color.length() == 0)){
                afsc.add(fm);
            }
            afsc.addAll(bfsc);
            afs.addAll(bfs);
            String ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;
                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr.start;
                selection.endTime = tr1.start;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }

            // afs and afsc still hold fm and the full-duration layers, so the second mask adds fm1
            // on top of them.
            if (fm1.path != null) {
                afs.add(fm1);
            } else if(fm1.rect != null && (fm1.color == null || fm1.color.length() == 0)){
                afsc.add(fm1);
            }

            ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;

                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr1.start;
                selection.endTime = tr.end;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }

            TimeRange ctr = new TimeRange();
            ctr.start = tr1.start;//start time overlapping
            ctr.end = tr.end;//both end time
            if(range.get(fm1.index) != null){
                range.get(fm1.index).add(ctr);
            } else {
                ArrayList<TimeRange> mimes = new ArrayList<>();
                mimes.add(ctr);
                range.put(fm1.index,  mimes);
            }
        } else if (tr1.start > tr.start && tr1.end < tr.end) {
            //the second range lies inside the first one
            if (fm.path != null) {
                // E.g. tr [1000,9000] with tr1 [3000,5000] inside it: masks with fm for
                // [1000,3000] and [5000,9000], then fm and fm1 for [3000,5000], and [3000,5000] is
                // recorded for fm1.
                afs.add(fm);
            } else if(fm.rect != null && (fm.color == null || fm.color.length() == 0)){
                afsc.add(fm);
            }
            afsc.addAll(bfsc);
            afs.addAll(bfs);
            String ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;
                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr.start;
                selection.endTime = tr1.start;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }

            // The same layers as the first mask under the next phase name, for the part of tr
            // after tr1.
            ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;

                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr1.end;
                selection.endTime = tr.end;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }

            if (fm1.path != null) {
                afs.add(fm1);
            } else if(fm1.rect != null && (fm1.color == null || fm1.color.length() == 0)){
                afsc.add(fm1);
            }
            ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;

                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr1.start;
                selection.endTime = tr1.end;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }

            TimeRange ctr = new TimeRange();
            ctr.start = tr1.start;//start time overlapping
            ctr.end = tr1.end;//both end time
            if(range.get(fm1.index) != null){
                range.get(fm1.index).add(ctr);
            } else {
                ArrayList<TimeRange> mimes = new ArrayList<>();
                mimes.add(ctr);
                range.put(fm1.index,  mimes);
            }
        } else if (tr1.start < tr.start && tr1.end > tr.start) {
            //the second range overlaps the head of the first one
            if (fm.path != null) {
                // E.g. tr [3000,8000] with tr1 [1000,5000] over its head: a mask with fm for
                // [5000,8000], then fm and fm1 for [3000,5000], which is recorded for fm1.
                afs.add(fm);
            } else if(fm.rect != null && (fm.color == null || fm.color.length() == 0)){
                afsc.add(fm);
            }
            afsc.addAll(bfsc);
            afs.addAll(bfs);
            String ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;
                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr1.end;
                selection.endTime = tr.end;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }

            if (fm1.path != null) {
                afs.add(fm1);
            } else if(fm1.rect != null && (fm1.color == null || fm1.color.length() == 0)){
                afsc.add(fm1);
            }
            ppath = preparePath("cahceg" + phase, afs, afsc);
            if (ppath.length() > 0) {
                phase++;

                BlurSelection selection = new BlurSelection();
                selection.maskPath = ppath;
                selection.startTime = tr.start;
                selection.endTime = tr1.end;
                selection.id = allAreas.size() + 1;
                allAreas.add(selection);
            }

            TimeRange ctr = new TimeRange();
            ctr.start = tr.start;//start time overlapping
            ctr.end = tr1.end;//both end time
            if(range.get(fm1.index) != null){
                range.get(fm1.index).add(ctr);
            } else {
                ArrayList<TimeRange> mimes = new ArrayList<>();
                mimes.add(ctr);
                range.put(fm1.index,  mimes);
            }
        }
        return phase;
    }

    /**
     * True as soon as one filter is marked for detection and has an objectMatch; an empty list
     * gives false.
     */
    private boolean hasDetectedObjects() {
        boolean detected = false;
        for (int i = 0; i < editModel.filters.size(); i++) {
            BlurFilterModel model = editModel.filters.get(i);
            if(model.detectObject && model.objectMatch != null) {
                detected = true;
                break;
            }
        }
        return detected;
    }

    /**
     * Ascending by start time; used to sort the segments once detection has appended new ones.
     */
    private static int compareSegmentStart(MatchSegment s1, MatchSegment s2) {
        return s1.start < s2.start ? -1 : (s1.start == s2.start  ? 0 : 1);
    }

    /**
     * Template-matches fixedImgMat at each time in sampleTimes and returns one segment of length
     * gap per time sampled. A frame with no match above threshold yields no segment, and a frame
     * that cannot be read reuses the last known rect. Progress is sent as
     * "open_cv_object_detection_progress@" with request code 3.
     */
    private ArrayList<MatchSegment> detectObjects(double threshold, int gap, SerializableRect fixedRect, Mat fixedImgMat, MediaMetadataRetriever mr, Matrix matrix, ArrayList<Integer> sampleTimes) {
        ArrayList<MatchSegment> segments = new ArrayList<>();

        int executed = 0;
        int countObjectDetectionSeconds = sampleTimes.size();
        for (Integer  msec : sampleTimes) {
            if(cancelled) break;

            // getFrameAtTime takes microseconds, hence msec*1000L.
            Bitmap temp = mr.getFrameAtTime(msec*1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (temp != null) {
                Mat refImgMat = new Mat();
                // A mutable ARGB_8888 copy goes into the Mat, and both bitmaps are recycled right
                // away to limit memory.
                Bitmap bmp32 = temp.copy(Bitmap.Config.ARGB_8888, true);
                temp.recycle();
                Utils.bitmapToMat(bmp32, refImgMat);
                bmp32.recycle();

                // Create the result matrix
                int result_cols = refImgMat.cols() - fixedImgMat.cols() + 1;
                // The score map size: a 1920x1080 frame and a 200x100 template give 1721 columns
                // by 981 rows.
                int result_rows = refImgMat.rows() - fixedImgMat.rows() + 1;
                Mat result = new Mat(result_rows, result_cols, CvType.CV_32FC1);

                // Do the Matching
                Imgproc.matchTemplate(refImgMat, fixedImgMat, result, Imgproc.TM_CCOEFF_NORMED);

                // Localizing the best match with minMaxLoc, the higher the better
                Core.MinMaxLocResult mmr = Core.minMaxLoc(result);
                // TM_CCOEFF_NORMED scores lie between -1 and 1 and the best match is the maximum,
                // so only maxVal and maxLoc are used.
                result.release();
                // threshold is the match rate preference, 0.39 by default, which maxVal must
                // exceed.
                if (mmr.maxVal > threshold) {
                    Point matchLoc = mmr.maxLoc;

                    Imgproc.rectangle( refImgMat, matchLoc,
                            new Point(matchLoc.x + fixedImgMat.cols(), matchLoc.y + fixedImgMat.rows()),
                            new Scalar(0, 255, 0) );
                    refImgMat.release();

                    // The rect is the template size at the best location, with corners cut to
                    // whole pixels.
                    RectF detectedRect = new RectF((int)matchLoc.x, (int)matchLoc.y, (int)matchLoc.x + fixedImgMat.cols(), (int)matchLoc.y + fixedImgMat.rows());
                    // Checked only when the media size is known: at 0 or 180 degrees the rect must
                    // fit inside the media width and height, at other rotations inside 10000. A
                    // rejected rect is logged and skipped, and the continue also skips the
                    // progress update for that frame.
                    if (editModel.media.width > 0 && editModel.media.height > 0) {//some media are not loaded properly and give wrong detections
                        if(editModel.media.rotation == 0 || editModel.media.rotation == 180) {
                            if (detectedRect.width() < 0 || detectedRect.left < 0 || detectedRect.right > editModel.media.width || detectedRect.height() < 0 || detectedRect.top < 0 || detectedRect.bottom > editModel.media.height) {
                                //do not incorporate the specific area
                                MediaHelper.logException(new Exception("Open C.V wrong detected rectangle:" + detectedRect.toString() + " " + editModel.media.toString()));
                                continue;
                            }
                        }else {
                            if (detectedRect.width() < 0 || detectedRect.left < 0 || detectedRect.right > (10000)  || detectedRect.height() < 0 || detectedRect.top < 0 || detectedRect.bottom > (10000) ) {
                                //do not incorporate the specific area
                                MediaHelper.logException(new Exception("Open C.V wrong detected rectangle:" + detectedRect.toString() + " " + editModel.media.toString()));
                                continue;
                            }
                        }
                    }

                    // The segment covers gap ms from its sample time, e.g. at 500 ms intervals a
                    // match at 1500 spans [1500,2000].
                    MatchSegment bms = new MatchSegment();
                    bms.start = msec;
                    bms.end = msec + gap;
                    bms.rect = new SerializableRect(detectedRect.left, detectedRect.top, detectedRect.right, detectedRect.bottom);
                    //need to transform the points
                    if(matrix != null && !matrix.isIdentity()) {
                        // Matching runs on full-size frames, so with a target size the rect is
                        // scaled by matrix before storeBounds is called on it.
                        matrix.mapRect(bms.rect);
                        bms.rect.storeBounds();
                    }
                    segments.add(bms);
                } else {
                    refImgMat.release();
                }
            } else {
                //the frame could not be read, reuse the last known position
                MatchSegment bms = new MatchSegment();
                // The segment reuses the last rect, or with none yet the template rect scaled to
                // the target size, so the blur stays where it was. The first such segment starts
                // at 0 when the sample time is below 1000 ms.
                bms.end = msec + gap;
                if (segments.size() > 0) {
                    MatchSegment lpm = segments.get(segments.size() - 1);
                    bms.start = msec;
                    bms.rect = lpm.rect;
                } else {
                    bms.rect = fixedRect.copy();
                    if(matrix != null && !matrix.isIdentity()) {
                        matrix.mapRect(bms.rect);
                        bms.rect.storeBounds();
                    }
                    if(msec < 1000){
                        bms.start = 0;
                    }else {
                        bms.start = msec;
                    }
                }
                segments.add(bms);
            }
            executed++;
            Intent data = new Intent();
            // Progress is samples done over samples planned, e.g. 3 of 12 gives 25; it goes out
            // with request code 3 and to the progress notification.
            double progress = (executed * 1.0)/countObjectDetectionSeconds * 100;
            data.putExtra("RESULT", "open_cv_object_detection_progress@" + (int)progress);
            try {
                if(resultIntent != null && !cancelled) resultIntent.send(MediaProcessingService.this, 3, data);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            notificationHelper.updateProgress(getString(R.string.all_object_detection), getString(R.string.detecting_objects_notification_text), getNotificationIntent(), startTime, (int)progress, false, true, BlurConstants.progressNotificationId);
        }// end for
        return segments;
    }

    /**
     * Finds where each detected object moves over time and adds the new segments to its
     * objectMatch. It does nothing for outputFormat 86 or when there are no filters. A media file
     * that cannot be opened, or missing native code, turns detection off through
     * disableObjectDetection.
     */
    private void performObjectDetection() {
        if (editModel.mediaType != 86) {//images are skipped
            if (editModel.filters != null && editModel.filters.size() > 0) {
                //check where the object has moved along the time
                MediaMetadataRetriever mr = new MediaMetadataRetriever();
                try {
                    mr.setDataSource(editModel.media.contentPath);
                } catch (RuntimeException e) {
                    // A source the retriever cannot open turns detection off for every filter,
                    // releases the retriever and returns, so processing continues without
                    // tracking.
                    MediaHelper.logMessage("PerformObjectDetection failed Path:" + editModel.media.contentPath + " Exist:" + new File(editModel.media.contentPath).exists());
                    MediaHelper.logException(e);
                    disableObjectDetection();
                    try {
                        mr.release();
                    } catch (IOException ex) {
                        MediaHelper.logException(ex);
                    }
                    return;
                }

                OpenCVLoader.initDebug();
                int executed = 0;
                try {
                    // matrix scales from natural to target resolution, e.g. target 1280x720 from
                    // natural 1920x1080 gives 0.667 on both axes; without a target size it stays
                    // null and rects are not mapped.
                    Matrix matrix = null;
                    if(editModel.targetSize != null) {
                        matrix = new Matrix();
                        matrix.postScale((float)(editModel.targetSize.width * 1.0 / editModel.media.getNaturalResolution().width), (float)(editModel.targetSize.height * 1.0 / editModel.media.getNaturalResolution().height));
                    }

                    for (int p = 0; p < editModel.filters.size(); p++) {
                        if (cancelled) break;
                        BlurFilterModel model = editModel.filters.get(p);
                        if (!model.detectObject) continue;
                        if (model.objectMatch == null) continue;
                        if (model.objectMatch.segments == null || model.objectMatch.segments.size() <= 0) continue;

                        // Preferences: the match rate defaults to 0.39 and frames per second to 2,
                        // giving a 500 ms interval.
                        double matchRate = (Double) PrefsStore.getValue("PreferenceOpenCVMatchRate", 0.39);
                        int interval = (int) (1000.0 / (Integer) PrefsStore.getValue("PreferenceOpenCVFramePerSecond", 2));//interval between searched frames in ms
                        //frames already matched are skipped

                        LongSparseArray<Integer> objectMomentTemp = model.objectMatch.detectedMoments;
                        ArrayList<TimeRange> timeRanges = model.filters;
                        int startTime = 0;
                        ArrayList<Integer> sampleTimes = new ArrayList<>();
                        // Sample times step from 0 by interval while below the duration. Times in
                        // detectedMoments are skipped; with ranges, a time is added once per range
                        // holding it, e.g. duration 2300 ms and range [0,1000] at 500 ms give 0,
                        // 500 and 1000.
                        while (startTime < editModel.media.durationMillis) {
                            int goodMatch = objectMomentTemp.get(startTime, -1);
                            if (goodMatch == -1) {
                                //check if it is in valid time range
                                if(timeRanges == null || timeRanges.size() == 0){
                                    sampleTimes.add(startTime);//container null or empty
                                } else {
                                    for (TimeRange range : timeRanges) {
                                        if (startTime >= range.start && startTime <= range.end) {
                                            sampleTimes.add(startTime);//within time range
                                        }
                                    }
                                }
                            }
                            startTime += interval;
                        }//end while

                        if (timeRanges != null && timeRanges.size() > 0) {
                            //remove the segments outside the time ranges of the model
                            ArrayList<MatchSegment> validSegments = model.objectMatch.segments;
                            if(validSegments != null && validSegments.size() > 0) {
                                // Walks backwards so removals keep indices valid; e.g. with range
                                // [2000,6000], a segment [1500,2000] is removed and [2500,3000] is
                                // kept.
                                for (int k = model.objectMatch.segments.size() - 1; k >= 0; k--) {
                                    MatchSegment ms = model.objectMatch.segments.get(k);
                                    boolean outside = true;
                                    for (TimeRange range : timeRanges) {
                                        // A segment is kept when one range holds it: it ends by
                                        // that range's end and, for a range start above 0, starts
                                        // at or after it.
                                        if (!((range.start > 0 && ms.start < range.start) || ms.end > range.end)) {
                                            outside = false;
                                            break;//keep segment and exit inner loop
                                        }
                                    }
                                    if (outside) model.objectMatch.segments.remove(k);
                                }
                            }
                        }

                        // With nothing to sample no template is built, and detectedMoments is
                        // still emptied below.
                        int numberOfFramesToProcess = sampleTimes.size();
                        if (numberOfFramesToProcess > 0) {
                            SerializableRect sr = null;
                            try {
                                // The template rect is rounded so createBitmap gets whole pixel
                                // bounds. A null frame or rect, or a rect outside the frame, is
                                // caught below, and that filter is skipped.
                                Bitmap sample = mr.getFrameAtTime(model.objectMatch.frameTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                                // templateRect is changed in place by restoreBounds and round, and
                                // the same object is passed on as the rect for unreadable frames.
                                sr = model.objectMatch.templateRect;
                                sr.restoreBounds(); // the saved bounds: all that an Intent carries
                                sr.round();
                                Bitmap bitmap = Bitmap.createBitmap(sample, (int) sr.left, (int) sr.top, (int) sr.width(), (int) sr.height());
                                sample.recycle();

                                Mat fixedImgMat = new Mat();
                                Bitmap bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                bitmap.recycle();
                                Utils.bitmapToMat(bmp32, fixedImgMat);
                                bmp32.recycle();
                                // Counts filters whose template was built; the count is logged
                                // when linking fails.
                                executed++;

                                // New segments are appended to the existing ones and the whole
                                // list is re-sorted by start time.
                                model.objectMatch.segments.addAll(detectObjects(matchRate, interval, sr, fixedImgMat, mr, matrix, sampleTimes));
                                fixedImgMat.release();
                                Collections.sort(model.objectMatch.segments , (a,b) -> compareSegmentStart(a,b));
                            } catch (NullPointerException | IllegalArgumentException e) {
                                MediaHelper.logException(e);
                            }//end null
                        }
                        // Emptied once this filter is done, whether or not sampling ran.
                        if (model.objectMatch.detectedMoments != null) model.objectMatch.detectedMoments.clear();
                    }//end for
                } catch (UnsatisfiedLinkError e) {
                    // When the OpenCV native library cannot be linked, detection is turned off for
                    // every filter and processing continues with plain filters.
                    disableObjectDetection();
                    MediaHelper.logMessage("debugOPENC_VProgressCount=" + executed);
                    MediaHelper.logException(new Exception(e.getMessage()));
                }

                // Released on both the normal and the link-error path; the early return above
                // releases it on its own.
                try {
                    mr.release();
                } catch (IOException e) {
                    MediaHelper.logException(e);
                }
            }
        }
    }

    /**
     * Clears detectObject and objectMatch on every filter, so hasDetectedObjects turns false and
     * buildSegments treats them as plain filters, then tells the caller with request code 6 and
     * OBJECT_DETECTION_FAILED. onHandleWork keeps going after this.
     */
    private void disableObjectDetection() {
        //enable checkbox and detection button again
        for (int i = 0; i < editModel.filters.size(); i++) {
            BlurFilterModel model = editModel.filters.get(i);
            model.detectObject = false;
            model.objectMatch = null;
        }
        Intent data = new Intent();
        data.putExtra("result_code", MediaConstants.OBJECT_DETECTION_FAILED);
        try {
            resultIntent.send(MediaProcessingService.this, 6, data);
        } catch (PendingIntent.CanceledException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If a file already exists at the output path, a unique name is generated in the media folder
     * for the job's mediaType; otherwise the path is kept.
     */
    private void resolveOutputPath(){
        if(new File(editModel.outputPath).exists()){
            editModel.outputPath = new MediaFile(editModel.outputPath).generateUniqueName(MediaHelper.getMediaDir(editModel.mediaType));
        }
    }

    /**
     * Starts in the foreground at progress 0 with the current time, under the progress
     * notification id that all later updates and cancels use.
     */
    private void showForegroundNotification(){
        Notification notification = notificationHelper.buildOngoingNotification(getString(R.string.processing_media_notification_title), getString(R.string.processing_media_notification_text), getNotificationIntent(), (new Date()).getTime(), 0, false, true);
        startForeground(BlurConstants.progressNotificationId, notification);
    }

    /**
     * Writes one mask for item fm alone over its first range, layered with the full-duration paths
     * and uncolored rects; a colored rect is left out since colored items have their own
     * selection. Returns phase plus one when a mask was written, otherwise the same phase.
     */
    private int addPendingSegment(ArrayList<BlurSelection> allAreas, int phase, ArrayList<BlurFilterModel> bfs, ArrayList<BlurFilterModel> bfsc, BlurFilterModel fm){
        ArrayList<BlurFilterModel> afs = new ArrayList<>();//drawn paths
        ArrayList<BlurFilterModel> afsc = new ArrayList<>();//rectangles
        if (fm.rect != null && (fm.color == null || fm.color.length() == 0)) {
            afsc.add(fm);
        }
        if (fm.path != null) {
            afs.add(fm);
        }
        afsc.addAll(bfsc);
        afs.addAll(bfs);
        String ppath = preparePath("cahceg" + phase, afs, afsc);
        if(ppath.length() > 0) {
            phase++;

            BlurSelection selection = new BlurSelection();
            selection.maskPath = ppath;
            selection.startTime = fm.filters.get(0).start;
            selection.endTime = fm.filters.get(0).end;
            selection.id = allAreas.size() + 1;
            allAreas.add(selection);
        }
        return phase;
    }

    /**
     * Copies the finished file into MediaStore under DCIM/Blur Media/Videos for mediaType 87 or
     * DCIM/Blur Media/Images otherwise, deletes the local file and stores the new content URI in
     * editModel.uri, which finishProcessing reports. Any failure is logged and leaves the local
     * file and editModel.uri as they were.
     */
    private void addToMediaStore() {
        MediaFile outputFile = new MediaFile(editModel.outputPath);
        ContentResolver contentResolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFile.getFileName());
        if(Build.VERSION.SDK_INT >= 30) {
            contentValues.put(MediaStore.Images.ImageColumns.COMPOSER, "Example Studio");
        }
        // IS_PENDING 1 keeps the entry hidden while it is written; the update after the copy sets
        // it to 0.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        int outputFormat = editModel.mediaType;
        //get mime type and content URI according to the output format
        String mimeType = null;
        Uri contentUri = null;
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // mediaType 86 goes to the Images table with an image/ type, everything else to the Video
        // table. If MimeTypeMap does not know the built type, it is looked up from the lower-cased
        // extension, which may give null; a null type is left out of the values.
        if (outputFormat == 86) {
            mimeType = "image/" + outputFile.getExtension();
            if(!mimeTypeMap.hasMimeType(mimeType)) {
                MediaHelper.logMessage("MimeTypeMap does not contain " + mimeType);
                mimeType = mimeTypeMap.getMimeTypeFromExtension(outputFile.getExtension().toLowerCase());
                MediaHelper.logMessage("Guessed using MimeTypeMap " + mimeType);
            }
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mimeType = "video/" + outputFile.getExtension();
            if(!mimeTypeMap.hasMimeType(mimeType)) {
                MediaHelper.logMessage("MimeTypeMap does not contain " + mimeType);
                //e.g gif
                mimeType = mimeTypeMap.getMimeTypeFromExtension(outputFile.getExtension().toLowerCase());
                MediaHelper.logMessage("Guessed using MimeTypeMap " + mimeType);
            }
        }

        if (mimeType != null) {
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis());
        contentValues.put(MediaStore.MediaColumns.SIZE, outputFile.getFile().length());

        String folderName = "Blur Media" + File.separator + ((outputFormat == 87)? "Videos" : "Images");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + folderName);
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        MediaHelper.logMessage("Inserting to MediaStore: mediaStoreTableUri=" + contentUri + " mimeType=" + mimeType + " outputFile=" + outputFile);
        Uri mediaStoreOutputUri = contentResolver.insert(contentUri, contentValues);

        if (mediaStoreOutputUri != null) {
            try {
                // write from outputFile to uri from MediaStore
                try (OutputStream outputStream = contentResolver.openOutputStream(mediaStoreOutputUri);
                     InputStream in = contentResolver.openInputStream(Uri.fromFile(outputFile.getFile()))) {
                    // Copies in 1 KiB chunks until read returns 0 or -1; both streams close when
                    // the try ends.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                }

                // The same values, now with IS_PENDING 0, are written back; only an update that
                // changed rows leads to deleting the local file.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                int updatedRows = contentResolver.update(mediaStoreOutputUri, contentValues, null, null);
                if(updatedRows > 0) {
                    // The uri is set only after the delete succeeded, so a file that could not be
                    // deleted is reported by its path instead.
                    boolean isDeleted = outputFile.getFile().delete();
                    if(isDeleted) {
                        editModel.uri = mediaStoreOutputUri;
                    } else {
                        MediaHelper.logException(new Exception("outputFile delete failed: mediaStoreTableUri=" + contentUri + " mimeType=" + mimeType + " outputFile=" + outputFile + "updatedRows=" + updatedRows));
                    }
                } else {
                    MediaHelper.logException(new Exception("MediaStore update failed: mediaStoreTableUri=" + contentUri + " mimeType=" + mimeType + " outputFile=" + outputFile + "updatedRows=" + updatedRows));
                }
            } catch (IOException exception) {
                MediaHelper.logMessage("Error while writing to MediaStore: mediaStoreTableUri=" + contentUri + " mimeType=" + mimeType + " outputFile=" + outputFile);
                MediaHelper.logException(exception);
            }
        } else {
            MediaHelper.logException(new Exception("MediaStore insert failed: mediaStoreTableUri=" + contentUri + " mimeType=" + mimeType + " outputFile=" + outputFile));
        }
    }

    /**
     * Changes the output extension, e.g. out.webm to out.mp4, on both the builder and editModel so
     * the retry writes there and finishProcessing reports that path. A matching extension changes
     * nothing.
     */
    private void renameOutput(String targetExtension) {
        MediaFile mFile = new MediaFile(editModel.outputPath);
        if(!mFile.getExtension().equals(targetExtension)) {
            //rename the output file to the target extension, so we can write proper MIME type
            mFile.setExtension(targetExtension);
            String outputPath = mFile.getFile().getAbsolutePath();
            commandBuilder.setOutputPath(outputPath);
            editModel.outputPath = outputPath;
        }
    }

    /**
     * Prepares the GL renderer input: one selection per filter range, or over the whole duration
     * for untimed filters, merged by mergeSegments into strips, each with a PNG mask in the
     * garbage folder named cahceg_ogles_<id>. A fallback segment with times -1 and an empty mask
     * is added, and the output size follows the aspect ratio when one is set.
     */
    private SegmentLocator buildRenderResult(){
        ArrayList<BlurSelection> allAreas = new ArrayList<>();
        // Selection ids count up from 2; the fallback segment takes phase + 1.
        int phase = 2;
        for (int i = editModel.filters.size() - 1; i >= 0; i--) {
            BlurFilterModel model = editModel.filters.get(i);
            // Untimed models become one selection over the whole duration; timed ones one per
            // range.
            if(model.filters == null || model.filters.size() <= 0) {
                BlurSelection selection = new BlurSelection();
                selection.id = phase++;
                selection.color = model.color;
                selection.startTime = 0;
                selection.endTime = editModel.media.durationMillis;
                selection.pixelate = (model.blurType == BlurConstants.pixelatedAreaType);
                if(model.path != null){
                    selection.addPath(model.path);
                }

                if(model.rect != null){
                    // The model's own rect is tagged in place: tagId carries the blur type and
                    // label the color, which the drawing loop reads to choose the paint.
                    SerializableRect sr = model.rect;
                    sr.tagId = model.blurType;
                    sr.label = model.color;
                    selection.addRect(sr);
                }

                allAreas.add(selection);
            } else {
                for (TimeRange tr : model.filters) {
                    BlurSelection selection = new BlurSelection();
                    selection.id = phase++;
                    selection.startTime = tr.start;
                    selection.endTime = tr.end;
                    selection.color = model.color;
                    selection.pixelate = (model.blurType == BlurConstants.pixelatedAreaType);
                    if(model.path != null){
                        selection.addPath(model.path);
                    }

                    if(model.rect != null){
                        SerializableRect sr = model.rect;
                        sr.tagId = model.blurType;
                        sr.label = model.color;
                        selection.addRect(sr);
                    }
                    allAreas.add(selection);
                }
            }
        }

        // Overlapping selections become strips, each listing every shape active over its interval,
        // so each strip needs a single mask.
        ArrayList<BlurSelection> segs = mergeSegments(allAreas);
        SegmentLocator allFilters = new SegmentLocator(segs);
        // Times of -1 mark this segment as the one used outside all strips.
        BlurSelection fullLayerItem = new BlurSelection();
        fullLayerItem.id = phase + 1;
        fullLayerItem.startTime = -1;
        fullLayerItem.endTime = -1;
        allFilters.fallbackSegment = fullLayerItem;
        int targetWidth = editModel.media.getDisplayResolution().width;
        int targetHeight = editModel.media.getDisplayResolution().height;

        // For mediaType 87 an odd side is rounded down, e.g. 1081x721 becomes 1080x720, the same
        // as in preparePath.
        if(editModel.mediaType == 87) {
            if(targetWidth % 2 != 0 || targetHeight % 2 != 0) {
                targetWidth -= targetWidth % 2;
                targetHeight -= targetHeight % 2;
            }
        }
        // One bitmap at mask size is reused for every strip and the fallback mask, then recycled.
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint();
        p.setAntiAlias(true); //enable antialiasing
        // Cleared before each strip so no shapes carry over from the previous one.
        for (BlurSelection segment : allFilters.segments) {
            if (cancelled) {
                break;
            }
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (segment.rectangles != null){
                for (SerializableRect sr : segment.rectangles){
                    // Pixelated rects are white at alpha 204, blur rects opaque white, color rects
                    // their own color at alpha 102; setAlpha comes after setColor because setColor
                    // replaces the alpha.
                    if(sr.tagId == BlurConstants.pixelatedAreaType) {
                        p.setColor(Color.WHITE);
                        p.setAlpha(204);
                    } else if(sr.tagId == BlurConstants.blurAreaType) {
                        p.setColor(Color.WHITE);
                        p.setAlpha(255);
                    } else if(sr.tagId == BlurConstants.colorAreaType) {
                        p.setColor(Color.parseColor(sr.label));
                        p.setAlpha(102);
                    }
                    c.drawRect(sr, p);
                }
            }

            // Drawn paths are opaque white.
            if (segment.areas != null) {
                p.setColor(Color.WHITE);
                p.setAlpha(255);
                for (DrawnPath cp : segment.areas) {
                    c.drawPath(cp, p);
                }
            }

            // A write failure leaves maskPath unset for that strip and moves on to the next.
            FileOutputStream out = null;
            try {
                String fileName = "cahceg_ogles_" + segment.id;
                out = new FileOutputStream(new File(MediaHelper.getGarbageDir(), fileName));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                segment.maskPath = new File(MediaHelper.getGarbageDir(), fileName).getAbsolutePath();
            } catch (Exception e) {
                //this app may not get storage access
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The fallback mask is a fully transparent bitmap.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        FileOutputStream out = null;
        try {
            String fileName = "cahceg_ogles_" + fullLayerItem.id;
            out = new FileOutputStream(new File(MediaHelper.getGarbageDir(), fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            fullLayerItem.maskPath = new File(MediaHelper.getGarbageDir(), fileName).getAbsolutePath();
        } catch (Exception e) {
            //this app may not get storage access
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            bitmap.recycle();
        } catch (Exception e){
            //ok
        }
        // scale the item according to requested aspect ratio
        if (editModel.aspectRatio != null && editModel.aspectRatio.length() > 0 && !editModel.aspectRatio.equals("-1")) {
            // "-1" or an empty value keeps the source size; otherwise "w:h", e.g. "16:9", is
            // fitted to the mask size and stored as the output size.
            float w = Integer.parseInt(editModel.aspectRatio.split(":")[0]);
            float h = Integer.parseInt(editModel.aspectRatio.split(":")[1]);
            SizeMapper sizeMapper = new SizeMapper();
            sizeMapper.fitDimensions(true, targetWidth, targetHeight, w, h);

            allFilters.outputWidth = sizeMapper.fittedWidth;
            allFilters.outputHeight = sizeMapper.fittedHeight;
        }

        return allFilters;
    }

    /**
     * Decides whether drawn paths are replaced by their bounding rectangles. rectifySquare is set
     * when the natural resolution has an odd side or a target size is given. Only
     * blurUnSelectedAreaType models pick the mode: a colored one wins and converts every path when
     * rectifySquare is set; otherwise an uncolored one converts every path with rectifySquare, or
     * only timed paths without it. Without such models nothing changes.
     */
    private void normalizeSegments() {
        boolean rectifySquare = false;
        if ((editModel.media.getNaturalResolution() != null && (editModel.media.getNaturalResolution().width % 2 != 0 || editModel.media.getNaturalResolution().height % 2 != 0)) || editModel.targetSize != null) {
            rectifySquare = true;
        }
        boolean hasColor = false;
        boolean hasConst = false;
        if(editModel.filters != null && editModel.filters.size() > 0) {
            for (int i = 0; i < editModel.filters.size(); i++) {
                BlurFilterModel model = editModel.filters.get(i);
                if (model.path != null) {
                    // Bounds are computed for paths reporting zero width, since the conversions
                    // below read getBounds.
                    if (model.path.getBounds().width() == 0) model.path.computeBounds();
                }

                if (model.areaType == BlurConstants.blurUnSelectedAreaType) {
                    if (model.color != null && model.color.length() != 0) {
                        hasColor = true;
                    } else {
                        hasConst = true;
                    }
                }
            }

            if (hasColor) {
                if (rectifySquare) {
                    for (int i = 0; i < editModel.filters.size(); i++) {
                        BlurFilterModel model = editModel.filters.get(i);
                        if (model.path != null) {
                            model.rect = model.path.getBounds();
                            model.path = null;
                        }
                    }
                }
            } else if(hasConst){
                for (int i = 0; i < editModel.filters.size(); i++) {
                    BlurFilterModel model = editModel.filters.get(i);
                    if (rectifySquare && model.path != null) {
                        model.rect = model.path.getBounds();
                        model.path = null;
                    } else if (!rectifySquare) {
                        if (model.path == null) continue;
                        if (model.filters == null || model.filters.size() <= 0) continue;
                        model.rect = model.path.getBounds();
                        model.path = null;
                    }
                }
            }
        }
    }

    /**
     * Renders one mask PNG named fileName into the garbage folder and returns its absolute path,
     * or "" when cancelled, when both lists are empty or when writing fails; callers treat "" as
     * no mask and do not advance phase. Selected shapes become white on transparent, and
     * unselected shapes become transparent holes in a white fill.
     */
    private String preparePath(String fileName, ArrayList<BlurFilterModel> paths, ArrayList<BlurFilterModel> rects) {
        if(cancelled) return "";
        if (paths.size() > 0 || rects.size() > 0) {
            int w = editModel.media.getDisplayResolution().width;
            int h = editModel.media.getDisplayResolution().height;

            // The mask matches the display resolution, rounded down to even sides for mediaType 87
            // as in buildRenderResult.
            if(editModel.mediaType == 87) {
                if(w % 2 != 0 || h % 2 != 0) {
                    w -= w % 2;
                    h -= h % 2;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint();
            p.setAntiAlias(true); //enable antialiasing

            //check which selection layers exist
            boolean blurSelectedExists = drawLayer(paths, rects, c, BlurConstants.blurSelectedAreaType, p, true);//do not change this to false
            // This and the previous call only test which layers exist; with breakbefore true they
            // return at the first counting match without drawing it.
            boolean blurUnselectedExists = drawLayer(paths, rects, c, BlurConstants.blurUnSelectedAreaType, p, true);//do not change this to false

            //draw the selected areas in white on a transparent bitmap
            if (blurSelectedExists) {
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                p.setColor(Color.WHITE);
                drawLayer(paths, rects, c, BlurConstants.blurSelectedAreaType, p, false);
            }

            //for unselected areas fill the bitmap in white and cut the areas out
            if (blurUnselectedExists) {
                c.drawColor(Color.WHITE);
                // SRC_OUT keeps the source only where the destination is transparent; over the
                // all-white fill, each white shape therefore leaves a transparent hole.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                p.setColor(Color.WHITE);
                drawLayer(paths, rects, c, BlurConstants.blurUnSelectedAreaType, p, false);
            }

            FileOutputStream out1 = null;
            try {
                out1 = new FileOutputStream(new File(MediaHelper.getGarbageDir(), fileName));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out1);
                return new File(MediaHelper.getGarbageDir(), fileName).getAbsolutePath();
            } catch (Exception e) {
                //this app may not get store access
                e.printStackTrace();
            } finally {
                try {
                    if (out1 != null) {
                        out1.close();
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }//end item count >0
        return "";
    }//end method

    //if breakbefore is true, return true as soon as an item of the passed type is found, else draw all of them
    private boolean drawLayer(ArrayList<BlurFilterModel> pfs, ArrayList<BlurFilterModel> afsc, Canvas c, int type, Paint p, boolean breakbefore) {
        // pathFound reports matches that count as a layer; colored rects never set it.
        boolean  pathFound = false;
        if (pfs != null && pfs.size() > 0) {
            for (int i = 0; i < pfs.size(); i++) {
                BlurFilterModel pf = pfs.get(i);
                if (pf.areaType == type) {
                    if(breakbefore) {
                        return true;
                    }
                    c.drawPath(pf.path, p);
                    pathFound = true;
                }
            }
        }

        if (afsc != null) {
            for (int i = 0; i < afsc.size(); i++) {
                BlurFilterModel af = afsc.get(i);
                int areaType = af.areaType;
                if (af.areaType == type) {
                    // A colored rect is drawn only in the unselected layer and does not count
                    // toward the layer existing; in the selected layer it is skipped.
                    if (af.blurType == BlurConstants.colorAreaType && areaType != BlurConstants.blurUnSelectedAreaType)
                        continue;
                    if(af.blurType != BlurConstants.colorAreaType) {
                        if(breakbefore) {
                            return true;
                        }
                        pathFound = true;
                    }
                    af.rect.round();//required for ffmpeg because it does not accept floating co-ordinates
                    c.drawRect(af.rect, p);
                }
            }
        }
        return pathFound;
    }

    //splits the selections into strips at every start and end time
    private ArrayList<BlurSelection> mergeSegments (ArrayList<BlurSelection> segments) {
        // E.g. A [0,5000] and B [2000,8000]: the boundary times sort to 0, 2000, 5000, 8000,
        // giving strips [0,2000] with A, [2000,5000] with A and B, and [5000,8000] with B. An
        // empty list is returned as it is.
        if(segments.size() > 0 ) {
            ArrayList<Long> st = new ArrayList<>();
            ArrayList<Long> ed = new ArrayList<>();
            for (BlurSelection af : segments) {
                // Starts and ends are de-duplicated within their own list, but a time that is both
                // a start and an end appears twice after the merge.
                if (!st.contains(af.startTime)) st.add(af.startTime);
                if (!ed.contains(af.endTime)) ed.add(af.endTime);
            }
            st.addAll(ed);
            Collections.sort(st);
            int i = 0, j = 1;

            ArrayList<BlurSelection> strips = new ArrayList<>();
            // Strip ids count up from 100.
            int stripStartCount = 100;
            while (true) {
                long st1 =  st.get(i);
                long ed1 = st.get(j);

                ArrayList<BlurSelection> segments2 = new ArrayList<>();
                for (BlurSelection af : segments) {
                    // A selection belongs to a strip when it covers the whole interval; an
                    // interval covered by none yields no strip.
                    if (af.startTime <= st1 && af.endTime >= ed1) {
                        segments2.add(af);
                    }
                }
                if(segments2.size() > 0) {
                    // When this interval starts at a repeated boundary and is not the last one, it
                    // is narrowed by 1 ms on each side, e.g. [3000,6000] becomes [3001,5999].
                    if(ed1 > st1 && j < st.size() - 1 && i > 0 && st1 == st.get(i - 1)) {
                        //seems a.start = b.start
                        st1+=1;
                        ed1-=1;
                    }
                    BlurSelection strip1 = new BlurSelection();
                    strip1.startTime = st1;
                    strip1.endTime = ed1;
                    strip1.id = stripStartCount++;
                    for (BlurSelection af : segments2) {
                        // Only the first rect and first path of each covering selection are copied
                        // into the strip.
                        strip1.addRect(af.getFirstRectangle()); //squarePath
                        strip1.addPath(af.getFirstArea()); //path
                    }
                    strips.add(strip1);
                }
                if(j == st.size() - 1) {
                    break;
                }
                i = j;
                j++;
            }

            // Second pass: touching strips such as [0,2000] and [2000,5000] become [0,1999], a
            // point strip [2000,2000] holding both strips' shapes, and [2001,5000]. The inserted
            // point strip has equal start and end, so it is not split again.
            for (i = 0; i < strips.size(); i++) {
                BlurSelection si = strips.get(i);
                if(i < strips.size() - 1) {
                    BlurSelection si1 = strips.get(i + 1);
                    if(si.endTime == si1.startTime && si.endTime != si1.endTime && si.startTime != si.endTime) {
                        //strips touching at one point get a separate strip for that point
                        long edOld = si.endTime;
                        si.endTime = edOld - 1;
                        BlurSelection strip1 = new BlurSelection();
                        strip1.id = stripStartCount++;
                        strip1.startTime = si1.startTime;
                        strip1.endTime = si1.startTime;

                        strip1.addRects(si.rectangles);
                        strip1.addRects(si1.rectangles);
                        strip1.addPaths(si.areas);
                        strip1.addPaths(si1.areas);
                        strips.add(i + 1, strip1);
                        si1.startTime+=1;
                    }
                }
            }
            return strips;
        }
        return segments;
    }

}
