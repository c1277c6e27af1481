/*
 * Tests a GATE resource that adds Term annotations over wordlist entries, loading it through the
 * Factory with a wordlist URL and an optional onlyRootMatch flag. The run helper builds a document
 * with hand-made Token and Sentence annotations, executes the resource once, returns the covered
 * text of each Term in document order, then deletes both resources.
 */
package jsh.academic.tagger;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Utils;
import gate.creole.AbstractLanguageAnalyser;
import gate.test.GATEPluginTestCase;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the resource as GATE loads it. Each line of a test text is one Sentence and each
 * space-separated word one Token, as the tokeniser and splitter would make them; roots, where
 * given, stand as the Morphological analyser would set them.
 */
public class WordlistFinderTest extends GATEPluginTestCase {

    /**
     * The stream test reassigns this before calling run, which reads it when creating the
     * resource.
     */
    private URL wordlistURL = getClass().getResource("/wordlist.txt");

    private List<String> run(Boolean onlyRootMatch, String text, String... roots) throws Exception {
        FeatureMap params = Factory.newFeatureMap();
        params.put("wordlistURL", wordlistURL);
        // A null flag leaves the parameter out of the map, so the resource runs with whatever
        // value it gets when none is passed.
        if (onlyRootMatch != null) {
            params.put("onlyRootMatch", onlyRootMatch);
        }
        AbstractLanguageAnalyser finder = (AbstractLanguageAnalyser) Factory
                .createResource("jsh.academic.tagger.WordlistFinder", params);
        Document doc = Factory.newDocument(text);
        long lineStart = 0;
        int tokenIndex = 0;
        for (String line : text.split("\n")) {
            long start = lineStart;
            for (String word : line.split(" ")) {
                FeatureMap features = Factory.newFeatureMap();
                features.put("string", word);
                // Roots are matched to tokens in order across the whole text, since tokenIndex is
                // never reset per line; tokens past the end of roots get no root feature.
                if (tokenIndex < roots.length) {
                    features.put("root", roots[tokenIndex]);
                }
                tokenIndex++;
                doc.getAnnotations().add(start, start + word.length(), "Token", features);
                start += word.length() + 1;
            }
            doc.getAnnotations().add(lineStart, lineStart + line.length(), "Sentence", Factory.newFeatureMap());
            // The +1 skips the newline, so in "Welcome to New\nYork" the second line starts at 15.
            lineStart += line.length() + 1;
        }
        finder.setDocument(doc);
        finder.execute();
        List<String> tagged = new ArrayList<String>();
        // Sorting by offset makes the expected lists independent of the order annotations were
        // added.
        for (Annotation a : Utils.inDocumentOrder(doc.getAnnotations().get("Term"))) {
            tagged.add(Utils.stringFor(doc, a));
        }
        Factory.deleteResource(finder);
        Factory.deleteResource(doc);
        return tagged;
    }

    public void testTagsWordsAndPhrasesByStringLongestFirstIgnoringCase() throws Exception {
        assertEquals(Arrays.asList("saw", "New York City", "new york", "NEW"),
                run(null, "I saw New York City , new york and NEW"));
    }

    public void testRootMatchComparesRootNotString() throws Exception {
        // Sawed has root saw and the later saw has root see, so only sawed is expected.
        assertEquals(Arrays.asList("sawed"),
                run(true, "He sawed wood and saw her", "he", "saw", "wood", "and", "see", "she"));
    }

    public void testPhraseStopsAtSentenceEnd() throws Exception {
        // York lies in the next Sentence, so New York cannot match across the line break.
        assertEquals(Arrays.asList("New"), run(false, "Welcome to New\nYork is big"));
    }

    public void testRootMatchWithoutRootsAddsNothing() throws Exception {
        // No roots are given, so no Token has a root feature.
        assertEquals(new ArrayList<String>(), run(true, "I saw New York"));
    }

    public void testWordlistStreamIsClosedAfterEachDocument() throws Exception {
        final int[] closed = {0};
        // The handler wraps the wordlist in a stream that counts close calls, so the run below
        // must close it exactly once.
        wordlistURL = new URL(null, "test:wordlist.txt", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() throws IOException {
                        return new FilterInputStream(WordlistFinderTest.class.getResourceAsStream("/wordlist.txt")) {
                            public void close() throws IOException {
                                super.close();
                                closed[0]++;
                            }
                        };
                    }
                };
            }
        });
        assertEquals(Arrays.asList("New York City"), run(false, "New York City"));
        assertEquals(1, closed[0]);
    }
}
