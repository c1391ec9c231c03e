/*
 * Drives the microphone test screen under Robolectric, with a fake audio source that loops a
 * recorded speech clip at real-time speed. The tests click the start button and then wait with
 * MainLooper.await while the screen's own threads post updates to the main looper. They check the
 * speech label and result views, the LED images after the screen is left, and the toast and finish
 * when recording is refused. The recording tests call speak before building the activity.
 */
package evsania.tpg.com.evsania;

import static evsania.tpg.com.evsania.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import evsania.tpg.com.evsania.utils.VadTest;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MicTestActivityTest {

    /** Grants the microphone and plays the speech recording to it in real time, over and over. */
    private static void speak() throws Exception {
        short[] speech = VadTest.readWav("/speech_16k.wav");
        // One-element array so the anonymous source can advance the position across calls. It is
        // never reset.
        int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The modulo loops the clip, so reads never run out; with the 1.47 s clip
                    // (23,520 samples), position 23,530 reads sample 10.
                    data[offset + i] = speech[pos[0]++ % speech.length];
                }
                try {
                    // At 16 samples per ms, a 160-sample read sleeps 10 ms, as a live microphone
                    // would.
                    Thread.sleep(size / 16); // real duration at 16 kHz
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reporting every requested sample as read means the recorder never sees a short
                // read.
                return size;
            }
        });
        // Gives any media the screen plays a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With the grant in place the screen can record; the denial test skips this to see the
        // request.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void speechIsDetectedAndStoppingShowsResult() throws Exception {
        speak();
        MicTestActivity activity = Robolectric.buildActivity(MicTestActivity.class).setup().get();
        View button = activity.findViewById(R.id.button_start_recording);
        TextView status = activity.findViewById(R.id.mic_speech_status);

        button.performClick();
        String detected = activity.getString(R.string.speech_detected);
        // Step zero runs posted work without moving the clock, while the real sleeps between polls
        // let recording go on.
        await(() -> detected.contentEquals(status.getText()), Duration.ZERO);

        button.performClick();
        View resultBck = activity.findViewById(R.id.result_bck);
        View resultImage = activity.findViewById(R.id.result_image);
        // Steps of 100 ms let delayed posts leading to the result run.
        await(() -> resultImage.getVisibility() == View.VISIBLE, Duration.ofMillis(100));
        assertEquals(View.VISIBLE, resultBck.getVisibility());
    }

    @Test
    public void leavingWhileRecordingStopsTheLeds() throws Exception {
        speak();
        ActivityController<MicTestActivity> controller =
                Robolectric.buildActivity(MicTestActivity.class).setup();
        MicTestActivity activity = controller.get();
        activity.findViewById(R.id.button_start_recording).performClick();
        // Real time for recording and the LED cycle to get going on their threads.
        Thread.sleep(300);

        controller.pause().stop().destroy();
        Thread.sleep(100); // a tick under way ends
        // Runs what was posted up to the teardown, so any later change can only come from work
        // still running.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView led = activity.findViewById(R.id.led_0);
        // Set grey by hand: an LED tick still running would replace it within the next round.
        led.setImageResource(R.drawable.led_inactive_grey);
        Thread.sleep(8 * 180); // one round of the eight LEDs
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.led_inactive_grey,
                shadowOf(led.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deniedRecordPermissionClosesWithToast() throws Exception {
        MicTestActivity activity = Robolectric.buildActivity(MicTestActivity.class).setup().get();
        // Without speak the permission is not granted, so the screen requests it; the wait lasts
        // until that request is recorded.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null, Duration.ZERO);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Reuses the request's own code so the screen handles the denial as its answer.
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.audio_permission_fail),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
