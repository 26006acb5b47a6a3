/*
 * Runs the file-write tasks through AsyncTaskThread and checks the file contents: text with
 * overwrite or append, a length-limited binary write, and an empty path.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWriteTaskTest {

    static void run(AsyncTaskThread t) throws Exception {
        t.join(10000);
        assertFalse(t.isAlive());
    }

    /**
     * p1s is the text, p2s the path and p1b the append flag; the fields are set before start so
     * the task thread sees them.
     */
    static AsyncTaskThread textTask(PhoneCore core, String text, String path, boolean append) {
        AsyncTaskThread t = new AsyncTaskThread(core);
        t.taskType = AsyncTaskThread.MATASK_WRITETEXTFILE;
        t.p1s = text;
        t.p2s = path;
        t.p1b = append;
        t.start();
        return t;
    }

    @Test
    void writesTextAppendsAndBinary(@TempDir Path dir) throws Exception {
        PhoneCore core = new PhoneCore();
        String path = dir.resolve("a.txt").toString();
        // The path is listed as pending between commas; the finished write removes it, leaving an
        // empty list.
        core.pendingFileWrites = "," + path + ",";
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_WRITETEXTFILE, "first", path));
        assertEquals("first", Files.readString(Path.of(path)));
        assertEquals("", core.pendingFileWrites);
        // Append adds to the end of the file; with append false the file is replaced.
        run(textTask(core, " second", path, true));
        assertEquals("first second", Files.readString(Path.of(path)));
        run(textTask(core, "new", path, false));
        assertEquals("new", Files.readString(Path.of(path)));

        String bin = dir.resolve("b.bin").toString();
        AsyncTaskThread t = new AsyncTaskThread(core);
        t.taskType = AsyncTaskThread.MATASK_WRITEBINARYFILE;
        t.data = new byte[] {1, 0, 2, 3, 4};
        // With p1i = 3, only the first 3 of the 5 bytes are written.
        t.p1i = 3;
        t.p1s = bin;
        t.start();
        run(t);
        assertArrayEquals(new byte[] {1, 0, 2}, Files.readAllBytes(Path.of(bin)));

        // an empty path writes nothing and the task still ends
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_WRITETEXTFILE, "lost", ""));
        // No writer task is left in the core and no file appears in the working directory.
        assertNull(core.fileWriterTask);
        assertFalse(new File("lost").exists());
    }
}
