/*
 * Stand-in for Vosk's Recognizer: it keeps the audio it is given and decodes it with Debian's
 * pocketsphinx (pocketsphinx_continuous, en-us acoustic model). Without a grammar it decodes open
 * English; with one (a JSON array of phrases) only those phrases can come out, and where the array
 * holds "[unk]" a loop of single phones beside them takes speech outside the list as [unk]. Words
 * that the en-us dictionary lacks, Russian ones among them, are spelt one phone a letter. Results
 * are JSON {"text": "..."} as Vosk gives them.
 */
package org.vosk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private static final String EN_US = "/usr/share/pocketsphinx/model/en-us/";
    private static final String[] PHONES = ("AA AE AH AO AW AY B CH D DH EH ER EY F G HH IH IY JH K L M N NG OW OY"
            + " P R S SH T TH UH UW V W Y Z ZH").split(" ");
    private static final Map<Character, String> LETTERS = new HashMap<>();

    static {
        String table = "аAA бB вV гG дD еY EH ёY AO жZH зZ иIY йY кK лL мM нN оAO пP рR сS тT уUW фF хHH цT S"
                + " чCH шSH щSH ъ ь ыIH эEH юY UW яY AA aAE bB cK dD eEH fF gG hHH iIH jJH kK lL mM nN oAA pP"
                + " qK rR sS tT uAH vV wW xK S yY zZ";
        for (String entry : table.split(" (?=[^A-Z])")) LETTERS.put(entry.charAt(0), entry.substring(1).trim());
    }

    private final float sampleRate;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private final Path work = Files.createTempDirectory("vosk");
    /** The grammar's finite-state file, or null for open English. */
    private final Path grammar;

    public Recognizer(Model model, float sampleRate) throws IOException, JSONException {
        this(model, sampleRate, null);
    }

    public Recognizer(Model model, float sampleRate, String grammar) throws IOException, JSONException {
        this.sampleRate = sampleRate;
        List<String> phrases = new ArrayList<>();
        if (grammar != null) {
            JSONArray list = new JSONArray(grammar);
            for (int i = 0; i < list.length(); i++) phrases.add(list.getString(i).trim());
        }
        this.grammar = grammar == null ? null : writeGrammar(phrases);
    }

    /** Keeps the samples and never ends an utterance: the audio is decoded by getResult or getFinalResult. */
    public boolean acceptWaveForm(short[] data, int len) {
        for (int i = 0; i < len; i++) {
            audio.write(data[i] & 0xff);
            audio.write(data[i] >> 8 & 0xff);
        }
        return false;
    }

    /** Decodes the audio kept since the last result. */
    public String getResult() throws IOException, JSONException {
        Path raw = work.resolve("audio.raw");
        Path log = work.resolve("log");
        Files.write(raw, audio.toByteArray());
        audio.reset();
        List<String> command = new ArrayList<>(List.of("pocketsphinx_continuous", "-infile", raw.toString(),
                "-samprate", String.valueOf((int) sampleRate), "-logfn", log.toString()));
        if (grammar != null) {
            command.addAll(List.of("-fsg", grammar.toString(), "-dict", work.resolve("grammar.dict").toString()));
        }
        Process process = new ProcessBuilder(command).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException("pocketsphinx failed: " + Files.readString(log));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return new JSONObject().put("text", text.replaceAll("\\s+", " ").trim()).toString();
    }

    public String getFinalResult() throws IOException, JSONException {
        return getResult();
    }

    /**
     * Writes a finite-state grammar of the phrases, each first word at 1/N, and beside them, when
     * "[unk]" is listed, a path of [unk] words of one phone each (a loop weak enough that speech
     * in the list still takes its phrase); then a dictionary of just these words.
     */
    private Path writeGrammar(List<String> phrases) throws IOException {
        List<String> fsg = new ArrayList<>();
        Set<String> words = new LinkedHashSet<>();
        int states = 3;
        long count = phrases.stream().filter(phrase -> !phrase.equals("[unk]")).count();
        for (String phrase : phrases) {
            if (phrase.equals("[unk]")) {
                fsg.add("TRANSITION 0 2 0.1");
                fsg.add("TRANSITION 2 2 1e-8 [unk]");
                fsg.add("TRANSITION 2 1 1.0");
                continue;
            }
            String[] said = phrase.split(" ");
            int from = 0;
            for (int i = 0; i < said.length; i++) {
                int to = i == said.length - 1 ? 1 : states++;
                fsg.add("TRANSITION " + from + " " + to + " " + (i == 0 ? 1.0 / count : 1.0) + " " + said[i]);
                words.add(said[i]);
                from = to;
            }
        }
        fsg.addAll(0, List.of("FSG_BEGIN grammar", "NUM_STATES " + states, "START_STATE 0", "FINAL_STATE 1"));
        fsg.add("FSG_END");
        Path file = work.resolve("grammar.fsg");
        Files.write(file, fsg);

        List<String> dictionary = new ArrayList<>();
        Set<String> unknown = new LinkedHashSet<>(words);
        try (Stream<String> lines = Files.lines(Path.of(EN_US + "cmudict-en-us.dict"))) {
            lines.forEach(line -> {
                String word = line.substring(0, line.indexOf(' ')).replaceAll("\\(\\d+\\)$", "");
                if (words.contains(word)) dictionary.add(line);
                unknown.remove(word);
            });
        }
        for (String word : unknown) {
            StringBuilder sounds = new StringBuilder(word);
            for (char letter : word.toCharArray()) sounds.append(' ').append(LETTERS.getOrDefault(letter, ""));
            dictionary.add(sounds.toString().replaceAll("\\s+", " ").trim());
        }
        for (int i = 0; i < PHONES.length; i++) dictionary.add("[unk]" + (i == 0 ? "" : "(" + (i + 1) + ")") + " " + PHONES[i]);
        Files.write(work.resolve("grammar.dict"), dictionary);
        return file;
    }

    @Override
    public void close() throws IOException {
        try (Stream<Path> files = Files.list(work)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
        }
        Files.delete(work);
    }
}
