/*
 * Loads a row's metadata map when it is first needed. getMetadata calls
 * FlipboardManager.queryTable with an anonymous DatabaseHandler, whose populate reads the metadata
 * blob of the row named by source and parses it from JSON. toString reports "<not loaded>" without
 * starting a load.
 */
package flipboard.service;

import androidx.collection.ArrayMap;

import app.feed.Logger;
import app.util.MathUtils;
import app.util.StringFormatter;

import java.util.Map;

import json.JsonMapper;

/**
 * Convenience class for single key lookup of item metadata.
 */
public class ItemMetadata {
    static final Logger log = FlipboardManager.getInstance().getLogChannel();
    MetadataSource source;
    Map<String, Object> metadata;

    public ItemMetadata(MetadataSource source) {
        this.source = source;
    }

    private Map<String, Object> getMetadata() {
        // A null map triggers the database load.
        if (metadata == null) {
            loadMetadata();
        }
        return metadata;
    }

    private void loadMetadata() {
        FlipboardManager.getInstance().queryTable(source.getTableName(), new DatabaseHandler() {
            @Override
            public void populate() {
                try {
                    // The row id is bound as an argument, while the table name is formatted into
                    // the SQL text.
                    rawQuery(StringFormatter.format("select metadata from %s where id=?", tableName), String.valueOf(source.getRowId()));
                    if (cursor.moveToNext()) {
                        parseMetadata(getBlob("metaData"));
                    }
                } catch (Exception e) {
                    log.warn("Unexpected exception: %s loading %s.%d.metadata", e, tableName, source.getRowId());
                }
                // A missing row or a caught exception leaves metadata null. It is replaced with an
                // empty map, so the map is non-null once populate has run.
                if (metadata == null) {
                    metadata = new ArrayMap<>();
                }
            }
        });
    }

    public Map<String, Object> getValue(String key) {
        return MathUtils.getMap(getMetadata(), key);
    }

    /**
     * Can also be called directly with a blob, which sets the map without a query. A null blob
     * gives an empty map.
     */
    public void parseMetadata(byte[] blob) {
        if (blob != null) {
            metadata = JsonMapper.fromJson(blob, Map.class);
        } else {
            metadata = new ArrayMap<>();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares the two metadata maps, loading either side that has not been loaded yet.
        return o instanceof ItemMetadata && getMetadata().equals(((ItemMetadata) o).getMetadata());
    }

    @Override
    public String toString() {
        return metadata == null ? "<not loaded>" : JsonMapper.toJson(metadata);
    }
}
