/*
 * Answers a WebView file input by opening a chooser that offers both picking existing content and
 * taking a new camera photo, then passes the chosen URIs back to the page. startFileChooser checks
 * permissions, stores the page's callback, prepares where a camera photo will be written and
 * launches the chooser with request code 1. The hosting activity forwards its result to
 * onActivityResult, which delivers one URI array, or null on cancel, and clears the callback.
 * filePathCallback, cameraImageUri and cameraPhotoPath carry state from launch to result, so a
 * code 1 result is expected only after startFileChooser returned true.
 */
package garritra.com.osiris.config;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileChooserHelper {

    private Activity activity;
    private ValueCallback<Uri> uriCallback;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI of the MediaStore row reserved for a camera photo on API 29 and above. It is
     * delivered on success with no result intent and deleted on cancel.
     */
    private Uri cameraImageUri;
    /**
     * Camera photo location as a URI string: a content URI on API 29 and above, or "file:" plus
     * the temp file path below that. handleFileResult falls back to it when the result carries no
     * data.
     */
    private String cameraPhotoPath = null;

    public FileChooserHelper(Activity localActivity) {
        activity = localActivity;
    }

    /**
     * createTempFile adds random digits between prefix and suffix, giving
     * img_yyyyMMdd_HHmmss_<digits>.jpg in the app's external Pictures folder under a name no
     * existing file has.
     */
    private File createImageFile() throws IOException {

        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageFileName = "img_" + imageFileName + "_";
        return File.createTempFile(imageFileName, ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * From API 23, both WRITE_EXTERNAL_STORAGE and CAMERA must be granted. If either is missing,
     * both are requested under code 1001 and false is returned at once, before the user answers.
     * Below API 23, true is returned.
     */
    private boolean checkFilePermissions() {

        boolean permissionsOk = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkWritePermission = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int checkCameraPermission = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.CAMERA);

            if (checkWritePermission != PackageManager.PERMISSION_GRANTED ||
                    checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsOk = false;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA}, 1001);
            }
        }
        return permissionsOk;
    }

    /**
     * Builds the URI array for the page from a chooser result. A multi-selection ClipData gives
     * one URI per item, a single pick gives its data string, and an intent with neither gives the
     * prepared camera photo path.
     */
    private void handleFileResult(int requestCode, Intent intent) {

        if (requestCode == 1) {

            if (null == filePathCallback) {
                return;
            }

            ClipData clipData;
            String stringData = null;
            // A null intent makes getClipData throw, which is caught here. With both values then
            // null, the camera path is used, so a camera result without an intent still reaches
            // the page.
            try {
                clipData = intent.getClipData();
                stringData = intent.getDataString();
            } catch (Exception e) {
                clipData = null;
            }

            Uri[] results = null;

            if (clipData == null && stringData == null && cameraPhotoPath != null) {

                results = new Uri[]{Uri.parse(cameraPhotoPath)};

            } else if(clipData != null) {

                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }

            } else {

                results = new Uri[] {Uri.parse(stringData)};
            }

            filePathCallback.onReceiveValue(results);
            // Cleared after use so a later result cannot answer the same page request a second
            // time.
            filePathCallback = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode,  Intent data) {

        // A cancelled chooser is still answered, with null, so the page learns that no file was
        // chosen. The MediaStore row made for a camera photo stays empty, so it is deleted.
        if (resultCode == RESULT_CANCELED && requestCode == 1) {

            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            if (cameraImageUri != null) {
                activity.getContentResolver().delete(cameraImageUri, null, null);
                cameraImageUri = null;
            }
            return;
        }

        if (resultCode == RESULT_OK) {

            // On API 29 and above, the camera app writes into the MediaStore row given as
            // EXTRA_OUTPUT and may return no intent. A null intent therefore means the photo at
            // cameraImageUri is the answer.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && data == null) {

                Uri[] uris = {cameraImageUri};
                filePathCallback.onReceiveValue(uris);
                filePathCallback = null;
                cameraImageUri = null;

            } else {

                handleFileResult(requestCode, data);
            }
        } else {

            if (requestCode == 1) {

                if (null == uriCallback) {
                    return;
                }

                Uri result = null;

                if (data != null && resultCode == RESULT_OK) {

                    result = data.getData();
                }

                uriCallback.onReceiveValue(result);
                uriCallback = null;

            }
        }
    }

    public boolean startFileChooser(ValueCallback<Uri[]> customFilePathCallback,
                                    WebChromeClient.FileChooserParams fileChooserParams) {

        if (checkFilePermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            filePathCallback = customFilePathCallback;

            boolean allFiles = false;
            boolean imagesOnly = false;

            for (String acceptTypes : fileChooserParams.getAcceptTypes()) {

                String[] splitTypes = acceptTypes.split(", ?+");

                for (String acceptType : splitTypes) {

                    switch (acceptType){

                        case "*/*" : {
                            allFiles = true;
                            break;
                        }

                        case "image/*" : {
                            if (fileChooserParams.getAcceptTypes().length == 1) {
                                imagesOnly = true;
                            }
                            break;
                        }
                    }

                    if(allFiles)
                        break;
                }
            }

            Intent getCameraImageIntent = null;
            // On API 29 and above, the photo target is a new MediaStore image row in DCIM, named
            // img_yyyyMMdd_HHmmss_ with MIME type image/jpeg. Its URI is both the camera's output
            // and the path remembered for the result.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

                    String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    imageFileName = "img_" + imageFileName + "_";
                    ContentResolver contentResolver = activity.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    // If the insert fails, cameraPhotoPath is cleared and no camera option is
                    // offered, so a later empty result cannot point at an earlier photo's path.
                    cameraImageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    if (cameraImageUri != null) {
                        cameraPhotoPath = cameraImageUri.toString();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        getCameraImageIntent = takePictureIntent;
                    } else {
                        cameraPhotoPath = null;
                    }
                } else {
                    getCameraImageIntent = takePictureIntent;
                }
            } else {

                // Below API 29, the photo goes to a temp file from createImageFile, handed to the
                // camera as a file URI. If the file cannot be created, the camera option is
                // dropped.
                getCameraImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (getCameraImageIntent.resolveActivity(activity.getPackageManager()) != null) {

                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        getCameraImageIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        Log.e("Error", "Image file creation failed", ex);
                    }

                    if (photoFile == null) {

                        cameraPhotoPath = null;
                        getCameraImageIntent = null;
                    } else {

                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        Uri photoFileUri = Uri.fromFile(photoFile);
                        getCameraImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
                    }
                }
            }

            Intent getContentSelectionIntent;
            getContentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentSelectionIntent.setType("*/*");

            Intent[] cameraIntentsArray;
            if (getCameraImageIntent != null ) {
                cameraIntentsArray = new Intent[]{ getCameraImageIntent };
            } else {
                cameraIntentsArray = new Intent[0];
            }

            Intent fileChooserIntent = new Intent(Intent.ACTION_CHOOSER);
            fileChooserIntent.putExtra(Intent.EXTRA_INTENT, getContentSelectionIntent);
            fileChooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
            fileChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntentsArray);

            // Request code 1 is the value onActivityResult and handleFileResult match to recognise
            // this chooser's result.
            activity.startActivityForResult(fileChooserIntent, 1);
            return true;

        } else {

            return false;
        }
    }
}
