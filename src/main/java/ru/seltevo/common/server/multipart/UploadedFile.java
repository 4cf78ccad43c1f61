/*
 * Holds the directory, stored name and content type of an uploaded file, all fixed by the
 * package-private constructor, and builds a File from the directory and name when asked.
 */
package ru.seltevo.common.server.multipart;

import java.io.File;

public class UploadedFile
{
    private String directory;
    private String fileSystemName;
    private String contentType;

    UploadedFile(String directory, String fileSystemName, String contentType)
    {
        this.directory = directory;
        this.fileSystemName = fileSystemName;
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public File getFile()
    {
        File result = null;
        // Returns null unless both parts are set, otherwise joins them with the platform
        // separator, e.g. "/tmp/up" and "a.bin" give "/tmp/up/a.bin" on Unix.
        if( directory != null && fileSystemName != null ) {
            result = new File(directory + File.separator + fileSystemName);
        }
        return result;
    }

    public String getFileSystemName()
    {
        return fileSystemName;
    }
}
