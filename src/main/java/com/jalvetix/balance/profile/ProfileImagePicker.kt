/*
 * Lets the user take a photo, pick one from the gallery, or remove the profile picture. A chosen
 * image is cropped square, and the path of the cropped file is passed to a callback. requestImage
 * stores the callback and then either shows the source dialog or asks for storage permission. The
 * hosting activity must forward onActivityResult and onRequestPermissionsResult so the results can
 * be dispatched by request code. The camera and gallery handlers place the source in the app's
 * private "profile" folder, record its EXIF orientation in the shared field and start the crop.
 * The crop handler writes that orientation into the cropped file before invoking the callback, and
 * confirmed removal invokes the callback with null.
 */
package com.jalvetix.balance.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.jalvetix.balance.R
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.ViewUtils
import com.soundcloud.android.crop.Crop
import org.jetbrains.anko.alert
import timber.log.Timber
import java.io.File
import java.io.IOException

class ProfileImagePicker(
    private val activity: Activity
) {

    companion object {
        fun create(activity: Activity): ProfileImagePicker {
            return ProfileImagePicker(activity)
        }
    }
    /**
     * The EXIF orientation is saved before cropping and written back into the cropped file
     * afterwards. Each new source sets it, to 0 when the source has no orientation tag.
     */
    private var orientation: Int = 0
    /**
     * Receives the cropped file path, or null once removal is confirmed. It is not invoked when
     * the camera, gallery or crop step is cancelled, when no image URI comes back, or when reading
     * or copying fails; those cases only log or show a snackbar.
     */
    private var callback: ((String?) -> Unit)? = null
    private fun startGalleryIntent() {
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The result returns through onActivityResult under REQUEST_CODE_GALLERY.
        activity.startActivityForResult(pickPhoto, REQUEST_CODE_GALLERY)
    }
    /**
     * The only caller is the removal confirmation, so here null means "remove the picture".
     */
    private fun dispatchCancel() {
        callback?.invoke(null)
    }

    private fun getProfileFile(fileName: String): File {
        // The folder sits under the app's internal files directory and is created on first use.
        // File names are fixed, so each new pick overwrites the previous files.
        val dir = File(activity.filesDir, "profile")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        return File(dir, fileName)
    }
    private fun getUriForFile(file: File): Uri {
        // FileProvider.getUriForFile throws unless a provider with this
        // package-name-plus-".provider" authority covers the profile folder.
        val authority = activity.applicationContext.packageName + ".provider"
        return FileProvider.getUriForFile(activity, authority, file)
    }

    private fun handleCameraImage(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // launchCamera told the camera app to write to this same file, so the data intent is
            // not read. The two file names must stay equal.
            val inputFile = getProfileFile("profile_photo.jpg")
            val inputUri = Uri.fromFile(inputFile)
            val exif = ExifInterface(inputFile.absolutePath)

            // Defaults to 0 when the photo has no orientation tag.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            Timber.d("rotation = %s", orientation)

            val croppedUri = Uri.fromFile(getProfileFile("profile_photo_cropped.jpg"))
            Timber.d("profile: crop output = %s", croppedUri)

            // The crop screen reports back under Crop.REQUEST_CROP, which REQUEST_CODE_CROP_IMAGE
            // aliases.
            Crop.of(inputUri, croppedUri)
                .asSquare()
                .start(activity)
        } else {
            Timber.d("profile: handleCameraImage resultCode = %s", resultCode)
        }
    }

    private fun handleCroppedImage(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // If the crop library returns no output URI, nothing further happens and the callback
            // is not called.
            val stuff = Crop.getOutput(data)
            Timber.d(
                "profile: cropped output = %s, rotation = %s, thread = %s",
                stuff,
                orientation,
                Thread.currentThread().name
            )
            if (stuff != null) {
                // The path is rebuilt from the fixed file name rather than from the returned URI.
                // Both the camera and the gallery flows crop into this file.
                val croppedFilePath = getProfileFile("profile_photo_cropped.jpg").absolutePath

                val cropped = ExifInterface(croppedFilePath)

                Timber.d("cropped rotation = %s", cropped.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))

                // Overwrites the cropped file's own tag with the orientation saved from the
                // source. A source without a tag causes 0 to be written.
                writeOrientation(croppedFilePath, orientation)

                callback?.invoke(croppedFilePath)
            }
        } else {
            Timber.d("profile: handleCroppedImage resultCode = %s", resultCode)
        }
    }

    private fun handleGalleryImage(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing intent or a missing URI both lead to the snackbar and an early return.
            val imageUri = data?.data
            if (imageUri == null) {
                ViewUtils.showSnackbar(activity.window.decorView.rootView, R.string.profile_failed_to_get_image_from_gallery)
                return
            }

            Timber.d("profile: galleri image uri = %s", imageUri)
            try {
                // Reading the metadata consumes this stream, so the URI is opened a second time
                // below for the copy.
                activity.contentResolver.openInputStream(imageUri)?.use {
                    val metadata =
                        ImageMetadataReader.readMetadata(it)
                    val exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)

                    // The directory lookup may come back empty for images without EXIF data; then
                    // the orientation stays 0 and the image is still copied and cropped.
                    orientation = 0
                    if (exifIFD0Directory != null && exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                        val exifOrientation = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION)
                        Timber.d("exifOrientation = %s", exifOrientation)
                        orientation = exifOrientation
                    }

                }
                activity.contentResolver.openInputStream(imageUri)?.use {
                    val fileName = "profile_photo_gallery.jpg"
                    val toFile = getProfileFile(fileName)
                    // The output stream is closed before the crop starts, so the crop reads a
                    // complete file.
                    toFile.outputStream().buffered().use { output -> it.buffered().copyTo(output) }


                    // The crop input is a file URI and the output is a FileProvider content URI,
                    // whereas the camera flow uses file URIs for both.
                    Crop.of(Uri.fromFile(toFile), getUriForFile(getProfileFile("profile_photo_cropped.jpg")))
                        .asSquare()
                        .start(activity)

                }


            } catch (e: Exception) {
                // Covers failures in the metadata read, the copy and the crop start alike. In each
                // case no crop runs and the callback is not called.
                Timber.e(e, "Failed to read exif data for orientation for uri %s", imageUri)
            }

        } else {
            Timber.d("profile: handleGalleryImage resultCode = %s", resultCode)
        }
    }

    /**
     * An IOException is only logged, and the caller still passes the path to the callback.
     */
    private fun writeOrientation(filePath: String, orientation: Int) {
        try {
            val exif = ExifInterface(filePath)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            exif.saveAttributes()
        } catch (e: IOException) {
            Timber.e(e, "Failed to set rotation on %s to %s", filePath, orientation)
        }

    }


    private fun showPermissionRationale() {
        activity.alert(activity.getString(R.string.profile_explain_need_for_storage_permission)) {
            positiveButton(R.string.profile_go_to_settings_view) {
                ViewUtils.openAppSettings(activity)
            }
            negativeButton(android.R.string.no) {
            }
        }.show()
    }

    // The runtime storage permission is only checked on API 23 through 27
    private fun hasStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ||
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Choosing "no" dismisses the dialog and leaves the callback uncalled.
     */
    private fun confirmRemoveImage() {
        activity.alert(R.string.profile_really_remove_image) {
            positiveButton(android.R.string.yes) {
                dispatchCancel()
            }

            negativeButton(android.R.string.no) {
            }
        }.show()
    }

    private fun showImageSourceDialog() {
        val sources = listOf(R.string.profile_image_with_camera, R.string.profile_image_from_gallery, R.string.profile_image_remove)

        // drop(1) removes the first entry, the camera, leaving gallery and remove.
        val finalSources = if (PreferencesAccessor.getInstance().settings()
                .isCameraOptionHidden()
        )
            sources.drop(1)
        else
            sources

        val items = finalSources.map { activity.getString(it) }.toTypedArray()

        AlertDialog.Builder(activity)
            .setItems(items,
                { _, which ->
                    when (finalSources[which]) {
                        R.string.profile_image_with_camera -> launchCamera()
                        R.string.profile_image_from_gallery -> startGalleryIntent()
                        else -> confirmRemoveImage()
                    }
                })
            .show()
    }

    private fun launchCamera() {
        // The camera app writes the full-size photo through this content URI into the same file
        // that handleCameraImage later reads.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(getProfileFile("profile_photo.jpg")))

        activity.startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA)
    }

    fun requestImage(callback: (String?) -> Unit) {
        // Replaces any earlier callback. The orientation field is not reset here, only when a
        // camera or gallery image is read.
        this.callback = callback

        if (hasStoragePermission()) {
            showImageSourceDialog()
        } else {
            // The answer returns through onRequestPermissionsResult under REQUEST_CODE_PROFILE.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_PROFILE)
        }
    }

    /**
     * Request codes not listed here are ignored, so the activity can forward every result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_GALLERY -> handleGalleryImage(resultCode, data)
            REQUEST_CODE_CAMERA -> handleCameraImage(resultCode, data)
            REQUEST_CODE_CROP_IMAGE -> handleCroppedImage(resultCode, data)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_PROFILE -> {
                // Decides by checking the permission again rather than by reading grantResults.
                if (hasStoragePermission()) {
                    showImageSourceDialog()
                } else {
                    // A true result from the rationale check only shows a snackbar, so the user
                    // can try again later.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        ViewUtils.showSnackbar(
                            activity.window.decorView.rootView,
                            R.string.profile_cannot_change_profile_without_permission
                        )
                    } else {
                        // The stored flag separates the first time this branch is reached from
                        // later times. The first time only sets the flag; each later time shows
                        // the dialog that leads to app settings.
                        if (PreferencesAccessor.getInstance().storagePermissionRequested().get()) {
                            showPermissionRationale()
                        }
                        PreferencesAccessor.getInstance().storagePermissionRequested().set(true)
                    }


                }
            }
        }
    }
}

/**
 * These codes must stay distinct from each other and from Crop.REQUEST_CROP, because
 * onActivityResult and onRequestPermissionsResult dispatch on them.
 */
private const val REQUEST_CODE_PROFILE = 300
private const val REQUEST_CODE_GALLERY = 200
private const val REQUEST_CODE_CAMERA = 201
private const val REQUEST_CODE_CROP_IMAGE = Crop.REQUEST_CROP
