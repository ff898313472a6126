/*
 * A generic reply envelope; BoardsResponse, CommunityListResult and FeedItemStream extend it with
 * Any and carry their payload in fields of their own.
 */
package flipboard.model;

/** The envelope of a FLAP reply: success flag, error code/message and the result. */
public class FlapObjectResult<T> {
    public boolean success;
    public T result;
    public int code;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
}
