/*
 * Builds a pick-media dialog offering camera or gallery, with its title and option labels chosen
 * by a media type. Callers set it up through chained setters that only store values in fields.
 * onCreateDialog reads those fields, so the setters must run before the dialog is shown. Each
 * option's click runs its stored callback, if one is set, and then dismisses the dialog.
 */
package app.talrolia

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.briderio.blurimagevideo.R

/**
 * Show a dialog to allow user to select media by camera or gallery
 */
class TalroLiaDialog : DialogFragment() {
    companion object {}

    enum class MediaType {
        VIDEO, IMAGE
    }

    /**
     * Both callbacks are nullable; if one was never set, its option only closes the dialog.
     */
    private var cameraCallback: (() -> Unit)? = null
    private var galleryCallback: (() -> Unit)? = null
    /**
     * Defaults to VIDEO, so the video labels appear unless setMediaType passes IMAGE before
     * creation.
     */
    private var mediaType = MediaType.VIDEO

    override fun getTheme(): Int {
        return R.style.AlertDialogTransparent
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @SuppressLint("InflateParams")
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_pick_media, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvGallery = view.findViewById<TextView>(R.id.tvPickFromGallery)
        val tvCamera = view.findViewById<TextView>(R.id.tvTakeFromCamera)

        // Any type other than VIDEO, which here means IMAGE, takes the image labels.
        if (mediaType == MediaType.VIDEO) {
            tvTitle.text = context?.getString(R.string.upload_video)
            tvGallery.text = context?.getString(R.string.main_select_video_title)
            tvCamera.text = context?.getString(R.string.main_take_video_title)
        } else {
            tvTitle.text = context?.getString(R.string.upload_image)
            tvGallery.text = context?.getString(R.string.message_select_image)
            tvCamera.text = context?.getString(R.string.message_capture_image)
        }

        tvCamera.setOnClickListener {
            cameraCallback?.invoke()
            dismiss()
        }

        tvGallery.setOnClickListener {
            galleryCallback?.invoke()
            dismiss()
        }

        val dialog = AlertDialog.Builder(context).setView(view).create()
        // The transparent window background leaves only the inflated layout's own background
        // visible, in line with the transparent theme from getTheme.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        return dialog
    }

    /**
     * Set callback function to call when user click on option Open Camera
     */
    fun setCameraCallback(callbackOpenCamera: () -> Unit): TalroLiaDialog {
        // Returns this so calls can be chained, for example
        // setMediaType(MediaType.IMAGE).setCameraCallback { ... }.
        this.cameraCallback = callbackOpenCamera
        return this
    }

    /**
     * Set callback function to call when user click on option Open Gallery
     */
    fun setGalleryCallback(callbackOpenGallery: () -> Unit): TalroLiaDialog {
        this.galleryCallback = callbackOpenGallery
        return this
    }

    fun setMediaType(type: MediaType): TalroLiaDialog {
        this.mediaType = type
        return this
    }
}
