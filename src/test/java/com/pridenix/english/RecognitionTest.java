/*
 * Checks model preparation and speech recognition through the bridge, feeding the microphone
 * speech made by WebLayer.say. Models are unpacked into the activity's no-backup folder, each
 * folder marked done by a .complete file; tests delete or fake these files to force a copy or a
 * failed load. The setup grants the microphone, so listens never ask for permission.
 */
package com.pridenix.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** prepare, listen and recognizeLast through the bridge, with speech fed to the microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Page.class, WebLayer.ServiceWorkers.class})
public class RecognitionTest {
    private WebLayer web;
    private File models;

    @Before
    public void start() {
        web = new WebLayer();
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The folder where prepare places vosk-en-v1 and vosk-ru-v1.
        models = web.activity.getNoBackupFilesDir();
    }

    // Fails with the whole reply if the call did not succeed; otherwise returns the alternatives
    // array as JSON text.
    private String alternatives(String method, String options) throws Exception {
        JSONObject reply = web.call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data").getJSONArray("alternatives").toString();
    }

    @Test
    public void prepareCopiesEachModelOnceAndLoadsRussianUnlessToldNot() throws Exception {
        assertTrue(web.call("prepare", "{\"russian\":false}").getBoolean("success"));
        assertTrue(new File(models, "vosk-en-v1/.complete").isFile());
        assertFalse(new File(models, "vosk-ru-v1").exists());
        // English's .complete marker stays, so the next prepare must not copy English again.
        assertTrue(new File(models, "vosk-en-v1/conf/model.conf").delete());

        assertTrue(web.call("prepare", "{}").getBoolean("success"));
        assertTrue(new File(models, "vosk-ru-v1/conf/model.conf").isFile());
        // The deleted file is still missing, which shows English was not copied twice while
        // Russian was copied.
        assertFalse(new File(models, "vosk-en-v1/conf/model.conf").exists());
    }

    @Test
    public void prepareRejectsAModelThatCannotBeLoaded() throws Exception {
        // A .complete marker over an empty folder makes prepare skip the copy, so the load fails.
        assertTrue(new File(models, "vosk-en-v1").mkdirs());
        assertTrue(new File(models, "vosk-en-v1/.complete").createNewFile());
        JSONObject reply = web.call("prepare", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Не удалось загрузить модели Vosk", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void prepareAndAListenAtFirstStartLoadTheModelsOnlyOnceBetweenThem() throws Exception {
        // The two load on separate threads, and each first start gives them a chance to meet.
        for (int start = 0; start < 20; start++) {
            WebLayer first = new WebLayer();
            // Deleting the markers makes every round copy both models again.
            new File(models, "vosk-en-v1/.complete").delete();
            new File(models, "vosk-ru-v1/.complete").delete();
            String prepare = first.post("prepare", "{}");
            // Posted without waiting, so the listen's model load runs alongside prepare's.
            first.post("listen", "{\"audio\":true}");
            first.call("stop", "{}");
            JSONObject reply = first.reply(prepare);
            assertTrue(reply.toString(), reply.getBoolean("success"));
            // Pausing and destroying the activity ends this round before the next one starts.
            first.controller.pause().destroy();
        }
    }

    @Test
    public void listenGivesThePhraseOfTheGrammarThatWasSaid() throws Exception {
        WebLayer.hear(WebLayer.say("en", "thank you"));
        // The entry Thank-You! comes back as thank you, the phrase in lowercase without
        // punctuation.
        assertEquals("[\"thank you\"]", alternatives("listen", "{\"grammar\":[\"Good morning\",\"Thank-You!\",\"open the door\"]}"));
    }

    @Test
    public void pairsLeadWithRussianThenEnglishUnlessOneIsACommand() throws Exception {
        WebLayer.hear(pause(WebLayer.say("ru", "собака"), WebLayer.say("en", "window")));
        // With pairs, the list leads with the Russian and English words joined, then English
        // alone, then Russian alone.
        assertEquals("[\"собака window\",\"window\",\"собака\"]",
                alternatives("listen", "{\"grammar\":[\"кошка\",\"собака\",\"apple\",\"window\"],\"pairs\":true}"));

        WebLayer.hear(pause(WebLayer.say("ru", "стоп"), WebLayer.say("en", "window")));
        // With стоп said, no joined pair is offered and window leads.
        assertEquals("[\"window\",\"стоп\"]",
                alternatives("listen", "{\"grammar\":[\"стоп\",\"собака\",\"house\",\"window\"],\"pairs\":true}"));
    }

    @Test
    public void listenWithoutGrammarDecodesOpenEnglishAndRecognizeLastDecodesItAgain() throws Exception {
        // Before any listen, recognizeLast has nothing to decode and gives an empty list.
        assertEquals("[]", alternatives("recognizeLast", "{}"));
        WebLayer.hear(WebLayer.say("en", "one two three"));
        String open = alternatives("listen", "{}");
        // Open English must give one lowercase phrase; its exact words are not checked.
        assertTrue(open, open.matches("\\[\"[a-z' ]+\"]"));
        // recognizeLast decodes the kept audio again and must give the same list.
        assertEquals(open, alternatives("recognizeLast", "{}"));
    }

    @Test
    public void silenceResolvesAnEmptyList() throws Exception {
        // The constructor leaves nothing to hear, so the one-second listen gets only quiet.
        assertEquals("[]", alternatives("listen", "{\"ms\":1000,\"grammar\":[\"yes\"]}"));
    }

    /** The two utterances with half a second of quiet between them. */
    private static short[] pause(short[] first, short[] second) {
        // copyOf fills the new tail with zeros, leaving 8,000 silent samples, 0.5 s at 16 kHz,
        // before the second utterance.
        short[] both = Arrays.copyOf(first, first.length + 8000 + second.length);
        System.arraycopy(second, 0, both, first.length + 8000, second.length);
        return both;
    }
}
