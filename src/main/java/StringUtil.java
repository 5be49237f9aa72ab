public final class StringUtil {
    public static void replace(StringBuffer buffer, String placeholder, int value) {
        replaceAll(buffer, placeholder, Integer.toString(value));
    }

    /**
     * Replaces all occurrences of <code>target</code> in <code>buffer</code>
     * with <code>replacement</code>. Each match is found via sequential
     * scanning and then replaced in-place.
     *
     * @param buffer   the StringBuffer to modify
     * @param target   the substring to search for
     * @param replacement the replacement string
     */
    public static void replaceAll(StringBuffer buffer, String target, String replacement) {
        // Scanning resumes after each inserted replacement, so a replacement holding the target is
        // not searched again.
        int from = 0;
        while (true) {
            int length = target.length();
            // last is the number of possible start positions. A buffer of 10 and a target of 3
            // give starts 0 to 7, so last is 8.
            int last = buffer.length() - length + 1;
            int start = from;
            int k;
            int found;
            search:
            while (true) {
                if (start >= last) {
                    found = -1;
                    break;
                }
                k = 0;
                do {
                    if (buffer.charAt(start + k) != target.charAt(k)) {
                        start++;
                        continue search;
                    }
                } while (++k != length);
                found = start;
                break;
            }
            if (found < 0) {
                return;
            }
            buffer.delete(found, found + target.length());
            buffer.insert(found, replacement);
            from = found + replacement.length();
        }
    }

    /**
     * Splits a string by a multi-character separator substring.
     *
     * @param s  the string to split
     * @param separator the separator (may be multi-character)
     * @return array of substrings (never null)
     */
    public static String[] split(String s, String separator) {
        // Matches do not overlap, because each search resumes after the previous separator. The
        // result has separators + 1 parts, so "a,,b" split on "," gives "a", "" and "b".
        int count = 1;
        int from = 0;
        int sepLength = separator.length();
        int index;
        while ((index = s.indexOf(separator, from)) >= 0) {
            from = index + sepLength;
            count++;
        }
        String[] parts = new String[count];
        int partIndex = 0;
        int pos;
        int next;
        // The second pass repeats the first pass's search, so it fills exactly count entries, with
        // the tail written last.
        for (pos = 0; (next = s.indexOf(separator, pos)) >= 0; pos = next + sepLength) {
            parts[partIndex++] = s.substring(pos, next);
        }
        parts[partIndex] = s.substring(pos);
        return parts;
    }

    /**
     * Tests whether a character belongs to a Chinese/CJK Unicode block
     * (CJK Unified Ideographs U+4E00-U+9FCF or CJK Compatibility Ideographs U+F900-U+FAFF).
     *
     * @param c the character to test
     * @return {@code true} if the character is a CJK ideograph
     */
    public static boolean isCjkChar(char c) {
        if (c >= 0x4E00 && c <= 0x9FCF || c >= 0xF900 && c <= 0xFAFF) {
            return true;
        }
        return false;
    }
}
