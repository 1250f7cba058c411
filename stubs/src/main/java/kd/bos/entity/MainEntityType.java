// Stand-in for the form platform: an entity, entry or form type read from its schema file
// metadata/<name>.json on the classpath (fields with their types, entries, and for a form its
// plug-in classes and control keys).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> controls = new ArrayList<>();

    MainEntityType(String name, JSONObject schema) {
        this.name = name;
        fields.put("id", new FieldProp("id", "long", null));
        JSONObject fieldSchema = schema.getJSONObject("fields");
        for (Map.Entry<String, Object> field : fieldSchema.entrySet()) {
            Object type = field.getValue();
            // Entries become plain FieldProps of type entry here, unlike the platform's EntryProp
            // with an EntryType.
            fields.put(field.getKey(), type instanceof JSONObject
                    ? new FieldProp(field.getKey(), null, new MainEntityType(field.getKey(), entrySchema((JSONObject) type)))
                    : new FieldProp(field.getKey(), (String) type, null));
        }
        if (schema.containsKey("plugins")) {
            plugins.addAll(schema.getJSONArray("plugins").toJavaList(String.class));
        }
        if (schema.containsKey("controls")) {
            controls.addAll(schema.getJSONArray("controls").toJavaList(String.class));
        }
    }

    private static JSONObject entrySchema(JSONObject entryFields) {
        JSONObject schema = new JSONObject(true);
        schema.put("fields", entryFields);
        return schema;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.addAll(fields.values());
        return properties;
    }

    @Override
    public FieldProp getProperty(String name) {
        return fields.get(name);
    }

    /** The entry that holds the field, or null when the field is a header field or unknown. */
    public FieldProp findEntryOf(String field) {
        for (FieldProp prop : fields.values()) {
            if (prop.getItemType() != null && prop.getItemType().getProperty(field) != null) {
                return prop;
            }
        }
        return null;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getControls() {
        return controls;
    }
}
