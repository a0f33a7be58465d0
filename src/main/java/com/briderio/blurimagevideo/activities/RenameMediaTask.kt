/*
 * Renames a gallery item's file inside its current folder to the text typed into the rename
 * dialog, then updates the list entry in place and rescans both the old and the new path.
 */
package com.briderio.blurimagevideo.activities

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast
import com.briderio.blurimagevideo.R
import app.blur.model.BaseTask
import app.blur.model.BlurConstants
import app.blur.model.MediaItem
import util2.MediaHelper
import java.io.File

internal class RenameMediaTask(private val item: MediaItem, private val activity: MediaGalleryActivity) : BaseTask() {
    override fun run() {
        // listener and result are cast without checks, so listener must be the dialog's EditText
        // and result its AlertDialog.
        val editTextView = listener as EditText
        val file = File(item.contentPath)
        val name = editTextView.text
        // The new path keeps the parent folder. trim drops leading and trailing characters up to
        // space, so " clip.mp4 " becomes clip.mp4, and no extension is added.
        val newFileName = file.parent + File.separator + name.toString().trim { it <= ' ' }
        val newFile = File(newFileName)

        // An existing target puts an error on the field and leaves the dialog open; a failed
        // rename shows a toast and also leaves it open.
        if (newFile.exists()) {
            editTextView.error = activity.getString(R.string.message_duplicate_file_name)
        } else if (file.renameTo(newFile)) {
            activity.mediaChanged = true
            editTextView.error = null
            // adapter is asserted non-null here. The entry is updated to the new path, and both
            // paths are then passed to scanMediaFiles.
            activity.adapter!!.updateItemFile(item, newFile.absolutePath)
            // Scan files
            MediaHelper.scanMediaFiles(
                activity.applicationContext, arrayOf(
                    file.absolutePath, newFile.absolutePath
                )
            )
            (result as AlertDialog).dismiss()
        } else {
            MediaHelper.showToast(
                activity.getString(R.string.message_try_again),
                BlurConstants.toastType, Toast.LENGTH_LONG
            )
        }
    }
}
