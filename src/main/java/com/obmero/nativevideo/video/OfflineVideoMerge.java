/*
 * Rebuilds a finished MP4 at a given path from a raw packet file "<path>.incomplete" and a
 * container "<path>.incomplete.metadata" that holds the track formats. completeVideo checks that
 * both files exist and, if so, runs MergeVideoTask in the background; otherwise it reports at
 * once, based on whether the final file already exists. The task reads the AAC and AVC formats
 * from the metadata, adds them as tracks to a MediaMuxer that writes "<path>.temp", and feeds it
 * every packet record in turn. It then checks the output by re-reading its formats, renames the
 * temp file to the path and deletes both source files. Progress and the final result go to the
 * Listener.
 */
package com.obmero.nativevideo.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class OfflineVideoMerge {


    /**
     * Only UNRECOVERABLE_ERROR skips the rename; with TRUNCATED_VIDEO or CORRUPT_VIDEO the temp
     * file is still moved into place and the sources are deleted.
     */
    public enum MergeResult {
        UNRECOVERABLE_ERROR,
        TRUNCATED_VIDEO,
        CORRUPT_VIDEO,
        SUCCESS
    }

    /**
     * mergeProgress gets the share of raw-file bytes consumed, rounded to a whole percent;
     * mergeCompleted gets the outcome and the last such value.
     */
    public interface Listener {
        void mergeProgress(int percentage);

        void mergeCompleted(MergeResult result, int videoProgress);
    }

    public OfflineVideoMerge() {
    }

    /**
     * For "a.mp4" this checks "a.mp4.incomplete" and "a.mp4.incomplete.metadata"; a missing file
     * on either side means no merge is attempted.
     */
    private boolean videoNeedsCompletion(String videoPath) {
        File videoFile = new File(videoPath + ".incomplete");
        File metadataFile = new File(videoFile + ".metadata");

        return videoFile.exists() && metadataFile.exists();
    }

    /**
     * The listener is called synchronously on the caller's thread when no merge is needed, but
     * from the task's worker thread when one runs.
     */
    public void completeVideo(String path, Listener listener) {
        if (videoNeedsCompletion(path)) {

            new MergeVideoTask(listener).execute(new File(path));

        } else {
            Log.i(LogUtils.TAG, "Trying to merge video that has been merged already!");
            final boolean success = new File(path).exists();
            if (success) {
                listener.mergeCompleted(MergeResult.SUCCESS, 100);
            } else {
                // Severe.
                listener.mergeCompleted(MergeResult.UNRECOVERABLE_ERROR, 0);
            }
        }
    }

    /**
     * Calculate the space required to merge the files
     * @param videoPath Path to the partially completed video
     * @return Required available space to clean up the video
     */
    public long requiredSpaceForVideo(String videoPath) {
        // Returns 0 when no raw file exists; a 50 MiB raw file yields 52,428,800 + 1,048,576
        // bytes.
        File currentVideoFile = new File(videoPath + ".incomplete");

        if (currentVideoFile.exists()) {
            // Current file size plus a fixed 1 MiB margin.
            return currentVideoFile.length() + (1024 * 1024);
        }

        return 0;
    }

    /**
     * Holds the progress state and frame counters for a single merge, so a new instance is created
     * for each call to completeVideo.
     */
    static class MergeVideoTask extends AsyncTask<File, Integer, Boolean> {
        /**
         * A progress report is sent when progress has grown by more than 10 points, or more than
         * 250 ms have passed since the last report.
         */
        static final int PROGRESS_UPDATE_STEP = 10;
        static final int PROGRESS_MAX_DELAY_MS = 250;
        final Listener mListener;

        long mNumAudioFrames = 0, mNumVideoFrames = 0;
        float mLastProgressUpdate = 0;
        long mLastProgressTime = 0;
        float mCurProgress = 0;

        MergeVideoTask(Listener listener) {
            mListener = listener;
        }

        class VideoAudioMediaFormat {
            final MediaFormat audioMediaFormat;
            final MediaFormat videoMediaFormat;

            VideoAudioMediaFormat(MediaFormat audio, MediaFormat video) {
                audioMediaFormat = audio;
                videoMediaFormat = video;
            }
        }

        /**
         * Keeps the last AAC track and the last AVC track found and ignores any other MIME type,
         * so either field may come back null. The extractor is released even when setDataSource
         * throws.
         */
        VideoAudioMediaFormat extractVideoAudioFormat(File video) throws IOException {
            MediaFormat audioMediaFormat = null, videoMediaFormat = null;

            MediaExtractor extractor = null;
            try {
                extractor = new MediaExtractor();

                extractor.setDataSource(video.getPath());
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    final MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.compareToIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC) == 0) {
                        Log.i(LogUtils.TAG, "Found audio track: " + format.toString());
                        audioMediaFormat = format;
                    } else if (mime.compareToIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) == 0) {
                        Log.i(LogUtils.TAG, "Found video track: " + format.toString());
                        videoMediaFormat = format;
                    }
                }
            } finally {
                if (extractor != null) {
                    extractor.release();
                }
            }

            return new VideoAudioMediaFormat(audioMediaFormat, videoMediaFormat);
        }

        /**
         * Compares width, height, channel count and sample rate between the metadata and the
         * merged file; the non-short-circuit & evaluates all four comparisons, and any exception
         * from getInteger propagates to the caller.
         */
        private boolean verifyMergedVideo(VideoAudioMediaFormat original, VideoAudioMediaFormat merged) {
            if (original.audioMediaFormat == null ||
                    original.videoMediaFormat == null ||
                    merged.audioMediaFormat == null ||
                    merged.videoMediaFormat == null) {
                return false; // we couldn't find/parse tracks.
            }


            return (original.videoMediaFormat.getInteger(MediaFormat.KEY_WIDTH) ==
                    merged.videoMediaFormat.getInteger(MediaFormat.KEY_WIDTH)) &
                    (original.videoMediaFormat.getInteger(MediaFormat.KEY_HEIGHT) ==
                            merged.videoMediaFormat.getInteger(MediaFormat.KEY_HEIGHT)) &
                    (original.audioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ==
                            merged.audioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) &
                    (original.audioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) ==
                            merged.audioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));


        }

        @Override
        protected Boolean doInBackground(File... args) {
            File videoFile = new File(args[0] + ".incomplete");
            File metadataFile = new File(videoFile + ".metadata");

            // Extract video and audio format from the metadata file.
            VideoAudioMediaFormat mediaFormat;
            try {
                // A failure here reports UNRECOVERABLE_ERROR and returns before the temp file or
                // the muxer is touched.
                mediaFormat = extractVideoAudioFormat(metadataFile);

                if (mediaFormat.audioMediaFormat == null
                        || mediaFormat.videoMediaFormat == null) {
                    throw new RuntimeException("Failed to find audio and video tracks");
                }
            } catch (Exception e) {
                Log.e(LogUtils.TAG, "Failed to extract metadata", e);
                mListener.mergeCompleted(MergeResult.UNRECOVERABLE_ERROR, 0);
                return false;
            }

            MergeResult result = MergeResult.SUCCESS;

            MediaMuxer muxer = null;
            File tempFile = new File(args[0] + ".temp");

            // Delete any left over temp file.
            if (tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }

            try {
                muxer = new MediaMuxer(tempFile.getPath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                // Track indices come from addTrack, and both tracks must be added before start();
                // the indices are then used to map stream id bytes to muxer tracks.
                int videoTrack = muxer.addTrack(mediaFormat.videoMediaFormat);
                int audioTrack = muxer.addTrack(mediaFormat.audioMediaFormat);

                byte[] buffer;

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                muxer.start();

                // Below any valid time, so a first packet at time 0 is taken as it is.
                long lastVideoPacketTimeMs = -1;
                long lastAudioPacketTimeMs = -1;

                try (DataInputStream videoInput
                     = new DataInputStream(new FileInputStream(videoFile))) {

                    int streamId;

                    long fileSize = videoFile.length();
                    // Each loop pass consumes one record, and the loop ends when no bytes remain
                    // to read.
                    while (videoInput.available() > 0) {
                        byte streamIdByte = videoInput.readByte();
                        if (streamIdByte == OfflineVideoRecorder.VIDEO_PACKET) {
                            streamId = videoTrack;
                        } else if (streamIdByte == OfflineVideoRecorder.AUDIO_PACKET) {
                            streamId = audioTrack;
                        } else {
                            // An unknown marker byte skips muxer.stop(); the finally block only
                            // releases the muxer, yet the temp file is still renamed because the
                            // result is CORRUPT_VIDEO.
                            throw new CorruptVideoException(); // video must be corrupt.
                        }

                        // time - long(8)
                        // flags - int(4)
                        // size - int(4)
                        // data - size
                        long nextPacketStartTimeMs;
                        int sampleFlags, sampleSize;

                        try {
                            nextPacketStartTimeMs = videoInput.readLong();
                            sampleFlags = videoInput.readInt();
                            sampleSize = videoInput.readInt();
                        } catch (IOException e) {
                            throw new TruncatedVideoException();
                        }

                        // Validate sample metadata.
                        if (sampleSize <= 0 || sampleSize > videoInput.available())
                            throw new TruncatedVideoException();
                        if (nextPacketStartTimeMs < 0) throw new CorruptVideoException();

                        if (streamId == audioTrack) {
                            // Timestamps must strictly increase per track. A packet that repeats
                            // or goes back in time is moved to one millisecond past the previous
                            // one, and the result is downgraded to CORRUPT_VIDEO without stopping
                            // the merge.
                            if (nextPacketStartTimeMs <= lastAudioPacketTimeMs) {
                                result = MergeResult.CORRUPT_VIDEO;
                                nextPacketStartTimeMs = lastAudioPacketTimeMs + 1;
                            }
                        } else if (streamId == videoTrack) {
                            if (nextPacketStartTimeMs <= lastVideoPacketTimeMs) {
                                result = MergeResult.CORRUPT_VIDEO;
                                nextPacketStartTimeMs = lastVideoPacketTimeMs + 1;
                            }
                        }

                        buffer = new byte[sampleSize];

                        // On a short read the packet is neither written nor counted, and the
                        // track's last timestamp stays unchanged; the loop goes on to the next
                        // record.
                        if (videoInput.read(buffer) != sampleSize) {
                            // video may be truncated!
                            Log.w(LogUtils.TAG, "Unable to read full frame! Video may be truncated");
                        } else {
                            if ((sampleFlags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                                // The recorder writes times in milliseconds; the muxer takes
                                // microseconds. Only the key-frame flag is passed on; every other
                                // bit of sampleFlags is dropped.
                                bufferInfo.set(0, sampleSize, nextPacketStartTimeMs * 1000,
                                        MediaCodec.BUFFER_FLAG_KEY_FRAME);
                            } else {
                                bufferInfo.set(0, sampleSize, nextPacketStartTimeMs * 1000,
                                        0);
                            }
                            muxer.writeSampleData(streamId, ByteBuffer.wrap(buffer), bufferInfo);

                            if (streamId == videoTrack) {
                                mNumVideoFrames++;
                                lastVideoPacketTimeMs = nextPacketStartTimeMs;
                            } else {
                                mNumAudioFrames++;
                                lastAudioPacketTimeMs = nextPacketStartTimeMs;
                            }
                        }

                        // Progress is based on bytes consumed, not on frames: with fileSize
                        // 1,000,000 and 600,000 bytes still available, it is 40.0.
                        mCurProgress = ((float) (fileSize - videoInput.available()) / fileSize) * 100;
                        final long currentTime = System.currentTimeMillis();

                        // Going from a last report of 40.0 to 51.5 gives a difference of 11.5,
                        // which is above 10, so 52 is reported.
                        if (mCurProgress - mLastProgressUpdate > PROGRESS_UPDATE_STEP ||
                                (currentTime - mLastProgressTime) > PROGRESS_MAX_DELAY_MS) {
                            mListener.mergeProgress(Math.round(mCurProgress));
                            mLastProgressUpdate = mCurProgress;
                            mLastProgressTime = currentTime;
                        }
                    }

                    // stop() has to finish writing the container before extractVideoAudioFormat
                    // can reopen the temp file.
                    muxer.stop();
                    muxer.release();
                    // Already released, so the cleanup below must not release it again.
                    muxer = null;

                    // Re-reads the finished temp file; a mismatch or missing track ends up as
                    // UNRECOVERABLE_ERROR in the generic catch below.
                    if (!verifyMergedVideo(mediaFormat,
                            extractVideoAudioFormat(tempFile))) {
                        throw new RuntimeException("Merged video is broken and can't be verified!");
                    }
                }
            } catch (TruncatedVideoException e) {
                Log.e(LogUtils.TAG, "Video is truncated!", e);
                result = MergeResult.TRUNCATED_VIDEO;
            } catch (CorruptVideoException e) {
                Log.e(LogUtils.TAG, "Video is corrupt!", e);
                result = MergeResult.CORRUPT_VIDEO;
            } catch (Exception e) {
                Log.e(LogUtils.TAG, "Video is broken!", e);
                result = MergeResult.UNRECOVERABLE_ERROR;
            } finally {
                if (muxer != null) {
                    muxer.release();
                }
            }

            // If the rename fails, a RuntimeException is thrown from the worker and both source
            // files stay on disk.
            if (result != MergeResult.UNRECOVERABLE_ERROR) {
                if (!tempFile.renameTo(args[0])) {
                    throw new RuntimeException("Failed to rename to output file");
                }

                if (!videoFile.delete()) {
                    Log.w(LogUtils.TAG, "Failed to delete " + videoFile.getPath());
                }

                if (!metadataFile.delete()) {
                    Log.w(LogUtils.TAG, "Failed to delete " + metadataFile.getPath());
                }
                Log.i(LogUtils.TAG, "Merging video task completed, video frames: " + mNumVideoFrames +
                        " audio frames: " + mNumAudioFrames);
            } else {
                Log.w(LogUtils.TAG, "Failed to merge video!");
            }

            // For a truncated or corrupt input, the value passed here shows how far through the
            // raw file the merge got.
            mListener.mergeCompleted(result, Math.round(mCurProgress));

            return true;
        }



        /**
         * Serves only as a marker within doInBackground for choosing the merge result.
         */
        class TruncatedVideoException extends Exception {
        }

        class CorruptVideoException extends Exception {
        }
    }

}
