package garritra.com.osiris.config;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Downloads of blob: links, which DownloadManager cannot fetch. The page reads the blob itself and
 * hands it back as a base64 data URL through the JS interface; the file is then saved and opened
 * the way DownloadHelper does it.
 */
public class BlobHandler {

    private Activity activity;

    public BlobHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * The javascript: URL that, loaded in the page, reads the blob and passes it as a data URL to
     * osiris_android_ios.getBase64FromBlobData.
     */
    public static String getBase64FromBlobUrl(String blobUrl) {
        return "javascript: var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + blobUrl + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function(e) {" +
                "    if (this.status == 200) {" +
                "        var reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "            osiris_android_ios.getBase64FromBlobData(reader.result);" +
                "        };" +
                "        reader.readAsDataURL(this.response);" +
                "    }" +
                "};" +
                "xhr.send();";
    }

    /**
     * Saves a data URL ("data:<mime type>;base64,<data>") in the app's external Downloads folder,
     * named like DownloadHelper's files, and opens it.
     */
    public void handleBase64(String base64Data) throws IOException {
        final String mimeType = base64Data.substring(base64Data.indexOf(':') + 1, base64Data.indexOf(';'));
        byte[] fileBytes = Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1), Base64.DEFAULT);
        String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "."
                + (fileExtension != null ? fileExtension : "");
        final File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(fileBytes);
        outputStream.close();

        // Called from the page's JavaScript thread; the file is opened on the UI thread, as
        // DownloadHelper opens a finished download (startDownload with no URL only stores the
        // activity that opens it).
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadHelper downloadHelper = new DownloadHelper();
                downloadHelper.startDownload(activity, null);
                downloadHelper.openDownloadedFile(activity, Uri.fromFile(file), mimeType);
            }
        });
    }
}
