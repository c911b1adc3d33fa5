/*
 * Writes keys to a ConfigFile named "pos.cfg" and reads them back. This covers overwriting a key,
 * a missing key, and writing then reading the lines of a separate file. It also enables
 * LogFileWriter, opens a log named "trade", writes one line, and reads that file from disk to
 * check its name and last line.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConfigFile and LogFileWriter write to the device's external storage. */
@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    @Test
    public void configFileReadsBackWhatItWrote() {
        ConfigFile config = new ConfigFile("pos.cfg");
        config.writeValue("baud", "115200");
        config.writeValue("port", "/dev/ttyS1");
        assertEquals("/dev/ttyS1", config.readValue("port"));
        assertEquals("115200", config.readValue("baud"));
        // Writing an existing key replaces its value instead of adding a second entry.
        config.writeValue("baud", "9600");
        assertEquals("9600", config.readValue("baud"));
        // A missing key reads as an empty string, not null.
        assertEquals("", config.readValue("missing"));

        // nanoTime in the name gives each run its own file in the temp directory.
        File pair = new File(System.getProperty("java.io.tmpdir"), "pair-" + System.nanoTime());
        ConfigFile.writeLines(pair, new String[] {"AA:BB", "reader"});
        assertArrayEquals(new String[] {"AA:BB", "reader"}, ConfigFile.readLines(pair));
    }

    @Test
    public void fileLoggerWritesItsLineWhenEnabled() throws Exception {
        LogFileWriter.setEnabled(true);
        LogFileWriter.openLog("trade");
        LogFileWriter.writeLog("card swiped");
        String text = new String(Files.readAllBytes(LogFileWriter.logFile.toPath()));
        assertTrue(LogFileWriter.logFile.getName().startsWith("trade_"));
        // trim() removes a trailing line break; the message follows "--" at the end of the line.
        assertTrue(text, text.trim().endsWith("--card swiped"));
    }
}
