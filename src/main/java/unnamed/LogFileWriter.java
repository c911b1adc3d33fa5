/*
 * Writes a day-stamped text log to external storage. setEnabled(true) must come first, then
 * openLog picks the file. Each writeLog call then appends one time-stamped line. If the file
 * cannot be created, logging turns itself off.
 */
package unnamed;

import android.os.Build;
import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工具类 将日志记录写入到文件
 */
public class LogFileWriter {

    private static boolean enabled;

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    //日志文件
    public static File logFile;

    /**
     * 创建日志文件
     */
    public static void openLog(String filename) {
        // When disabled, nothing happens and logFile keeps its earlier value.
        if(!enabled){
            return;
        }


        String mod = Build.MODEL;

        String brand = Build.BRAND;
        Date cudate = new Date();
        String sdf = new SimpleDateFormat("yyyy_MM_dd").format(cudate);
        // With no name, the file is yyyy_MM_dd_BRAND_MODEL.txt; the name "pos" gives
        // pos_yyyy_MM_dd_BRAND_MODEL.txt.
        if ("".equals(filename)|| filename==null)
        {
            filename = sdf + "_" + brand + "_" + mod+".txt";
        }
        else {
            filename += "_" + sdf + "_" + brand + "_" + mod + ".txt";
        }
        AppLog.info("filename:"+filename);
        boolean result = true;
        logFile = null;
        if (logFile == null) {
            logFile = createLogFile("/testLogs/", filename);
        }
        if (logFile==null){
            result=false;
        }
        // createLogFile returns null only when createNewFile throws, and that disables every later
        // writeLog.
        if (!result){
            enabled=false;
            AppLog.info("检查手机是否有SD卡\n");
        }
    }


    /***
     *
     * @param content 写入的内容
     */
    public static void writeLog(String content) {
        // The file is opened in append mode and closed again on each call. Every line is prefixed
        // with "yyyy-MM-dd HH:mm:ss--" and ends with CRLF.
        if(!enabled){return;}
        try {
            Date cudate = new Date();
            String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cudate);
            String log = content + "\r\n";
            log = sdf + "--" + log;
            try (DataOutputStream dataOutputStream = new DataOutputStream(
                    new FileOutputStream(logFile, true))) {
                dataOutputStream.write(log.getBytes());
                dataOutputStream.flush();
            }
        } catch (Exception e) {
            AppLog.info("检查手机是否有SD卡\n");
            e.printStackTrace();
        }
    }

    /**
     * The folder and file are created only when the folder is missing. If the folder exists, the
     * File is returned as it is, and append mode in writeLog creates the file.
     */
    public static File createLogFile(String address, String fileName) {
        File file = null;
        //找到文件
        file = new File(Environment.getExternalStorageDirectory(), address
                + fileName);
        //没有此文件
        if (!file.getParentFile().exists() && !file.exists()) {
            //建立文件地址
            file.getParentFile().mkdirs();
            try {
                //建立文件
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }
}
