/*
 * BranchBaseActivity casts its component to this type to inject the launch activity.
 */
package com.flipboard.branch;

/**
 * Injects the dependencies of {@link BranchLaunchActivity}.
 */
public interface BranchLaunchInjector {
    void injectBranchLaunch(BranchLaunchActivity instance);
}
