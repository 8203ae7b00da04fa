/*
 * Immutable description of a named field plus annotation properties keyed by annotation type.
 * of(name) gives a descriptor with no properties. builder(name) returns a Builder whose
 * addProperty calls collect annotations that build then freezes. equals and hashCode cover both
 * the name and the property map, so two descriptors with the same name but different annotations
 * are unequal.
 */
package descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes field info like name and set of properties.
 */
public final class FieldDescriptor {

    /**
     * An intermediate builder for {@link FieldDescriptor}.
     */
    public static final class Builder {
        private final String name;
        /**
         * Stays null until the first addProperty call, and build treats null as no properties.
         * Adding a second annotation of the same type replaces the first, because both share one
         * key.
         */
        private Map properties = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // Copies the map before wrapping it, so further addProperty calls on this builder do
            // not change descriptors already built.
            return new FieldDescriptor(
                    name, properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(properties)));
        }

        public Builder addProperty(Annotation annotation) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            properties.put(annotation.annotationType(), annotation);

            return this;
        }
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    private final String name;

    private final Map properties;

    private FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no annotation of that type was added; callers cast the result to the
     * concrete annotation type.
     */
    public Annotation getProperty(Class annotationType) {
        return (Annotation) properties.get(annotationType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor that = (FieldDescriptor) o;
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return "FieldDescriptor{"
                + "name="
                + name
                + ", properties="
                + properties.values()
                + "}";
    }
}
