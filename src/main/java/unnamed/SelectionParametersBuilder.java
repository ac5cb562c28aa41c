/*
 * Editable copy of SelectionParameters (empty when built from null).
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Copies the disabled types and overrides of the given parameters into its own mutable
 * collections, so edits never reach them; addOverride appends to the list, which keeps duplicates
 * in order, and SelectionParameters copies both again when built.
 */
public final class SelectionParametersBuilder {

    public final Set<Integer> disabledTypes = new HashSet<>();
    public final List<SelectionOverride> overrides = new ArrayList<>();

    public SelectionParametersBuilder(SelectionParameters parameters) {
        if (parameters != null) {
            disabledTypes.addAll(parameters.disabledTypes);
            overrides.addAll(parameters.overrides);
        }
    }

    public void addOverride(SelectionOverride override) {
        overrides.add(override);
    }
}
