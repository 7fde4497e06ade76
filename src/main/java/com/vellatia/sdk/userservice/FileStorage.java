/*
 * Reads and writes small UTF-8 text files, namely user.txt at the external storage root and
 * content.txt in the app's private files directory. ApiRequest.saveUser writes the user id through
 * filePath and writeFile. Reads return null when the file is missing or fails to read, and write
 * failures are ignored.
 */
package com.vellatia.sdk.userservice;

import android.content.Context;
import android.os.Environment;

import com.vellatia.sdk.core.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileStorage {

    public String filePath;


    public FileStorage()
    {
        // The path is fixed once, from the external storage root at construction time.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/user.txt";

    }


    public String readContent( Context context ) {
        File file = new File(context.getFilesDir(), "content.txt");
        if (file.exists()) {
            return readFile(file);
        } else {
            return null;
        }
    }
    /**
     * Reads the whole file through JsonUtils.readStream, returns null on any exception, and always
     * closes the stream in finally.
     */
    public final String readFile(File file)
    {
        FileInputStream   stream = null;

        try {
            stream = new FileInputStream(file);
            return JsonUtils.readStream(stream);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Creates content.txt if it is missing; writeFile then replaces its content, so each save
     * overwrites the previous text.
     */
    public void saveContent( Context context, String text ) {
        try {
            File file = new File(context.getFilesDir(), "content.txt");
            if (!file.exists()) {
                file.createNewFile();
            }

            writeFile(file, text);
        }catch (Exception ex) {
        }
    }

    public final void writeFile(File file, String data)
    {
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(file);
            stream.write(data.getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
    }



}
