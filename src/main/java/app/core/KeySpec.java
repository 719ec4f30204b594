/*
 * Holds a parsed key spec: a name, dot-separated tags, a trailing argument string and a
 * caller-supplied position.
 */
package app.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.google.common.base.Preconditions;

/** Represents a key specification. */
public final class KeySpec {
    // Position of the key spec.
    public final int position;
    // The name part of the key spec.
    public final String name;
    // The arguments part of the key spec.
    public final String arguments;
    /**
     * Tags that follow the name after dots; parse stores them in a HashSet, so order is lost and
     * duplicates collapse.
     */
    public final Set tags;

    public KeySpec(String name, int position, String arg, Set tags) {
        this.position = position;
        this.name = name;
        this.arguments = arg;
        this.tags = tags;
    }

    public static KeySpec empty() {
        return new KeySpec("", 0, "", Collections.emptySet());
    }

    /**
     * Example: " foo.a.b  x y " at offset 5 gives name "foo", tags {a, b}, arguments "x y" and
     * position 5; blank input fails checkArgument with IllegalArgumentException.
     */
    public static KeySpec parse(String keySpec, int offset) {
        keySpec = keySpec.trim();
        Preconditions.checkArgument(!keySpec.isEmpty());
        int first_space = keySpec.indexOf(" ");
        String arg;
        if (first_space == -1) {
            arg = "";
        } else {
            arg = keySpec.substring(first_space).trim();
            keySpec = keySpec.substring(0, first_space);
        }

        // Limit -1 keeps trailing empty pieces, so "foo." yields the tag "".
        String[] name_tags = keySpec.split("\\.", -1);
        String name = name_tags[0];
        Set tags = new HashSet<>();
        for (int i = 1; i < name_tags.length; ++i) {
            tags.add(name_tags[i]);
        }
        return new KeySpec(name, offset, arg, tags);
    }
}
