/*
 * Immutable track selection parameters: the disabled track types and the overrides, copied from a
 * builder.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SelectionParameters {

    public final Set<Integer> disabledTypes;
    public final List<SelectionOverride> overrides;

    public SelectionParameters(SelectionParametersBuilder builder) {
        this.disabledTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTypes));
        this.overrides = Collections.unmodifiableList(new ArrayList<>(builder.overrides));
    }
}
