// Stand-in for the hosting platform's class kd.bos.orm.query.QFilter,
// written for this project (not the platform's code).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A query condition: {@code property cp value}, joined with further conditions by and/or.
 *
 * <p>Compare operators: {@code = != <> > >= < <= like in}. Numbers compare by value, dates by time,
 * anything else by its text; a DynamicObject value compares by its "id". A like pattern uses
 * {@code %} and {@code _}.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<QFilter>();
    private final List<QFilter> ors = new ArrayList<QFilter>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /**
     * Parses an expression such as {@code "a=? and b like ?"}. Terms are joined by {@code and} /
     * {@code or} (and binds tighter); a value is {@code ?} (taken from params in order), a quoted
     * string or a number.
     */
    public static QFilter of(String expression, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        int[] next = {0};
        QFilter result = null;
        for (String orPart : splitWord(expression, "or")) {
            QFilter group = null;
            for (String term : splitWord(orPart, "and")) {
                QFilter f = parseTerm(term.trim(), args, next);
                if (group == null) {
                    group = f;
                } else {
                    group.and(f);
                }
            }
            if (result == null) {
                result = group;
            } else {
                result.or(group);
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("Empty filter expression");
        }
        return result;
    }

    /**
     * {@code property like value}. A value without {@code %} matches anywhere in the text
     * (it becomes {@code %value%}).
     */
    public static QFilter like(String property, String value) {
        String pattern = value != null && value.indexOf('%') < 0 ? "%" + value + "%" : value;
        return new QFilter(property, "like", pattern);
    }

    /** Adds a condition that must also hold; returns this filter. */
    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    /** Adds an alternative condition; returns this filter. */
    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the row satisfies this condition, all and-ed ones, or any or-ed one. */
    public boolean matches(DynamicObject row) {
        // Rows are tested here in memory through compare and likeRegex. On the platform, a QFilter
        // is turned into a database query, so the database, not this method, decides there how
        // values are converted, ordered and matched.
        boolean own = test(row.get(property));
        if (own) {
            for (QFilter f : ands) {
                if (!f.matches(row)) {
                    own = false;
                    break;
                }
            }
        }
        if (own) {
            return true;
        }
        for (QFilter f : ors) {
            if (f.matches(row)) {
                return true;
            }
        }
        return false;
    }

    /** True when every filter in the array matches (a null or empty array matches all rows). */
    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.matches(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean test(Object actual) {
        if ("=".equals(cp)) {
            return compare(actual, value) == 0;
        } else if ("!=".equals(cp) || "<>".equals(cp)) {
            return compare(actual, value) != 0;
        } else if (">".equals(cp)) {
            return actual != null && compare(actual, value) > 0;
        } else if (">=".equals(cp)) {
            return actual != null && compare(actual, value) >= 0;
        } else if ("<".equals(cp)) {
            return actual != null && compare(actual, value) < 0;
        } else if ("<=".equals(cp)) {
            return actual != null && compare(actual, value) <= 0;
        } else if ("like".equals(cp)) {
            return actual != null && value != null && likeRegex(String.valueOf(value)).matcher(text(actual)).matches();
        } else if ("in".equals(cp)) {
            Collection<?> options = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object option : options) {
                if (compare(actual, option) == 0) {
                    return true;
                }
            }
            return false;
        }
        throw new IllegalArgumentException("Unsupported compare operator: " + cp);
    }

    /** Orders two values: nulls first, numbers by value, dates by time, the rest by text. */
    public static int compare(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return text(a).compareTo(text(b));
    }

    private static Object unwrap(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String text(Object v) {
        return String.valueOf(unwrap(v));
    }

    private static Pattern likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static final String[] OPERATORS = {">=", "<=", "!=", "<>", "=", ">", "<"};

    private static QFilter parseTerm(String term, Object[] args, int[] next) {
        String lower = term.toLowerCase(Locale.ROOT);
        for (String word : new String[] {" like ", " in "}) {
            int at = indexOutsideQuotes(lower, word);
            if (at > 0) {
                Object v = parseValue(term.substring(at + word.length()).trim(), args, next);
                return new QFilter(term.substring(0, at), word.trim(), v);
            }
        }
        for (String op : OPERATORS) {
            int at = indexOutsideQuotes(term, op);
            if (at > 0) {
                Object v = parseValue(term.substring(at + op.length()).trim(), args, next);
                return new QFilter(term.substring(0, at), op, v);
            }
        }
        throw new IllegalArgumentException("Cannot parse filter term: " + term);
    }

    private static Object parseValue(String text, Object[] args, int[] next) {
        if ("?".equals(text)) {
            if (next[0] >= args.length) {
                throw new IllegalArgumentException("Not enough parameters for filter");
            }
            return args[next[0]++];
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot parse filter value: " + text);
        }
    }

    /** Splits on a whole word (any case) that is outside quotes. */
    private static List<String> splitWord(String text, String word) {
        List<String> parts = new ArrayList<String>();
        String lower = text.toLowerCase(Locale.ROOT);
        String needle = " " + word + " ";
        int start = 0;
        int at;
        while ((at = indexOutsideQuotes(lower.substring(start), needle)) >= 0) {
            parts.add(text.substring(start, start + at));
            start += at + needle.length();
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static int indexOutsideQuotes(String text, String needle) {
        boolean quoted = false;
        for (int i = 0; i + needle.length() <= text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && text.startsWith(needle, i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilter f : ands) {
            sb.append(" and (").append(f).append(')');
        }
        for (QFilter f : ors) {
            sb.append(" or (").append(f).append(')');
        }
        return sb.toString();
    }
}
