/*
 * Runs a regex over input text and returns one capture group of the first match, or of every
 * match, each passed through LinkPreviewLoader.normalizeText.
 */
package app.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * The pattern is compiled on each call. With no match, normalizeText receives "". A group
     * index beyond the pattern's groups throws IndexOutOfBoundsException.
     */
    public static String extractGroup(String input, String regex, int group) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return LinkPreviewLoader.normalizeText(matcher.find() ? matcher.group(group) : "");
    }

    public static List<String> extractAllGroups(String input, String regex, int group) {
        List<String> allMatches = new ArrayList<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        // Matches are collected in input order; an input with no match yields an empty list.
        while (matcher.find()) {
            allMatches.add(LinkPreviewLoader.normalizeText(matcher.group(group)));
        }
        return allMatches;
    }
}
