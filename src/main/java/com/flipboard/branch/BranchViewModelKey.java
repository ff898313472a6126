/*
 * Supplies the branch view model's fully qualified class name as a string key, both statically and
 * through Dagger's Factory.
 */
package com.flipboard.branch;

import dagger.internal.Factory;

/**
 * Provides the map key of the branch view model.
 */
public final class BranchViewModelKey implements Factory<String> {
    public static String create() {
        return "com.flipboard.branch.BranchViewModel";
    }

    @Override
    public String get() {
        return create();
    }
}
