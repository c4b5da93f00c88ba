/*
 * Maps a row of a point to its blob file under the repository directory.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.dao.model.Row;
import com.company.product.data.BlobPrefix;

import java.io.File;

/** Places the blobs of a repository. */
public class FileDao {

    private final File repository;

    public FileDao(File repository) { this.repository = repository; }
    public File getRepository() { return repository; }

    public File getFile(Row row, PointRow point, BlobPrefix prefix) {
        // The path is repository/blobs/<point user id>/<prefix name>/<row id>. The point's user id
        // and the row id must be non-null.
        return new File(repository, String.join(File.separator, "blobs", point.getUserId(), prefix.name(), row.getId()));
    }
}
