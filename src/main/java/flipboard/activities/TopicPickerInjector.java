package flipboard.activities;

/**
 * Injects the dependencies of {@link TopicPickerActivity}.
 */
public interface TopicPickerInjector {
    /**
     * Fills the injected fields of the given activity.
     */
    void injectTopicPicker(TopicPickerActivity activity);
}
