/*
 * Starts the Capacitor bridge activity with the OfflineVoice plugin registered first.
 */
package com.pridenix.english;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the Capacitor bridge from the plugins
        // registered so far.
        registerPlugin(OfflineVoice.class);
        super.onCreate(savedInstanceState);
    }
}
