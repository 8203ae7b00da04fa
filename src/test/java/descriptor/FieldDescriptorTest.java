/*
 * Checks that FieldDescriptor keeps annotation properties by their type, that a builder stays
 * usable after build, and that equals and hashCode follow the name and properties.
 */
package descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.Test;

public class FieldDescriptorTest {
    /**
     * Runtime retention is needed for getAnnotation to find Tag on the fields below.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Tag {
        int value();
    }

    /**
     * These fields exist only to supply two Tag instances with different values.
     */
    @Tag(1)
    static int one;
    @Tag(2)
    static int two;

    @Test
    public void builtDescriptorsKeepTheirPropertiesAndCompareByThem() throws Exception {
        Tag tagOne = FieldDescriptorTest.class.getDeclaredField("one").getAnnotation(Tag.class);
        Tag tagTwo = FieldDescriptorTest.class.getDeclaredField("two").getAnnotation(Tag.class);
        FieldDescriptor.Builder builder = FieldDescriptor.builder("field").addProperty(tagOne);
        FieldDescriptor first = builder.build();
        // A second Tag replaces the first, in the builder only.
        FieldDescriptor second = builder.addProperty(tagTwo).build();
        assertSame(tagOne, first.getProperty(Tag.class));
        assertSame(tagTwo, second.getProperty(Tag.class));
        // A property type never added reads back as null.
        assertNull(first.getProperty(Deprecated.class));
        assertNotEquals(first, second);

        assertEquals(FieldDescriptor.of("field"), FieldDescriptor.builder("field").build());
        // Equal descriptors must also share a hash code.
        assertEquals(FieldDescriptor.of("field").hashCode(), FieldDescriptor.builder("field").build().hashCode());
    }
}
