/*
 * Holds the user's synced state and edits it in place before it is sent back. There are three
 * constructors: an empty object, a state taken from a UserInfo reply, and a snapshot for sending
 * that copies the current lists but leaves out the sections, which addSection then refills.
 * Mutators go through data(), which creates State and Data on demand. Readers instead test for
 * null and answer false, -1 or null without creating anything. Muted authors are matched with
 * isSameAuthor, not equals.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's state synced with the server (sections, muted authors and domains, hidden URLs,
 * push settings), with its revision.
 */
public class UserState extends FlapObjectResult<Object> {
    public long userid;
    public State state;
    public UserStatistics statistics;
    /** The revision the server gave the state that was put. */
    public int revision;

    public UserState() {
    }

    /** The state that came with the user's info. */
    public UserState(UserInfo info) {
        // get yields the wrapped user if there is one; success is taken from the outer reply.
        UserInfo user = info.get();
        this.success = info.success;
        // A missing or non-numeric id gives 0: "42" gives 42, "abc" gives 0.
        this.userid = parseUid(user.userid);
        this.state = user.state;
        this.statistics = user.userState;
    }

    /** A copy of current (or an empty state) to send to the server for user uid. */
    public UserState(long uid, UserState current) {
        this.userid = uid;
        this.state = new State();
        if (current != null && current.state != null) {
            // A snapshot: its own lists, and a table of contents that addSection fills afresh.
            this.state.revision = current.state.revision;
            this.state.unmodified = current.state.unmodified;
            // copyWithoutSections leaves tocSections null, so the caller must addSection every
            // section the push should carry.
            this.state.data = current.state.data != null ? current.state.data.copyWithoutSections() : null;
        }
        // Reached for a null current, a current without state, or a state without data.
        if (this.state.data == null) {
            this.state.data = new Data();
        }
        // The statistics object is shared with current, not copied.
        this.statistics = current != null ? current.statistics : null;
    }

    private static long parseUid(String uid) {
        try {
            return uid != null ? Long.parseLong(uid) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean empty() {
        return state == null || state.data == null;
    }

    public int getRevision() {
        // -1 marks no state at all, as distinct from a real revision 0.
        return state != null ? state.revision : -1;
    }

    /**
     * Creates State and Data on the first write, so any mutation on an empty object makes empty()
     * false.
     */
    private Data data() {
        if (state == null) {
            state = new State();
        }
        if (state.data == null) {
            state.data = new Data();
        }
        return state.data;
    }

    /** Adds the authors not muted yet; true if any was added. */
    public boolean muteAuthors(List<MutedAuthor> authors) {
        // Each check sees the earlier additions, so a list [A, A] adds A once.
        boolean changed = false;
        for (MutedAuthor author : authors) {
            if (!isAuthorMuted(author)) {
                data().getMutedAuthors().add(author);
                changed = true;
            }
        }
        return changed;
    }

    /** Removes the authors; true if any was muted. */
    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        boolean changed = false;
        for (MutedAuthor author : authors) {
            // Walks backwards so a removal doesn't skip the next index, and drops every match, not
            // only the first.
            for (int i = data().getMutedAuthors().size() - 1; i >= 0; i--) {
                if (data().getMutedAuthors().get(i).isSameAuthor(author)) {
                    data().getMutedAuthors().remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        if (state == null || state.data == null) {
            return false;
        }
        for (MutedAuthor muted : state.data.getMutedAuthors()) {
            if (muted.isSameAuthor(author)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHiddenURL(String url) {
        return state != null && state.data != null && state.data.hiddenURLs != null && state.data.hiddenURLs.contains(url);
    }

    /** Hides url; true if it was not hidden yet. */
    public boolean addHiddenURL(String url) {
        // hiddenURLs starts null, unlike the muted lists, so it is created on first use.
        if (data().hiddenURLs == null) {
            data().hiddenURLs = new ArrayList<>();
        }
        if (data().hiddenURLs.contains(url)) {
            return false;
        }
        return data().hiddenURLs.add(url);
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Returns the stored map itself, so edits made by the caller change this state.
        return state != null && state.data != null ? state.data.pushNotificationSettings : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        // Stores its own copy of the map; null clears the settings.
        data().pushNotificationSettings = settings != null ? new HashMap<>(settings) : null;
    }

    /** Appends a section to the table of contents this state pushes. */
    public void addSection(TocSection section) {
        Data data = data();
        if (data.tocSections == null) {
            data.tocSections = new ArrayList<>();
        }
        data.tocSections.add(section);
    }

    public static class State {
        public int revision;
        public boolean unmodified;
        public Data data;
    }

    public static class Data {
        public List<TocSection> tocSections;
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> hiddenURLs;
        public Map<String, Boolean> pushNotificationSettings;
        public String rateMeReply;
        public String prominenceOverrideType;
        public boolean personalizationDisabled;

        /**
         * Builds new containers that share the old elements, such as the same MutedAuthor objects.
         * A null list stays null, and tocSections is left out.
         */
        Data copyWithoutSections() {
            Data copy = new Data();
            copy.mutedSourceDomains = mutedSourceDomains != null ? new ArrayList<>(mutedSourceDomains) : null;
            copy.mutedAuthors = mutedAuthors != null ? new ArrayList<>(mutedAuthors) : null;
            copy.hiddenURLs = hiddenURLs != null ? new ArrayList<>(hiddenURLs) : null;
            copy.pushNotificationSettings = pushNotificationSettings != null ? new HashMap<>(pushNotificationSettings) : null;
            copy.rateMeReply = rateMeReply;
            copy.prominenceOverrideType = prominenceOverrideType;
            copy.personalizationDisabled = personalizationDisabled;
            return copy;
        }

        /**
         * A null list, for example after parsing or after copying a null one, is replaced with an
         * empty one, so callers can add to the result.
         */
        public List<MutedAuthor> getMutedAuthors() {
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }
            return mutedAuthors;
        }
    }

    /** An author the user muted, by service and id (or username when there is no id). */
    public static class MutedAuthor {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        /**
         * Services only rule out a match when both are set and differ. Ids decide when both
         * authors have one; otherwise both need the same non-null username. For example, ids "1"
         * and "1" on services a and b give false, while id "1" against no id, with usernames "x"
         * and "x", gives true.
         */
        boolean isSameAuthor(MutedAuthor other) {
            if (serviceName != null && other.serviceName != null && !serviceName.equals(other.serviceName)) {
                return false;
            }
            if (authorID != null && other.authorID != null) {
                return authorID.equals(other.authorID);
            }
            return authorUsername != null && authorUsername.equals(other.authorUsername);
        }
    }
}
