/*
 * Lists device images or videos for the user to pick, view, share, rename or delete, or shows a
 * folder chooser first. mediaType is set in onCreate from the intent's MIME type or media type
 * extra, and later by the chooser buttons. It decides which list queryMediaItems loads and how
 * populateGallery draws it. Permission grants go through permissionsRequester, whose onGranted
 * callback calls populateGallery. Item menus dispatch to returnSelection, confirmDelete, shareItem
 * and promptRename, and the delete and rename tasks write back into adapter, mediaChanged and
 * pendingContent. Delete consent results return through intentSenderLauncher to onDeleteResult,
 * and external viewer results return to onViewResult.
 */
package com.briderio.blurimagevideo.activities

import app.adapter.MediaGalleryAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briderio.blurimagevideo.R
import com.zipoapps.permissions.MultiplePermissionsRequester
import java.io.File
import app.blur.model.BlurConstants
import app.blur.model.MediaColumns
import app.blur.model.MediaFile
import app.blur.model.MediaItem
import util2.AdLifecycleHelper
import util2.BaseActivity
import util2.DialogUtils
import util2.MediaHelper
import util2.MediaUriResolver
import util2.PrefsStore
import util2.PremiumFacade

class MediaGalleryActivity : BaseActivity() {

    /**
     * Set to true by DeleteMediaTask and RenameMediaTask when a file on disk was removed or
     * renamed.
     */
    internal var mediaChanged = false
    // 86: images, 87: videos, 88: folder selection
    private var mediaType = 0
    /**
     * Created anew on each populateGallery call for a list type and null before that, which is why
     * the tasks reach it with null-safe calls.
     */
    internal var adapter: MediaGalleryAdapter? = null
    /**
     * The item waiting for the user's answer to a delete consent request; DeleteMediaTask sets it
     * right after launching intentSenderLauncher.
     */
    internal var pendingContent: MediaItem? = null

    /**
     * Both launchers are registered as the activity is constructed, because the activity result
     * API needs registration before the activity is started.
     */
    private val viewLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onViewResult(result) }
    internal val intentSenderLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result -> onDeleteResult(result) }

    /**
     * Assigned in onCreate before any button listener that calls request() is attached.
     */
    private lateinit var permissionsRequester: MultiplePermissionsRequester
    val adController by lazy { AdLifecycleHelper(this) }

    /**
     * Removes the pending item from the list only when the user accepted. Any other result code
     * leaves pendingContent set until the next consent request replaces it.
     */
    private fun onDeleteResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            adapter?.let { currentAdapter ->
                pendingContent?.let { currentAdapter.removeItem(it) }
            }
            pendingContent = null
        }
    }

    /**
     * Any result from a viewer started through viewLauncher, whatever its code, leads to the
     * review prompt.
     */
    private fun onViewResult(result: ActivityResult) {
        PremiumFacade.showReviewPrompt(this)
    }

    /**
     * Rebuilds the screen for the current mediaType. The list and the folder chooser are both
     * hidden first and then exactly one is shown, so calling this again after mediaType changes
     * leaves no stale view visible.
     */
    private fun populateGallery() {
        val rvDirectoryContent: View = findViewById(R.id.rv_media_gallery)
        rvDirectoryContent.visibility = View.GONE

        findViewById<View>(R.id.cl_folder_selection).visibility = View.GONE

        // In folder chooser mode only the header changes; the hidden list keeps whatever adapter
        // it had.
        if (mediaType == 88) {
            findViewById<View>(R.id.cl_folder_selection).visibility = View.VISIBLE
            val tvHeader = findViewById<TextView>(R.id.tvHeader)
            tvHeader.text = getString(R.string.main_my_gallery_title)
        } else {
            rvDirectoryContent.visibility = View.VISIBLE
            val tvHeader = findViewById<TextView>(R.id.tvHeader)
            if (mediaType == 86)
                tvHeader.text = getString(R.string.message_select_image)
            else
                tvHeader.text = getString(R.string.message_select_video)

            // Recents are added only when the query gives more than five entries and the directory
            // extra is absent. The stored recent list is read from PrefsStore per media type.
            val listMediaContent = queryMediaItems(mediaType)

            // Special view for recents
            if (listMediaContent.size > 5 && !intent.hasExtra("IntentDataSelectMediaInDirectoryOnly_Blur_Editor")) {
                val recentItems = if (mediaType == 86) {
                    PrefsStore.loadList("PreferenceRecentImages")
                } else {
                    PrefsStore.loadList("PreferenceRecentVideos")
                }
                // Entries are inserted at index 0, the recents in reverse. With recents [A, B] and
                // list [x1..x6] the result is [Recent label, A, B, All label, x1..x6]. The labels
                // are bare MediaItems with only title and isValid set.
                if (recentItems.size > 0) {
                    var spec = MediaItem()
                    spec.title = getString(R.string.all_all)
                    spec.isValid = true
                    // Add special label for all images and videos
                    listMediaContent.add(0, spec)
                    // Add recent items
                    var index = recentItems.size - 1
                    while( index >= 0) {
                        listMediaContent.add(0, recentItems[index--])
                    }
                    spec = MediaItem()
                    spec.title = getString(R.string.all_recent)
                    spec.isValid = true
                    // Add special label for recent images and videos
                    listMediaContent.add(0, spec)
                }
            }

            // The listener callbacks read mediaType when a click happens, not when the adapter is
            // built.
            adapter = MediaGalleryAdapter(
                listMediaContent,
                object : MediaGalleryAdapter.MediaActionListener {
                    // A tap opens the in-app image preview for 86 or the video player for 87; any
                    // other mediaType starts nothing.
                    override fun onItemClicked(galleryContentModel: MediaItem) {
                        if (mediaType == 86) {
                            val intent = Intent(
                                this@MediaGalleryActivity,
                                ImagePreviewActivity::class.java
                            )
                            // Prefer the content uri when available
                            if (galleryContentModel.uri != null) {
                                // The item's content uri is used when present; items whose uri is
                                // null fall back to a file uri built from contentPath.
                                intent.setDataAndType(galleryContentModel.uri, "image/*")
                            } else {
                                intent.setDataAndType(
                                    Uri.fromFile(File(galleryContentModel.contentPath)),
                                    "image/*"
                                )
                            }
                            startActivity(intent)
                        } else if (mediaType == 87) {
                            val intent = Intent(
                                this@MediaGalleryActivity,
                                VideoPlayerActivity::class.java
                            )
                            // Prefer the content uri when available
                            if (galleryContentModel.uri != null) {
                                intent.setDataAndType(galleryContentModel.uri, "video/*")
                            } else {
                                intent.setDataAndType(
                                    Uri.fromFile(File(galleryContentModel.contentPath)),
                                    "video/*"
                                )
                            }
                            startActivity(intent)
                        }
                    }

                    // Builds the options menu as two parallel lists, captions and actions, which
                    // showListDialog pairs by position. Any change to one must be mirrored in the
                    // other, in the same order.
                    override fun onMoreClicked(galleryContentModel: MediaItem) {
                        val actions  = ArrayList<Runnable>()
                        val mediaFile = File(galleryContentModel.contentPath)
                        // The open-with entry runs returnSelection, which either opens an external
                        // viewer or returns the item to the caller.
                        val playAction = Runnable {
                            returnSelection(galleryContentModel)
                        }
                        val deleteAction = Runnable {
                            confirmDelete(galleryContentModel)
                        }
                        val shareAction = Runnable { shareItem(galleryContentModel) }
                        val renameAction = Runnable { promptRename(galleryContentModel) }
                        // Build menu based on the sdk version
                        val renameNotAllowed = (Build.VERSION.SDK_INT < BlurConstants.scopedStorageSdk())
                        // When the file exists the menu is open with, delete and share, plus
                        // rename when renameNotAllowed is true, that is below scopedStorageSdk. A
                        // missing file offers only delete, so its stale entry can still be
                        // removed.
                        val arrayMenuCaptions = if (mediaFile.exists()) if (renameNotAllowed) {
                            arrayOf(
                                getString(R.string.open_with),
                                getString(R.string.all_delete),
                                getString(R.string.all_share),
                                getString(R.string.all_rename)
                            )
                        } else {
                            arrayOf(
                                getString(R.string.open_with),
                                getString(R.string.all_delete),
                                getString(R.string.all_share)
                            )
                        } else {
                            arrayOf(getString(R.string.all_delete))
                        }
                        if (mediaFile.exists()) {
                            if (renameNotAllowed) {
                                actions.add(playAction)
                                actions.add(deleteAction)
                                actions.add(shareAction)
                                actions.add(renameAction)
                            } else {
                                actions.add(playAction)
                                actions.add(deleteAction)
                                actions.add(shareAction)
                            }
                        } else {
                            actions.add(deleteAction)
                        }
                        DialogUtils.showListDialog(
                            this@MediaGalleryActivity,
                            "",
                            true,
                            arrayMenuCaptions,
                            actions
                        )
                    }

                },
                mediaType
            )
            val recyclerView = rvDirectoryContent as RecyclerView
            val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            recyclerView.layoutManager = linearLayoutManager
            recyclerView.adapter = adapter
        }
    }

    /**
     * Builds a LIKE filter on the data column around the app directory's folder name. With the
     * directory extra it keeps only paths containing /<app dir>/<media dir>/; otherwise it drops
     * every path containing /<app dir>/. Matching is by folder name only, so any other folder with
     * the same name anywhere in a path is treated the same way.
     */
    private fun queryMediaItems(type: Int): ArrayList<MediaItem> {
        var whereClause = ""
        val dataColumn = MediaColumns(type).getDataColumn()
        val baseDir = File(MediaHelper.getAppDir())
        var selectedPaths: Array<String?>? = null
        val hasDirectoryFilter = intent.hasExtra("IntentDataSelectMediaInDirectoryOnly_Blur_Editor")
        if (hasDirectoryFilter) {
            // 'Include' private media folder evaluation
            val mediaDir = File(MediaHelper.getMediaDir(mediaType))
            whereClause = "$dataColumn like ?"
            selectedPaths = arrayOfNulls(1)
            selectedPaths[0] =
                "%" + File.separator + baseDir.name + File.separator + mediaDir.name + File.separator + "%"
        } else {
            // 'Exclude' private media folder evaluation
            whereClause = "$dataColumn not like ? "
            selectedPaths = arrayOfNulls(1)
            selectedPaths[0] = "%" + File.separator + baseDir.name + File.separator + "%"
        }

        val dateModifiedColumn = MediaColumns(type).getDateModifiedColumn()
        // Query device storage
        val positionOrder = "$dateModifiedColumn DESC"
        // Rows come back newest first, ordered by the date modified column.
        val mediaContentList = MediaUriResolver.queryMediaList(
            this,
            MediaColumns(type).getContentUri(),
            type,
            whereClause,
            selectedPaths,
            positionOrder,
            false
        )
        // On scoped storage with the directory extra, files in the app's own media folder are
        // added by listing that folder. They are appended after the sorted query results in
        // listFiles order, which carries no guaranteed ordering.
        if (Build.VERSION.SDK_INT >= BlurConstants.scopedStorageSdk() && intent.hasExtra(
                "IntentDataSelectMediaInDirectoryOnly_Blur_Editor"
            )
        ) {
            // Add private media contents for 'Include' private media folder evaluation
            val appMediaDir = File(MediaHelper.getMediaDir(type))
            if (appMediaDir.exists() && appMediaDir.isDirectory) {
                val appMediaFiles = appMediaDir.listFiles()
                if (appMediaFiles != null) {
                    for (file in appMediaFiles) {
                        val item = MediaFile(file.absolutePath)
                        val model = MediaItem()
                        model.title = item.getBaseName()
                        model.contentPath = item.file.absolutePath
                        // The value -2L marks the item as private, and DeleteMediaTask and
                        // shareItem check it to use the file path instead of a MediaStore id. The
                        // real modification time goes into startPosition.
                        model.dateModified = -2L
                        model.startPosition = file.lastModified()
                        model.sizeBytes = file.length()
                        mediaContentList.add(model)
                    }
                }
            }
        }
        return mediaContentList
    }

    /**
     * With the directory extra, the item is handed to an external viewer through a FileProvider
     * uri and the activity stays open. Otherwise it is recorded as recent and returned to the
     * caller, and the activity finishes.
     */
    private fun returnSelection(contentModel: MediaItem) {
        if (intent.hasExtra("IntentDataSelectMediaInDirectoryOnly_Blur_Editor")) {
            val mediaUri = FileProvider.getUriForFile(
                this@MediaGalleryActivity,
                "com.briderio.blurimagevideo.provider",
                File(contentModel.contentPath)
            )
            if (mediaType == 87) {
                try {
                    // If openWithExternalApp throws ActivityNotFoundException, an alert is shown
                    // instead; a viewer that does start reports back through viewLauncher to
                    // onViewResult.
                    MediaHelper.openWithExternalApp(
                        this, "android.intent.action.VIEW",
                        mediaUri, "video/*", getString(R.string.message_play_video_using),
                        viewLauncher, null,
                        getString(R.string.error_message_play_video_app_error), null
                    )
                } catch (e: ActivityNotFoundException) {
                    DialogUtils.showAlert(
                        this,
                        "", getString(R.string.error_message_video_play_not_available), null
                    )
                }
            } else if (mediaType == 86) {
                try {
                    MediaHelper.openWithExternalApp(
                        this, "android.intent.action.VIEW",
                        mediaUri, "image/*", getString(R.string.message_view_image_using),
                        viewLauncher, null,
                        getString(R.string.error_message_view_image_app_error), null
                    )
                } catch (e: ActivityNotFoundException) {
                    DialogUtils.showAlert(
                        this,
                        "",
                        getString(R.string.error_message_image_view_app_not_available),
                        null
                    )
                }
            }
        } else {
            // Add this to list of recent items
            MediaHelper.addRecentItem(mediaType, contentModel)
            // Return data to calling activity
            val returnsMediaItem = intent.hasExtra("IntentDataSelectMediaInDirectoryOnly_Blur_Editor") || intent.hasExtra(
                BlurConstants.INTENT_EXTRA_KEY_FOR_MEDIA_TYPE
            )
            // In this branch the directory extra is absent, so returnsMediaItem depends only on
            // the media type extra. With that extra the MediaItem itself is returned under
            // IntentData_Blur_Editor; without it, a media uri found or inserted for the file is
            // set as the intent's data.
            val returnIntent = Intent()
            if (returnsMediaItem) {
                // Return the selected model itself
                returnIntent.putExtra(
                    "IntentData_Blur_Editor",
                    contentModel
                )
            } else {
                // Return a uri for the selected file
                val file = File(contentModel.contentPath)
                returnIntent.data =
                    MediaHelper.findOrInsertMediaUri(
                        this, mediaType,
                        file
                    )
            }
            // The result is set before finish() so the caller receives it.
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun confirmDelete(mediaModel: MediaItem) {
        // Nothing happens for directories; a missing file is asked about too, so its entry can go.
        if (!File(mediaModel.contentPath).isDirectory) {
            // The task gets MediaColumns for the current mediaType and is handed to the options
            // dialog with the yes and no labels. The package-name prefix is stripped from the
            // title shown in the message.
            val task = DeleteMediaTask(mediaModel, MediaColumns(mediaType), this)
            DialogUtils.showOptionsDialog(
                this@MediaGalleryActivity,
                getString(R.string.all_delete),
                String.format(
                    getString(R.string.message_delete_media_confirmation),
                    mediaModel.title.replace("com.briderio.blurimagevideo_", "")
                ),
                getString(R.string.all_yes),
                getString(R.string.all_no),
                "",
                task,
                null,
                null,
                false
            )
        }
    }

    /**
     * Picks the word for the media kind to fill the prompt's format string. RenameMediaTask reads
     * the text field and the dialog from its listener and result fields, so the input dialog must
     * supply both.
     */
    private fun promptRename(contentModel: MediaItem) {
        val mediaName: String = if (mediaType == 87)
            getString(R.string.all_video)
        else
            getString(R.string.all_image)
        DialogUtils.showInputDialog(
            this,
            getString(R.string.all_rename),
            String.format(getString(R.string.message_enter_media_new_name), mediaName),
            getString(R.string.all_cancel),
            getString(R.string.all_ok),
            null,
            RenameMediaTask(contentModel, this)
        )
    }

    /**
     * Private items (dateModified == -2L) are shared through the FileProvider with a read grant so
     * the receiving app can open them. MediaStore items use the content uri with dateModified
     * appended as the row id.
     */
    private fun shareItem(contentModel: MediaItem) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        val uri: Uri
        if (contentModel.dateModified == -2L) {
            // Sharing private media
            uri = FileProvider.getUriForFile(
                this@MediaGalleryActivity,
                "com.briderio.blurimagevideo.provider",
                File(contentModel.contentPath)
            )
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // For media store content, get content uri by appending id
            uri = Uri.withAppendedPath(
                MediaColumns(mediaType).getContentUri(),
                contentModel.dateModified.toString()
            )
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // A MIME type is set only for 86 and 87; any other value leaves it unset.
        when (mediaType) {
            87 -> {
                shareIntent.type = "video/*"
            }
            86 -> {
                shareIntent.type = "image/*"
            }
        }
        PremiumFacade.startChooser(
            this,
            shareIntent,
            R.string.all_share_using
        )
        adController.onShareStarted()
    }

    /**
     * System back presses go through the back button's click listener, so both run onBackClicked.
     */
    override fun handleBackPressed() {
        findViewById<View>(R.id.btn_back).performClick()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClicked(view: View) {
        // Finishes when there is no level to go up to: the folder chooser, a denied permission
        // (mediaType 0), or a caller that fixed the type by extra or MIME type. Otherwise it
        // returns to the folder chooser without asking for permissions again.
        if (mediaType == 0 || mediaType == 88 || intent.hasExtra(
                 BlurConstants.INTENT_EXTRA_KEY_FOR_MEDIA_TYPE
            ) || intent.type != null
        ) {
            finish()
        } else {
            mediaType = 88
            populateGallery()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSelectImagesClicked(view: View) {
        // mediaType must be set before request(), because the onGranted callback calls
        // populateGallery, which reads it.
        mediaType = 86
        permissionsRequester.request()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSelectVideosClicked(view: View) {
        mediaType = 87
        permissionsRequester.request()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_gallery)

        // On grant the gallery is built for the current mediaType. On denial mediaType becomes 0,
        // so the next back press finishes. The rationale and settings dialogs reuse the storage
        // rationale text.
        permissionsRequester = MultiplePermissionsRequester(
            this,
            BlurConstants.getRequiredPermissions()
        ) 
            .onGranted {
                populateGallery()
            }
            .onDenied { requester, result ->
                mediaType = 0
            }
            .onRationale { requester, result ->
                requester.showRationale(
                    R.string.allow_permission,
                    R.string.rationale_storage,
                    R.string.all_ok
                )
            }
            .onPermanentlyDenied { requester, result, permanentlyDenied ->
                if (permanentlyDenied) {
                    requester.showOpenSettingsDialog(
                        R.string.allow_permission,
                        R.string.rationale_storage,
                        R.string.go_to_settings,
                        R.string.later
                    )
                }
            }

        findViewById<View>(R.id.btn_back).setOnClickListener { v: View ->
            onBackClicked(v)
        }
        findViewById<View>(R.id.btn_select_images).setOnClickListener { v: View ->
            onSelectImagesClicked(v)
        }
        findViewById<View>(R.id.btn_select_videos).setOnClickListener { v: View ->
            onSelectVideosClicked(v)
        }

        // Check if there is storage to work with
        if (MediaHelper.isExternalStorageMounted()) {
            if (intent.type != null) {
                // Handle 'share' request
                mediaType =
                    if (intent.type == "video/*") 87 else if (intent.type == "image/*") 86 else 88
            } else {
                // Get media type from intent extra
                mediaType = intent.getIntExtra(
                    BlurConstants.INTENT_EXTRA_KEY_FOR_MEDIA_TYPE,
                    88
                )
            }
            // Without the extra, mediaType defaults to 88, the folder chooser.
            // Check if permission is available to read media
            if (!MediaHelper.hasPermissions(
                    this,
                    *BlurConstants.getRequiredPermissions()
                )
            ) {
                // Check permissions; the granted callback sets up the UI for mediaType
                permissionsRequester.request()
            } else {
                // With permissions already held, the UI is built at once without going through the
                // requester.
                populateGallery()
            }
        } else {
            // No storage available
            DialogUtils.showAlertWithCallback(this,
                getString(R.string.error_title_media_error),
                getString(R.string.error_message_media_error),
                getString(R.string.all_ok),
                Runnable { finish() })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Each lifecycle step is forwarded to adController after the superclass call.
     */
    override fun onPause() {
        super.onPause()
        adController.onPause()
    }

    override fun onResume() {
        super.onResume()
        adController.onResume()
    }

    override fun onStart() {
        super.onStart()
        adController.onStart()
    }

    override fun onStop() {
        super.onStop()
        adController.onStop()
    }
}
