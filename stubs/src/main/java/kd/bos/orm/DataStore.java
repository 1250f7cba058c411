// Stand-in for the form platform: the database, one table of records per entity, in memory.
// Records are stored and handed out as copies, so a change counts only once it is saved.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized DynamicObject save(DynamicObject object) {
        assignIds(object);
        table(object.getDataEntityType().getName()).put(object.getLong("id"), object.copy());
        return object;
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", NEXT_ID.incrementAndGet());
        } else if (object.getLong("id") > NEXT_ID.get()) {
            NEXT_ID.set(object.getLong("id"));
        }
        for (IDataEntityProperty prop : object.getDataEntityType().getProperties()) {
            if (((FieldProp) prop).getItemType() != null) {
                object.getDynamicObjectCollection(prop.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        DynamicObject stored = table(entity).get(Long.valueOf(pk.toString().trim()));
        return stored == null ? null : fresh(stored);
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject object = fresh(stored);
            if (QFilter.testAll(filters, object)) {
                found.add(object);
            }
        }
        return found;
    }

    /** A copy of a stored record whose references point at the records stored now. */
    private static DynamicObject fresh(DynamicObject stored) {
        DynamicObject object = stored.copy();
        refreshRefs(object);
        return object;
    }

    private static void refreshRefs(DynamicObject object) {
        for (IDataEntityProperty prop : object.getDataEntityType().getProperties()) {
            Object value = object.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::refreshRefs);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject now = table(ref.getDataEntityType().getName()).get(ref.getLong("id"));
                if (now != null) {
                    object.set(prop.getName(), now);
                }
            }
        }
    }

    /**
     * Loads a data file: {"entity": [{"field": value, "entry": [{...}]}, ...], ...}. A base-data
     * field takes the pk of a record loaded before it.
     */
    public static void load(JSONObject data) {
        for (Map.Entry<String, Object> table : data.entrySet()) {
            for (Object record : (JSONArray) table.getValue()) {
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(table.getKey()));
                fill(object, (JSONObject) record);
                save(object);
            }
        }
    }

    private static void fill(DynamicObject object, JSONObject record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                object.set(field.getKey(), field.getValue());
            }
        }
    }
}
