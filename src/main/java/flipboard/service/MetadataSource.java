/*
 * Names the table and row id that ItemMetadata reads metadata from.
 */
package flipboard.service;

public interface MetadataSource {
    public String getTableName();

    public int getRowId();
}
