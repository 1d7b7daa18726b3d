/*
 * Two static debug outputs, each gated by its own Config flag: printLog writes a message to logcat
 * at the chosen level, and appendLog adds one line to log.txt in the app's private files folder.
 */
package com.lorriza.utils;

import android.content.Context;
import android.util.Log;

import com.lorriza.apicommunicator.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logcat output while Config.IS_WEGO_DEBUG_ON, and a log file in the app's files folder while
 * Config.IS_WEGO_DEBUG_FILE_LOG_ON.
 */
public class Logger {

    public enum Logcat {
        Debug,
        Info,
        Error
    }

    public static void printLog(String tag, Logcat level, String message) {
        if (!Config.IS_WEGO_DEBUG_ON) {
            return;
        }
        switch (level) {
            case Error:
                Log.e(tag, message);
                break;
            case Info:
                Log.i(tag, message);
                break;
            default:
                Log.d(tag, message);
        }
    }

    public static void appendLog(Context context, String text) {
        if (!Config.IS_WEGO_DEBUG_FILE_LOG_ON) {
            return;
        }
        // The file is opened in append mode and closed by try-with-resources on each call, so
        // every entry is written out at once; an IOException is only printed.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "log.txt"), true)) {
            writer.append(text).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
