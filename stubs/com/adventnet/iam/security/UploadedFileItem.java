// Stand-in for the host's uploaded-file item: the temp file a request body was spooled to.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem
{
    private final File file;

    public UploadedFileItem(File file)
    {
        this.file = file;
    }

    public File getUploadedFile()
    {
        return file;
    }
}
