/*
 * Captures a photo or video through the device's camera apps and reports the outcome to Unity as
 * protobuf messages. A dispatch method creates a timestamped output file in public storage, wraps
 * it in a FileProvider content URI, grants matching camera apps read and write access and starts
 * the activity. The file path and URI stay in two fields until onActivityResult. On success the
 * stored path is sent to Unity and the grant revoked; on failure the file is also deleted and an
 * error is sent.
 */
package ecom.connect.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import ecom.connect.unitybridge.PluginBase;
import ecom.connect.unitybridge.UnityBridge;
import ecom.connect.unitybridge.protobuf.NativePluginMessages;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraPlugin extends PluginBase {

    /**
     * getUriForFile needs a FileProvider registered under exactly this authority to build the
     * content URI.
     */
    public static final String AUTHORITY = "ecom.connect.share";

    /**
     * Passed to startActivityForResult and checked in onActivityResult to tell photo results from
     * video results.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_VIDEO_CAPTURE = 2;

    /**
     * Set by getNewFileUri when a capture starts and cleared by resetFile when its result arrives;
     * a new dispatch overwrites both, so only one capture is tracked at a time.
     */
    private Uri mCurrentFileUri = null;
    private String mCurrentFilePath = null;

    @Override
    public void onInitialize() {
        Log.d("CameraPlugin", "onInitialize");
        // Attaches the plugin as a UI-less fragment tagged cameraService, which lets it call
        // startActivityForResult and receive onActivityResult.
        UnityBridge.getActivity().getFragmentManager().beginTransaction().add(this, "cameraService").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CameraTest", "onCreate");
        // Retaining the fragment keeps the pending path and URI when the activity is recreated,
        // for example on rotation while the camera app is open.
        this.setRetainInstance(true);
    }

    public void dispatchTakeImageIntent() {
        Log.d("CameraTest", "Dispatching image capture intent");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Proceeds only when some app can handle the capture intent; if none can, nothing starts
        // and no message goes to Unity.
        if (takePictureIntent.resolveActivity(UnityBridge.getActivity().getPackageManager()) != null) {
            // The camera app needs an EXTRA_OUTPUT URI to write into, so the output file is set up
            // first; if that fails, Unity gets a failure with an empty path.
            if (setupOutputFile(takePictureIntent)) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                sendUnityPhotoMessage(false, "", "Error: Could not create output file for Photo");
            }
        }
    }

    public void dispatchTakeVideoIntent() {
        Log.d("CameraTest", "Dispatching video capture intent");
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(UnityBridge.getActivity().getPackageManager()) != null) {

            // Same flow as the photo case, with the video request code and video messages.
            if (setupOutputFile(takeVideoIntent)) {
                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
            } else {
                sendUnityVideoMessage(false, "", "Error: Could not create output file for Video");
            }
        }
    }

    /**
     * Asks the media scanner to index the file at the given path so it shows in gallery apps; this
     * class never calls it.
     */
    public void publishContentToGallery(String fileName) {
        Intent mediaScanIntent = new Intent(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fileName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        UnityBridge.getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CameraTest", "Got a result from an activity");
        // Any result other than RESULT_OK, including a cancelled capture, counts as failure.
        if (resultCode != Activity.RESULT_OK) {
            onActivityResultFail(requestCode);
        } else {
            onActivityResultOk(requestCode, data);
            // The reset comes after the success message because that message reads
            // mCurrentFilePath, which resetFile sets to null; the captured file is kept.
            resetFile();
        }
    }

    private void onActivityResultFail(int requestCode) {
        // Any request code other than the image code is logged as video, but only the two known
        // codes lead to a Unity message.
        Log.d("CameraTest", "Result not OK after dispatching intent to take a " + (requestCode == REQUEST_IMAGE_CAPTURE ? "image" : "video"));

        //Cleanup -- delete the pending file since there is nothing to associate with it anymore
        resetFile(true);

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            onPhotoActivityResultFail();
        } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
            onVideoActivtyResultFail();
        }
    }

    private void onPhotoActivityResultFail() {
        sendUnityPhotoMessage(false, "", "No image has been captured");
    }

    private void onVideoActivtyResultFail() {
        sendUnityVideoMessage(false, "", "No video has been captured");
    }

    private void onActivityResultOk(int requestCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            onPhotoActivityResultOk(data);
        } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
            onVideoActivityResultOk(data);
        }
    }

    private void onPhotoActivityResultOk(Intent data) {
        Log.d("CameraTest", "Got a photo on current file path as result");
        // The result Intent is unused: the camera app wrote to the EXTRA_OUTPUT URI, so the path
        // recorded at dispatch is the result.
        sendUnityPhotoMessage(true, mCurrentFilePath, "");
    }

    private void onVideoActivityResultOk(Intent data) {
        Log.d("CameraTest", "Got a video on current file path as result");
        sendUnityVideoMessage(true, mCurrentFilePath, "");
    }

    /**
     * Wraps a Photo message in a MessageWrapper and hands the builder to UnityBridge; callers pass
     * empty strings rather than null because protobuf setters reject null.
     */
    private void sendUnityPhotoMessage(boolean success, String filepath, String errorMessage) {
        Log.d("CameraTest", "sendUnityPhotoMessage: success=" + (success ? "true" : "false") + ", filepath=" + filepath);
        NativePluginMessages.MessageWrapper.Builder message = NativePluginMessages.MessageWrapper.newBuilder();
        message.setPhoto(NativePluginMessages.Photo.newBuilder()
                .setSuccess(success)
                .setFilePath(filepath)
                .setErrorMessage(errorMessage)
                .build());
        UnityBridge.send(message);
    }

    /**
     * Video counterpart of sendUnityPhotoMessage, filling the wrapper's video field instead.
     */
    private void sendUnityVideoMessage(boolean success, String filepath, String errorMessage) {
        Log.d("CameraTest", "sendUnityVideoMessage: success=" + (success ? "true" : "false") + ", filepath=" + filepath);
        NativePluginMessages.MessageWrapper.Builder message = NativePluginMessages.MessageWrapper.newBuilder();
        message.setVideo(NativePluginMessages.Video.newBuilder()
                .setSuccess(success)
                .setFilePath(filepath)
                .setErrorMessage(errorMessage)
                .build());
        UnityBridge.send(message);
    }

    private void resetFile() {
        resetFile(false);
    }

    /**
     * Revokes the read/write grant made for the camera apps only when both fields are set, and
     * optionally deletes the file; both fields are cleared in every case.
     */
    private void resetFile(boolean deleteFile) {
        if (mCurrentFileUri != null && mCurrentFilePath != null) {
            UnityBridge.getActivity().revokeUriPermission(mCurrentFileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if(deleteFile){
                new File(mCurrentFilePath).delete();
            }
        }

        mCurrentFilePath = null;
        mCurrentFileUri = null;
    }

    /**
     * Returns false with the intent unchanged when no file could be created; on success the URI is
     * granted to handlers and attached as EXTRA_OUTPUT.
     */
    private boolean setupOutputFile(Intent intent) {
        Uri photoUri = getNewFileUri(intent);
        if (photoUri == null) {
            Log.d("CameraTest", "got null photo URI");
            return false;
        } else {
            setNewFilePermissionsForIntent(intent, photoUri);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            return true;
        }
    }

    /**
     * Returns null on an IOException or a null file, leaving both fields unchanged in those cases;
     * otherwise records the absolute path and content URI.
     */
    private Uri getNewFileUri(Intent intent) {
        Uri photoUri = null;
        File photoFile = null;

        try {
            photoFile = createNewFileForIntent(intent);
        } catch (IOException e) {
            Log.d("CameraTest", "Got an IO exception during image file creation");
            return photoUri;
        }
        if (photoFile == null) {
            Log.d("CameraTest", "Got a null file back from createImageFile");
        } else {
            // Successfully created new file
            mCurrentFilePath = photoFile.getAbsolutePath();
            photoUri = FileProvider.getUriForFile(UnityBridge.getActivity(), AUTHORITY, photoFile);
            mCurrentFileUri = photoUri;
        }
        return photoUri;
    }

    private void setNewFilePermissionsForIntent(Intent intent, Uri photoUri) {
        // Other apps cannot open a FileProvider URI by default, so every activity matching this
        // intent gets read and write access; MATCH_DEFAULT_ONLY limits this to activities that
        // accept implicit intents.
        List<ResolveInfo> resolvedIntentActivities = UnityBridge.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
            String packageName = resolvedIntentInfo.activityInfo.packageName;
            // Hand the URI over to the handling app.
            // Also, allow this URI to be written to!
            UnityBridge.getActivity().grantUriPermission(packageName, photoUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

    }

    private File createNewFileForIntent(Intent intent) throws IOException {
        // Create an image/ video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is CONNECT_ plus the date and time to the second; createTempFile adds its own
        // unique digits after it, so two captures in the same second still get distinct files.
        String fileName = "CONNECT_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        String fileExtension = "";
        // Image captures go to DCIM with .jpg and video captures to Movies with .3gp; any other
        // action keeps DCIM and an empty suffix.
        if(intent.getAction() == MediaStore.ACTION_IMAGE_CAPTURE){
            fileExtension += ".jpg";
        }else if(intent.getAction() == MediaStore.ACTION_VIDEO_CAPTURE){
            storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);
            fileExtension += ".3gp";
        }
        // An IOException here, for example from an unwritable directory, becomes a null URI in
        // getNewFileUri.
        File file = File.createTempFile(
                fileName,  /* prefix */
                fileExtension,         /* suffix */
                storageDir      /* directory */
        );
        return file;
    }
}
