/*
 * Maps extensions by an object's identity plus an int number, and hands out a shared registry.
 * getInstance returns emptyInstance while fullRegistryEnabled is false; otherwise it builds one
 * registry lazily through RegistryFactory, with double-checked locking on the class. findExtension
 * builds the identity key for the given result type and number.
 */
package app.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExtensionRegistry {
    public static final ExtensionRegistry emptyInstance;
    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * registry.
     */
    public static volatile ExtensionRegistry generatedInstance = null;
    public static boolean fullRegistryEnabled = true;
    private final Map<ObjectIntKey, GeneratedBase.Extension> extensions;

    static {
        // Built with an immutable empty map, so it can be shared freely as the disabled-mode
        // registry.
        emptyInstance = new ExtensionRegistry(true);
    }

    public ExtensionRegistry() {
        this.extensions = new HashMap<>();
    }

    public ExtensionRegistry(boolean empty) {
        // The flag's value is not read; either value gives an immutable empty map.
        this.extensions = Collections.<ObjectIntKey, GeneratedBase.Extension>emptyMap();
    }

    public static final class ObjectIntKey {
        private final Object object;
        private final int number;

        public ObjectIntKey(Object object, int number) {
            this.object = object;
            this.number = number;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ObjectIntKey)) {
                return false;
            }
            ObjectIntKey other = (ObjectIntKey) obj;
            // Compares object by reference, matching identityHashCode below, so two equal but
            // distinct objects make different keys.
            return object == other.object && number == other.number;
        }

        @Override
        public int hashCode() {
            // For example, identity hash 2 and number 3 give 2*65535+3 = 131073; larger products
            // wrap silently in int arithmetic.
            return System.identityHashCode(object) * 65535 + number;
        }
    }

    public static ExtensionRegistry getInstance() {
        if (!fullRegistryEnabled) {
            return emptyInstance;
        }
        ExtensionRegistry result = generatedInstance;
        if (result == null) {
            synchronized (ExtensionRegistry.class) {
                // Re-read under the lock so that only the first thread in creates the registry.
                result = generatedInstance;
                if (result == null) {
                    result = RegistryFactory.create();
                    generatedInstance = result;
                }
            }
        }
        return result;
    }

    public GeneratedBase.Extension findExtension(ParseResult resultType, int number) {
        // The looked-up entry is only checked; no extension is returned.
        ObjectChecks.check(extensions.get(new ObjectIntKey(resultType, number)));
        return null;
    }

}
