/*
 * Percent-encodes characters listed in a small lookup table inside URL strings, and reports
 * whether a string contains any of them. Either method fills the table on first use.
 */
package it.codegen.mobile.dialogtraveller.util;

import java.util.ArrayList;
import java.util.List;

public class CharacterValidator {

    private static List<usChar> characterMap = new ArrayList<CharacterValidator.usChar>();

    private static void init() {
        characterMap.add(new usChar("é", "%C3%A9"));

    }

    /**
     * Returns the input unchanged when no table character occurs; e.g. with the single é entry,
     * "café" becomes "caf%C3%A9".
     */
    public static String checkCorrectedURL(String url) {
        if (characterMap.isEmpty()) {
            init();
        }
        String correctedUrl = url;

        for (int i = 0; i < characterMap.size(); i++) {
            if (url.contains(characterMap.get(i).original)) {
                correctedUrl = url.replaceAll(
                        characterMap.get(i).original,
                        characterMap.get(i).replacement);

            }
        }
        return correctedUrl;
    }

    public static boolean containsUnsupportedCharacters(String urlString) {
        if (characterMap.isEmpty()) {
            init();
        }
        boolean state = false;
        for (int i = 0; i < characterMap.size(); i++) {
            if (urlString.contains(characterMap.get(i).original)) {
                state = true;
                break;
            }
        }
        return state;

    }

    /**
     * Pairs a raw character with its percent-encoded UTF-8 form.
     */
    static class usChar {
        String original;
        String replacement;

        public usChar(String ori, String rep) {
            original = ori;
            replacement = rep;
        }
    }
}
