/*
 * A value object of profile counts. equals and hashCode use all five counts, so two replies with
 * the same numbers compare equal and hash alike.
 */
package flipboard.model;

import java.util.Objects;

/** Counts of a user's profile as the server reports them with the user's info. */
public class UserStatistics {
    public int flipCount;
    public int likeCount;
    public int followerCount;
    public int followingCount;
    public int magazineCount;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and admits subclasses.
        if (!(o instanceof UserStatistics)) return false;
        UserStatistics that = (UserStatistics) o;
        return flipCount == that.flipCount && likeCount == that.likeCount && followerCount == that.followerCount
                && followingCount == that.followingCount && magazineCount == that.magazineCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(flipCount, likeCount, followerCount, followingCount, magazineCount);
    }
}
