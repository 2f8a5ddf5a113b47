/*
 * One shared immutable empty list, typed raw so it can be assigned to any element type.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyItems {
    private EmptyItems() {}

    public static final List INSTANCE = Collections.emptyList();
}
