/*
 * Checks through the bridge that OfflineVoice's keepAwake call sets the window's keep-screen-on
 * flag and then clears it again.
 */
package com.pridenix.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The WebLayer shadows let the bridge record the scripts it evaluates and get past service worker
 * setup under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Page.class, WebLayer.ServiceWorkers.class})
public class MainActivityTest {
    @Test
    public void startsTheBridgeAndKeepsTheScreenAwakeOnRequest() throws Exception {
        WebLayer web = new WebLayer();
        JSONObject on = web.call("keepAwake", "{\"enabled\":true}");
        System.out.println("OfflineVoice answered keepAwake: " + on);
        assertTrue(on.getBoolean("success"));
        // Masking keeps only the keep-screen-on bit, so other window flags don't affect the
        // comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(web.call("keepAwake", "{\"enabled\":false}").getBoolean("success"));
        // After enabled false, the masked bit must read zero.
        assertEquals(0, web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
