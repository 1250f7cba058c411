// Stand-in for the form platform: a query condition, evaluated in memory on each stored record.
// "ref.field" paths read through references; a base-data field compares by its pk.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String compare, Object value) {
        return or(new QFilter(property, compare, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject object) {
        boolean result = matches(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(DynamicObject object) {
        Object left = object.get(property);
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        switch (compare) {
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            case "=":
                return equal(left, value);
            case "!=":
            case "<>":
                return !equal(left, value);
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            case "like":
                return left != null && Pattern.compile(Pattern.quote(value.toString()).replace("%", "\\E.*\\Q")
                        .replace("_", "\\E.\\Q"), Pattern.DOTALL).matcher(left.toString()).matches();
            default:
                return left != null && value != null && checkOrder(compareTo(left, value));
        }
    }

    private boolean checkOrder(int order) {
        switch (compare) {
            case ">":
                return order > 0;
            case "<":
                return order < 0;
            case ">=":
                return order >= 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("unknown compare " + compare);
        }
    }

    private boolean in(Object left) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object one : values) {
            if (equal(left, one)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left instanceof Number || left instanceof Date) {
            try {
                return compareTo(left, right) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (left instanceof Boolean) {
            return left.equals("true".equalsIgnoreCase(right.toString()) || "1".equals(right.toString()));
        }
        return left.toString().equals(right.toString());
    }

    private static int compareTo(Object left, Object right) {
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString().trim()));
        }
        return left.toString().compareTo(right.toString());
    }

    @Override
    public String toString() {
        return property + " " + compare + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
