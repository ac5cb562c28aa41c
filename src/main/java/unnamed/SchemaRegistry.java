/*
 * Keeps, for each message type, the FieldSpecs registered for it in registration order: fieldFor
 * pairs a type with a spec, register records the pair.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SchemaRegistry {

    public static final Map<Class<?>, List<FieldSpec>> SPECS = new ConcurrentHashMap<>();

    private SchemaRegistry() {
    }

    public static Map.Entry<Class<?>, FieldSpec> fieldFor(Class<?> type, FieldSpec spec) {
        return new AbstractMap.SimpleImmutableEntry<>(type, spec);
    }

    public static void register(Map.Entry<Class<?>, FieldSpec> field) {
        SPECS.computeIfAbsent(field.getKey(), type -> new CopyOnWriteArrayList<>()).add(field.getValue());
    }
}
