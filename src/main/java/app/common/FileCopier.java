/*
 * Copies a file's bytes to another file through a 5 KB buffer and returns true on success.
 * Failures are logged, not thrown, and both streams are closed in finally.
 */
package app.common;

import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopier {

    private static final String logTag = "FileCopier";

    public static boolean copyFile(File input, File output) {
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        boolean copied = false;
        try {
            int read;
            inputStream = new FileInputStream(input);
            outputStream = new FileOutputStream(output);
            byte[] buffer = new byte[5 * 1024];
            // A 12 KB file takes three writes of 5120, 5120 and 2048 bytes. The loop ends when
            // read returns -1 at end of stream.
            while (( read = inputStream.read(buffer) ) > 0) {
                outputStream.write(buffer, 0, read);
            }
            // Reached only after the whole copy. An earlier failure returns false and may leave a
            // partial output file.
            copied = true;
        } catch (Exception e) {
            Logger.exception(logTag, e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.exception(logTag, e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.exception(logTag, e);
                }
            }
        }

        return copied;
    }
}
