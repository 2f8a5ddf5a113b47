/*
 * Makes a single pass over the items. count tracks the items appended, and the truncation marker
 * ends the loop early.
 */
package unnamed;

public final class Lists {
    private Lists() {}

    /**
     * prefix + items joined by separator + postfix. After limit items the rest is replaced by
     * truncated ("..." when null). A null prefix or postfix adds nothing.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, CharSequence truncated, int limit) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        int count = 0;
        for (Object item : items) {
            if (count > 0) sb.append(separator);
            // With items a, b, c, separator "," and limit 2, the third pass appends "," and then
            // the marker, giving "a,b,...". Limit 0 gives just "..." for any non-empty input, a
            // negative limit never truncates, and empty items give only prefix and postfix.
            if (limit >= 0 && count >= limit) {
                sb.append(truncated == null ? "..." : truncated);
                break;
            }
            sb.append(item);
            count++;
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }
}
