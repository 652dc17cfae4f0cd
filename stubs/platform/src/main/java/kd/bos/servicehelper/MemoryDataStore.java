// Part of this project's stand-in for the hosting platform (kd.bos.*): the in-memory store that
// stands for the platform's database behind the *ServiceHelper stand-ins. Not the platform's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * One static store per JVM: entity name to rows keyed by their "id".
 *
 * <p>Rows are copied on the way in and out, so a caller's object changes the store only when it is
 * saved. A property holding a DynamicObjectCollection is an entry: a query sees one row per entry
 * row, holding the header's properties, the entry row's properties (by bare name, or as
 * {@code entry.name}); only the first non-empty entry of a row is expanded.
 */
public final class MemoryDataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES =
            new HashMap<String, Map<Object, DynamicObject>>();
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    private MemoryDataStore() {
    }

    /** Drops every row of every entity. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static DynamicObject newObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /**
     * Gives each object without an id (null, 0 or blank) a new long id, then inserts it, or, when a
     * row with that id exists, writes the object's properties over that row's.
     *
     * @param entityName the entity to save into; null means each object's own entity
     */
    public static synchronized DynamicObject[] save(String entityName, DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = entityName != null ? entityName : obj.getDataEntityType().getName();
            Map<Object, DynamicObject> table = table(entity);
            if (isEmptyId(obj.get("id"))) {
                long id = NEXT_ID.incrementAndGet();
                while (table.containsKey(id)) {
                    id = NEXT_ID.incrementAndGet();
                }
                obj.set("id", id);
            }
            Object key = key(obj.get("id"));
            DynamicObject existing = table.get(key);
            if (existing == null) {
                table.put(key, (DynamicObject) copy(obj));
            } else {
                for (String name : obj.getPropertyNames()) {
                    existing.set(name, copy(obj.get(name)));
                }
            }
        }
        return objects;
    }

    /** Rows (one per entry row) matching all filters, holding only the selected properties. */
    public static synchronized DynamicObjectCollection query(String entityName, String selectFields,
            QFilter[] filters, String orderBy) {
        List<DynamicObject> views = new ArrayList<DynamicObject>();
        for (DynamicObject row : table(entityName).values()) {
            for (DynamicObject view : views(row)) {
                if (QFilter.matchesAll(filters, view)) {
                    views.add(view);
                }
            }
        }
        sort(views, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject view : views) {
            result.add(project(view, selectFields, false));
        }
        return result;
    }

    /** Stored rows matching all filters (in any entry row), with "id" and the selected properties. */
    public static synchronized DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<DynamicObject>();
        for (DynamicObject row : table(entityName).values()) {
            if (anyViewMatches(row, filters)) {
                rows.add(project(row, selectFields, true));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Removes the rows matching all filters (in any entry row); returns how many were removed. */
    public static synchronized int delete(String entityName, QFilter[] filters) {
        int removed = 0;
        Iterator<DynamicObject> it = table(entityName).values().iterator();
        while (it.hasNext()) {
            if (anyViewMatches(it.next(), filters)) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        Map<Object, DynamicObject> table = TABLES.get(entityName);
        if (table == null) {
            table = new LinkedHashMap<Object, DynamicObject>();
            TABLES.put(entityName, table);
        }
        return table;
    }

    private static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id.toString().trim().isEmpty();
    }

    /** Numbers and numeric strings key as Long, so 7, 7L and "7" are the same row. */
    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static boolean anyViewMatches(DynamicObject row, QFilter[] filters) {
        for (DynamicObject view : views(row)) {
            if (QFilter.matchesAll(filters, view)) {
                return true;
            }
        }
        return false;
    }

    private static List<DynamicObject> views(DynamicObject row) {
        for (String name : row.getPropertyNames()) {
            Object value = row.get(name);
            if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
                List<DynamicObject> views = new ArrayList<DynamicObject>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    DynamicObject view = new DynamicObject(row.getDataEntityType());
                    for (String header : row.getPropertyNames()) {
                        view.set(header, row.get(header));
                    }
                    view.set(name, entry);
                    for (String field : entry.getPropertyNames()) {
                        if (!row.getPropertyNames().contains(field)) {
                            view.set(field, entry.get(field));
                        }
                    }
                    views.add(view);
                }
                return views;
            }
        }
        return Collections.singletonList(row);
    }

    /** A new object holding copies of the selected properties (all when none are named). */
    private static DynamicObject project(DynamicObject source, String selectFields, boolean withId) {
        DynamicObject result = new DynamicObject(source.getDataEntityType());
        List<String> names = new ArrayList<String>();
        if (withId && source.getPropertyNames().contains("id")) {
            names.add("id");
        }
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            names.addAll(source.getPropertyNames());
        } else {
            for (String name : selectFields.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        for (String name : names) {
            result.set(name, copy(source.get(name)));
        }
        return result;
    }

    /** Sorts by "a asc, b desc" (asc when no direction is given). */
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String field = words[0];
            final boolean desc = words.length > 1 && "desc".equals(words[1].toLowerCase(Locale.ROOT));
            Comparator<DynamicObject> next = new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject a, DynamicObject b) {
                    int c = QFilter.compare(a.get(field), b.get(field));
                    return desc ? -c : c;
                }
            };
            order = order == null ? next : order.thenComparing(next);
        }
        Collections.sort(rows, order);
    }

    private static Object copy(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject source = (DynamicObject) value;
            DynamicObject target = new DynamicObject(source.getDataEntityType());
            for (String name : source.getPropertyNames()) {
                target.set(name, copy(source.get(name)));
            }
            return target;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection target = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                target.add((DynamicObject) copy(row));
            }
            return target;
        }
        return value;
    }
}
