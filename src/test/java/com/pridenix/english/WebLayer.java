package com.pridenix.english;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.AudioRecord;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web layer: starts MainActivity, posts messages to the JavaScript interface that
 * Capacitor adds to its WebView, and reads the replies that the bridge evaluates in the page.
 * Its microphone is Robolectric's AudioRecord, which hears what hear() is given and then quiet,
 * 20 ms a frame like a real one. Tests that use it name its shadows in @Config.
 */
class WebLayer {
    private static short[] sound = new short[0];
    private static int heard;
    private static volatile boolean broken;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler bridge;
    private int calls;

    WebLayer() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Page.scripts.clear();
        hear(new short[0]);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long due = System.nanoTime();

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (broken) {
                    broken = false;
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                due += size * 1_000_000_000L / 16_000;
                long wait = due - System.nanoTime();
                if (wait > 0) try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return 0;
                }
                synchronized (WebLayer.class) {
                    for (int i = 0; i < size; i++) data[offset + i] = heard < sound.length ? sound[heard++] : 0;
                }
                return size;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** The microphone hears these samples from now on, then quiet. */
    static synchronized void hear(short[] samples) {
        sound = samples;
        heard = 0;
    }

    /** The microphone's next read fails, as when its input is taken away. */
    static void breakOnce() {
        broken = true;
    }

    /** Speech of espeak-ng in the voice, as 16 kHz mono samples. */
    static short[] say(String voice, String text) throws Exception {
        Process speech = new ProcessBuilder("sh", "-c",
                "espeak-ng -v " + voice + " --stdout \"$0\" | sox -t wav - -r 16000 -c 1 -b 16 -t raw -", text).start();
        ByteBuffer raw = ByteBuffer.wrap(speech.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[raw.remaining() / 2];
        raw.asShortBuffer().get(samples);
        return samples;
    }

    /** Posts a call to OfflineVoice as the web layer does and returns its callback id. */
    String post(String method, String options) throws Exception {
        String id = "call" + ++calls;
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "OfflineVoice").put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Waits for the bridge's first reply to the call (a listener's first event) and returns it. */
    JSONObject reply(String id) throws Exception {
        String reply = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : Page.scripts) {
                if (!script.startsWith(reply)) continue;
                JSONObject answer = new JSONObject(script.substring(reply.length(), script.length() - 1));
                if (answer.getString("callbackId").equals(id)) return answer;
            }
        }
        throw new AssertionError("no reply to " + id);
    }

    JSONObject call(String method, String options) throws Exception {
        return reply(post(method, options));
    }

    /** Keeps every script the bridge evaluates, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /** Robolectric has no service worker controller; the bridge only sets its client. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
