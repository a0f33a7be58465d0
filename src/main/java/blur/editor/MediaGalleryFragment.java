/*
 * Shows one media type from MediaStore in a vertical list, newest first, skipping files under the
 * app's own media directory. The media type comes from the arguments in onCreate, and the context
 * is held from onAttach until onDetach. Each row's menu is built per tap: delete, share and rename
 * for a file that exists, delete alone for one that does not. Each completed delete or rename
 * updates the adapter and asks MediaHelper to rescan the affected paths so the list and the media
 * index stay in step. Tapping a row passes the item and type to the host only when it is
 * EditMediaActivityTablets.
 */
package blur.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaGalleryAdapter;
import app.blur.model.BaseTask;
import app.blur.model.BlurConstants;
import app.blur.model.MediaColumns;
import app.blur.model.MediaItem;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.EditMediaActivityTablets;

import java.io.File;
import java.util.ArrayList;

import util2.DialogUtils;
import util2.MediaHelper;
import util2.MediaUriResolver;
import util2.PremiumFacade;

public class MediaGalleryFragment extends UiTaskFragment{

    private Context context;
    /**
     * Stays null when storage is not mounted, because setupRecyclerView then shows an alert
     * instead of building the list.
     */
    private MediaGalleryAdapter adapter;
    /**
     * Read from the arguments in onCreate; it is 0 when no arguments were set.
     */
    private int mediaType;

    /**
     * When the file is already missing, drops its stale entry from the list and the media index
     * without asking.
     */
    private void deleteMedia( final MediaItem item ){
        final File file = new File( item.contentPath );
        if(!file.exists()){
            adapter.removeItem( item );
            MediaHelper.scanMediaFiles( context, new String[]{item.contentPath} );
            return;
        }
        final String path = item.contentPath;
        String desc = item.title;
        // The prefix is stripped only from the name shown in the confirmation message; a null
        // title passes through unchanged.
        desc = desc != null ? desc.replace( "com.briderio.blurimagevideo_","" ):desc;


        DialogUtils.showOptionsDialog( context, getString( R.string.all_delete ),
                 String.format(getString(R.string.message_delete_media_confirmation),desc), getString( R.string.all_yes ),getString( R.string.all_no ),"", new BaseTask(){
                    @Override
                    public void run(){
                        File file = new File( path );
                        // Only after the file itself is gone is its MediaStore entry removed; if
                        // deletion fails the list is left as is and a retry toast appears.
                        if(file.delete()){
                            try {
                                String[] projection = { MediaStore.Video.VideoColumns._ID };
                                // The row is matched by its absolute path in the video table's
                                // data column.
                                String selection = MediaStore.Video.VideoColumns.DATA + " = ?";
                                String[] selectionArgs = new String[] { file.getAbsolutePath() };
                                Cursor c = context.getContentResolver().
                                        query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                                                selection, selectionArgs, null );
                                try {
                                    if (c != null && c.moveToFirst()) {
                                        long id = c.getLong( c.getColumnIndexOrThrow( MediaStore.Video.VideoColumns._ID ) );
                                        Uri itemUri = ContentUris.withAppendedId( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id );
                                        context.getContentResolver().delete( itemUri, null, null );
                                    }
                                } finally {
                                    if (c != null) {
                                        // The cursor is closed in finally so it is released even
                                        // when the delete throws.
                                        c.close();
                                    }
                                }
                            }
                            catch (Exception exception) {
                            }
                            // Any exception from the lookup or delete is caught above, so the list
                            // item is still removed and the path rescanned.
                            adapter.removeItem( item );
                            MediaHelper.scanMediaFiles( context, new String[]{item.contentPath} );
                        }
                        else{
                            MediaHelper.showToast( getString( R.string.message_try_again ), BlurConstants.flagSecond,1);
                        }
                    }
                },null,null,false);

    }

    private void renameMedia( final MediaItem item){
        // The prompt names a video when mediaType is 87 and an image otherwise.
        DialogUtils.showInputDialog( context
                , getString( R.string.all_rename ), getString( R.string.message_enter_media_new_name, getString( mediaType == 87 ? R.string.all_video : R.string.all_image ) ),
                getString( R.string.all_cancel ),getString( R.string.all_ok ), null,new BaseTask(){
                    @Override
                    public void run(){
                        // The task's listener and result fields are cast here to the name input
                        // and the dialog that owns it.
                        EditText et = (EditText)listener;
                        File file = new File( item.contentPath );
                        // The new name is trimmed and kept in the same directory, e.g. /dir/a.mp4
                        // renamed to " b.mp4 " becomes /dir/b.mp4.
                        File newFile = new File( file.getParent() + File.separator + et.getText().toString().trim() );
                        if(newFile.exists()){
                            // A name clash shows an error on the field and leaves the dialog open
                            // for another try.
                            et.setError( getString( R.string.message_duplicate_file_name ) );
                        }
                        else if(file.renameTo( newFile )){
                            et.setError( null );
                            adapter.updateItemFile( item,newFile.getAbsolutePath() );
                            // Both the old and new paths are scanned so the index drops the old
                            // entry and adds the new one.
                            MediaHelper.scanMediaFiles( context,new String[]{file.getAbsolutePath(), newFile.getAbsolutePath()} );
                            ((AlertDialog)result).dismiss();
                        }
                        else {
                            MediaHelper.showToast( getString( R.string.message_try_again ), BlurConstants.flagSecond,1);
                        }
                    }
                }
        );
    }

    private void shareMedia( final File file){
        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        // The file is exposed through this FileProvider authority rather than as a raw file path.
        shareIntent.putExtra( Intent.EXTRA_STREAM, FileProvider.getUriForFile( context,"com.briderio.blurimagevideo.provider", file ));
        if( mediaType == 87 )
            shareIntent.setType( "video/*" );
        else if( mediaType == 86 )
            shareIntent.setType( "image/*" );
        PremiumFacade.startChooser( requireContext(), shareIntent, R.string.all_share_using);
    }

    private void setupRecyclerView( View view ){
        if( !MediaHelper.isExternalStorageMounted() ){
            DialogUtils.showAlertWithCallback( view.getContext(),
                    getString( R.string.error_title_media_error ),
                    getString( R.string.error_message_media_error ),
                    getString( R.string.all_ok ), new Runnable(){
                        @Override
                        public void run(){
                            // Finishing the host is the only way out of this state, since no list
                            // is built.
                            getActivity().finish();
                        }
                    });
        } else{
            ArrayList<MediaItem> list = queryMedia( mediaType );
            adapter = new MediaGalleryAdapter( list, new MediaGalleryAdapter.MediaActionListener(){
                @Override
                public void onMoreClicked( final MediaItem item ){
                    final ArrayList<Runnable> callbacks = new ArrayList<>();
                    // Menu labels and callbacks are filled in the same order, so the label at
                    // position i runs callbacks.get(i).
                    String[] optionMenus;

                    //check if file exist
                    final File file = new File( item.contentPath );
                    //delete
                    Runnable deleteTask = new Runnable(){
                        @Override
                        public void run(){
                            deleteMedia( item );
                        }
                    };
                    // Share and rename need the file on disk, so they are offered only when it
                    // exists.
                    if(file.exists()) {
                        optionMenus = new String[]{
                                getString( R.string.all_delete ),
                                getString( R.string.all_share ),
                                getString( R.string.all_rename ),

                        };
                        //share
                        Runnable shareTask = new Runnable(){
                            @Override
                            public void run(){
                                shareMedia( file );
                            }
                        };
                        //rename
                        Runnable renameTask = new Runnable(){
                            @Override
                            public void run(){
                                renameMedia( item );
                            }
                        };
                        callbacks.add( deleteTask );
                        callbacks.add( shareTask );
                        callbacks.add( renameTask );
                    }
                    else{
                        optionMenus = new String[]{
                                getString( R.string.all_delete ),
                        };
                        callbacks.add( deleteTask );
                    }

                    // The empty title yields a dialog that shows only the options.
                    DialogUtils.showListDialog( context, "", true, optionMenus, callbacks );
                }

                @Override
                public void onItemClicked( MediaItem item ){
                    notifyMediaClicked( item );
                }
            }, mediaType);
            RecyclerView rvMediaGallery = view.findViewById( R.id.rv_media_gallery );
            LinearLayoutManager manager = new LinearLayoutManager( getActivity() );
            manager.setOrientation( LinearLayoutManager.VERTICAL );
            rvMediaGallery.setLayoutManager( manager );
            rvMediaGallery.setAdapter( adapter );
        }
    }//end method

    private ArrayList<MediaItem> queryMedia( int type ){
        MediaColumns mediaColumns = new MediaColumns( type );
        //exclude files inside the app's media directory
        File mediaDir = new File( MediaHelper.getMediaDir( mediaType ));
        String selection = mediaColumns.getDataColumn() + " not like ? ";
        // Excludes any path containing the directory name as a whole segment, e.g. a directory
        // named Out excludes /a/Out/b.jpg but not /a/Outer/b.jpg.
        String[] selectionArgs = new String[]{ "%" + File.separator + mediaDir.getName() + File.separator + "%" };
        String orderBy = mediaColumns.getDateModifiedColumn() + " DESC";

        return MediaUriResolver.queryMediaList(context, mediaColumns.getContentUri(),
                type,selection,selectionArgs, orderBy,false);
    }

    public static MediaGalleryFragment newInstance( int mediaType ){
        MediaGalleryFragment fragment = new MediaGalleryFragment();
        Bundle args = new Bundle(  );
        args.putInt( "IntentData_Blur_Editor", mediaType );
        fragment.setArguments( args );
        return fragment;
    }

    private void notifyMediaClicked( MediaItem mediaItem ){
        // Only the tablet editor host receives clicks; with other hosts, or after detach, taps do
        // nothing.
        if(context != null && context instanceof EditMediaActivityTablets){
            ((EditMediaActivityTablets)context).setMediaInfo( mediaItem, mediaType );
        }

    }

    //region Lifecycle Resources
    @Override
    public void onAttach( Context context ){
        super.onAttach( context );
        // Kept for dialogs, queries and toasts; onDetach clears it.
        this.context = context;
    }

    @Override
    public void onAttach( Activity activity ){
        super.onAttach( activity );
        // On API levels below M the context is assigned again from the activity; from M on only
        // the Context overload sets it.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            context = activity;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        if(getArguments() != null)
            mediaType = getArguments().getInt( "IntentData_Blur_Editor" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        View view = inflater.inflate( R.layout.media_gallery_fragment, container, false );
        // Runs after onCreate has read mediaType and after onAttach has stored the context that
        // queryMedia uses.
        setupRecyclerView( view );
        return view;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Callbacks check for this null before notifying the host.
        this.context = null;
    }
    //endregion
}
