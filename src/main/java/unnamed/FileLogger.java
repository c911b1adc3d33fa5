/*
 * Writes method entry and exit lines to a daily log4j file on external storage. The constructor
 * runs configure, which sets up log4j through LogConfigurator and fetches the Logger for the given
 * class. logEntry and logExit each pass one line to logCall. If configuration fails in the
 * constructor, logger stays null and nothing is written.
 */
package unnamed;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FileLogger implements AppLogger, LogSink {

    private Logger logger = null;
    private Category category;
    private GsonLayout layout;

    public FileLogger(Class classForLogger) {
        configure(classForLogger);
    }

    @Override
    public void configure(Class classForLogger) {
        try {
            LogConfigurator logConfigurator = new LogConfigurator();
            Date currentTime = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            // The yyyyMMdd date starts the file name, so each day's first configure call picks a
            // new file. The name is fixed until configure runs again.
            String currentDate = simpleDateFormat.format(currentTime);
            File externalStorageDir = Environment.getExternalStorageDirectory();
            File myDir = new File(externalStorageDir.toString() + File.separator + "Logs");

            if (!myDir.exists())
                myDir.mkdir();

            String targetFileName = currentDate + "_mpaysdk_log.txt";
            File targetDir = new File(myDir, targetFileName);
            logConfigurator.setFileName(String.valueOf(targetDir));
            logConfigurator.setRootLevel(Level.ALL);
            logConfigurator.setLevel("org.apache", Level.ALL);
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFilePattern("%d %-5p [%c{2}] %m%n");
            // 5 * 1024 * 1024 = 5,242,880 bytes per log file.
            logConfigurator.setMaxFileSize(5 * 1024 * 1024);
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();

            logger = Logger.getLogger(classForLogger);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLogTag() {
        return null;
    }

    @Override
    public void logEntry(StackTraceElement stackTrace, String m, String paramType, String param) {
        logCall("ENTRY", stackTrace, m, paramType, param);
    }

    @Override
    public void logExit(StackTraceElement stackTrace, String m, String paramType, String param) {
        logCall("EXIT", stackTrace, m, paramType, param);
    }

    /** One line: the direction, the calling place, then the url or message and the parameter. */
    private void logCall(String direction, StackTraceElement stackTrace, String m, String paramType, String param) {
        if (logger != null) {
            // Null parts are dropped together with their leading space. Example: ENTRY, a frame, m
            // "open", paramType null, param "x" gives "ENTRY <frame> open x".
            logger.info(direction + " " + stackTrace + (m == null ? "" : " " + m)
                    + (paramType == null ? "" : " " + paramType) + (param == null ? "" : " " + param));
        }
    }

    @Override
    public void log(LogRecord logRecord) {
    }
}
