/*
 * Extracts one named entry from a zip or jar archive into the current working directory. main
 * checks the argument count, reads an optional -verbose flag and confirms that the archive exists
 * as a regular file. It then streams the entries until one's name exactly equals the requested
 * name. That entry's target path must resolve under the working directory and must not already
 * exist, and its bytes are copied through a 4 KB buffer. Errors are printed to standard error and
 * end the program with exit status 1.
 */
package brirofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CSExtract {

    /**
     * Java startup
     *
     * @param args
     */
    public static void main(String[] args) {
        // Exits before args is indexed, so the reads of args[0] and args[1] below cannot go out of
        // bounds.
        if (args.length < 2 || args.length > 3) {
            logUsage();
            System.exit(1);
        }

        String archivePathName = args[0];
        String archivedFileName = args[1];
        String debugMsgsSelection = "";
        boolean debugMsgs = false;
        if (args.length > 2) {
            debugMsgsSelection = args[2];
            // A third argument other than exactly "-verbose" is accepted but leaves debug output
            // off.
            if ("-verbose".equals(debugMsgsSelection)) {
                debugMsgs = true;
            }
        }
        /**
         * Validate
         */
        validation(archivePathName, archivedFileName);

        /**
         * Extract from zip/jar and write out file
         */
        try {
            extractFile(archivePathName, archivedFileName, debugMsgs);
        } catch (IOException ex) {
            fatalError("Error extracting.", ex);
        }
    }

    /**
     * Fatal error message and exit
     *
     * @param str
     */
    private static void fatalError(String str) {
        System.err.println();
        System.err.println(str);
        System.exit(1);
    }

    /**
     * Fatal error message and exit
     *
     * @param str
     * @param th
     */
    private static void fatalError(String str, Throwable th) {
        System.err.println();
        System.err.println(str);
        th.printStackTrace();
        System.exit(1);
    }

    /**
     * Log Usage
     */
    private static void logUsage() {
        System.out.println("");
        System.out.println("CSExtract requires 2 or 3 parameters:");
        System.out.println("\tArchive File Path/Name (zip/jar)");
        System.out.println("\t\tMust exist");
        System.out.println("\tArchived File to extract from the archive file");
        System.out.println("\t\tMust exist in the archive file");
        System.out.println("\t\tMust not exist in destination (current working folder)");
        System.out.println("\t-verbose (optional special value)");
        System.out.println("");
    }

    /**
     * Log Info
     *
     * @param msg
     */
    private static final void logInfo(String msg) {
        System.out.println(msg);
    }

    /**
     * Log a debug message when enabled
     *
     * @param detail
     * @param msg
     */
    private static final void logDebug(boolean detail, String msg) {
        if (detail) {
            logInfo(msg);
        }
    }

    /**
     * Validate
     *
     * @param archivePathName
     * @param archivedFileName
     */
    private static void validation(String archivePathName, String archivedFileName) {
        // Validate
        File zArchive = new File(archivePathName);
        // Only the archive is checked here; whether the requested entry exists is found out while
        // the archive is scanned.
        if (!zArchive.exists()) {
            fatalError("Archive file does not exist (" + archivePathName + ")");
        }
        if (!zArchive.isFile()) {
            fatalError("Archive file is not a file (" + archivePathName + ")");
        }
    }

    /**
     * Find the archived file and extract it
     *
     * @param archivePathName
     * @param archivedFileName
     * @param debugMsgs
     * @throws IOException
     */
    private static void extractFile(String archivePathName, String archivedFileName, boolean debugMsgs) throws IOException {
        // Extract
        logDebug(debugMsgs, "Searching for archived file " + archivedFileName + " in " + archivePathName);
        File extractToFolder = new File(".");
        byte[] buffer = new byte[4096];
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(archivePathName));
            // Entries are read in archive order, and after getNextEntry the stream is positioned
            // at that entry's data.
            ZipEntry fromZEntry = zis.getNextEntry();
            while (null != fromZEntry) {
                // Directory entries are never extracted, even when their name equals the requested
                // name.
                if (fromZEntry.isDirectory()) {
                    // skip
                } else if (fromZEntry.getName().equals(archivedFileName)) {
                    logDebug(debugMsgs, "Extracting: " + archivedFileName);
                    // Throws IOException when the entry name resolves outside the working
                    // directory, and main reports it as "Error extracting.".
                    File extractToFile = newFile(extractToFolder, fromZEntry);
                    if (extractToFile.exists()) {
                        fatalError("File to extract (" + archivedFileName + ") already exists: " + extractToFile.getAbsolutePath());
                    }
                    // Creates the folders for names with subpaths, for example ./lib for
                    // "lib/a.txt". The parent is never null because destFile is built with "." as
                    // its parent.
                    extractToFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(extractToFile);
                    int len;
                    int size = 0;
                    // read returns -1 at the end of the current entry, so only this entry's bytes
                    // are copied. For a 10000-byte entry, size grows as 4096, 8192, 10000.
                    while ((len = zis.read(buffer)) > 0) {
                        size += len;
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    logDebug(debugMsgs, "Extracted " + archivedFileName + " to " + extractToFile.getAbsolutePath() + " (" + size + " bytes)");
                    // Stops at the first matching entry; the finally block still closes the
                    // archive stream.
                    return;
                }
                fromZEntry = zis.getNextEntry();
            }
            // Reached only when no file entry's name matched.
            fatalError("File " + archivedFileName + " not found in archive file " + archivePathName);
        } finally {
            closeSafely(zis);
        }
    }

    /**
     * Close safely
     *
     * @param zis
     */
    private static void closeSafely(ZipInputStream zis) {
        if (null != zis) {
            try {
                // Errors from closeEntry and close are ignored so that they cannot replace an
                // exception already thrown by the extraction.
                zis.closeEntry();
            } catch (Throwable sink) {
                // ignore
            }
            try {
                zis.close();
            } catch (Throwable sink) {
                // ignore
            }
        }
    }

    /**
     * Create a new file. Make sure we create files only at or under our
     * destination directory.
     *
     * @param destinationDir
     * @param zipEntry
     * @return
     * @throws IOException
     */
    public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        // Canonical paths resolve "..", so "../x" ends up outside and is rejected. The appended
        // separator keeps a sibling such as /workshop/x from passing as a child of /work. It also
        // rejects a name that resolves to the directory itself.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

}
