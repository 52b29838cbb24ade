/*
 * Wraps a table of attributes for one catalog item keyed by an integer tag; the name and
 * description come from Device lookups on that tag, with Hud text used whenever Device returns an
 * empty string.
 */
import java.util.Hashtable;

public final class CatalogEntry {
    Hashtable attributes;

    public CatalogEntry(final int n) {
        attributes = new Hashtable();
        attributes.put("tag", new Integer(n));
        attributes.put("used", new Integer(1));
        attributes.put("count", new Integer(1));
        attributes.put("name", "");
        attributes.put("desc", "");
    }

    /**
     * Keeps the given table as is, so getTag fails unless it holds an Integer under "tag".
     */
    public CatalogEntry(final Hashtable attributes) {
        this.attributes = attributes;
    }

    public final String getName() {
        final String entryName;
        // Falls back to Hud text for the tag when Device has no name for it.
        if ((entryName = Device.getCatalogName(getTag())).equals("")) {
            return Hud.getTextValue(getTag());
        }
        return entryName;
    }

    public final String getDescription() {
        final String description;
        if ((description = Device.getCatalogDescription(getTag())).equals("")) {
            return Hud.getTextEntry(getTag());
        }
        return description;
    }

    public final int getTag() {
        return ((Integer) attributes.get("tag")).intValue();
    }
}
