/*
 * Builds the view model directly with the given BranchRepository; each call returns a new
 * instance.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

/**
 * Creates the account login view model for the view model component.
 */
public final class AccountLoginViewModelFactory {
    public static AccountLoginActivity.AccountLoginViewModel create(BranchRepository branchRepository) {
        return new AccountLoginActivity.AccountLoginViewModel(branchRepository);
    }
}
