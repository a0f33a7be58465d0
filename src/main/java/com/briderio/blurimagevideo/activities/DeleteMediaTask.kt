/*
 * Deletes one gallery item when run, choosing the method by SDK level and by whether the item is
 * private. Below BlurConstants.scopedStorageSdk() the file at contentPath is deleted and its
 * MediaStore row is then looked up by path and removed. From that level on, private items
 * (dateModified == -2L) are deleted as files, and shared items go through the content resolver,
 * asking the user through the activity's intentSenderLauncher when write access is missing. A
 * direct success removes the item from activity.adapter at once, while a consent request parks it
 * in activity.pendingContent so that MediaGalleryActivity.onDeleteResult can remove it later.
 */
package com.briderio.blurimagevideo.activities

import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import com.briderio.blurimagevideo.R
import app.blur.model.BaseTask
import app.blur.model.BlurConstants
import app.blur.model.MediaColumns
import app.blur.model.MediaItem
import util2.MediaHelper
import java.io.File

/**
 * Holds the item to delete, the MediaColumns that give the content uri and column names for its
 * media type, and the gallery activity whose adapter, flags and launcher it updates.
 */
internal class DeleteMediaTask(
    private val item: MediaItem,
    private val columns: MediaColumns,
    private val activity: MediaGalleryActivity
) : BaseTask() {
    override fun run() {
        // The pre-scoped-storage path works on the file path in item.contentPath and then clears
        // the provider entry that points at it.
        if (Build.VERSION.SDK_INT < BlurConstants.scopedStorageSdk()) {
            val file = File(item.contentPath)
            // The MediaStore row is removed only after the file delete succeeds or the file is gone.
            if (file.delete() || !file.exists()) {
                // Delete association with content provider
                try {
                    // Finds the MediaStore row whose data column equals the file's absolute path,
                    // fetching only its id column.
                    val projection = arrayOf(columns.getIdColumn())
                    val whereClause = columns.getDataColumn() + " = ?"
                    val args = arrayOf<String?>(file.absolutePath)
                    val cursor = activity.contentResolver.query(
                        columns.getContentUri(), projection, whereClause, args, null
                    )
                    // Only the first matching row is deleted. If no row matches, nothing is
                    // removed from the provider, but the adapter and scan steps below still run.
                    if (cursor != null && cursor.moveToFirst()) {
                        val id = cursor.getLong(cursor.getColumnIndexOrThrow(columns.getIdColumn()))
                        val uri =
                            ContentUris.withAppendedId(columns.getContentUri(), id)
                        // Deleting through the id-appended uri targets exactly that one row.
                        activity.contentResolver.delete(uri, null, null)
                    }
                    if (cursor != null) cursor.close()
                } catch (e: Exception) {
                }
                // Reached even when the provider lookup throws, because the catch above ends
                // quietly. The flag, the adapter removal and the rescan of the old path depend
                // only on the file deletion.
                activity.mediaChanged = true
                activity.adapter?.removeItem(item)
                MediaHelper.scanMediaFiles(activity, arrayOf(item.contentPath))
            } else {
                MediaHelper.showToast(
                    activity.getString(R.string.message_try_again),
                    BlurConstants.toastType, Toast.LENGTH_LONG
                )
            }
        } else {
            // For scoped storage
            if (item.dateModified == -2L) {
                // For private media, use File delete option
                val file = File(item.contentPath)
                // For private items, success means the file is gone. The adapter is updated, but
                // this path sets no mediaChanged flag and runs no scan.
                if (file.delete() || !file.exists()) {
                    activity.adapter?.removeItem(item)
                } else {
                    // Show generic failure message
                    MediaHelper.showToast(
                        activity.getString(R.string.message_try_again),
                        BlurConstants.toastType, Toast.LENGTH_LONG
                    )
                    MediaHelper.logException(
                        Exception(" Internel file could not be deleted:" + file.path)
                    )
                }
            } else
            // For shared media items, use content resolver to delete
            {
                // For shared items dateModified is used as the MediaStore row id, so a value of
                // 1234 gives columns.getContentUri() with /1234 appended.
                try {
                    // Check if permission is granted
                    val deleteUri = ContentUris.withAppendedId(
                        columns.getContentUri(),
                        item.dateModified
                    )
                    // Outside a Binder transaction these calls return this process's own pid and
                    // uid, so the check asks whether the app itself already holds write permission
                    // for deleteUri.
                    if (activity.checkUriPermission(
                            deleteUri, Binder.getCallingPid(), Binder.getCallingUid(),
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // delete returns the number of rows removed, and the list entry is dropped
                        // only when at least one row went.
                        if (activity.contentResolver.delete(deleteUri, null, null) > 0) {
                            activity.adapter?.removeItem(item)
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) //Android 11
                        {
                            // On Android 11 and later the system builds a user confirmation
                            // request for the uri. The user's answer reaches
                            // MediaGalleryActivity.onDeleteResult through intentSenderLauncher.
                            val intent =
                                MediaStore.createDeleteRequest(
                                    activity.contentResolver, listOf(deleteUri)
                                )
                            try {
                                // pendingContent is stored right after launching, before the
                                // result callback can arrive, so onDeleteResult knows which item
                                // to remove on RESULT_OK. When intentSender is null, nothing is
                                // launched or stored.
                                if (intent.intentSender != null) {
                                    //Initiates request for permission
                                    activity.intentSenderLauncher.launch(
                                        IntentSenderRequest
                                            .Builder(intent.intentSender).build()
                                    )
                                    // Store the pending deletion until a positive response is received
                                    activity.pendingContent = item
                                }
                            } catch (e: IntentSender.SendIntentException) {
                            }
                        } else //Android 10
                        {
                            try {
                                // Only Android 10 attempts the delete directly in this branch; any
                                // other level here does nothing.
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                    if (activity.contentResolver.delete(deleteUri, null, null) > 0) {
                                        activity.adapter?.removeItem(item)
                                    }
                                }
                            } catch (securityException: SecurityException) {
                                // On Android 10, deleting media owned by another app can throw
                                // RecoverableSecurityException. Its user action carries an
                                // IntentSender that asks the user to allow the change, and the
                                // same pendingContent handoff then applies.
                                if (securityException is RecoverableSecurityException) {
                                    val permissionIntent: IntentSender =
                                        securityException.userAction.actionIntent.intentSender
                                    try {
                                        //Initiates request for permission
                                        activity.intentSenderLauncher.launch(
                                            IntentSenderRequest.Builder(permissionIntent).build()
                                        )
                                        // Store the pending deletion until a positive response is received
                                        activity.pendingContent = item
                                    } catch (intentSenderException: IntentSender.SendIntentException) {
                                        intentSenderException.printStackTrace()
                                        MediaHelper.showToast(
                                            activity.getString(R.string.message_try_again),
                                            BlurConstants.toastType, Toast.LENGTH_LONG
                                        )
                                    }
                                } else {
                                    // Any other SecurityException only shows the generic retry
                                    // message.
                                    MediaHelper.showToast(
                                        activity.getString(R.string.message_try_again),
                                        BlurConstants.toastType, Toast.LENGTH_LONG
                                    )
                                }

                            }
                        }
                    }
                } catch (exception: Exception) {
                    // Catches anything else thrown on the shared path, such as from
                    // checkUriPermission or createDeleteRequest, and reports it with the same
                    // retry toast.
                    MediaHelper.showToast(
                        activity.getString(R.string.message_try_again),
                        BlurConstants.toastType, Toast.LENGTH_LONG
                    )
                }
            }
        }
    }
}
