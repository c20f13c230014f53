/*
 * Parses the version string once into an int array and compares two versions by padding the
 * shorter array with zeros.
 */
package gartavio.library;

/**
 * A dotted version name such as "1.2.10", compared part by part as numbers. Missing parts count
 * as 0 and non-digit characters inside a part are ignored, so "1.2" equals "1.2.0".
 */
public class AppVersion implements Comparable<AppVersion> {

    private final int[] parts;

    public AppVersion(String version) {
        // A null version gives no parts, which compares equal to "0"; an empty string splits into
        // one part, which also becomes 0.
        String[] texts = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Digits are kept and joined, so "1b3" becomes 13 and "rc" becomes 0.
            String digits = texts[i].replaceAll("[^0-9]", "");
            try {
                parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                // A part too large for an int counts as the largest possible part.
                parts[i] = Integer.MAX_VALUE;
            }
        }
    }

    @Override
    public int compareTo(AppVersion other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
