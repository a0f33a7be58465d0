package app.blur.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briderio.blurimagevideo.R;
import com.jugaadsoft.zoomable_view.ZoomableTextureView;

import java.io.IOException;

import app.blur.model.BlurConstants;
import app.blur.model.EditingMedia;

import util2.BitmapUtils;
import util2.DialogUtils;
import util2.MediaHelper;
import util2.PlayerController;
import util2.PremiumFacade;

/**
 * Preview screen for VIDEO type media. Extends the generic
 * {@link PreviewFragment}, adding playback controls (play/pause + seek bar)
 * and undo/redo buttons.
 *
 * <ul>
 *   <li><b>Video Rendering:</b> Uses a {@link ZoomableTextureView} to render
 *       the video.</li>
 *   <li><b>Player Lifecycle:</b> Keeps the MediaPlayer and its state in a
 *       {@link PlayerController}.</li>
 *   <li><b>Coordinate Mapping:</b> Swaps width and height for 90/270 degree
 *       rotations during layout calculation to preserve aspect ratios.</li>
 *   <li><b>State Persistence:</b> Captures and restores playback position and
 *       "was playing" state across fragment pauses.</li>
 * </ul>
 *
 * <h3>Architectural Notes:</h3>
 * <ul>
 *   <li><b>Pending Operations:</b> A pending seek position and pending play
 *       request are applied once the player is prepared.</li>
 *   <li><b>Player-UI Synchronization:</b> The {@code progressUpdater} runnable
 *       polls the player's position while playing, updating the SeekBar and
 *       notifying the listener.</li>
 *   <li><b>Surface Reuse:</b> On tablets an existing {@link Surface} is reused
 *       in {@link #onSurfaceTextureAvailable}.</li>
 * </ul>
 */
public class VideoPreviewFragment extends PreviewFragment
		implements TextureView.SurfaceTextureListener {

	/** Player controller for managing video playback lifecycle */
	private PlayerController player;
	/** Video rendering surface */
	private Surface          surface;
	/** Custom texture view for video rendering with zoom/pan support */
	private ZoomableTextureView textureView;
	/** Whether playback should start again once a seek completes */
	private boolean          resumeAfterSeek = false;
	/** Layout update pending flag */
	private boolean          layoutPending   = true;
	/** Saved video position before fragment pause/resume */
	private int              savedPosition;
	/** Playback state before fragment pause */
	private boolean          wasPlaying;

	/**
	 * Periodically updates the seek bar progress.
	 *
	 * <h3>Detailed Working:</h3>
	 * <ol>
	 *   <li><b>Polling Loop:</b> Self-posts a runnable every 100ms while playing.</li>
	 *   <li><b>UI Sync:</b> Updates the progress in the {@code SeekBar} and the
	 *       human-readable timestamp text view.</li>
	 *   <li><b>Listener:</b> Notifies the listener of the new position
	 *       (fromUser=false).</li>
	 * </ol>
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (getView() != null) {
				int currentPosition = player.getPosition();
				((SeekBar) getView().findViewById(R.id.media_seek_bar)).setProgress(currentPosition);
				((TextView) getView().findViewById(R.id.txt_video_progress)).setText(MediaHelper.formatDuration(currentPosition));

				if (player.isPlaying()) {
					// The updater re-posts itself only while playing. Once playback stops, it must
					// be posted again from outside, for example after a seek completes.
					getView().postDelayed(this, 100);
				}

				if (listener != null) {
					listener.onPositionChanged(currentPosition, false);
				}
			}
		}
	};

	/**
	 * Registers {@link #onPrepared} as the player's prepared listener.
	 */
	private void attachPreparedListener() {
		player.getPlayer().setOnPreparedListener(this::onPrepared);
	}

	/**
	 * Handles seek-complete events by resuming progress updates and notifying
	 * listeners.
	 */
	private void onSeekComplete(MediaPlayer mp) {
		// Restarts progress polling so the seek bar follows the new position.
		runWhenReady(progressUpdater);

		// resumeAfterSeek is consumed once and then cleared, so later seeks do not restart
		// playback.
		if (resumeAfterSeek) {
			if (getView() != null) {
				startPlayback(getView().findViewById(R.id.btn_play_pause));
			}
			resumeAfterSeek = false;
		}

		if (listener != null) {
			listener.onPositionChanged(mp.getCurrentPosition(), true);
		}
	}

	/**
	 * Resets playback buttons and seek position when a video finishes.
	 *
	 * <ul>
	 *   <li>Seeks the player back to the start (0ms).</li>
	 *   <li>Resets the seek bar progress and the playback timestamp text view.</li>
	 *   <li>Transitions the play/pause button back to the "paused" state.</li>
	 * </ul>
	 */
	private void onPlaybackCompleted(MediaPlayer mp) {
		if (getView() != null) {
			// Setting the tag to "playing" before the click makes onPlayPauseClick take its pause
			// branch. That branch swaps the icon to play, pauses and stores "paused".
			getView().findViewById(R.id.btn_play_pause).setTag("playing");
			getView().findViewById(R.id.btn_play_pause).performClick();
			player.seekTo(0);
			((SeekBar) getView().findViewById(R.id.media_seek_bar)).setProgress(0);
			((TextView) getView().findViewById(R.id.txt_video_progress)).setText(MediaHelper.formatDuration(player.getPosition()));
		}
	}

	/**
	 * Maps MediaPlayer error codes to their names.
	 *
	 * <p>For known errors shows an "OK" alert telling the user that preview creation failed,
	 * with a callback that releases the player.
	 */
	private boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
		// Only these what/extra pairs produce a dialog. Any other what code gives an empty name
		// and is silently ignored. The extras -110 and -1007 are the MediaPlayer timed-out and
		// malformed codes.
		String errorDescription = (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "MEDIA_ERROR_SERVER_DIED" : (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ? "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK" : (what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? (extra == -110 ? "MEDIA_ERROR_TIMED_OUT" : (extra == -1007 ? "MEDIA_ERROR_MALFORMED" : "MEDIA_ERROR_UNKNOWN")) : "")));
		if (errorDescription.length() > 0) {
			DialogUtils.showAlertWithCallback(getActivity(), "", getString(R.string.error_message_video_preview_creation), getString(R.string.all_ok), new Runnable() {
				@Override
				public void run() {
					if (player != null && player.getPlayer() != null) {
						player.getPlayer().release();
					}
				}
			});
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener.
		return true;
	}

	/**
	 * Fixes up the stored duration, applies pending seek/play requests, updates the
	 * seek bar maximum and installs the remaining player listeners.
	 */
	private void onPrepared(MediaPlayer mp) {
		// A stored duration of 900 ms or less is replaced by the player's positive duration. A
		// stored value of 0 is filled in below even if the player also reports 0 or less.
		if (editData.media.durationMillis <= 900L && mp.getDuration() > 0
				&& mp.getDuration() != editData.media.durationMillis) {

			editData.media.durationMillis = mp.getDuration();
		}

		if (editData.media.durationMillis == 0) {
			editData.media.durationMillis = mp.getDuration();
		}

		// A pending seek of 0 means "none". Seeking to the start therefore needs no request,
		// because a freshly prepared player begins at 0.
		if (player.getPendingSeek() != 0) {
			player.seekTo(player.getPendingSeek());
		}

		if (player.isPendingPlay()) {
			player.play();
		}

		// Pending requests are cleared only after they have been applied above. The next prepare
		// then starts without them.
		player.setPrepared(true);
		player.setPendingPlay(false);
		player.setPendingSeek(0);
		player.playPreview();

		if (listener != null) {
			listener.onMediaLoaded(editData.media);
		}

		if (getView() != null) {
			((SeekBar) getView().findViewById(R.id.media_seek_bar)).setMax(mp.getDuration());
		}

		// These listeners are installed only once the player is prepared. Seek, completion and
		// error events before that go unhandled here.
		player.getPlayer().setOnSeekCompleteListener(this::onSeekComplete);
		player.getPlayer().setOnCompletionListener(this::onPlaybackCompleted);
		player.getPlayer().setOnErrorListener(this::onPlaybackError);
	}

	/**
	 * Toggles between play and pause states when the button is pressed.
	 *
	 * @param btn The play/pause button view.
	 */
	private void onPlayPauseClick(View btn) {
		if (player != null) {
			// The tag must hold "paused" or "playing", as set by onSetImage. Any other value makes
			// the click do nothing.
			if (btn.getTag().toString().equals("paused")) {
				((Button) btn).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
				startPlayback(btn);
			} else if (btn.getTag().toString().equals("playing")) {
				((Button) btn).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow, 0, 0, 0);
				player.pause();
				btn.setTag("paused");
			}
		} else {
			// Clicks before a player exists only show a toast.
			MediaHelper.showToast(getString(R.string.message_wait_for_video_load), BlurConstants.flagFirst, 1);
		}
	}

	/**
	 * Starts playing and marks the button "playing"; the seek bar follows from then on.
	 */
	private void startPlayback(View btn) {
		player.play();
		btn.setTag("playing");
		runWhenReady(progressUpdater);
	}

	/**
	 * Click handler of the redo button; disables it when no further step is
	 * available and re-enables the undo button.
	 */
	private void onRedoClick(View v) {
		if (listener != null) {
			// When performUndoRedo reports no further step in this direction, this button is greyed
			// out. The opposite button is always re-enabled, since a step just became available
			// there.
			if (!listener.performUndoRedo(false)) {
				v.setEnabled(false);
				v.setAlpha(0.3f);
			}

			((LinearLayout) v.getParent()).findViewById(R.id.btn_undo).setEnabled(true);
			((LinearLayout) v.getParent()).findViewById(R.id.btn_undo).setAlpha(1.0f);
		}
	}

	/**
	 * Click handler of the undo button; disables it when no further step is
	 * available and re-enables the redo button.
	 */
	private void onUndoClick(View v) {
		if (listener != null) {
			if (!listener.performUndoRedo(true)) {
				v.setEnabled(false);
				v.setAlpha(0.3f);
			}

			((LinearLayout) v.getParent()).findViewById(R.id.btn_redo).setEnabled(true);
			((LinearLayout) v.getParent()).findViewById(R.id.btn_redo).setAlpha(1.0f);
		}
	}

	/**
	 * Scales and positions the video within the player area.
	 *
	 * <p>
	 * <b>Detailed Working:</b>
	 *
	 * <ul>
	 * <li>Swaps width and height for 90/270 degree rotations</li>
	 * <li>Fits the video into the area above the media controls</li>
	 * <li>Preserves aspect ratio</li>
	 * <li>Centers the video vertically on tablets and for premium users,
	 * otherwise aligns it to the bottom</li>
	 * </ul>
	 */
	private void updateVideoLayout() {
		View rootView = getView();

		if (!layoutPending || rootView == null) {
			return;
		}

		int screenWidth  = rootView.getWidth();
		int screenHeight = rootView.getHeight() - rootView.findViewById(R.id.ll_media_controls).getHeight();

		int mediaWidth    = editData.media.width;
		int mediaHeight   = editData.media.height;
		int rotationAngle = editData.media.rotation;

		if (rotationAngle == 90 || rotationAngle == 270) {
			// Swaps width and height without a temporary copy: temp becomes the height, then
			// height takes the old width. For example, 1920x1080 rotated by 90 gives 1080 wide by
			// 1920 tall.
			int temp = mediaWidth + mediaHeight - mediaWidth;
			mediaHeight = mediaWidth + mediaHeight - temp;
			mediaWidth  = temp;
		}

		int calculatedWidth;
		int calculatedHeight;
		int startMargin;
		int verticalMargin;
		int horizontalOffset;

		// Landscape frames are fitted to the full width first, and portrait or square frames to
		// the full height. Each loop then shrinks by one pixel until the other side also fits.
		if (mediaWidth > mediaHeight) {
			float aspectRatio  = (float) mediaHeight / mediaWidth;
			int   scaledHeight = (int) (screenWidth * aspectRatio);
			int   scaledWidth  = screenWidth;

			// For example, a 1920x1080 video (ratio 0.5625) in a 1080x500 area starts at 1080x607
			// and stops at 889x500. That is because (int) (889 * 0.5625) is 500.
			while (scaledHeight > screenHeight) {
				scaledWidth--;
				scaledHeight = (int) (scaledWidth * aspectRatio);
			}

			calculatedWidth  = scaledWidth;
			calculatedHeight = scaledHeight;
			startMargin = (screenWidth - calculatedWidth) / 2;

			if (MediaHelper.isTablet(rootView.getContext()) || PremiumFacade.isPremiumUser()) {
				verticalMargin = (screenHeight - calculatedHeight) / 2;
			} else {
				// Without the tablet or premium condition, the video sits at the bottom of the
				// area, so all free space goes above it.
				verticalMargin = screenHeight - calculatedHeight;
			}

			horizontalOffset = 0;
		} else {
			float aspectRatio  = (float) mediaWidth / mediaHeight;
			int   scaledWidth  = (int) (screenHeight * aspectRatio);
			int   scaledHeight = screenHeight;

			while (scaledWidth > screenWidth) {
				scaledHeight--;
				scaledWidth = (int) (scaledHeight * aspectRatio);
			}

			calculatedWidth  = scaledWidth;
			calculatedHeight = scaledHeight;
			startMargin = (screenWidth - calculatedWidth) / 2;
			verticalMargin = (screenHeight - calculatedHeight) / 2;

			if (!MediaHelper.isTablet(rootView.getContext()) && !PremiumFacade.isPremiumUser()) {
				verticalMargin = screenHeight - calculatedHeight;
			}

			// The portrait branch also passes the start margin as startOffset. The landscape
			// branch passes 0.
			horizontalOffset = startMargin;
		}

		layoutImage(calculatedWidth, calculatedHeight, verticalMargin, startMargin, horizontalOffset, 0);

		if (listener != null) {
			listener.onVideoOffsetChanged(startMargin, verticalMargin);
		}
	}

	public MediaPlayer getMediaPlayer() {
		return player != null ? player.getPlayer() : null;
	}

	public TextureView getTextureView() {
		if (getView() == null) {
			// Returns null once the fragment has no view, even if the texture view field is still
			// set.
			return null;
		}

		return textureView;
	}

	@Override
	protected void onViewReady(View view) {
		textureView = view.findViewById(R.id.texture_view);

		view.findViewById(R.id.btn_play_pause).setOnClickListener(btnPlayPause -> onPlayPauseClick(btnPlayPause));

		((SeekBar) view.findViewById(R.id.media_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. Programmatic setProgress calls from the updater would
				// otherwise trigger a seek every 100 ms.
				if (fromUser && player != null) {
					if (player.isPlaying()) {
						player.pause();
						// The click flips the play/pause button to its paused state, keeping its
						// icon and tag consistent with the paused player.
						seekBar.getRootView().findViewById(R.id.btn_play_pause).performClick();
					}

					// Dragging cancels any resume that an earlier seek had queued.
					resumeAfterSeek = false;
					player.seekTo(progress);

					TextView txtPlayTime = seekBar.getRootView().findViewById(R.id.txt_video_progress);
					txtPlayTime.setText(MediaHelper.formatDuration(progress));

					if (listener != null) {
						listener.onPositionChanged(progress, true);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		view.findViewById(R.id.btn_redo).setOnClickListener(btnRedo -> onRedoClick(btnRedo));
		view.findViewById(R.id.btn_undo).setOnClickListener(btnUndo -> onUndoClick(btnUndo));

		textureView.setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (player == null) {
			player = new PlayerController();
		} else {
			// An existing player means the surface was recreated. The saved position is queued and
			// applied in onPrepared.
			player.setPendingSeek(savedPosition);
		}

		// A new MediaPlayer is built only when there is none or the current one is not ready.
		if (player.getPlayer() == null || !player.isReady()) {
			try {
				MediaPlayer newPlayer = new MediaPlayer();
				player.setPlayer(newPlayer);
				newPlayer.setDataSource(editData.media.contentPath);
				attachPreparedListener();

				// On tablets an existing Surface is kept. Elsewhere a new one is always wrapped
				// around the fresh texture.
				if (this.surface == null || !MediaHelper.isTablet(getActivity())) {
					this.surface = new Surface(surface);
				}

				player.getPlayer().setSurface(this.surface);
				updateVideoLayout();

				try {
					player.getPlayer().prepare();
				} catch (IllegalArgumentException | IllegalStateException e) {
					// preparation failures are ignored here
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A player whose media can't be read is of no use: it is released.
				player.release();
			}
		}
	}

	/**
	 * Releases the player when the surface is destroyed.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (player != null) {
			player.release();
		}

		if (this.surface != null) {
			this.surface.release();
		}
		this.surface = null;
		// Returning true lets TextureView release the SurfaceTexture; a new one comes with the
		// next onSurfaceTextureAvailable.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Resets the playback controls and the undo/redo buttons, then binds the view.
	 *
	 * @param view        The fragment view.
	 */
	@Override
	protected void onSetImage(View view) {
		if (view != null) {
			((SeekBar) view.findViewById(R.id.media_seek_bar)).setProgress(0);
			((TextView) view.findViewById(R.id.txt_video_progress)).setText("00:00");
			view.findViewById(R.id.btn_play_pause).setTag("paused");
			((Button) view.findViewById(R.id.btn_play_pause)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow, 0, 0, 0);
			view.findViewById(R.id.btn_redo).setEnabled(false);
			view.findViewById(R.id.btn_undo).setEnabled(false);
			view.findViewById(R.id.btn_redo).setAlpha(0.3f);
			view.findViewById(R.id.btn_undo).setAlpha(0.3f);
			// The listeners are rebound every time a new image is set.
			onViewReady(view);
		}
	}

	@Override
	public void refreshLayout() {
		layoutPending = true;
		updateVideoLayout();
	}

	@Override
	public void setEditData(EditingMedia editingItem) {
		// New media starts from the beginning, so the saved position and playing state from the
		// previous item are dropped.
		savedPosition = 0;
		wasPlaying    = false;

		if (player != null) {
			player.setPrepared(false);
			player.release();
		} else {
			player = new PlayerController();
		}

		super.setEditData(editingItem);

		try {
			// Without a surface, no player is built here. onSurfaceTextureAvailable creates it
			// once the texture exists.
			if (surface != null) {
				MediaPlayer newPlayer = new MediaPlayer();
				player.setPlayer(newPlayer);
				newPlayer.setDataSource(editData.media.contentPath);
				attachPreparedListener();
				player.getPlayer().setSurface(surface);
				layoutPending = true;
				updateVideoLayout();
				player.getPlayer().prepare();
			}
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace();
			// A player whose media can't be read or prepared is of no use: it is released.
			player.release();
		}
	}

	@Override
	public FrameLayout.LayoutParams getImageLayoutParams() {
		View view = getView();
		if (view != null) {
			return (FrameLayout.LayoutParams) view.findViewById(R.id.texture_view).getLayoutParams();
		}

		return null;
	}

	/**
	 * Sets the size and margins of the texture view.
	 *
	 * @param width       Width of the video view.
	 * @param height      Height of the video view.
	 * @param topMargin   Top margin.
	 * @param startMargin Start margin.
	 * @param startOffset Unused here.
	 * @param topOffset   Unused here.
	 */
	@Override
	public void layoutImage(int width, int height, int topMargin, int startMargin, int startOffset, int topOffset) {
		View view = getView();
		if (view != null) {
			// Clearing this makes updateVideoLayout a no-op until refreshLayout or setEditData
			// sets it again.
			layoutPending = false;

			FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(width, height);
			MediaHelper.setStartMargin(view.getContext(), playerLayoutParams, startMargin);
			playerLayoutParams.topMargin = topMargin;
			view.findViewById(R.id.texture_view).setLayoutParams(playerLayoutParams);
			view.findViewById(R.id.texture_view).invalidate();
		}
	}

	@Override
	public Bitmap cropBitmap(Point center, int width, int height) {
		if (textureView != null) {
			Bitmap tempBitmap = textureView.getBitmap();

			if (tempBitmap != null) {
				// With a null center, the whole current frame is returned uncropped.
				return center == null ? tempBitmap : BitmapUtils.cropAroundPoint(tempBitmap, center, width, height);
			}
		}
		return null;
	}

	@Override
	public Matrix getTransformMatrix() {
		if (getView() != null) {
			return ((ZoomableTextureView) getView().findViewById(R.id.texture_view)).getTransformMatrix();
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (player != null) {
			savedPosition = player.getPosition();
			wasPlaying = player.isPlaying();
			player.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getView() != null) {
			// Nothing is restored when the video was paused at position 0.
			if (wasPlaying || savedPosition > 0) {
				if (player != null) {
					player.seekTo(savedPosition);
					((SeekBar) getView().findViewById(R.id.media_seek_bar)).setProgress(player.getPosition());
					((TextView) getView().findViewById(R.id.txt_video_progress)).setText(MediaHelper.formatDuration(savedPosition));
					// Forcing the tag to "paused" makes the click below take the play branch. That
					// branch shows the pause icon and starts playback.
					getView().findViewById(R.id.btn_play_pause).setTag("paused");
					if (wasPlaying) {
						player.play();
						getView().findViewById(R.id.btn_play_pause).performClick();
					}
				}
			}
			if (textureView != null) {
				textureView.invalidate();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null && player.getPlayer() != null) {
			try {
				// Reset and release each have their own try, so a failure in reset still lets
				// release run. The player reference is cleared either way.
				player.getPlayer().reset();
			} catch (Exception ignored) {
			}
			try {
				player.getPlayer().release();
			} catch (Exception ignored) {
			}
			player.setPlayer(null);
			player.setPrepared(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the values captured in onPause under these keys.
		outState.putInt("videoPositionBeforeResume", savedPosition);
		outState.putBoolean("wasPlayingBeforeResume", wasPlaying);
	}

	@Override
	public void resetZoom() {
		if (getView() != null) {
			((ZoomableTextureView) getView().findViewById(R.id.texture_view)).resetZoom();
		}
	}

	public void enableUndo() {
		if (getView() != null) {
			getView().findViewById(R.id.btn_undo).setEnabled(true);
			getView().findViewById(R.id.btn_undo).setAlpha(1.0f);
		}
	}

	@Override
	public Rect[] getChildRects(boolean enableAdjustByBottom) {
		super.getChildRects(enableAdjustByBottom);
		View rootView = getView();

		Rect[] rects = null;
		if (rootView != null) {
			rects = new Rect[2];
			View containerView = rootView.findViewById(R.id.fl_texture_view);
			View childView     = rootView.findViewById(R.id.texture_view);

			int containerWidth  = containerView.getWidth();
			int containerHeight = containerView.getHeight();

			int marginTop     = childView.getTop();
			int marginLeft    = childView.getLeft();
			int marginBottom  = containerView.getHeight() - childView.getBottom();
			int marginRight   = containerView.getWidth() - childView.getRight();

			if (enableAdjustByBottom) {
				// Either the container size shifted by the child's top-left offset, or just the
				// child's own size.
				rects[0] = new Rect(marginLeft, marginTop, containerWidth + marginLeft, containerHeight + marginTop);
			} else {
				rects[0] = new Rect(0, 0, childView.getWidth(), childView.getHeight());
			}
			// This Rect holds the four margins (left, top, right, bottom) between child and
			// container, not coordinates.
			rects[1] = new Rect(marginLeft, marginTop, marginRight, marginBottom);
		}
		return rects;
	}

	public void setPlaying(boolean playing) {
		if (getView() != null) {
			if (playing) {
				// The click runs only when the button's state differs from the requested one, so
				// repeated calls do not toggle playback back and forth.
				if (getView().findViewById(R.id.btn_play_pause).getTag().equals("paused")) {
					getView().findViewById(R.id.btn_play_pause).performClick();
				}
			} else {
				if (getView().findViewById(R.id.btn_play_pause).getTag().equals("playing")) {
					getView().findViewById(R.id.btn_play_pause).performClick();
				}
			}
		}
	}
}
