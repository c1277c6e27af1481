/*
 * Annotates document spans whose tokens match entries of a plain-text word list. LoadWordlist
 * reads the list from wordlistURL: its first line names the annotation type, and each later line
 * becomes an entry of lowercased words. The entries are then sorted in descending order of their
 * joined text. execute reloads the list on every call, then walks each Sentence annotation's
 * tokens in offset order, comparing each token's string or root feature with the entries.
 * Multi-word entries are extended over the following tokens, and each match adds one annotation of
 * the list's type to the default set.
 */
package jsh.academic.tagger;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.Node;
import gate.ProcessingResource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Needs wordlistURL set before execute, and the document must already carry Sentence and Token
 * annotations with a string feature, plus a root feature when OnlyRootMatch is true.
 */
@CreoleResource(name = "WordlistFinder", comment = "Annotates words from word lists with respective name")
public class WordlistFinder extends AbstractLanguageAnalyser implements ProcessingResource {
    /**
     * When true, prints the loaded list, each sentence's tokens and the progress of matching
     * through Out.pr.
     */
    boolean DEBUG_MODE = false;

    public URL getWordlistURL() {
        return wordlistURL;
    }

    @CreoleParameter(comment = "URL for the data from which this WordlistFinder should be built.", suffixes = ".txt", priority = 1)
    public void setWordlistURL(URL source) {
        this.wordlistURL = source;
    }
    /**
     * Opened again on every execute; the reader is given no charset, so the platform default
     * decodes the file.
     */
    protected URL wordlistURL;

    public Boolean getOnlyRootMatch() {
        return OnlyRootMatch;
    }

    @CreoleParameter(comment = "True if root matching needed, false if absolute match needed")
    public void setOnlyRootMatch(Boolean bool) {
        this.OnlyRootMatch = bool;
    }
    /**
     * Chooses the token feature that is compared: root when true, string otherwise.
     */
    protected Boolean OnlyRootMatch = false;

    /**
     * Filled by LoadWordlist and kept in descending order, which the early exit in execute relies
     * on.
     */
    public List<WordlistMember> currentWordlist;
    /**
     * Annotation type given to every match, taken from the list's first line.
     */
    public String wordlistTag;

    public class WordlistMember {

        public int count = 0;
        /**
         * Replaced by the split result in AddWordlistMember, which also sets count to its length.
         */
        public String[] words = new String[20];
    }

    private void AddWordlistMember(String line) {
        WordlistMember wlm = new WordlistMember();
        line = line.trim().toLowerCase();
        // Splitting on runs of spaces keeps no empty parts between words, so "new  york" gives
        // ["new", "york"] with count 2; a blank line gives one empty word.
        wlm.words = line.split(" +");
        wlm.count = wlm.words.length;
        currentWordlist.add(wlm);
    }

    /**
     * Builds a fresh list before reading, so entries never pile up across calls; an empty file
     * leaves wordlistTag null and the list empty.
     */
    public void LoadWordlist() throws IOException {
        currentWordlist = new ArrayList<WordlistMember>();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(wordlistURL.openStream()))) {
            String line;
            // first line holds the annotation type, the rest are the list entries
            wordlistTag = bufferedReader.readLine();

            while ((line = bufferedReader.readLine()) != null) {
                AddWordlistMember(line);
            }
            try {
                // Reverse order puts larger joined strings first, and an entry comes after any
                // longer entry it prefixes: for example, 'new york city' sorts before 'new york',
                // so the longer n-gram is tried first.
                Collections.sort(currentWordlist, (Collections.reverseOrder(new WordlistMemberComparator())));
            } catch (Exception e) {
                Out.pr("Problem while sorting\n");
            }

            if (DEBUG_MODE) {
                for (WordlistMember wlm : currentWordlist) {
                    for (String s : wlm.words) {
                        Out.pr(s + " ");
                    }
                    Out.pr("\n");
                }
                Out.pr("Wordlist loaded successfully\n");
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Compares entries by their words rejoined with single spaces, so ['new','york'] compares as
     * 'new york' under plain String.compareTo.
     */
    public class WordlistMemberComparator implements Comparator<WordlistMember> {

        @Override
        public int compare(WordlistMember wlm1, WordlistMember wlm2) {
            StringBuilder builder = new StringBuilder();
            for (String s : wlm1.words) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(s);
            }
            String tmp1 = builder.toString();
            builder = new StringBuilder();
            for (String s : wlm2.words) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(s);
            }
            String tmp2 = builder.toString();
            return tmp1.compareTo(tmp2);
        }

    }

    /**
     * Working state of execute, held in fields rather than locals; each is reassigned per sentence
     * or per token before it is read.
     */
    AnnotationSet inputAnnSet;
    AnnotationSet outputAnnSet;
    Iterator sentenceIterator;
    Iterator tokenIterator;
    boolean found = false;
    String matchingFeatureName;
    Node foundAnnoStart, foundAnnoEnd;
    int currentTokenIndex, currentOffset;

    /**
     * Drains the iterator into a new list in iteration order, so the tokens can be sorted and
     * indexed.
     */
    public static <T> List<T> copyIterator(Iterator<T> iter) {
        List<T> copy = new ArrayList<T>();
        while (iter.hasNext()) {
            copy.add(iter.next());
        }
        return copy;
    }

    /**
     * Each token is tried as the start of a match, and each found span gets one new annotation of
     * type wordlistTag.
     */
    public void execute() throws ExecutionException {

        try {
            LoadWordlist();
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
        // Root matching compares each token's root feature instead of its surface string, so a
        // token matches when its root equals the entry word.
        if (OnlyRootMatch) {
            matchingFeatureName = "root";
        } else {
            matchingFeatureName = "string";
        }

        try {
            inputAnnSet = getDocument().getAnnotations();
            Annotation sentenceAnnotation;
            sentenceIterator = inputAnnSet.get("Sentence").iterator();

            while (sentenceIterator.hasNext()) {
                sentenceAnnotation = (Annotation) sentenceIterator.next(); // loop for sentence
                if (DEBUG_MODE) {
                    Out.pr("Entered sentence iteration\n");
                }
                tokenIterator = inputAnnSet.get("Token", sentenceAnnotation.getStartNode().getOffset(),
                        sentenceAnnotation.getEndNode().getOffset()).iterator();
                List<Annotation> tmpTokens = copyIterator(tokenIterator);
                // Sorted by offset, so position i+1 in the list is the token that follows position
                // i in the text.
                Collections.sort(tmpTokens, new AnnotationComparator());
                if (DEBUG_MODE) {
                    for (Annotation a : tmpTokens) {
                        Out.pr(a.getFeatures().get("string") + " " + a.getFeatures().get("root") + "\n");
                    }
                }
                // curAnn and tmpTokens hold the same tokens in the same order, so
                // currentTokenIndex indexes both.
                tokenIterator = inputAnnSet.get("Token", sentenceAnnotation.getStartNode().getOffset(),
                        sentenceAnnotation.getEndNode().getOffset()).iterator();
                List<Annotation> curAnn = copyIterator(tokenIterator);
                Collections.sort(curAnn, new AnnotationComparator());
                // Starts at -1 because it is incremented at the top of each token pass, which
                // makes the first token index 0.
                currentTokenIndex = -1;
                for (Annotation currentAnno : curAnn) { // loop for tokens in sentence
                    if (DEBUG_MODE) {
                        Out.pr("Entered token iteration\n");
                    }

                    currentTokenIndex++;
                    found = false;
                    try {
                        String word = (String) currentAnno.getFeatures().get(matchingFeatureName);
                        word = word.trim().toLowerCase();
                        if (DEBUG_MODE) {
                            Out.pr(word + "\n");
                        }
                        for (WordlistMember wlm : currentWordlist) {
                            // Reset to 0 so that the else-if below compares the entry's first
                            // word.
                            currentOffset = 0;
                            if (wlm.words[0].equals(word)) {// If single annotation either unigram or start of ngram.
                                // Example: for entry 'new york' and tokens 'New' and 'York' at
                                // indexes 4 and 5, offset 1 checks index 5, which is equal after
                                // lowercasing. Since count equals offset plus 1, the span runs
                                // from token 4's start to token 5's end.
                                if (wlm.count != 1) {// Special handling for NGrams
                                    for (currentOffset = 1; currentOffset < wlm.count; currentOffset++) {
                                        // The entry reaches past the sentence's last token, so it
                                        // cannot match from here.
                                        if (currentTokenIndex + currentOffset >= tmpTokens.size()) {
                                            found = false;
                                            break;
                                        }
                                        Annotation tmp = tmpTokens.get(currentTokenIndex + currentOffset);
                                        String tmpStr = (String) tmp.getFeatures().get(matchingFeatureName);
                                        if (DEBUG_MODE) {
                                            Out.pr(wlm.words[currentOffset] + " : " + tmpStr + "\n");
                                        }
                                        // Later tokens are trimmed and lowercased like the current
                                        // one, so they can match the lowercased entry words.
                                        if (!(wlm.words[currentOffset].equals(tmpStr.trim().toLowerCase()))) {
                                            found = false;
                                            break;
                                        }
                                        if (wlm.count == currentOffset + 1) {
                                            found = true;
                                            foundAnnoStart = currentAnno.getStartNode();
                                            foundAnnoEnd = tmp.getEndNode();
                                            if (DEBUG_MODE) {
                                                Out.pr("Ngram match found \n");
                                            }
                                        }
                                    }

                                } else {
                                    found = true;
                                    foundAnnoStart = currentAnno.getStartNode();
                                    foundAnnoEnd = currentAnno.getEndNode();
                                    if (DEBUG_MODE) {
                                        Out.pr("unigram match found\n");
                                    }
                                }
                                // The first matching entry in list order is used, so 'new york
                                // city' is tried before 'new york' and wins when all three tokens
                                // match.
                                if (found) {
                                    break;
                                }
                            } else if (wlm.words[currentOffset].compareTo(word) < 0) { // since wordlist is sorted, if alphabetical order is passed, there is no point checking further.
                                found = false;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A token that lacks the matching feature makes trim throw; this message
                        // is printed, and that token gets no annotation.
                        Out.pr("OpenNLP Tokenizer, Sentence Splitter, POS Tagger and GATE Morphological analyser need to be run first");
                    }
                    // The scan does not skip the tokens covered by an n-gram match, so each later
                    // token is still tried as a start.
                    if (found) {
                        if (DEBUG_MODE) {
                            Out.pr("Entered annotation adding\n");
                        }
                        try {
                            // Added to the default annotation set, the same set read for Sentence
                            // and Token, with an empty feature map.
                            getDocument().getAnnotations().add(foundAnnoStart.getOffset(), foundAnnoEnd.getOffset(),
                                    wordlistTag, Factory.newFeatureMap());
                        } catch (InvalidOffsetException ioe) {
                            Out.pr(currentAnno.getFeatures().get("string").toString() + " "
                                    + foundAnnoStart.getOffset().toString() + " " + foundAnnoEnd.getOffset().toString()
                                    + "\n");
                            throw new ExecutionException(ioe);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders annotations by start offset, then by end offset, both ascending; equal spans compare
     * as 0.
     */
    private static class AnnotationComparator implements Comparator<Annotation> {

        @Override
        public int compare(Annotation lhs, Annotation rhs) {
            long lhsStart = lhs.getStartNode().getOffset();
            long rhsStart = rhs.getStartNode().getOffset();
            int res = 0; // equal as default

            if (lhsStart < rhsStart)
                res = -1;
            else if (lhsStart > rhsStart)
                res = 1;
            else { // lhsStart == rhsStart
                long lhsEnd = lhs.getEndNode().getOffset();
                long rhsEnd = rhs.getEndNode().getOffset();
                if (lhsEnd < rhsEnd)
                    res = -1;
                else if (lhsEnd > rhsEnd)
                    res = 1;
            }
            return res;
        }

    }
}
