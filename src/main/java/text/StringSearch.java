package text;

/** Substring search in strings. */
public final class StringSearch {

    private StringSearch() {
    }

    public static boolean contains(String str, String part) {
        return indexOf(0, str, part, false) != -1;
    }

    /** Index of the first occurrence of part in str at or after startIndex, or -1. */
    public static int indexOf(int startIndex, String str, String part, boolean ignoreCase) {
        for (int i = Math.max(startIndex, 0); i + part.length() <= str.length(); i++) {
            if (str.regionMatches(ignoreCase, i, part, 0, part.length())) {
                return i;
            }
        }
        return -1;
    }
}
