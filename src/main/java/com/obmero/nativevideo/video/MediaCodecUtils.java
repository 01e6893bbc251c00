/*
 * Creates an H.264 encoder MediaCodec that is fed from a Surface. It picks the highest profile
 * among Baseline, Main and High that the codec lists, then the highest level listed for that
 * profile. CreateEncoder builds the format, queries the codec's info through both helpers, and
 * configures it for encoding. If configure fails, the codec is released and the exception is
 * rethrown.
 */
package com.obmero.nativevideo.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

class MediaCodecUtils {
    final static String MIMETYPE_VIDEO_AVC = "video/avc";     // H.264 Advanced Video Coding

    /**
     * Profile constants grow with capability (Baseline 1, Main 2, High 8), so the numeric maximum
     * is the best. A codec listing Baseline and Main yields Main; one listing none of the three
     * still yields Baseline.
     */
    private static int GetBestSupportedProfile(MediaCodecInfo codecInfo) {
        int bestProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        for (MediaCodecInfo.CodecProfileLevel p : codecInfo.getCapabilitiesForType(MediaCodecUtils.MIMETYPE_VIDEO_AVC).profileLevels) {
            if (p.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh ||
                    p.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain ||
                    p.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) {
                if (p.profile > bestProfile) {
                    bestProfile = p.profile;
                }
            }
        }
        return bestProfile;
    }

    /**
     * Level constants are increasing bit flags, so the largest value listed for the profile is the
     * highest level. With no entry for that profile the result stays AVCLevel1.
     */
    private static int GetBestSupportedLevelForProfile(MediaCodecInfo codecInfo, int profile) {
        int bestLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        for (MediaCodecInfo.CodecProfileLevel l : codecInfo.getCapabilitiesForType(MediaCodecUtils.MIMETYPE_VIDEO_AVC).profileLevels) {
            if (l.profile == profile) {
                if (l.level > bestLevel) {
                    bestLevel = l.level;
                }
            }
        }
        return bestLevel;
    }

    static MediaCodec CreateEncoder(int previewWidth, int previewHeight, int bitrate, int fps, int iFrameIntervalSecs) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(MIMETYPE_VIDEO_AVC);
        MediaFormat format = MediaFormat.createVideoFormat(MIMETYPE_VIDEO_AVC, previewWidth, previewHeight);
        // Input comes from a Surface made by createInputSurface, not from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_DURATION, 0);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalSecs);
        int profile = GetBestSupportedProfile(codec.getCodecInfo());
        int level = GetBestSupportedLevelForProfile(codec.getCodecInfo(), profile);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        } else {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        }
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        return codec;
    }
}
