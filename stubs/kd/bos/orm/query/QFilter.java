/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A condition on a property path ("=", "!=" or "in"), joined left to right with and / or. A path
 * runs through references and entry rows; a reference compares by its primary key, and values
 * compare as text, so 101 matches "101".
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject obj) {
        boolean result = matches(obj);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(obj) : result || nests.get(i).test(obj);
        }
        return result;
    }

    private boolean matches(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        for (Object v : found) {
            String key = key(v);
            switch (cp) {
                case "=":
                    if (key.equals(key(value))) {
                        return true;
                    }
                    break;
                case "!=":
                    if (!key.equals(key(value))) {
                        return true;
                    }
                    break;
                case "in":
                    Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                    for (Object item : values) {
                        if (key.equals(key(item))) {
                            return true;
                        }
                    }
                    break;
                // Other operators such as ">" or "like" throw here, whereas the platform's QFilter
                // accepts them.
                default:
                    throw new IllegalArgumentException("unsupported compare: " + cp);
            }
        }
        return false;
    }

    private static void collect(Object node, String path, List<Object> found) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, found);
            }
        } else if (path == null) {
            found.add(node);
        } else if (node instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) node;
            if (obj.getValues().containsKey(path)) {
                found.add(obj.get(path));
                return;
            }
            int dot = path.indexOf('.');
            collect(obj.get(dot > 0 ? path.substring(0, dot) : path), dot > 0 ? path.substring(dot + 1) : null, found);
        }
    }

    private static String key(Object v) {
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return String.valueOf(v);
    }
}
