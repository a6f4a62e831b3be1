// Stand-in for the host platform: a query condition, and its test against one record.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property paths of this condition and of those joined to it. */
    public List<String> getProperties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        ands.forEach(f -> paths.addAll(f.getProperties()));
        return paths;
    }

    /** Whether a record, given as path → value, passes this condition and all joined to it. */
    public boolean test(Function<String, Object> record) {
        Object actual = record.apply(property);
        boolean pass;
        switch (cp) {
            case "=":
                pass = same(actual, value);
                break;
            case "!=":
                pass = !same(actual, value);
                break;
            case "in":
                pass = values().stream().anyMatch(v -> same(actual, v));
                break;
            case "not in":
                pass = values().stream().noneMatch(v -> same(actual, v));
                break;
            // Operators other than these four, such as the platform's like, fall through to
            // compare and throw there.
            default:
                pass = compare(actual);
        }
        return pass && ands.stream().allMatch(f -> f.test(record));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
    }

    private boolean compare(Object actual) {
        BigDecimal left = number(actual, value);
        BigDecimal right = number(value, value);
        if (left == null || right == null) {
            return false;
        }
        int c = left.compareTo(right);
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static boolean same(Object actual, Object expected) {
        BigDecimal left = number(actual, expected);
        BigDecimal right = number(expected, expected);
        if (left != null && right != null) {
            return left.compareTo(right) == 0;
        }
        Object plain = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        return plain != null && expected != null && Objects.equals(plain.toString(), expected.toString());
    }

    /** A path ending on an object gives its pk; an unset number counts as 0 against a number. */
    private static BigDecimal number(Object v, Object against) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null && against instanceof Number) {
            return BigDecimal.ZERO;
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : null;
    }
}
