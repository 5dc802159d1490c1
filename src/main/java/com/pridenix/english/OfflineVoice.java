/*
 * Runs offline speech recognition for a Capacitor web app using Vosk models that are copied from
 * assets to app storage on first use. A microphone thread reads 20 ms frames into a pre-roll ring
 * buffer. When a listen call starts a capture, it switches to a capture buffer that begins with
 * that pre-roll. The capture ends on silence, timeout, stop or finish, and the audio is then
 * decoded by the English model and, when a grammar is given, the Russian one. The lock object mic
 * guards the buffers shared between the mic thread and the worker thread, and a generation counter
 * cancels any capture older than the latest call.
 */
package com.pridenix.english;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

@CapacitorPlugin(
        name = "OfflineVoice",
        permissions = @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO))
public class OfflineVoice extends Plugin {
    /**
     * Sample rate used for AudioRecord, every Recognizer and the WAV header.
     */
    private static final int RATE = 16_000;
    /**
     * 320 samples is 20 ms at 16 kHz, the size of each microphone read.
     */
    private static final int FRAME = 320;
    /**
     * 16000 * 6 / 10 = 9600 samples, so the ring keeps the last 0.6 s heard before a capture
     * starts.
     */
    private static final int PREROLL = RATE * 6 / 10;
    /**
     * 16000 * 18 / 10 = 28800 samples: 1.8 s of continuous quiet after speech ends a capture
     * unless hold is set.
     */
    private static final int SILENCE_END = RATE * 18 / 10;

    /**
     * Single thread, so model loading, the recording wait and recognition run one call at a time
     * in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Each listen takes a ticket by incrementing this; stop, pause, destroy and any newer listen
     * also increment it, so work holding an older ticket ends with an empty result.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Starts at -1, which never equals a ticket because tickets come from incrementAndGet on a
     * counter that starts at 0.
     */
    private final AtomicInteger finishTicket = new AtomicInteger(-1);
    private Model english;
    private Model russian;

    /**
     * Guards ring, ringPos, ringFull, cap, capLen, micRec and micThread, which the mic thread and
     * the worker both touch.
     */
    private final Object mic = new Object();
    private volatile boolean micRun = false;
    /**
     * While true, the mic stays open between captures so the ring holds pre-roll; record closes
     * the mic after capturing only when this is false.
     */
    private volatile boolean armed = false;
    private final short[] ring = new short[PREROLL];
    private int ringPos = 0;
    private boolean ringFull = false;
    private short[] cap = null;
    private int capLen = 0;
    private volatile boolean capturing = false;
    private volatile boolean capSpeech = false;
    private volatile int capQuiet = 0;
    private volatile long capPeak = 0;
    private AudioRecord micRec;
    private Thread micThread;
    /**
     * Background RMS estimate, -1 until the first frame after micStart.
     */
    private double noise = -1;
    private long lastLevel = 0;
    /**
     * Last captured audio after gain, reused by recognizeLast.
     */
    private short[] lastAudio = new short[0];
    /**
     * Separate from worker so models can load while worker is blocked recording.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void prepare(PluginCall call) {
        worker.execute(() -> {
            try {
                // Russian loads unless the call passes an explicit false.
                loadModels(!Boolean.FALSE.equals(call.getBoolean("russian", true)));
                call.resolve();
            } catch (Exception error) {
                call.reject("Не удалось загрузить модели Vosk", error);
            }
        });
    }

    @PluginMethod
    public void listen(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The permission callback resumes with this same call.
            requestPermissionForAlias("microphone", call, "microphonePermission");
        } else {
            captureAndRecognize(call);
        }
    }

    @PermissionCallback
    private void microphonePermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            captureAndRecognize(call);
        } else {
            call.reject("Разрешите доступ к микрофону в настройках Android", "MIC_PERMISSION");
        }
    }

    @PluginMethod
    public void arm(PluginCall call) {
        boolean on = !Boolean.FALSE.equals(call.getBoolean("on", true));
        // Arming without permission resolves quietly and leaves the mic off.
        if (on && getPermissionState("microphone") != PermissionState.GRANTED) {
            call.resolve();
            return;
        }
        armed = on;
        try {
            // Turning off leaves an active capture running; record stops the mic itself afterwards
            // because armed is now false. Start failures are swallowed and the call still
            // resolves.
            if (on) micStart();
            else if (!capturing) micStop();
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    @PluginMethod
    public void recognizeLast(PluginCall call) {
        boolean useRussian = !Boolean.FALSE.equals(call.getBoolean("russian", true));
        worker.execute(() -> {
            try {
                loadModels(useRussian);
                LinkedHashSet<String> results = new LinkedHashSet<>();
                if (lastAudio.length > 0) {
                    // English only and without grammar; an empty last capture resolves with an
                    // empty list.
                    String en = recognize(english, null, lastAudio);
                    if (!en.isEmpty()) results.add(en);
                }
                resolve(call, results);
            } catch (Exception error) {
                call.reject("Не удалось распознать звук", error);
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The running record loop sees a new generation and exits, and captureAndRecognize then
        // resolves with no alternatives.
        generation.incrementAndGet();
        call.resolve();
    }

    @PluginMethod
    public void finish(PluginCall call) {
        // Ends the current capture early without changing the generation, so its audio is still
        // recognized.
        finishTicket.set(generation.get());
        call.resolve();
    }

    @PluginMethod
    public void keepAwake(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // Window flags are changed on the UI thread, and the call resolves only after the change.
        getActivity().runOnUiThread(() -> {
            if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        generation.incrementAndGet();
        armed = false;
        micStop();
    }

    @Override
    protected void handleOnDestroy() {
        generation.incrementAndGet();
        // Queued on worker so the models close after any pending recognition; shutdown still runs
        // queued tasks.
        worker.execute(() -> {
            if (english != null) english.close();
            if (russian != null) russian.close();
        });
        worker.shutdown();
        loader.shutdown();
        micStop();
    }

    private synchronized void loadModels(boolean useRussian) throws IOException {
        // Each model is created once and cached for later calls; the loader and worker threads
        // take turns here, so one copy and one model come from the first load.
        if (english == null) english = new Model(unpack("en-v1").getAbsolutePath());
        if (useRussian && russian == null) russian = new Model(unpack("ru-v1").getAbsolutePath());
    }

    private File unpack(String version) throws IOException {
        // The .complete marker is created only after the whole copy succeeds, so an interrupted
        // copy is repeated on the next call.
        File directory = new File(getContext().getNoBackupFilesDir(), "vosk-" + version);
        File ready = new File(directory, ".complete");
        if (!ready.isFile()) {
            copyAsset("vosk/" + version, directory);
            if (!ready.createNewFile()) throw new IOException("Cannot mark model as ready");
        }
        return directory;
    }

    private void copyAsset(String source, File target) throws IOException {
        String[] children = getContext().getAssets().list(source);
        // An asset path that lists children is treated as a directory and copied recursively;
        // anything else is copied as a file.
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create model directory");
            for (String child : children) copyAsset(source + "/" + child, new File(target, child));
            return;
        }
        try (InputStream input = getContext().getAssets().open(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] block = new byte[32_768];
            int read;
            while ((read = input.read(block)) != -1) output.write(block, 0, read);
        }
    }

    private void captureAndRecognize(PluginCall call) {
        // Taking the ticket here also cancels any earlier listen still recording.
        int ticket = generation.incrementAndGet();
        // Clamped to 1..30 s, default 7 s: for example 45000 becomes 30000 and 200 becomes 1000.
        int ms = Math.max(1_000, Math.min(30_000, call.getInt("ms", 7_000)));
        boolean useRussian = !Boolean.FALSE.equals(call.getBoolean("russian", true));
        boolean pairs = Boolean.TRUE.equals(call.getBoolean("pairs", false));
        boolean hold = Boolean.TRUE.equals(call.getBoolean("hold", false));
        boolean wantAudio = Boolean.TRUE.equals(call.getBoolean("audio", false));
        JSArray phrases = call.getArray("grammar", new JSArray());
        // Preloading starts at once so the models may be ready when recording ends.
        Future<?> models = loader.submit(() -> {
            try {
                loadModels(useRussian);
            } catch (Exception ignored) {
            }
        });

        worker.execute(() -> {
            try {
                // A stop or newer listen arrived before worker reached this task, so it resolves
                // empty without recording.
                if (ticket != generation.get()) {
                    resolve(call, new LinkedHashSet<>());
                    return;
                }
                short[] audio = record(ms, ticket, hold);
                lastAudio = audio;
                LinkedHashSet<String> results = new LinkedHashSet<>();
                // Audio mode returns the capture as WAV and skips recognition entirely.
                if (wantAudio) {
                    JSObject response = new JSObject();
                    response.put("alternatives", new JSArray());
                    if (ticket == generation.get() && audio.length > 0) {
                        response.put("wav", wavBase64(audio));
                    }
                    call.resolve(response);
                    return;
                }
                try {
                    // Waits for the preload and ignores its failure; loadModels then runs again
                    // here so any load error rejects this call.
                    models.get();
                } catch (Exception ignored) {
                }
                loadModels(useRussian);
                if (ticket != generation.get() || audio.length == 0) {
                    resolve(call, results);
                    return;
                }
                // A non-empty grammar restricts English to those phrases; otherwise it is open
                // vocabulary.
                String en = recognize(english, phrases.length() == 0 ? null : grammar(phrases, false), audio);
                // Russian is decoded only against a grammar, never open vocabulary.
                String ru = useRussian && phrases.length() > 0
                        ? recognize(russian, grammar(phrases, true), audio)
                        : "";
                // The combined Russian-then-English text goes in first so it leads the list; the
                // insertion-ordered set drops later duplicates.
                if (pairs && !ru.isEmpty() && !en.isEmpty() && !isCommand(ru) && !isCommand(en)) {
                    results.add(ru + " " + en);
                }
                if (!en.isEmpty()) results.add(en);
                if (!ru.isEmpty()) results.add(ru);
                resolve(call, results);
            } catch (Exception error) {
                call.reject("Не удалось записать или распознать звук", error);
            }
        });
    }

    /** 16-bit mono PCM wrapped as a WAV and encoded as base64. */
    private static String wavBase64(short[] pcm) {
        // Data size in bytes: for example 16000 samples give n = 32000, a 32044-byte buffer and a
        // RIFF size of 32036.
        int n = pcm.length * 2;
        ByteBuffer b = ByteBuffer.allocate(n + 44).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt chunk is PCM format 1, one channel, RATE, byte rate RATE * 2, block align 2 and
        // 16 bits.
        b.put("RIFF".getBytes()).putInt(n + 36).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        for (short v : pcm) b.putShort(v);
        return Base64.encodeToString(b.array(), Base64.NO_WRAP);
    }

    /**
     * The array keeps the set's insertion order.
     */
    private void resolve(PluginCall call, LinkedHashSet<String> alternatives) {
        JSArray values = new JSArray();
        for (String text : alternatives) values.put(text);
        JSObject response = new JSObject();
        response.put("alternatives", values);
        call.resolve(response);
    }

    private static boolean isCommand(String text) {
        // matches must cover the whole string, so only a bare command word counts: "stop" does but
        // "stop it" does not.
        return text.matches("repeat|again|skip|next|stop|повтори|пропусти|стоп");
    }

    private static String grammar(JSArray phrases, boolean cyrillic) {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        for (int i = 0; i < phrases.length(); i++) {
            // Lowercases, turns curly apostrophes straight, blanks other characters, splits
            // hyphens and collapses spaces: "Well-Done!" becomes "well done". The Cyrillic set
            // keeps no apostrophe.
            String phrase = phrases.optString(i)
                    .toLowerCase(Locale.ROOT)
                    .replace('’', '\'')
                    .replaceAll(cyrillic ? "[^а-яё -]" : "[^a-z' -]", " ")
                    .replace('-', ' ')
                    .replaceAll("\\s+", " ")
                    .trim();
            if (!phrase.isEmpty()) words.add(phrase);
        }
        // Gives the recognizer an [unk] choice for speech outside the list; recognize strips it
        // from the text.
        words.add("[unk]");
        return new JSONArray(words).toString();
    }

    private static String recognize(Model model, String grammar, short[] audio) throws Exception {
        try (Recognizer recognizer = grammar == null
                ? new Recognizer(model, RATE)
                : new Recognizer(model, RATE, grammar)) {
            StringBuilder transcript = new StringBuilder();
            // Feeds 4000 samples (0.25 s) at a time: 10000 samples go as 0-4000, 4000-8000 and
            // 8000-10000.
            for (int start = 0; start < audio.length; start += 4_000) {
                int end = Math.min(audio.length, start + 4_000);
                short[] block = Arrays.copyOfRange(audio, start, end);
                // True means an utterance ended; its text is appended before decoding continues.
                if (recognizer.acceptWaveForm(block, block.length)) {
                    transcript.append(new JSONObject(recognizer.getResult()).optString("text")).append(' ');
                }
            }
            // The final result covers whatever followed the last completed utterance.
            transcript.append(new JSONObject(recognizer.getFinalResult()).optString("text"));
            return transcript.toString().replace("[unk]", "").replaceAll("\\s+", " ").trim();
        }
    }

    private void micStart() throws IOException {
        AutomaticGainControl agc = null;
        NoiseSuppressor ns = null;
        synchronized (mic) {
            // Already running: the existing thread and ring are kept.
            if (micRun) return;
            int bytes = AudioRecord.getMinBufferSize(
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bytes <= 0) {
                throw new IOException("16 kHz mono microphone is unavailable");
            }
            // The buffer holds at least eight frames, FRAME * 2 * 8 = 5120 bytes.
            AudioRecord recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(bytes, FRAME * 2 * 8));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                // Falls back to the VOICE_RECOGNITION source when the MIC source fails to
                // initialize.
                recorder = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(bytes, FRAME * 2 * 8));
            }
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                throw new IOException("Microphone initialization failed");
            }
            AudioRecord rec = recorder;
            try {
                // Gain control and noise suppression are best effort; any failure here is ignored.
                if (AutomaticGainControl.isAvailable()) { agc = AutomaticGainControl.create(rec.getAudioSessionId()); if (agc != null) agc.setEnabled(true); }
                if (NoiseSuppressor.isAvailable()) { ns = NoiseSuppressor.create(rec.getAudioSessionId()); if (ns != null) ns.setEnabled(true); }
            } catch (Exception ignored) {
            }
            AutomaticGainControl agcHandle = agc;
            NoiseSuppressor nsHandle = ns;
            rec.startRecording();
            micRec = rec;
            micRun = true;
            // A new session starts with an empty ring and a fresh noise estimate.
            ringPos = 0;
            ringFull = false;
            noise = -1;
            micThread = new Thread(() -> {
                short[] buf = new short[FRAME];
                try {
                    // The thread stops, releases the recorder and releases the effects itself once
                    // micRun goes false or a read returns nothing; a failed read of this session's
                    // recorder also stops the mic, so the next start opens it again.
                    while (micRun) {
                        int count = rec.read(buf, 0, FRAME);
                        if (count <= 0) {
                            synchronized (mic) { if (micRec == rec) micStop(); }
                            break;
                        }
                        onFrame(buf, count);
                    }
                } finally {
                    try { if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) rec.stop(); } catch (Exception ignored) {}
                    try { if (agcHandle != null) agcHandle.release(); if (nsHandle != null) nsHandle.release(); } catch (Exception ignored) {}
                    rec.release();
                }
            }, "lte-mic");
            micThread.start();
        }
    }

    private void micStop() {
        Thread t;
        synchronized (mic) {
            // Fields are cleared under the lock but the join happens outside it, so onFrame can
            // take the lock, finish and let the thread exit. The join is skipped on the mic thread
            // itself and waits at most 500 ms.
            micRun = false;
            t = micThread;
            micThread = null;
            micRec = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500);
            } catch (InterruptedException e) {
            }
        }
    }

    private void onFrame(short[] buf, int count) {
        long energy = 0;
        long peak = 0;
        synchronized (mic) {
            if (capturing && cap != null) {
                // Frames are cut to the remaining space so cap never overflows; once it is full,
                // record's loop ends.
                int n = Math.min(count, cap.length - capLen);
                System.arraycopy(buf, 0, cap, capLen, n);
                capLen += n;
            } else {
                for (int j = 0; j < count; j++) {
                    // Outside a capture, samples overwrite the oldest ring slot; ringFull marks
                    // the first wrap.
                    ring[ringPos] = buf[j];
                    ringPos = (ringPos + 1) % ring.length;
                    if (ringPos == 0) ringFull = true;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            energy += (long) buf[i] * buf[i];
            int amp = Math.abs(buf[i]);
            if (amp > peak) peak = amp;
        }
        // RMS of the frame: a frame of samples all at ±100 gives 100.
        double rms = Math.sqrt((double) energy / count);
        if (noise < 0) noise = rms;
        else if (!capSpeech) noise = noise * 0.95 + 0.05 * rms;
        // Speech gate is 2.5 times the noise, held within 60..200: noise 40 gives 100, noise 10
        // gives 60, noise 100 gives 200.
        double gate = Math.max(60, Math.min(200, noise * 2.5));
        if (capturing) {
            if (peak > capPeak) capPeak = peak;
            // Any loud frame resets the quiet count, so SILENCE_END needs unbroken quiet after
            // speech.
            if (rms >= gate) { capSpeech = true; capQuiet = 0; }
            else if (capSpeech) capQuiet += count;
            long now = System.currentTimeMillis();
            // Level events go out at most every 50 ms, with RMS scaled to 0..1.
            if (now - lastLevel >= 50) {
                lastLevel = now;
                JSObject lv = new JSObject();
                lv.put("v", Math.min(1.0, rms / 32768.0));
                notifyListeners("level", lv);
            }
        }
    }

    private short[] record(int ms, int ticket, boolean hold) throws IOException {
        // When the mic is already armed, the ring already holds up to 0.6 s from before this call.
        micStart();
        synchronized (mic) {
            // Pre-roll is copied oldest first: if the ring is full with ringPos 100, copying
            // starts at index 100 and wraps around.
            int pre = ringFull ? ring.length : ringPos;
            // For 7000 ms this is 112000 samples plus up to 9600 of pre-roll.
            cap = new short[ms * RATE / 1000 + pre];
            capLen = 0;
            for (int k = 0; k < pre; k++) {
                cap[capLen++] = ring[(ringPos - pre + k + ring.length) % ring.length];
            }
            capSpeech = false;
            capQuiet = 0;
            capPeak = 0;
            capturing = true;
        }
        try {
            // Polls every 20 ms until cancel, finish, a full buffer, 1.8 s of quiet after speech
            // (ignored when hold is set) or the mic stopping.
            while (ticket == generation.get()
                    && finishTicket.get() != ticket
                    && (synced(() -> capLen) < cap.length)
                    && (hold || !capSpeech || capQuiet < SILENCE_END)
                    && micRun) {
                try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            }
            // Let a short tail of audio arrive before the capture ends.
            try { Thread.sleep(120); } catch (InterruptedException ignored) {}
        } catch (Throwable e) {
            // On failure, capture state is reset the same way as on success before the error is
            // rethrown.
            synchronized (mic) {
                capturing = false;
                cap = null; capLen = 0; ringPos = 0; ringFull = false;
            }
            if (!armed) micStop();
            throw e;
        }
        short[] out;
        synchronized (mic) {
            capturing = false;
            out = Arrays.copyOf(cap, capLen);
            // Resetting the ring keeps the next pre-roll from repeating audio already captured.
            cap = null; capLen = 0; ringPos = 0; ringFull = false;
        }
        if (!armed) micStop();
        // No detected speech and a peak under 300 counts as silence and returns empty audio.
        if (!capSpeech && capPeak < 300) return new short[0];
        // Boost quiet recordings towards a usable level.
        long peak = 0;
        for (short v : out) { int amp = Math.abs(v); if (amp > peak) peak = amp; }
        // Gain reaches 12000 / peak, at most 8x: peak 2000 gets 6x and lands at 12000; peak 1000
        // gets 8x and lands at 8000. Results are clamped to the 16-bit range.
        if (peak > 0 && peak < 8000) {
            double g = Math.min(8.0, 12000.0 / peak);
            for (int k = 0; k < out.length; k++)
                out[k] = (short) Math.max(-32768, Math.min(32767, Math.round(out[k] * g)));
        }
        return out;
    }

    private interface IntSupplier { int getAsInt(); }
    /**
     * Reads a shared field under the mic lock, so the loop sees capLen as last written by the mic
     * thread.
     */
    private int synced(IntSupplier s) { synchronized (mic) { return s.getAsInt(); } }
}
