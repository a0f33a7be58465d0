/*
 * Shows media items in a RecyclerView as three kinds of row: one empty view when there are no
 * items, section headers for items whose isValid is true, and media rows for the rest. A media row
 * shows a name, a details line, a duration for the video gallery and a MediaStore micro thumbnail
 * loaded through Glide. Taps on the row or its more button go to a MediaActionListener. removeItem
 * and updateItemFile find an item by its dateModified value and notify the list, so each row and
 * the position its listeners captured stay in step.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briderio.blurimagevideo.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.blur.model.MediaFile;
import app.blur.model.MediaItem;

public class MediaGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, not copied, and removeItem and updateItemFile change it in
     * place. A null or empty list shows a single empty-view row.
     */
    protected ArrayList<MediaItem> mediaItems;

    private final MediaActionListener listener;
    /**
     * Selects the thumbnail table and whether the duration shows, and also serves as the view type
     * of every media row.
     */
    private final int mediaType;

    /**
     * Formats the date in each row's details as day/month/year in the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd/MM/yyyy", Locale.getDefault()
    );

    public MediaGalleryAdapter(
            ArrayList<MediaItem> mediaItems,
            MediaActionListener listener,
            int mediaType) {

        this.mediaItems = mediaItems;
        this.listener = listener;
        this.mediaType = mediaType;
    }

    /**
     * Fetches a micro-size thumbnail from MediaStore directly on the calling thread. The given id
     * goes to the video table for the video gallery and to the image table otherwise. An
     * inSampleSize of 1 keeps the thumbnail at full size.
     */
    private Bitmap loadThumbnail(long mediaId, Context context) {

        // 87: video gallery
        if (mediaType == 87) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;

            return MediaStore.Video.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    mediaId,
                    MediaStore.Video.Thumbnails.MICRO_KIND,
                    options
            );
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        return MediaStore.Images.Thumbnails.getThumbnail(
                context.getContentResolver(),
                mediaId,
                MediaStore.Images.Thumbnails.MICRO_KIND,
                options
        );
    }

    @Override
    public int getItemCount() {

        // An empty or null list still reports one row, the empty view.
        return (
                mediaItems == null ||
                        mediaItems.size() == 0
        ) ? 1 : mediaItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        // 88: empty view, 5: section header
        if (mediaItems == null || mediaItems.size() == 0) {
            return 88;
        }

        // Items flagged isValid are section headers; the others take mediaType as their view type.
        return mediaItems.get(position).isValid
                ? 5
                : mediaType;
    }

    /**
     * Scans from the end and removes only the last item whose dateModified equals the given one's;
     * nothing happens when none matches.
     */
    public void removeItem(MediaItem mediaItem) {

        for (int i = mediaItems.size() - 1; i >= 0; i--) {

            if (mediaItems.get(i).dateModified == mediaItem.dateModified) {

                mediaItems.remove(i);
                // The last item's row turns into the empty view, so it changes instead of going.
                if (mediaItems.size() == 0) {
                    notifyItemChanged(0);
                    break;
                }
                notifyItemRemoved(i);
                // Rows from i onward are rebound, so the positions captured by their click
                // listeners and tags move to their new indexes.
                notifyItemRangeChanged(i, mediaItems.size());
                break;
            }
        }
    }

    /**
     * Points the first item whose dateModified matches at the new file: contentPath becomes the
     * file's absolute path and title its base name. Only that row is then rebound.
     */
    public void updateItemFile(MediaItem mediaItem, String newFilePath) {

        for (int i = 0; i < mediaItems.size(); i++) {

            MediaItem item = mediaItems.get(i);

            if (item.dateModified != mediaItem.dateModified) {
                continue;
            }

            MediaFile newFile = new MediaFile(newFilePath);

            item.contentPath =
                    newFile.getFile().getAbsolutePath();

            item.title =
                    newFile.getBaseName();

            mediaItems.set(i, item);

            notifyItemChanged(i);
            break;
        }
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position) {

        // A header row shows the item's title and nothing else.
        if (holder instanceof SectionHeaderViewHolder) {

            MediaItem mediaItem =
                    mediaItems.get(position);

            ((SectionHeaderViewHolder) holder)
                    .titleText.setText(mediaItem.title);
            return;
        }

        if (holder instanceof MediaItemViewHolder) {

            ((MediaItemViewHolder) holder)
                    .bind(mediaItems.get(position), position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {

        // The view type picks the layout. Any type other than the empty view and the header, which
        // is mediaType, gets a media row.
        if (viewType == 88) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(
                            R.layout.media_gallery_empty_view,
                            parent,
                            false
                    );

            return new EmptyViewHolder(view);
        }

        if (viewType == 5) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(
                            R.layout.list_item_section_header,
                            parent,
                            false
                    );

            return new SectionHeaderViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(
                        R.layout.item_media_gallery_list,
                        parent,
                        false
                );

        return new MediaItemViewHolder(view);
    }

    /**
     * The empty layout is static, so its holder keeps no views.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class SectionHeaderViewHolder
            extends RecyclerView.ViewHolder {

        TextView titleText;

        SectionHeaderViewHolder(View itemView) {

            super(itemView);

            titleText = itemView.findViewById(
                    R.id.txt_section_header
            );
        }
    }

    private class MediaItemViewHolder
            extends RecyclerView.ViewHolder {

        View root;

        ImageView thumbnailView;
        ImageView moreButton;

        TextView nameText;
        TextView durationText;
        TextView detailsText;

        MediaItemViewHolder(View itemView) {

            super(itemView);

            root = itemView;

            thumbnailView =
                    itemView.findViewById(
                            R.id.img_thumbnail
                    );

            durationText =
                    itemView.findViewById(
                            R.id.txt_duration
                    );

            nameText =
                    itemView.findViewById(
                            R.id.txt_mediaName
                    );

            detailsText =
                    itemView.findViewById(
                            R.id.txt_details
                    );

            moreButton =
                    itemView.findViewById(
                            R.id.ivMore
                    );
        }

        /**
         * Fills one media row and wires its clicks. The thumbnail is fetched from MediaStore by
         * the item's dateModified value and handed to Glide, which center-crops it and rounds its
         * corners with a 4-pixel radius.
         */
        void bind(MediaItem mediaItem, final int position) {

            /* =================================
               Duration Text
            ================================= */

            // 87: video gallery, 86: image gallery
            if (mediaType == 87) {

                durationText.setVisibility(View.VISIBLE);
                durationText.setText(mediaItem.durationText);

            } else if (mediaType == 86) {

                // The image gallery hides the duration with INVISIBLE, so the view still keeps its
                // space in the layout.
                durationText.setVisibility(View.INVISIBLE);
            }

            /* =================================
               File Name
            ================================= */

            String mediaName =
                    mediaItem.title != null
                            ? mediaItem.title.replace("com.briderio.blurimagevideo_", "")
                            : "";

            // Every occurrence of the R class's package name followed by an underscore is removed
            // from the title; a null title shows as empty.
            nameText.setText(mediaName);

            /* =================================
               Details Text
            ================================= */

            String details =
                    String.format(
                            detailsText.getContext().getString(R.string.media_gallery_list_item_info_text),
                            mediaItem.sizeText,
                            mediaItem.resolutionText,
                            dateFormat.format(new Date(mediaItem.startPosition * 1000L))
                    );

            // The details string resource is filled with size, resolution and date. startPosition
            // is taken as seconds, and multiplying by the long 1000 makes the product a long in
            // the milliseconds java.sql.Date expects.
            detailsText.setText(details);

            /* =================================
               Thumbnail
            ================================= */

            Glide.with(itemView.getContext())
                    .load(
                            loadThumbnail(
                                    mediaItem.dateModified,
                                    itemView.getContext()
                            )
                    )
                    .transform(
                            new CenterCrop(),
                            new RoundedCorners(4)
                    )
                    .into(thumbnailView);

            /* =================================
               Click Actions
            ================================= */

            root.setTag(position);
            // The tags and listeners carry the position from this bind; a rebind after removeItem
            // refreshes them.
            moreButton.setTag(position);

            root.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // A position past the end of a list that has since shrunk falls back
                            // to the last item. Example: position 5 with 4 items left opens item
                            // 3.
                            int clickPosition =
                                    mediaItems.size() <= position
                                            ? mediaItems.size() - 1
                                            : position;

                            MediaItem clickedItem =
                                    mediaItems.get(clickPosition);

                            // With a null listener the click does nothing.
                            if (listener != null) {

                                listener.onItemClicked(
                                        clickedItem
                                );
                            }
                        }
                    }
            );

            moreButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The more button uses the same fallback as the row click.
                            int clickPosition =
                                    mediaItems.size() <= position
                                            ? mediaItems.size() - 1
                                            : position;

                            MediaItem clickedItem =
                                    mediaItems.get(clickPosition);

                            if (listener != null) {

                                listener.onMoreClicked(
                                        clickedItem
                                );
                            }
                        }
                    }
            );
        }
    }

    /**
     * Receives the item behind a tap on a row and behind a tap on its more button.
     */
    public interface MediaActionListener {

        void onItemClicked(MediaItem mediaItem);

        void onMoreClicked(MediaItem mediaItem);
    }
}
