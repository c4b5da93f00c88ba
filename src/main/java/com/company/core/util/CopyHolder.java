/*
 * A row to store and a list of (file, prefix) pairs. AbstractCopyHandler inserts the row and
 * copies each file to the FileDao path for that prefix.
 */
package com.company.core.util;

import com.company.product.dao.model.Row;
import com.company.product.data.BlobPrefix;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/** A row to copy and its blob files. */
public class CopyHolder {

    private final Row row;
    private final List<Pair<File, BlobPrefix>> files;

    /**
     * The no-file form uses an immutable empty list, so only the row is inserted.
     */
    public CopyHolder(Row row) { this(row, Collections.emptyList()); }

    public CopyHolder(Row row, List<Pair<File, BlobPrefix>> files) {
        this.row = row;
        this.files = files;
    }

    public Row getRow() { return row; }
    public List<Pair<File, BlobPrefix>> getFiles() { return files; }
}
