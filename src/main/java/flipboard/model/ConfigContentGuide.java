/*
 * Top of the guide tree: folders hold sections, and either list may be null.
 */
package flipboard.model;

import java.util.List;

/** The content guide (contentGuide.json): its folders of sections and its editions. */
public class ConfigContentGuide {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions;
}
