/*
 * Robolectric tests of MotionAudioModule, which plays voice clips for motion events and reports
 * each step as an audioModuleStateEvent whose audioState is prepare, complete or error.
 * ShadowMediaPlayer stands in for playback, and every created player is collected through its
 * create listener. events keeps only the JSON of each state event, and settle waits until a
 * condition holds while playback callbacks run. For a running event, the joined temporary file is
 * decoded with the ffmpeg binary loaded through JavaCPP. The tone frequency of each part, counted
 * from zero crossings, is compared with that of the clip that should be there.
 */
package com.example.shared_permission.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.example.host.UniHost;
import com.example.shared_permission.R;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MotionAudioModuleTest {

    /**
     * Three km, a total time of 1 h 5 min 9 s and an average of 6 min 30 s; these numbers select
     * the clips listed in the running test.
     */
    private static final String RUNNING = "{\"behavior\":\"MOTION_RUNNING\",\"currentKm\":\"3\","
            + "\"totalTime\":{\"hour\":\"1\",\"minute\":\"5\",\"second\":\"9\"},\"averageTime\":{\"minute\":\"6\",\"second\":\"30\"}}";
    /**
     * Decoding uses this rate, and it turns sample counts into seconds in frequency and in the
     * 0.15 s length tolerance.
     */
    private static final int RATE = 22050;

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        // Registered before the host exists, so the module's own player is captured;
        // releaseResReleasesThePlayer reads players.get(0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new UniHost();
    }

    private List<String> events() {
        // Keeps each event line from its first '{', leaving only the JSON payload.
        return host.output.stream().filter(line -> line.startsWith("event audioModuleStateEvent"))
                .map(line -> line.substring(line.indexOf('{')))
                .collect(Collectors.toList());
    }

    @Test
    public void anEventPlaysItsClip() throws Exception {
        host.call("MotionAudioModule.startPlayer {\"behavior\":\"MOTION_PAUSE\"}");
        host.settle(() -> events().size() == 2);
        assertEquals(List.of("{\"audioState\":\"prepare\",\"behavior\":\"MOTION_PAUSE\"}",
                "{\"audioState\":\"complete\",\"behavior\":\"MOTION_PAUSE\"}"), events());
    }

    @Test
    public void aClipThatCannotBeOpenedIsAnError() throws Exception {
        Uri clip = Uri.parse("android.resource://" + host.application.getPackageName() + "/" + R.raw.motion_pause);
        // Opening the pause clip throws, which must yield a single "error" event and no "prepare".
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.application, clip), new IOException("unreadable"));
        host.call("MotionAudioModule.startPlayer {\"behavior\":\"MOTION_PAUSE\"}");
        assertEquals(List.of("{\"audioState\":\"error\",\"behavior\":\"MOTION_PAUSE\"}"), events());
    }

    @Test
    public void anUnknownEventPlaysNothing() throws Exception {
        // An unknown behavior and a missing behavior both produce no event.
        host.call("MotionAudioModule.startPlayer {\"behavior\":\"NOT_AN_EVENT\"}");
        host.call("MotionAudioModule.startPlayer {}");
        assertTrue(events().isEmpty());
    }

    @Test
    public void aRunningEventWithoutItsClipLeavesLaterEventsPlaying() throws Exception {
        // Km 21 has no clip; a later pause event must still complete.
        host.call("MotionAudioModule.startPlayer {\"behavior\":\"MOTION_RUNNING\",\"currentKm\":\"21\"}");
        host.call("MotionAudioModule.startPlayer {\"behavior\":\"MOTION_PAUSE\"}");
        host.settle(() -> events().size() == 2);
        assertEquals("{\"audioState\":\"complete\",\"behavior\":\"MOTION_PAUSE\"}", events().get(1));
    }

    @Test
    public void releaseResReleasesThePlayer() throws Exception {
        host.call("MotionAudioModule.releaseRes");
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void runningJoinsItsClipsInOrderPlaysAndDeletesThem() throws Exception {
        host.call("MotionAudioModule.startPlayer " + RUNNING);
        host.settle(() -> events().size() == 1);
        assertEquals("{\"audioState\":\"prepare\",\"behavior\":\"MOTION_RUNNING\"}", events().get(0));
        File folder = new File(host.application.getCacheDir(), "tempAudio");
        // Files named only by digits plus ".mp3" are left out; exactly one other file, the joined
        // one, must remain.
        File[] merged = folder.listFiles((dir, name) -> !name.matches("\\d+\\.mp3"));
        assertEquals(1, merged.length);
        short[] joined = decode(merged[0]);

        String[] clips = {"motion_already", "km_3", "motion_time", "hour_1", "minute_5", "second_9",
                "motion_average_speed", "minute_6", "second_30", "motion_cheer"};
        int offset = 0;
        // offset advances by each clip's decoded length. Only the middle third of each part is
        // compared, away from the joins; a 22050-sample clip is measured over samples 7350 to
        // 14700, within 3% of its own frequency.
        for (String clip : clips) {
            short[] own = decode(new File("src/main/res/raw/" + clip + ".mp3"));
            double expected = frequency(own, own.length / 3, own.length * 2 / 3);
            double found = frequency(joined, offset + own.length / 3, offset + own.length * 2 / 3);
            assertEquals(clip, expected, found, expected * 0.03);
            offset += own.length;
        }
        // The joined length may differ from the sum of the clips by up to 0.15 s, about 3307
        // samples.
        assertEquals(offset, joined.length, 0.15 * RATE);

        // Waits for the "complete" event and for the joined file to be deleted.
        host.settle(() -> events().size() == 2 && !merged[0].exists());
        assertEquals("{\"audioState\":\"complete\",\"behavior\":\"MOTION_RUNNING\"}", events().get(1));
        assertFalse(merged[0].exists());
    }

    private static short[] decode(File mp3) throws Exception {
        String program = Loader.load(ffmpeg.class);
        // The output is raw signed 16-bit little-endian mono at RATE, written to stdout.
        ProcessBuilder builder = new ProcessBuilder(program, "-v", "error", "-i", mp3.getPath(),
                "-f", "s16le", "-ac", "1", "-ar", String.valueOf(RATE), "-");
        // Lets the binary find the shared libraries unpacked beside it.
        builder.environment().put("LD_LIBRARY_PATH", new File(program).getParent());
        byte[] bytes = builder.start().getInputStream().readAllBytes();
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian: the low byte is masked and the high byte keeps its sign, so bytes
            // 0x34, 0x12 give 4660 and 0x00, 0xFF give -256.
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }

    /** The tone's frequency from its zero crossings between two sample indexes. */
    private static double frequency(short[] samples, int from, int to) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // A sample of zero counts as non-negative.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                crossings++;
            }
        }
        // Each cycle crosses zero twice; 10 crossings over 441 samples, which is 0.02 s, give 5 /
        // 0.02 = 250 Hz.
        return crossings / 2.0 / ((to - from) / (double) RATE);
    }
}
