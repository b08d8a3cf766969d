package it.prinodor.syncmail.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug trace on the device's external storage.
 */
public class ExternalStorage {

    public static final String LOG_FILE_NAME = "syncmail_log.txt";

    /**
     * Appends the text to the log file, creating it on the first call. A failed write is only
     * logged.
     */
    public static void logToFile(String text) {
        File logFile = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.write(text);
        } catch (IOException e) {
            Logger.e("Log file not written: %s", e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.w(e);
                }
            }
        }
    }
}
