// Stand-in for the host platform's entity metadata cache: one type per entity number.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * The plain schemas: the app's own entities (tccit-schema.properties) and other modules' (bdtaxr-schema.properties).
     * A line {@code <entity> = field, field:basedata, entry:entry} declares the entity's properties, and
     * {@code <entity>.<entry> = field, ...} those of the entry's rows. An entity with no line has no declared schema.
     */
    private static final Properties SCHEMA = load("tccit-schema.properties", "bdtaxr-schema.properties");

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, number -> {
            MainEntityType type = new MainEntityType(number);
            declare(type, number);
            return type;
        });
    }

    private static void declare(DynamicObjectType type, String schemaKey) {
        String fields = SCHEMA.getProperty(schemaKey);
        if (fields == null) {
            return;
        }
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split(":");
            String name = parts[0].trim();
            String kind = parts.length > 1 ? parts[1].trim() : "";
            if (name.isEmpty()) {
                continue;
            }
            if ("entry".equals(kind)) {
                DynamicObjectType rowType = type.getEntryType(name);
                declare(rowType, schemaKey + "." + name);
                type.getProperties().add(new DynamicCollectionProperty(name, rowType));
            } else if ("basedata".equals(kind)) {
                type.getProperties().add(new BasedataProp(name));
            } else {
                type.getProperties().add(() -> name);
            }
        }
    }

    private static Properties load(String... resources) {
        Properties props = new Properties();
        for (String resource : resources) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + resource, e);
            }
        }
        return props;
    }
}
