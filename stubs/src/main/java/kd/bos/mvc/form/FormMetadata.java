// Stand-in for the host platform's form and operation metadata: read from the app's plain metadata file.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads {@code tccit-metadata.properties} from the class path. Its keys:
 * {@code <form>.plugins} (plug-in classes, in running order), {@code <form>.entity} (the entity a card edits, when
 * not the form id), {@code <form>.app} (the app the form belongs to), {@code <form>.list} / {@code .tree} / {@code .treefield} / {@code .columns} / {@code .filters}
 * / {@code .schemefilters} (a list form: the entity it lists, its tree entity and the listed field the tree groups
 * by, its columns and filter fields), {@code <form>.basedata.<field>} (the entity a base data field refers to),
 * {@code <form>.comboitems.<field>} (the items of a combo field, as value:caption), {@code <form>.entryof.<field>} (the entry whose rows hold a field; empty for a header field) and {@code <form>.parent.<entry>} (the entry whose
 * current row holds the rows of a sub-entry),
 * {@code <entity>.op.<key>} (the op plug-ins of an operation) and {@code <entity>.optype.<key>} (the kind of an
 * operation whose key does not name it).
 */
public final class FormMetadata {

    private static final Properties PROPS = load();

    private FormMetadata() {
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("tccit-metadata.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read tccit-metadata.properties", e);
        }
        return props;
    }

    public static String get(String id, String key) {
        String value = PROPS.getProperty(id + "." + key);
        return value == null ? null : value.trim();
    }

    /** The comma-separated values of a key, empty when it is not set. */
    public static List<String> list(String id, String key) {
        List<String> values = new ArrayList<>();
        String value = get(id, key);
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    values.add(part.trim());
                }
            }
        }
        return values;
    }

    /** New instances of the classes listed under a key. */
    public static <T> List<T> instances(String id, String key, Class<T> type) {
        List<T> objects = new ArrayList<>();
        for (String className : list(id, key)) {
            try {
                objects.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + className + " for " + id + "." + key, e);
            }
        }
        return objects;
    }
}
