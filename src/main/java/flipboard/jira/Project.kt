/*
 * Lists the tracker projects and issue types that the report form can pick, each with the ids sent
 * when an issue is filed.
 */
package flipboard.jira

/**
 * The tracker project an issue is filed in (the "area" of the report form), with its id and the
 * component new issues get. Only the project with id "13570" takes feature requests.
 */
enum class Project(val displayName: String, val projectId: String, val componentId: String?) {
    /**
     * A null componentId means this project carries no component id.
     */
    CLIENT("Android app", "13570", null),
}

/** The tracker issue types the report form offers, with their ids. */
enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("New Feature", "2"),
    TASK("Task", "3"),
}
