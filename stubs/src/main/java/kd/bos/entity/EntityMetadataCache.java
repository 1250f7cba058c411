// Stand-in for the form platform: the metadata cache, reading each entity's or form's schema file
// metadata/<name>.json from the classpath once.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * The platform loads metadata from its own store, not from classpath files.
     */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no schema for entity " + name);
            }
            String text = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            return new MainEntityType(name, JSON.parseObject(text, JSONObject.class, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
