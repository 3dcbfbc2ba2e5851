package com.me.opmanager.extranet.utils.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.adventnet.nms.util.InstanceSettings;

/**
 * A file of the product's state folder. Only local storage (type 1) is in use: no shared folder
 * is set up, so the share is never reported disconnected and paths are plain local files.
 */
public class FileHandler {
    private File file;

    public FileHandler(String path) {
        file = new File(path);
    }

    /** Makes the state folder ready for the given server role. */
    public static void initializerForStaticBlock(int serverRole) {
        // The same folder is made for every server role. An existing folder is fine, and the
        // mkdirs result is not checked.
        new File(getFilePath("")).mkdirs();
    }

    /** The path of relative under the state folder of the product home. */
    public static String getFilePath(String relative) {
        // No separator is added after home(), so the path is right only when home() ends with one.
        // With "" the path is the state folder itself, ending in a separator.
        return InstanceSettings.home() + "state" + File.separator + relative;
    }

    /** 1 local storage, 2 shared folder. */
    public static int getFileStorageType() {
        return 1;
    }

    public static boolean isNetworkShareDisconnected() {
        return false;
    }

    /** The local state folder path for a path of the shared folder; local paths stay as they are. */
    public static String getLocalStateFolderUrl(String path) {
        return path;
    }

    public int getSharedFileType(String path) {
        // The path is not looked at; the answer is always local storage.
        return getFileStorageType();
    }

    public Object getFile() {
        // Returned as Object; callers cast it to File.
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    public boolean delete() {
        return file.delete();
    }

    public boolean createNewFile() throws IOException {
        return file.createNewFile();
    }

    public long length() {
        return file.length();
    }

    public String getName() {
        return file.getName();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath();
    }

    public String[] list() {
        // Null when the path is not a folder or cannot be read.
        return file.list();
    }

    public Object[] listFiles() {
        // Null in the same cases as list.
        return file.listFiles();
    }

    public boolean renameTo(Object dest) {
        // A destination that is not a File is taken as a path from its String form.
        File to = dest instanceof File ? (File) dest : new File(String.valueOf(dest));
        // After a move the handler names the moved file (its new name is what callers queue).
        boolean moved = file.renameTo(to);
        // On failure the handler keeps its old file and the caller gets false.
        if (moved) {
            file = to;
        }
        return moved;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /** Creates the missing parent folders (e.g. files/noc on a new probe), then opens the file for writing. */
    public OutputStream getOutputStream() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // An existing file is truncated, not appended to.
        return new FileOutputStream(file);
    }
}
