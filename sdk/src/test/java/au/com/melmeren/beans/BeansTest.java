/*
 * Exercises the beans helpers on a small linked Node type. DeepEquals must walk a three-node cycle
 * and still find a difference two links deep. PropertyInfo.collectProperties must find only the
 * one getter/setter pair and read and write through it.
 */
package au.com.melmeren.beans;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BeansTest {

    public static class Node {
        private String name;
        private Node next;
        private List<String> tags;

        Node(String name, String... tags) {
            this.name = name;
            this.tags = Arrays.asList(tags);
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Node getNext() { return next; }
        public List<String> getTags() { return tags; }
        // neither a property nor skipped for a null alias
        @Alias(aliases = "old") public void setDefaults() { }

        @Override
        public boolean equals(Object o) {
            return DeepEquals.deepEquals(this, o);
        }

        @Override
        public int hashCode() {
            // Hashing only the name keeps hashCode finite on the cyclic ring and stays consistent
            // with equals, since deep-equal nodes share a name.
            return name.hashCode();
        }
    }

    // a -> b -> c -> a
    private static Node ring(String lastTag) {
        // Node a has no tags; only c's tag list changes between rings built with different last
        // tags.
        Node a = new Node("a"), b = new Node("b", "x"), c = new Node("c", "x", lastTag);
        a.next = b;
        b.next = c;
        c.next = a;
        return a;
    }

    @Test
    public void deepEqualsFollowsCyclesAndFindsDeepDifferences() {
        assertTrue(DeepEquals.deepEquals(ring("y"), ring("y")));
        // These rings differ only in the second tag of a.next.next, y against z.
        assertFalse(DeepEquals.deepEquals(ring("y"), ring("z")));
    }

    @Test
    public void propertyInfoReadsAndWritesThroughAccessors() {
        Set<PropertyInfo<Node, ?>> properties = PropertyInfo.collectProperties(Node.class, AccessMode.ALL_MODES, Object.class, null);
        // The fields next and tags have getters only, and setDefaults has no getter, so the test
        // expects name as the sole property.
        assertEquals(1, properties.size());
        @SuppressWarnings("unchecked")
        PropertyInfo<Node, String> name = (PropertyInfo<Node, String>) properties.iterator().next();
        assertEquals("name", name.getName());
        Node node = new Node("a");
        name.write(node, "renamed");
        assertEquals("renamed", name.read(node));
    }
}
