/*
 * Drives OfflineVoice's microphone calls through WebLayer, whose Robolectric AudioRecord plays the
 * samples given to WebLayer.hear at 16 kHz and then quiet. Helpers grant or answer the
 * RECORD_AUDIO request, detect an open microphone by a live thread named lte-mic, wait for a
 * successful listen reply, and unpack and check its WAV. Several tests post a call without waiting
 * and collect its reply later by callback id, so they can act while a listen is still running.
 */
package com.pridenix.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The microphone jobs through the bridge: permission, audio mode, arm, stop, finish, level events, pause. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Page.class, WebLayer.ServiceWorkers.class})
public class MicrophoneTest {
    // JUnit makes a new instance for each test, so each test gets its own activity; the
    // constructor also clears the recorded scripts and the heard sound.
    private final WebLayer web = new WebLayer();

    private void grant() {
        // Grants directly on the shadow application, so a later permission check finds it already
        // held.
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Answers Capacitor's permission request once it is made, as the system does. */
    private void answer(boolean granted) throws Exception {
        // Android's private flag is set while a permissions request is outstanding; the loop idles
        // the main looper until Capacitor has made its request.
        Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        while (!pending.getBoolean(web.activity)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
        // Granted before the result is delivered, so the plugin finds the permission held when it
        // checks again.
        if (granted) grant();
        // Cleared by hand, as the system would clear it, so a later request is not treated as
        // overlapping this one.
        pending.setBoolean(web.activity, false);
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    // A live thread named lte-mic is taken to mean the plugin's recording is open.
    private static boolean micOpen() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("lte-mic"));
    }

    private JSONObject listen(String id) throws Exception {
        JSONObject reply = web.reply(id);
        // Passing the reply as the message shows the plugin's error if the call failed.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /** The samples of the capture's WAV, after checking its header. */
    private static short[] wav(JSONObject data) throws Exception {
        // Audio mode answers with an empty alternatives list beside the WAV.
        assertEquals(0, data.getJSONArray("alternatives").length());
        byte[] file = Base64.getDecoder().decode(data.getString("wav"));
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4));
        // The canonical 44-byte header: RIFF size at 4 is the file length minus 8, format 1 (PCM)
        // at 22, sample rate at 24, bits per sample at 34, data size at 40.
        assertEquals(file.length - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(file, 8, 8));
        assertEquals(1, wav.getShort(22));
        assertEquals(16_000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(file.length - 44, wav.getInt(40));
        // Two bytes per 16-bit sample, so a 96,044-byte file gives (96,044 − 44) / 2 = 48,000
        // samples.
        short[] samples = new short[(file.length - 44) / 2];
        wav.position(44);
        wav.asShortBuffer().get(samples);
        return samples;
    }

    /** A loud tone, its RMS 0.216 of full scale. */
    private static short[] tone(int length) {
        short[] tone = new short[length];
        // A sine of amplitude 10,000 has RMS 10,000 / √2 / 32,768 ≈ 0.216, the value the level
        // event must report.
        for (int i = 0; i < length; i++) tone[i] = (short) (10_000 * Math.sin(i / 5.0));
        return tone;
    }

    /** A rising saw whose samples count up one by one from 10000 to 29999. */
    private static short[] saw(int length) {
        short[] saw = new short[length];
        // i % 20,000 wraps 29,999 back to 10,000, so every sample is predictable from the one
        // before.
        for (int i = 0; i < length; i++) saw[i] = (short) (10_000 + i % 20_000);
        return saw;
    }

    @Test
    public void listenAsksForTheMicrophoneAndArmWithoutItLeavesTheMicrophoneClosed() throws Exception {
        // Arm alone must neither ask for permission nor open the microphone.
        assertTrue(web.call("arm", "{\"on\":true}").getBoolean("success"));
        assertFalse(micOpen());

        String denied = web.post("listen", "{}");
        answer(false);
        JSONObject reply = web.reply(denied);
        assertFalse(reply.getBoolean("success"));
        assertEquals("MIC_PERMISSION", reply.getJSONObject("error").getString("code"));

        String granted = web.post("listen", "{\"audio\":true,\"ms\":1000}");
        answer(true);
        // With only quiet heard, the audio-mode reply carries no wav, just the empty list.
        assertEquals("{\"alternatives\":[]}", listen(granted).toString());
    }

    @Test
    public void audioModeGivesTheCaptureAsAWavAndLevelEventsReachTheWebLayer() throws Exception {
        grant();
        // The listener is added before the listen; its first level event is read only after the
        // capture ends.
        String level = web.post("addListener", "{\"eventName\":\"level\"}");
        WebLayer.hear(tone(8_000));
        // 8,000 samples is 0.5 s at 16 kHz, well short of the 10 s limit.
        short[] capture = wav(listen(web.post("listen", "{\"audio\":true,\"ms\":10000}")));
        assertEquals(0.216, web.reply(level).getJSONObject("data").getDouble("v"), 0.01);
        // 0.5 s of tone, then 1.8 s of quiet ends the capture, with a short tail.
        assertTrue(String.valueOf(capture.length), capture.length > 36_800 && capture.length < 44_800);

        WebLayer.hear(tone(8_000));
        // With hold, quiet does not end the capture, so it runs the whole 3,000 ms: 3 × 16,000 =
        // 48,000 samples.
        assertEquals(48_000, wav(listen(web.post("listen", "{\"audio\":true,\"ms\":3000,\"hold\":true}"))).length);
        WebLayer.hear(tone(48_000));
        // The tone lasts 3 s, yet the capture holds 16,000 samples, a full second, though ms asks
        // for 200.
        assertEquals(16_000, wav(listen(web.post("listen", "{\"audio\":true,\"ms\":200}"))).length);
    }

    @Test
    public void armedMicrophoneStartsTheCaptureWithWhatItHeardBeforeOldestFirst() throws Exception {
        grant();
        // A long unbroken saw, so any gap or reordering in the capture breaks the step check
        // below.
        WebLayer.hear(saw(100_000));
        assertTrue(web.call("arm", "{\"on\":true}").getBoolean("success"));
        assertTrue(micOpen());
        // One second armed, so the microphone has heard more than the 9,600 samples it carries
        // into the listen.
        Thread.sleep(1_000);
        short[] capture = wav(listen(web.post("listen", "{\"audio\":true,\"ms\":1000,\"hold\":true}")));
        // 9,600 samples, 0.6 s, heard while armed, followed by the 1,000 ms capture of 16,000.
        assertEquals(9_600 + 16_000, capture.length);
        for (int i = 1; i < capture.length; i++) {
            // Each sample must be the one before plus one, wrapping 29,999 to 10,000, which shows
            // the earlier audio comes oldest first and joins the capture without a gap.
            assertEquals(capture[i - 1] == 29_999 ? 10_000 : capture[i - 1] + 1, capture[i]);
        }
        // Still armed, so the microphone stays open after the listen ends.
        assertTrue(micOpen());

        String running = web.post("listen", "{\"audio\":true,\"ms\":1000,\"hold\":true}");
        // Gives the listen time to start before disarming.
        Thread.sleep(300);
        assertTrue(web.call("arm", "{\"on\":false}").getBoolean("success"));
        // Disarming during a running listen leaves the microphone open until that listen ends,
        // then closes it.
        assertTrue(micOpen());
        listen(running);
        assertFalse(micOpen());
    }

    @Test
    public void aMicrophoneThatFailsWhileArmedOpensAgainForTheNextListen() throws Exception {
        grant();
        assertTrue(web.call("arm", "{\"on\":true}").getBoolean("success"));
        // The next read returns ERROR_INVALID_OPERATION, and the loop below waits until the
        // recording thread has gone.
        WebLayer.breakOnce();
        while (micOpen()) Thread.sleep(10);
        WebLayer.hear(tone(48_000));
        // The listen opens the microphone again and captures a full second of 16,000 samples.
        assertEquals(16_000, wav(listen(web.post("listen", "{\"audio\":true,\"ms\":1000,\"hold\":true}"))).length);
        assertTrue(web.call("arm", "{\"on\":false}").getBoolean("success"));
        assertFalse(micOpen());
    }

    @Test
    public void stopEndsTheListenEmptyAndFinishDecodesItAtOnce() throws Exception {
        grant();
        // 480,000 samples is 30 s of tone, so only stop can end this listen early.
        WebLayer.hear(tone(480_000));
        long start = System.currentTimeMillis();
        // Without audio, the reply holds only the alternatives list.
        String stopped = web.post("listen", "{\"ms\":30000,\"hold\":true}");
        Thread.sleep(500);
        assertTrue(web.call("stop", "{}").getBoolean("success"));
        assertEquals("{\"alternatives\":[]}", listen(stopped).toString());

        WebLayer.hear(WebLayer.say("en", "thank you"));
        String finished = web.post("listen", "{\"ms\":30000,\"hold\":true,\"grammar\":[\"thank you\",\"good morning\"]}");
        // Two seconds lets the spoken phrase be heard before finish.
        Thread.sleep(2_000);
        assertTrue(web.call("finish", "{}").getBoolean("success"));
        assertEquals("{\"alternatives\":[\"thank you\"]}", listen(finished).toString());
        // Both listens ask for 30 s; ending well within 15 s shows that stop and finish cut them
        // short.
        assertTrue(System.currentTimeMillis() - start < 15_000);
    }

    @Test
    public void pauseEndsTheListenEmptyAndClosesTheMicrophone() throws Exception {
        grant();
        WebLayer.hear(tone(480_000));
        String paused = web.post("listen", "{\"ms\":30000}");
        Thread.sleep(500);
        assertTrue(micOpen());
        // Pausing the activity closes the microphone at once, and the pending listen still
        // resolves, empty.
        web.controller.pause();
        assertFalse(micOpen());
        assertEquals("{\"alternatives\":[]}", listen(paused).toString());
    }
}
