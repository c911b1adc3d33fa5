/*
 * Keeps key=value lines in a file under external storage: writeValue appends a line per call and
 * readValue scans the whole file, so the last line for a key wins. The two static methods handle a
 * separate file holding exactly two lines, replacing it on write and giving null unless both lines
 * are present.
 */
package unnamed;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class ConfigFile {
    private File file;

    public ConfigFile(String fileName) {
        // The file is created empty when missing; a failure is only printed, and reads then return
        // the empty string.
        file = new File(Environment.getExternalStorageDirectory(), fileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The key's last value: writeValue appends a line each time. */
    public String readValue(String key) {
        String value = "";
        try (FileInputStream fIS = new FileInputStream(file)) {
            BufferedReader buffread = new BufferedReader(new InputStreamReader(fIS));
            String ss = "";
            while ((ss = buffread.readLine()) != null) {
                // Lines split on every '=', so a=b=c yields b, while a line key= splits to just
                // the key, so arr[1] throws and the scan ends with the value found so far.
                String arr[] = ss.split("=");
                if (arr[0].equals(key))
                    value = arr[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void writeValue(String key, String value) {
        try {
            // Opened in append mode, so earlier values stay in the file.
            PrintWriter output = new PrintWriter(new FileOutputStream(file, true));
            output.println(key + "=" + value);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeLines(File file, String[] values) {
        if (file == null || values == null)
            return;
        try {
            // PrintWriter on a File truncates it first; values needs at least two elements.
            PrintWriter output = new PrintWriter(file);
            output.println(values[0]);
            output.println(values[1]);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String[] readLines(File file) {
        if (file == null)
            return null;
        String[] values = null;
        try {
            FileInputStream fIS = new FileInputStream(file);
            BufferedReader buffread = new BufferedReader(new InputStreamReader(fIS));
            String s1 = buffread.readLine(), s2 = buffread.readLine();
            if (s1 != null && s2 != null) {
                values = new String[]{s1, s2};
            }
            buffread.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }
}
