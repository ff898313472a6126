/*
 * Carries the ads parsed from an ad server reply on the common result base.
 */
package flipboard.model;

import java.util.List;

/** The ad server's reply: the ads to place. */
public class FlintObject extends FlapObjectResult<Object> {
    public List<Ad> ads;
}
