/*
 * Reads DevConfig.json from the app's external Downloads folder and returns its text as one
 * string. Lines are joined without separators, because readLine strips line endings. Any failure,
 * such as a missing file, is swallowed and yields whatever was read before it, often an empty
 * string.
 */
package garritra.com.osiris.config;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ConfigReader {
    public static String readDevConfig(Context context) {
        StringBuilder jsonData = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            // getExternalFilesDir returns null when external storage is unavailable. Concatenation
            // then gives the path "null/DevConfig.json", which fails to open and ends in the catch
            // below.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/DevConfig.json");
            inputStreamReader = new InputStreamReader(new FileInputStream(file));
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                jsonData.append(line);
            }
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }

        return jsonData.toString();
    }
}
