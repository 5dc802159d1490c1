/*
 * Stand-in for Vosk's Model: no Vosk build that loads on this JVM is served here. It only checks
 * that the folder holds a model (conf/model.conf); Recognizer decodes with Debian's pocketsphinx.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        if (!new File(path, "conf/model.conf").isFile()) throw new IOException("Failed to create a model");
    }

    public void close() {
    }
}
