package com.company.core.data;

import java.io.File;

/** Receives the blobs an incremental copy leaves unchanged. */
public interface PipeProvider {

    void fileNotChanged(File file);
}
