package com.company.core.handler;

import com.company.core.dao.FileDao;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.CopyHolder;
import com.company.product.dao.Dao;
import com.company.product.dao.model.Row;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/** Base of the copy jobs; EMPTY_FILE stands for a blob without content. */
public abstract class AbstractCopyHandler<R, SF extends SessionFactory<?, ?>> implements Handler<R, SF> {

    public static final File EMPTY_FILE = createEmptyFile();

    private static File createEmptyFile() {
        try {
            File file = File.createTempFile("empty", ".blob");
            file.deleteOnExit();
            return file;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    protected void store(BlockingQueue<CopyHolder> queue, Function<Class<? extends Row>, Dao<?>> daos, FileDao files, PointRow point) {
        for (CopyHolder holder = queue.poll(); holder != null; holder = queue.poll()) {
            ((Dao<Row>) daos.apply(holder.getRow().getClass())).insert(holder.getRow());
            for (Pair<File, BlobPrefix> file : holder.getFiles()) {
                if (file.getLeft() != EMPTY_FILE) {
                    copyFile(file.getLeft(), files.getFile(holder.getRow(), point, file.getRight()));
                }
            }
        }
    }

    protected static void copyFile(File from, File to) {
        try {
            Files.createDirectories(to.toPath().getParent());
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
