/*
 * Base for copy handlers. store drains a queue of CopyHolder, inserts each row through the Dao
 * chosen by the row's class, and copies the row's blob files to the paths FileDao builds.
 * EMPTY_FILE is a shared marker: list entries holding that exact object are skipped, so a row can
 * be stored without a blob.
 */
package com.company.core.handler;

import com.company.core.dao.FileDao;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.CopyHolder;
import com.company.product.dao.Dao;
import com.company.product.dao.model.Row;
import com.company.product.exception.CommonException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;

/** Base of the copy jobs: stores queued rows and blobs; EMPTY_FILE stands for no blob. */
public abstract class AbstractCopyHandler<R, SF extends SessionFactory<?, ?>> implements Handler<R, SF> {

    public static final File EMPTY_FILE;

    static {
        try {
            // Created once, when the class loads. If creation fails, the static initializer throws
            // and the class cannot be used.
            EMPTY_FILE = File.createTempFile("empty", ".blob");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // The temporary file is removed when the JVM exits.
        EMPTY_FILE.deleteOnExit();
    }

    @SuppressWarnings("unchecked")
    protected void store(BlockingQueue<CopyHolder> queue, Function<Class<? extends Row>, Dao<?>> daos, FileDao files, PointRow point) {
        // Loops until the queue is empty, so items added while it runs are stored as well.
        while (!queue.isEmpty()) {
            CopyHolder holder = queue.poll();
            ((Dao<Row>) daos.apply(holder.getRow().getClass())).insert(holder.getRow());
            // != compares identity, so only the EMPTY_FILE object itself is skipped, not another
            // File with an equal path.
            holder.getFiles().stream().filter(file -> file.getLeft() != EMPTY_FILE)
                    .forEach(file -> copyFile(file.getLeft(), files.getFile(holder.getRow(), point, file.getRight())));
        }
    }

    protected static void copyFile(File from, File to) {
        try {
            // FileDao paths nest several directories, so parents are created first.
            // REPLACE_EXISTING lets a repeated copy overwrite an earlier blob.
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
