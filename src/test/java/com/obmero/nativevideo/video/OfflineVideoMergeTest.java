/*
 * Tests OfflineVideoMerge.completeVideo on recordings written here in the recorder's packet layout
 * to path.incomplete, next to an empty path.incomplete.metadata. ShadowMediaExtractor is given the
 * tracks for the metadata and .temp paths that real files would hold. The listener logs each
 * progress call and then "RESULT videoProgress". Tests cover a full merge and damaged input that
 * is merged only in part. They also cover missing tracks that keep the recording, final files
 * already present or absent, and the space a merge needs.
 */
package com.obmero.nativevideo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.obmero.nativevideo.Calls;
import com.obmero.nativevideo.Devices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OfflineVideoMergeTest {
    /**
     * Each test gets a fresh folder, removed afterwards.
     */
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    private final Calls mCalls = new Calls();
    private final OfflineVideoMerge.Listener mListener = new OfflineVideoMerge.Listener() {
        @Override public void mergeProgress(int percentage) { mCalls.add("progress"); }
        @Override public void mergeCompleted(OfflineVideoMerge.MergeResult result, int videoProgress) {
            mCalls.add(result + " " + videoProgress);
        }
    };

    /** One recorded packet: its tag, time, flags and data. */
    private static Object[] packet(char tag, long time, int flags, int size) {
        // Kept as boxed Character, Long and two Integers; the casts in recording() depend on
        // exactly these types.
        return new Object[]{tag, time, flags, size};
    }

    /**
     * Tag 'X' at time 10 with flags 1 and 6 data bytes; AUDIO uses tag '%' at time 5, and FRAME
     * uses 'X' at time 43 without flags.
     */
    private static final Object[] KEY_FRAME = packet('X', 10, 1, 6);
    private static final Object[] AUDIO = packet('%', 5, 0, 4);
    private static final Object[] FRAME = packet('X', 43, 0, 3);

    /**
     * Writes path.incomplete as the recorder does, and path.incomplete.metadata; the extractor
     * finds in the metadata file, and in the merged file, the tracks the real files would hold.
     */
    private String recording(String name, boolean withVideoTrack, Object[]... packets) throws IOException {
        String path = new File(mFolder.getRoot(), name).getPath();
        // Each packet is a 17-byte big-endian header, holding a 1-byte tag, 8-byte time, 4-byte
        // flags and 4-byte size, followed by that many zero bytes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path + ".incomplete"))) {
            for (Object[] packet : packets) {
                out.writeByte((Character) packet[0]);
                out.writeLong((Long) packet[1]);
                out.writeInt((Integer) packet[2]);
                out.writeInt((Integer) packet[3]);
                out.write(new byte[(Integer) packet[3]]);
            }
        }
        // The metadata file only has to exist; its tracks come from the shadow extractor.
        new File(path + ".incomplete.metadata").createNewFile();
        for (String file : new String[]{path + ".incomplete.metadata", path + ".temp"}) {
            // Every recording has an AAC track, 44.1 kHz mono, under both paths.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file),
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[0]);
            if (withVideoTrack) {
                MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                // The video track carries the SPS as its csd-0.
                video.setByteBuffer("csd-0", ByteBuffer.wrap(Devices.SPS));
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(file), video, new byte[0]);
            }
        }
        return path;
    }

    // The result, without its progress.
    private String merge(String path) {
        new OfflineVideoMerge().completeVideo(path, mListener);
        // Polls until some entry other than "progress" appears, meaning the merge has finished.
        Devices.waitFor(() -> mCalls.list().stream().anyMatch(call -> !call.equals("progress")));
        String result = mCalls.list().get(mCalls.list().size() - 1);
        mCalls.clear();
        // Keeps only the result word, so "SUCCESS 100" becomes "SUCCESS".
        return result.split(" ")[0];
    }

    @Test
    public void completeVideoMergesTheRecordingIntoTheFinalFile() throws Exception {
        String path = recording("take", true, KEY_FRAME, AUDIO, FRAME, packet('%', 28, 0, 4));
        new OfflineVideoMerge().completeVideo(path, mListener);
        Devices.waitFor(() -> mCalls.has("SUCCESS 100"));
        assertTrue(mCalls.has("progress"));
        // A successful merge leaves a non-empty final file and deletes both recording files.
        assertTrue(new File(path).length() > 0);
        assertFalse(new File(path + ".incomplete").exists());
        assertFalse(new File(path + ".incomplete.metadata").exists());
        mCalls.clear();
        // Times starting at 0 for both video and audio still merge successfully.
        assertEquals("SUCCESS", merge(recording("from-zero", true, packet('X', 0, 1, 6), packet('%', 0, 0, 4))));
    }

    @Test
    public void damagedRecordingsAreMergedAsFarAsTheyGoAndSaySo() throws Exception {
        String cut = recording("cut", true, KEY_FRAME, packet('X', 43, 0, 500));
        try (RandomAccessFile file = new RandomAccessFile(cut + ".incomplete", "rw")) {
            // The second packet is 17 + 500 bytes; cutting 400 leaves only 100 of its data bytes.
            file.setLength(file.length() - 400);
        }
        assertEquals("TRUNCATED_VIDEO", merge(cut));
        // An unknown tag and a negative time both make the result CORRUPT_VIDEO.
        assertEquals("CORRUPT_VIDEO", merge(recording("tag", true, KEY_FRAME, packet('?', 43, 0, 3), FRAME)));
        assertEquals("CORRUPT_VIDEO", merge(recording("negative", true, KEY_FRAME, packet('X', -1, 0, 3), FRAME)));
        // A repeated time is moved on, and the merge goes on to the end.
        new OfflineVideoMerge().completeVideo(recording("repeat", true, KEY_FRAME, packet('X', 10, 0, 3), FRAME), mListener);
        // The second video packet repeats time 10; the result is still corrupt, yet progress
        // reaches 100.
        Devices.waitFor(() -> mCalls.has("CORRUPT_VIDEO 100"));
        assertTrue(new File(mFolder.getRoot(), "repeat").exists());
    }

    @Test
    public void missingTracksKeepTheRecordingForAnotherTry() throws Exception {
        String path = recording("audio-only", false, KEY_FRAME, AUDIO);
        // Without a video track nothing is merged: the recording stays for another try and no
        // final file is made.
        assertEquals("UNRECOVERABLE_ERROR", merge(path));
        assertTrue(new File(path + ".incomplete").exists());
        assertFalse(new File(path).exists());
    }

    @Test
    public void nothingToMergeReportsAtOnceFromTheFinalFile() throws Exception {
        File merged = mFolder.newFile("merged");
        new OfflineVideoMerge().completeVideo(merged.getPath(), mListener);
        new OfflineVideoMerge().completeVideo(merged.getPath() + "-missing", mListener);
        // No waiting is needed: each call reports before returning, SUCCESS 100 for an existing
        // final file and UNRECOVERABLE_ERROR 0 when nothing exists.
        assertEquals(Arrays.asList("SUCCESS 100", "UNRECOVERABLE_ERROR 0"), mCalls.list());
    }

    @Test
    public void requiredSpaceIsTheRecordingAndOneMegabyte() throws Exception {
        String path = recording("take", true, KEY_FRAME);
        // KEY_FRAME alone makes a 23-byte recording, so 1,048,599 is expected; with no recording
        // the need is 0.
        assertEquals(new File(path + ".incomplete").length() + 1024 * 1024, new OfflineVideoMerge().requiredSpaceForVideo(path));
        assertEquals(0, new OfflineVideoMerge().requiredSpaceForVideo(path + "-missing"));
    }
}
