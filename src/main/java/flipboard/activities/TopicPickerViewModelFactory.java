/*
 * Builds the view model directly with the given BranchRepository; each call returns a new
 * instance.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

/**
 * Creates the topic picker view model for the view model component.
 */
public final class TopicPickerViewModelFactory {
    public static TopicPickerActivity.TopicPickerViewModel create(BranchRepository branchRepository) {
        return new TopicPickerActivity.TopicPickerViewModel(branchRepository);
    }
}
