/*
 * Downloads a URL into the app's external Downloads folder through the system DownloadManager and,
 * once the download completes, opens the file in a viewer app. startDownload records the calling
 * activity and enqueues the request. The completion broadcast reaches downloadReceiver, which
 * looks the download up by id and passes a successful local URI to openDownloadedFile. The
 * receiver acts only after the caller registers the object from getDownloadReceiver, and the
 * viewer starts only after startDownload has set the activity.
 */
package garritra.com.osiris.config;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import garritra.com.osiris.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadHelper {

    private Activity activity;

    /**
     * Ignores every broadcast action except download completion; a missing id extra reads as 0.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                handleDownloadComplete(context, downloadId);
            }
        }
    };


    private void handleDownloadComplete(Context context, long downloadId) {

        int downloadStatus;
        String downloadLocalUri, downloadMimeType;
        DownloadManager downloadService = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(downloadId);
        // The query is filtered to this one id, so only the first row matters. The cursor is
        // closed whether or not a row was found.
        Cursor downloadCursor = downloadService.query(downloadQuery);

        if (downloadCursor.moveToFirst()) {

            downloadStatus = downloadCursor.
                    getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            downloadLocalUri = downloadCursor.
                    getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            downloadMimeType = downloadCursor.
                    getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            // Failed, paused or still-running downloads, and rows without a local URI, are left
            // alone without any message.
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && (downloadLocalUri != null)) {

                openDownloadedFile(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        downloadCursor.close();
    }


    void openDownloadedFile(Context context, Uri localUri, String mimeType ) {


        if (localUri != null) {

            Uri localUriApi24;
            if (ContentResolver.SCHEME_FILE.equals(localUri.getScheme())) {
                File file = new File(localUri.getPath());
                localUriApi24 = FileProvider.getUriForFile(context, context.getApplicationContext()
                        .getPackageName() + ".provider", file);
            } else {
                localUriApi24 = localUri;
            }

            Intent openFile = new Intent(Intent.ACTION_VIEW);
            openFile.setDataAndType(localUriApi24, mimeType);
            openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                if (activity!=null)
                    activity.startActivity(openFile);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, activity.getString(R.string.unable_to_open_file),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public void startDownload(Activity fileActivity, String url){
        activity = fileActivity;

        if (url != null && !url.isEmpty() ) {

            try {

                DownloadManager.Request request =  new DownloadManager.Request(Uri.parse(url));
                String fileExtension =  MimeTypeMap.getFileExtensionFromUrl(url);
                // Names the file by the current time plus the URL's extension, so a URL ending in
                // .pdf is saved as yyyyMMdd_HHmmss.pdf in the app's Downloads folder.
                String fileName = new  SimpleDateFormat("yyyyMMdd_HHmmss").format(new  Date()) + "."
                        + fileExtension;
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalFilesDir(fileActivity, Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = (DownloadManager)fileActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);

            } catch (IllegalStateException e) {

                e.printStackTrace();
            }
        }

    }

    public BroadcastReceiver getDownloadReceiver() {
        return downloadReceiver;
    }
}
