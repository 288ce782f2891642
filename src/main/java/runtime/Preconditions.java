/*
 * Equality that accepts null: two nulls are equal, and one null alone is not.
 */
package runtime;

import java.util.Objects;

public final class Preconditions {
    private Preconditions() {}

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
