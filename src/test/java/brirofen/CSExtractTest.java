/*
 * Tests the command-line extractor CSExtract by writing a two-entry zip into a fresh temporary
 * folder before each test. Each run launches CSExtract in a child JVM with that folder as its
 * working directory, then compares the exit code and the merged output. Successful quiet and
 * verbose extraction of one entry is checked, as are refusals that must exit 1 with a message.
 * Finally newFile is called directly to check that entry names cannot resolve outside the
 * destination
 */
package brirofen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSExtractTest {

    /**
     * JUnit supplies a new empty folder for each test, so files extracted by one test never affect
     * another
     */
    @TempDir
    Path dir;

    /** Exit code and output (stdout and stderr) of one run */
    record Run(int code, String out) {
    }

    /**
     * Write x.zip, holding a.txt and d/b.txt, into the working folder
     *
     * @throws IOException
     */
    @BeforeEach
    void writeArchive() throws IOException {
        // Closing the stream finishes the last entry and writes the zip directory, without which
        // the archive could not be read
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(dir.resolve("x.zip")))) {
            zos.putNextEntry(new ZipEntry("a.txt"));
            zos.write("alpha".getBytes(UTF_8));
            // A name with a folder part, so extraction must create d before writing b.txt
            zos.putNextEntry(new ZipEntry("d/b.txt"));
            zos.write("bee".getBytes(UTF_8));
        }
    }

    /**
     * Run CSExtract in a child JVM, working folder the temporary folder
     *
     * @param args
     * @return
     * @throws Exception
     */
    private Run run(String... args) throws Exception {
        // Uses the test's own java binary and class path so the child JVM can load CSExtract
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "brirofen.CSExtract"));
        command.addAll(List.of(args));
        // Stderr is merged into stdout, and all output is read before waitFor, so the child cannot
        // block on a full pipe
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        return new Run(process.waitFor(), out);
    }

    @Test
    void extractsOneFileQuietlyOrVerbosely() throws Exception {
        assertEquals(new Run(0, ""), run("x.zip", "d/b.txt"));
        assertEquals("bee", Files.readString(dir.resolve("d/b.txt")));
        // Only the named entry is extracted
        assertFalse(Files.exists(dir.resolve("a.txt")));

        // Removed first, since extracting onto an existing file is refused
        Files.delete(dir.resolve("d/b.txt"));
        Run verbose = run("x.zip", "d/b.txt", "-verbose");
        assertEquals(0, verbose.code());
        List<String> lines = verbose.out().lines().toList();
        assertEquals(3, lines.size(), verbose.out());
        assertEquals("Searching for archived file d/b.txt in x.zip", lines.get(0));
        assertEquals("Extracting: d/b.txt", lines.get(1));
        // The absolute destination depends on the temporary folder, so only its ending is matched;
        // 3 bytes is the length of "bee"
        assertTrue(lines.get(2).matches("Extracted d/b\\.txt to .*d/b\\.txt \\(3 bytes\\)"), lines.get(2));
        assertEquals("bee", Files.readString(dir.resolve("d/b.txt")));
    }

    @Test
    void refusesWithMessageAndExitCodeOne() throws Exception {
        // One argument is fewer than the 2 or 3 accepted
        assertRefused("CSExtract requires 2 or 3 parameters", "x.zip");
        assertRefused("Archive file does not exist (none.zip)", "none.zip", "a.txt");
        // "." exists but is a folder
        assertRefused("Archive file is not a file (.)", ".", "a.txt");
        assertRefused("File c.txt not found in archive file x.zip", "x.zip", "c.txt");
        Files.writeString(dir.resolve("a.txt"), "mine");
        // The entry exists in the archive, but a local file already has its name; the next check
        // confirms its content is kept
        assertRefused("File to extract (a.txt) already exists", "x.zip", "a.txt");
        assertEquals("mine", Files.readString(dir.resolve("a.txt")));
    }

    /**
     * Assert that a run exits 1 and prints the message
     *
     * @param message
     * @param args
     * @throws Exception
     */
    private void assertRefused(String message, String... args) throws Exception {
        Run refused = run(args);
        // The child's output is the failure message, so a failing run shows what it printed
        assertEquals(1, refused.code(), refused.out());
        assertTrue(refused.out().contains(message), refused.out());
    }

    @Test
    void newFileKeepsEntriesUnderTheDestination() throws IOException {
        File destination = dir.toFile();
        // "../x" would resolve to the parent of the destination, so newFile must throw
        assertThrows(IOException.class, () -> CSExtract.newFile(destination, new ZipEntry("../x")));
        assertEquals(new File(destination, "d/x").getCanonicalFile(),
                CSExtract.newFile(destination, new ZipEntry("d/x")).getCanonicalFile());
    }
}
