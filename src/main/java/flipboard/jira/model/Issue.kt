/*
 * Gson models for the tracker's issue API: the issue sent when filing, the reply carrying its key,
 * the users offered as reporter, and the section snapshot attached to a report. Related records
 * are referenced by id through Field, and IssueFields nests under the fields key of Issue.
 */
package flipboard.jira.model

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection

/** An issue of the tracker: what ReportIssueActivity files and the internal tools read back. */
class Issue(val fields: IssueFields)

/** A reference by id (project, component, issue type, reporter). */
class Field(val id: String)

/**
 * Every field defaults to null, and Gson leaves null fields out of the JSON by default, so a
 * request carries only the fields that were set.
 */
class IssueFields(
    val project: Field? = null,
    val components: List<Field>? = null,
    val labels: List<String>? = null,
    @SerializedName("issuetype")
    val issueType: Field? = null,
    val reporter: Field? = null,
    val summary: String? = null,
    val description: String? = null,
    val attachments: List<Attachment>? = null,
)

/** A file attached to an issue; [jsonUrl] serves its content. */
class Attachment(val filename: String, val jsonUrl: String?)

/** The tracker's answer to a new issue: its key ("FL-12"). */
class IssueResponse(val id: String?, val key: String)

/** A tracker user, the reporter picked in the form. */
class User(val accountId: String, val displayName: String?) {
    /**
     * Gson fills this private field from the avatarUrls key. The public getter turns a missing map
     * into an empty one, so callers need no null check.
     */
    @SerializedName("avatarUrls")
    private val avatarUrlMap: Map<String, String>? = null

    /** The avatar URLs by size ("48x48"…); empty when the tracker sent none. */
    val avatarUrls: Map<String, String> get() = avatarUrlMap.orEmpty()
}

/** The selectedSection.json attachment: the section as it was when the issue was filed. */
class SelectedSection(
    @SerializedName("toc_data")
    val tocSection: TocSection,
    val sidebar: List<SidebarGroup>?,
    val items: List<FeedItem> = emptyList(),
)
