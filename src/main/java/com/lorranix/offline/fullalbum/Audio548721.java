/*
 * Shows one playlist of audio tracks as a list with play, pause, stop, previous, next, seek,
 * shuffle and repeat controls, and drives a bound playback service through intents and direct
 * calls. onCreate builds the playlist from resource arrays, or asks the playlist manager service
 * to load or expand it and waits for its broadcast. onStart binds the audio and cache services and
 * registers three local receivers; onStop saves, unbinds and unregisters them again. Playlist
 * broadcasts replace the playlist and hand it to the service, and playback broadcasts update the
 * seek bar, title and play/pause buttons. Row context menus set ringtone, notification or alarm
 * sounds, share text, show a track info dialog, and manage cached downloads, while shuffle and
 * repeat modes persist in shared preferences.
 */
package com.lorranix.offline.fullalbum;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the adapter's row click and context
 * menu listener, so the adapter passes row positions straight into playTrack and
 * onCreateItemContextMenu.
 */
public class Audio548721 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.OnItemContextMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.NavigationHelper navigator = new AndromoActivity.NavigationHelper();
	/**
	 * Null until it is built from resources in onCreate or delivered by the playlist manager, so
	 * nearly every method null-checks it. onServiceConnected swaps it for the service's own
	 * instance when both share an id, so the two then share one current index.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from the resource arrays or restored from the bundle; when true, onRestart reloads or
	 * re-expands the playlist and onStop saves it.
	 */
	private boolean playlistExpandable;
	private TextView titleView;
	private Toast toast = null;
	private static boolean DEBUG = true;

	// Icon tint colors
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected. serviceBinding is set before bindService
	 * so a second onStart does not bind again while one bind is pending, and onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These switches are all true here; they decide which context menu entries and share menu
	 * appear and are checked again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * It and autoPlayFirst are consumed once, by onServiceConnected or refreshAdapter, whichever
	 * runs with both a playlist and a service.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; track
	 * info callbacks post through it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Only cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingCacheHolder;
	private CacheSyncTask cacheSyncTask;
	private boolean blinkVisible = false;
	/**
	 * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
	 * the current time, the second shows it, and so on; stopBlinking forces the view visible
	 * again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Replaced in onStart from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Holds a set-sound request while a permission prompt or the system write-settings screen is
	 * open, so the later callback knows which track and sound type to use. -1 means nothing
	 * pending, and every exit path resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrack = -1;

	/**
	 * These codes are passed to requestPermissions and then select the sound type in
	 * requestSetSound and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	// Context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * Each entry is added with its group id and the row position as its item id, so
	 * onContextItemSelected recovers the action from the group and the track from the item id.
	 */
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFORMATION = 6;
	private static final int MENU_DOWNLOAD_PLAY_WHEN_DONE = 11;
	private static final int MENU_CACHE_ADD = 12;
	private static final int MENU_CACHE_REMOVE = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NOW = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_CACHE_CLEAR = 19;

	/**
	 * Ids for the legacy showDialog API: onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it or starts the fetch on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Polls the service once a second: it reschedules itself only while the service reports
	 * playing, so a pause or stop ends the polling until updatePlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 is passed to the bar unchanged, but the time text shows
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter
								.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * On connect it stores the service, refreshes the controls, and reconciles playlists: a
	 * service with no or an empty playlist receives this one; a service already holding a playlist
	 * with the same id keeps it, and the activity and adapter adopt that instance; a service
	 * holding a different playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The binder must be a ServiceBinder, otherwise the cast throws a ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef
					.get();
			serviceBound = true;
			updatePlaybackUi();
			// Resumes the blinking time display for a paused session on this playlist, as after a
			// screen rotation.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);

					// Error count and auto-play are reset whenever the activity hands over or
					// adopts a playlist, so the service starts clean for this list.
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// An explicit track from the intent wins over autoPlayFirst, and both are cleared
				// so the auto-play fires only once per activity.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Refreshed here because getShuffleMode and getRepeatMode can fall back on the
			// service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects the shared cache file, merges the activity's own cache file, and
	 * starts the sync task once both calls are done.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio548721_cache.dat");
			// The rows' cache states are brought in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The cacheService reference is kept; only the flag and the pending holder are
			// dropped.
			cacheBound = false;
			pendingCacheHolder = null;
		}
	};

	/**
	 * Does nothing for a missing playlist or row, or for a track that is not downloadable or is
	 * live. When the cache service is not bound yet it is started with a DOWNLOAD intent and
	 * AUTOPLAY false instead of being called directly.
	 */
	private void addTrackToCache(int position) {
		if (this.playlist == null)
			return;

		AudioItem audioitem = this.playlist.getItem(position);
		if (audioitem == null || !audioitem.isDownloadable() || audioitem.trackType.isLive())
			return;

		if (cacheService == null) {
			Intent cacheIntent = new Intent(
					"com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra(
					"com.lorranix.offline.fullalbum.extra.FROM_URI",
					audioitem.uri);
			cacheIntent.putExtra(
					"com.lorranix.offline.fullalbum.extra.AUTOPLAY",
					false);
			startService(cacheIntent);
		} else {
			cacheService.queueDownload(audioitem.uri);
		}
	}

	/**
	 * Builds the share line from the track's fields. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)", followed by a space and the uri when hasShareableUri is
	 * true. A blank title falls back to the uri alone. An empty result returns "" rather than the
	 * listening_to text, so callers can substitute their own fallback.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket only appears when at least one of artist, album and year is
				// non-empty; the comma separators depend on which ones come first.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				text = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * The pending code and track are stored before anything else so the rationale dialog and
	 * onRequestPermissionsResult can read them. Without storage permission it either shows a
	 * rationale dialog or asks at once; with it, the sound is set immediately and the pending
	 * state is cleared. An unknown code does nothing except clear the state.
	 */
	private void requestSetSound(int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionRequestTrack = position;
		if (ContextCompat
				.checkSelfPermission(
						this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Negative and any other button drop the request; positive asks
								// for the permission with the stored code, and the answer arrives
								// in onRequestPermissionsResult.
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRequestTrack = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio548721.this,
													(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }),
													permissionRequestCode);
									break;

								default:
									permissionRequestCode = -1;
									permissionRequestTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestTrack = -1;
							}
						});
			else
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
		} else {
			switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				setSoundForTrack(position,
						RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setSoundForTrack(position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_SET_ALARM:
				setSoundForTrack(position,
						RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			permissionRequestCode = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * The manager service reads the playlist file and answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. The max age is passed to
	 * it unchanged; onCreate passes 0 while a track info dialog is being restored and one day
	 * otherwise.
	 */
	private void startPlaylistLoad(long maxAgeInMillisecs) {
		Intent loadIntent = new Intent(
				"com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.action.LOAD",
				null, this, Audio548721_PlaylistManager.class);
		loadIntent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME",
				"Audio548721_playlist.json");
		loadIntent
				.putExtra(
						"com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeInMillisecs);
		startService(loadIntent);
	}

	/**
	 * Called from task callbacks, so the dialog work is posted through handler. The task and item
	 * are cleared first, which makes a later cancel of the progress dialog a no-op for this
	 * finished fetch.
	 */
	private void showTrackInfo(final AudioItem trackItem, final ResolvedItem metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText;
					// Null or the empty item both lead to a title-only dialog with an empty stream
					// section.
					if (metadata != null && metadata != ResolvedItem.empty()) {
						String lineFeed = System.getProperty("line.separator");
						// With a song title "X" the dialog title becomes the track title, two line
						// separators, then "X"; otherwise it is the track title alone.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + lineFeed
								+ lineFeed + metadata.getSongTitle() : trackItem.title;
						shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastText += lineFeed
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners);
						shoutcastText += lineFeed
								+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners);
						shoutcastText += lineFeed
								+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners);
						shoutcastText += lineFeed
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Stream metadata has no artist, album or year, so those sections are blanked
					// and then hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the views only when it is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * True when the uri differs from the last stream whose status lookup failed with code -3 or
	 * -1, so such a stream is not queried again; a null uri gives false.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
	 * drawable and uses the active tint; any other value resets and tints inactive and returns
	 * early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int tintColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				tintColor = inactiveTint;
				break;

			case SHUFFLE:
				tintColor = activeTint;
				break;

			default:
				shuffleIcon
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied to the activity's list and to the service's list. The service's list is
	 * shuffled only when there is no activity list or hasSameOrder reports a different order, then
	 * the mode is saved under PLAYLIST_MODE and a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		else
			audioServicePlaylist = null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !audioServicePlaylist
							.hasSameOrder(playlist)))
				audioServicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final android.content.SharedPreferences.Editor editor = prefs
					.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * active tint, ALL_TRACKS the plain icon with the active tint; any other value resets to the
	 * plain inactive icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int tintColor;
			switch (repeatMode) {
			case OFF:
				repeatIcon
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				tintColor = inactiveTint;
				break;

			case ONE_TRACK:
				repeatIcon
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				tintColor = activeTint;
				break;

			case ALL_TRACKS:
				repeatIcon
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeAttributes.getColor(this,
						R.attr.colorPrimary));
				tintColor = activeTint;
				break;

			default:
				repeatIcon
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, updates the icon, saves it
	 * under REPEAT_MODE, and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final android.content.SharedPreferences.Editor editor = prefs
					.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548721_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared navigator with the theme name passed through.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigator.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Left empty without calling super, so no base behavior runs when the user leaves via the home
	 * button.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog alertDialog = (new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create();
		alertDialog.show();
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestWriteSettingsThenSet.
	 * If writing is now allowed and a request is pending, it continues with the storage permission
	 * step in requestSetSound; otherwise the pending request is dropped. super is always called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1
						&& permissionRequestTrack != -1)
					requestSetSound(permissionRequestCode,
							permissionRequestTrack);
			} else {
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				Intent playIntent;
				if (audioService != null) {

					// Play hands the activity's playlist to the service first, so the index sent
					// below refers to this list; without a playlist index 0 is sent.
					audioService.setPlaylist(playlist);

					audioService.errorCount = 0;
					playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent
							.putExtra(
									EXTRA_TRACK_INDEX,
									playlist != null ? playlist.getCurrentIndex()
											: 0);
					playIntent
							.putExtra(
									"com.lorranix.offline.fullalbum.extra.PLAYER_TYPE",
									0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				Intent pauseIntent;
				if (audioService != null) {
					pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				Intent stopIntent;
				if (audioService != null) {
					stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// isCurrentPlaylistPlaying being true guarantees audioService is non-null here.
				// When the service holds another list, only the activity's own index moves and the
				// rows are redrawn, without any service call.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent;
					prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent;
					nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				Playlist.ShuffleMode sMode = getShuffleMode();
				if (sMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode rMode = getRepeatMode();
				switch (rMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Positions that are not valid indexes get an empty menu. A null row still gets the sound and
	 * share entries under a generic header, but no info, cache or playback entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioitem = this.playlist.getItem(position);
			if (audioitem != null) {
				contextMenu.setHeaderTitle(audioitem.title);
				contextMenu.add(MENU_TRACK_INFORMATION, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio as well as the ringtoneEnabled switch.
			if (this.ringtoneEnabled && isPhoneAvailable())
				contextMenu.add(MENU_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			if (this.notificationEnabled)
				contextMenu.add(MENU_SET_NOTIFICATION_SOUND, position,
						0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				contextMenu.add(MENU_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled) {
				contextMenu.add(MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
			// Groups 11 to 19 are offered only where onContextItemSelected can act on them.
			if (audioitem != null) {
				// With the cache service unbound the state counts as NONE and nothing is
				// downloaded, so only the download entries can appear.
				CacheItem.CacheState cacheState = this.cacheService != null ? this.cacheService
						.getCacheItem(audioitem.uri).state : CacheItem.CacheState.NONE;
				boolean downloading = cacheState == CacheItem.CacheState.QUEUED
						|| cacheState == CacheItem.CacheState.DOWNLOADING;
				boolean downloaded = this.cacheService != null
						&& this.cacheService.hasDownloadedFile(audioitem.uri);
				// remote means the track can be downloaded and is not a live stream.
				boolean remote = audioitem.isDownloadable() && !audioitem.trackType.isLive();
				if (remote && !downloading && !downloaded) {
					contextMenu.add(MENU_DOWNLOAD_PLAY_WHEN_DONE, position, 0,
							R.string.audio_context_menu_download_and_play);
					contextMenu.add(MENU_CACHE_ADD, position, 0,
							R.string.audio_context_menu_download);
				}
				if (downloading)
					contextMenu.add(MENU_CACHE_REMOVE, position, 0,
							R.string.audio_context_menu_cancel_download);
				if (this.audioService != null) {
					// Play for a bundled or downloaded copy, play now for a track streamed as is.
					if ((remote && !downloaded) || audioitem.trackType.isLive())
						contextMenu.add(MENU_PLAY_NOW, position, 0,
								R.string.audio_context_menu_play_now);
					else
						contextMenu.add(MENU_PLAY, position, 0,
								R.string.audio_context_menu_play);
					// current needs the service on this playlist, this row as its current index,
					// and a service that is not stopped; pause also needs it to be playing.
					boolean current = isCurrentPlaylistPlaying()
							&& this.playlist.isCurrentIndex(position)
							&& !this.audioService.isStopped();
					if (current && this.audioService.isPlaying())
						contextMenu.add(MENU_PAUSE, position, 0,
								R.string.audio_context_menu_pause);
					if (current)
						contextMenu.add(MENU_STOP, position, 0,
								R.string.audio_context_menu_stop);
					// Restart is offered for the current row, or for any row the cache service
					// tracks, since restart then resets its saved progress.
					if (current || (this.cacheService != null
							&& this.cacheService.isItemTracked(audioitem.uri)))
						contextMenu.add(MENU_RESTART, position, 0,
								R.string.audio_context_menu_restart);
				}
				if (downloaded)
					contextMenu.add(MENU_CACHE_CLEAR, position, 0,
							R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Ids equal to AdapterView.INVALID_POSITION and unknown groups go to super. The three sound
	 * groups take one of two routes: straight to the storage permission step when system settings
	 * are writable, or first through the write-settings screen, which comes back via
	 * onActivityResult code 50.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int contextMenuItemId = item.getItemId();
		// Item id INVALID_POSITION is not a track position, so super handles it.
		if (contextMenuItemId == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		switch (group) {
		case MENU_SET_RINGTONE:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetSound(PERMISSION_REQUEST_SET_RINGTONE,
							contextMenuItemId);
				} else {
					requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_RINGTONE,
							contextMenuItemId);
				}
			}
			break;

		case MENU_SET_NOTIFICATION_SOUND:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					requestSetSound(PERMISSION_REQUEST_SET_NOTIFICATION,
							contextMenuItemId);
				} else {
					requestWriteSettingsThenSet(
							PERMISSION_REQUEST_SET_NOTIFICATION,
							contextMenuItemId);
				}
			}
			break;

		case MENU_SET_ALARM_SOUND:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					requestSetSound(PERMISSION_REQUEST_SET_ALARM,
							contextMenuItemId);
				} else {
					requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_ALARM,
							contextMenuItemId);
				}
			}
			break;

		case MENU_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(contextMenuItemId);
					if (audioItem != null) {
						String shareText = formatNowPlaying(audioItem);
						// When the track yields no text, the share falls back to the listening_to
						// text with the app name.
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to,
									AppName.getName(this,
											appNameResId));
						intent = new Intent(
								Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// The item is stored and only the progress dialog is shown; onPrepareDialog then starts
		// the fetch for it.
		case MENU_TRACK_INFORMATION:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(contextMenuItemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case MENU_DOWNLOAD_PLAY_WHEN_DONE:
			downloadTrackAndPlayWhenDone(contextMenuItemId);
			break;

		case MENU_CACHE_ADD:
			addTrackToCache(contextMenuItemId);
			break;

		case MENU_CACHE_REMOVE:
			removeTrackFromCache(contextMenuItemId);
			break;

		case MENU_PLAY:
		case MENU_PLAY_NOW:
			playTrack(contextMenuItemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the chosen row is the service's current track on this same
		// playlist; other rows are ignored.
		case MENU_PAUSE:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(contextMenuItemId)) {
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case MENU_STOP:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(contextMenuItemId)) {
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;

		// For the current row the service seeks to 0 and, when bound, the cache's saved progress
		// is reset; for other rows only the saved progress is reset, and only with the cache
		// bound. The rows are redrawn only when something was reset.
		case MENU_RESTART:
			if (this.audioService != null && this.playlist != null) {
				boolean restartFlag = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(contextMenuItemId)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setItemProgress(
								this.playlist.getTrackUri(contextMenuItemId),
								0);
					}
					restartFlag = true;
				} else {
					if (this.cacheService != null) {
						this.cacheService.setItemProgress(
								this.playlist.getTrackUri(contextMenuItemId),
								0);
						restartFlag = true;
					}
				}
				if (restartFlag) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case MENU_CACHE_CLEAR:
			clearCacheForTrack(contextMenuItemId);
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Silently does nothing when either the playlist or the cache service is missing.
	 */
	private void removeTrackFromCache(int menuItemPosition) {
		if (this.playlist == null || this.cacheService == null)
			return;

		AudioItem audioitem = this.playlist.getItem(menuItemPosition);
		if (audioitem != null)
			this.cacheService.cancelDownload(audioitem.uri);
	}

	/**
	 * When the cache service is not bound, a DELETE intent starts it with the uri instead.
	 */
	private void clearCacheForTrack(int menuItemPosition) {
		if (this.playlist == null)
			return;

		AudioItem audioitem = this.playlist.getItem(menuItemPosition);
		if (audioitem == null)
			return;

		if (cacheService == null) {
			Intent deleteIntent = new Intent(
					"com.lorranix.offline.fullalbum.AudioCache.action.DELETE",
					null, getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra(
					"com.lorranix.offline.fullalbum.extra.FROM_URI",
					audioitem.uri);
			startService(deleteIntent);
		} else {
			cacheService.deleteCachedFile(audioitem.uri);
		}
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 0, playlist id,
	 * manager prefix, optional title and a pending load intent for the playlist file, then wraps
	 * it in a pending intent. The cache service fires it when the download finishes, either
	 * through a direct download call or a DOWNLOAD intent with AUTOPLAY true.
	 */
	private void downloadTrackAndPlayWhenDone(int menuItemPosition) {
		if (this.playlist == null)
			return;

		AudioItem audioitem = this.playlist.getItem(menuItemPosition);
		if (audioitem == null || !audioitem.isDownloadable() || audioitem.trackType.isLive())
			return;

		// Fresh request codes keep each pending intent distinct, so one created for an earlier
		// track is not matched and reused.
		int requestCode = IdGenerator.nextId();
		Intent intent = new Intent(
				"com.lorranix.offline.fullalbum.audio.action.PLAY",
				null, this, AudioService.class);
		intent.putExtra(
				EXTRA_TRACK_INDEX,
				menuItemPosition);
		intent.putExtra(
				"com.lorranix.offline.fullalbum.extra.PLAYER_TYPE",
				0);
		if (this.playlist != null)
			intent.putExtra(
					"com.lorranix.offline.fullalbum.extra.PLAYLIST_ID",
					this.playlist.id);
		intent.putExtra(
				"com.lorranix.offline.fullalbum.extra.PLAYLIST_MANAGER_PREFIX",
				Audio548721_PlaylistManager.getPrefix());
		String title = audioitem.title;
		if (title != null && !title.isEmpty())
			intent.putExtra(
					"com.lorranix.offline.fullalbum.extra.TITLE",
					title);
		Intent loadIntent = Audio548721_PlaylistManager.createLoadIntent(this,
				"Audio548721_playlist.json");
		intent.putExtra(
				"com.lorranix.offline.fullalbum.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

		PendingIntent autoPlayIntent = PendingIntent.getService(this,
				requestCode, intent, 0);
		if (autoPlayIntent != null) {
			if (cacheService != null) {
				cacheService.download(audioitem.uri, false, true,
						autoPlayIntent);
			} else {
				Intent downloadIntent = new Intent(
						"com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent
						.putExtra(
								"com.lorranix.offline.fullalbum.extra.FROM_URI",
								audioitem.uri);
				downloadIntent
						.putExtra(
								"com.lorranix.offline.fullalbum.extra.AUTOPLAY",
								true);
				downloadIntent
						.putExtra(
								"com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
				startService(downloadIntent);
			}
			getEventName();
			getActivityTitleForAnalytics();
		} else {
			Toast.makeText(this,
					R.string.error_unable_to_start_audio_service,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Order matters: controls are inflated and wired, the recycler is set up, bundle state is
	 * restored, the auto-play extra is read, and only then is the playlist source chosen: wait for
	 * a busy manager, load a saved expandable list, or build a fixed list from resources.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio548721_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own root id.
			viewStub.setInflatedId(View.NO_ID);
			// inflate returns the inflated root; a null result hides the stub.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks an app name id that has not been resolved yet.
		if (appNameResId == -1)
			appNameResId = AppName.resolveId(this);
		boolean trackInfoPending;
		// These keys mirror onSaveInstanceState; restoring statusText also pushes it back into the
		// title view.
		if (bundle != null) {
			trackInfoPending = bundle
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = bundle
					.getString("LastBad7Html");

			trackInfoItem = (AudioItem) bundle
					.getParcelable("GettingTrackInfo");
			// A parcelled item means a fetch was in progress, so the dialog counts as pending and
			// the load below uses a max age of 0.
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");

			trackInfoAlbum = bundle.getString("TrackInfoAlbum");

			trackInfoArtist = bundle
					.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");

			trackInfoShoutcast = bundle
					.getString("TrackInfoShoutcast");

			trackInfoDescription = bundle
					.getString("TrackInfoDescription");

			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWanted = bundle
					.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = bundle.getBoolean("NeedRefreshAction");

			playlistExpandable = bundle
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;
		// While the manager is still busy no new load is started; the result arrives by broadcast.
		// Expandability is recomputed only on a fresh start, and the refresh spinner is shown only
		// when it is expanding.
		if (Audio548721_PlaylistManager
				.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio548721_track_types,
								R.array.Audio548721_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio548721_PlaylistManager
					.isExpanding(this))
				showRefreshAction();
		} else {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio548721_track_types,
							R.array.Audio548721_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Max age is 0 while a track info dialog is being restored, and one day otherwise.
				startPlaylistLoad((showingTrackInfo || trackInfoPending) ? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// The fixed id must match the one in expandPlaylist, because playlists are matched
				// by id.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
						this);
				playlistBuilder.id = "Audio548721/playlist_913220_647135_548721";
				playlistBuilder = playlistBuilder
						.fromResources(this,
								R.array.Audio548721_track_files,
								R.array.Audio548721_track_titles,
								R.array.Audio548721_track_descriptions,
								R.array.Audio548721_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshAdapter();
			}
		}
		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager
				.loadContentAd(this,
						(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks setThemeColors to derive the active tint from the toolbar theme.
		setThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// views; OK and cancel both clear showingTrackInfo so a later rotation does not reopen
			// it.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					this);
			dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(
					trackInfoView);
			dialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = dialogBuilder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels only a running fetch; once a result has arrived
			// trackInfoTask is null and the cancel does nothing.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share is shown as an action, or removed when disabled. The refresh item is kept only when
	 * refreshNeeded, and a spinner requested before the menu existed is applied now through
	 * progressWanted.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager
				.loadContentAd(this,
						(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch and drops the item and service references; unbinding
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text unless it equals the no_track text, then the
	 * activity's current row. The shuffle items apply the mode but report unhandled, so super sees
	 * them too; the repeat items are handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveListScroll();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			String message = "";

			AudioItem playingItem;
			if (audioService != null && audioService.hasTrack()) {
				String titleOrDesc = audioService.getNowPlayingText();
				if (titleOrDesc != null && titleOrDesc.length() > 0
						&& !titleOrDesc.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, titleOrDesc);
				playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.hasShareableUri()) {
					if (message.length() > 0)
						message += " ";
					message += playingItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					playingItem = playlist.getCurrentItem();
					message = formatNowPlaying(playingItem);
				}
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to,
						AppName.getName(this, appNameResId));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.stop:

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		else
			return handled;
	}

	/**
	 * The list position is saved on every pause so restoreListScroll can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the progress dialog it starts one fetch matching the track:
	 * live streams query stream metadata unless that uri failed before, bundled assets read their
	 * file metadata, and other tracks fetch over HTTP. For the info dialog it fills each section
	 * and hides any section whose text is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != DIALOG_TRACK_INFO) {
			if (id == DIALOG_GETTING_TRACK_INFO) {
				// Without a stored item there is nothing to fetch, so the spinner is removed and a
				// toast is shown.
				if (trackInfoItem != null) {
					final AudioItem itemReference = trackInfoItem;
					if (itemReference.trackType.isLive()) {
						// A stream whose status page failed before goes straight to the dialog
						// with no metadata.
						if (!hasNewHtml(itemReference.uri)) {
							showTrackInfo(itemReference, ResolvedItem.empty());
						} else {
							StreamMetadataTask.ResolverCallback shoutcastTaskCallback = new StreamMetadataTask.ResolverCallback() {
								Audio548721 mActivity = Audio548721.this;
								AudioItem mAudioItem = itemReference;

								@Override
								public final void onResolved(ResolvedItem resolveditem) {
									if (mActivity == null)
										return;
									// Cleared before the dialog appears so cancelling the progress
									// dialog no longer cancels this finished task.
									mActivity.trackInfoTask = null;
									mActivity.trackInfoItem = null;
									if (resolveditem == null)
										resolveditem = ResolvedItem
												.empty();
									mActivity.showTrackInfo(mAudioItem, resolveditem);
								}

								/**
								 * Codes -3 and -1 (no status page) keep the uri in lastBadHtml; other
								 * codes are dropped.
								 */
								@Override
								public final void onFailed(String uri, int code) {
									if (code == -3 || code == -1)
										mActivity.lastBadHtml = uri;
								}
							};
							StreamMetadataTask shoutcastTask = new StreamMetadataTask(
									shoutcastTaskCallback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(itemReference.uri);
						}
					} else {
						// Shared by the asset and HTTP fetches; a null result shows title and
						// description with blank artist, album and year.
						TrackInfoCallback metadataCallback = new TrackInfoCallback() {
							Audio548721 mActivity = Audio548721.this;
							AudioItem mAudioItem = itemReference;

							@Override
							public final void onTrackInfo(TrackInfo trackInfo) {
								if (mActivity == null)
									return;
								mActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);
								mActivity.trackInfoTask = null;
								mActivity.trackInfoItem = null;
								mActivity.trackInfoTitle = mAudioItem.title;
								if (trackInfo != null) {
									mActivity.trackInfoArtist = trackInfo.artist;
									mActivity.trackInfoAlbum = trackInfo.album;
									mActivity.trackInfoYear = trackInfo.year;
								} else {
									mActivity.trackInfoArtist = "";
									mActivity.trackInfoAlbum = "";
									mActivity.trackInfoYear = "";
								}
								mActivity.trackInfoShoutcast = "";
								mActivity.trackInfoDescription = mAudioItem.description;
								mActivity.trackInfoScrollY = 0;
								mActivity.showingTrackInfo = true;
								mActivity.showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (itemReference.isLocalAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(
									metadataCallback);
							trackInfoTask = task;
							try {
								String assetUri;
								String uri = itemReference.uri;

								// With playlist folder "music" and uri "a.mp3" the asset path is
								// "music/a.mp3"; a null or empty folder uses the uri as is.
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder == null
										|| ""
												.equals(playlistFolder))
									assetUri = uri;
								else
									assetUri = playlistFolder + "/"
											+ uri;
								AssetFileDescriptor assetFD = getAssets()
										.openFd(assetUri);
								task.execute(assetFD);
							} catch (IOException ioexception) {
								ioexception.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Show what is known about the track without metadata
											showTrackInfo(itemReference, ResolvedItem.empty());
										}
									});
							}
						} else {
							HttpMetadataTask task = new HttpMetadataTask(
									metadataCallback);
							trackInfoTask = task;
							task.execute(itemReference.uri);
						}
					}
				} else if (handler != null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio548721.this, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
			}
		} else if (showingTrackInfo && trackInfoView != null) {
			// The title falls back to the track_has_no_title text; each later section shows its
			// heading, divider and text together or hides all three.
			TextView titleTextView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleTextView != null)
				titleTextView
						.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, using trackInfoScrollY as
					// saved by onSaveInstanceState or reset to 0.
					ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}

						});
					}

				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the submenu entries matching the current modes; any repeat value other than ONE_TRACK
	 * and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleOptionItem = shuffleSubmenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleOptionItem != null)
					shuffleOptionItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatOptionId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatOptionId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatOptionId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					break;
				}
				MenuItem repeatOptionItem = repeatSubmenu
						.findItem(repeatOptionId);
				if (repeatOptionItem != null)
					repeatOptionItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is checked. The pending code and track are cleared afterwards
	 * for every request code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int grantResults[]) {
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;

		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundForTrack(permissionRequestTrack,
						RingtoneManager.TYPE_RINGTONE);
			break;

		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundForTrack(permissionRequestTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			break;

		case PERMISSION_REQUEST_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundForTrack(permissionRequestTrack,
						RingtoneManager.TYPE_ALARM);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * For expandable playlists the manager's saved status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio548721_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The saved preference wins. The playlist, then the service, then OFF are used only when
	 * loadRepeatMode returns null, which happens only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored string is not a constant
			// name; a missing key falls back to OFF.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return shuffleMode;
	}

	/**
	 * This named file holds the modes, apart from the per-activity
	 * preferences that hold the list scroll.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.lorranix.offline.fullalbum.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads listIndex from the activity's own preferences, defaulting to the top row.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the top row is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state and current index are stored beside the scroll position
						// whenever a playlist exists.
						editor.putString("playerState", playlist.playerState.name());

						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's live scroll offset is captured only while it is showing; other fields are
	 * written every time, even when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start so a changed preference applies when the activity returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent is used only to bind; BIND_AUTO_CREATE creates the service, and
		// onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.lorranix.offline.fullalbum.audio.action.START",
					null, this, AudioService.class);
			startIntent
					.putExtra(
							"com.lorranix.offline.fullalbum.extra.PLAYER_TYPE",
							0);
			// Binding creates the service if it is not running.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way; cacheServiceConnection selects its file.
		if (!cacheBound)
			cacheBound = bindService(new Intent(
					"com.lorranix.offline.fullalbum.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers it once.
		if (audioReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED");
			intentfilter
					.addAction("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter
					.addAction("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED");
			intentfilter
					.addAction("com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED");
			intentfilter
					.addAction("com.lorranix.offline.fullalbum.broadcast.ERROR");
			intentfilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentfilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringIntentFilter = new IntentFilter(
					"com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_SET");
			ringIntentFilter
					.addAction("com.lorranix.offline.fullalbum.SetRingtoneService.ERROR");
			ringIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringIntentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter
					.addAction("com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter
					.addAction("com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter
					.addAction("com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter
					.addAction("com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}
		updatePlaybackUi();
	}

	/**
	 * Looks the seek bar up each time, because onStop drops it. With the service on this playlist
	 * it enables the bar, shows duration, position and title, restarts the poller when playing and
	 * attaches the seek listener; otherwise it resets every control to the idle state and redraws
	 * the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no view yet, no status, or the
					// no_track text, so an error message shown as the title stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					String curText;
					if (pos != -1) {
						seekBar.setProgress(pos);
						curText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						curText = "0:00";
					}
					setCurrentTimeText(curText);
					int dur = audioService.getDuration();
					String totalText = dur != -1 ? TimeFormatter
							.format(dur) : "0:00";
					setTotalTimeText(totalText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// A drag seeks the service only when it holds this playlist, but the time
						// text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				String sTimeDefault = "0:00";
				setCurrentTimeText(sTimeDefault);
				setTotalTimeText(sTimeDefault);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
	}

	/**
	 * Checks only playlist identity, so it is also true while the service is paused or stopped on
	 * this list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved only when the manager is not already saving or expanding
		// it.
		if (playlistExpandable) {
			if (!Audio548721_PlaylistManager
					.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still pending, since serviceBinding alone is enough.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A toolbar color of -1 leaves the controls bar as it is; the icons are recolored in either
	 * case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor,
			int iconColor) {
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null)
				musicControlLayout.setBackgroundColor(toolbarColor);
		}
		setThemeColors(iconColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Below API 23 writing system settings needs no grant, so it is always allowed.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= 23)
			allowed = Settings.System.canWrite(this);
		return allowed;
	}

	/**
	 * Stores the pending request, then on OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles; any other button or a cancel
	 * drops the request.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionRequestTrack = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri
									.parse("package:com.lorranix.offline.fullalbum"));
							startActivityForResult(settingsIntent, 50);
							break;

						default:
							permissionRequestCode = -1;
							permissionRequestTrack = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
					}

				});
	}

	/**
	 * Only a telephony manager reporting PHONE_TYPE_NONE makes this false.
	 */
	private boolean isPhoneAvailable() {
		boolean available = true;
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonymanager != null) {
			int phoneType = telephonymanager.getPhoneType();
			// Without a TelephonyManager, a phone is assumed.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				available = false;
		}
		return available;
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * refreshNeeded keeps the refresh menu item; progressWanted records a spinner requested before
	 * that item existed.
	 */
	private boolean refreshNeeded;
	private boolean progressWanted;
	private MenuItem refreshMenuItem;
	/**
	 * The trackInfo fields are package-visible so the metadata callbacks can write them through
	 * their captured activity.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Written by the stream callback's onFailed and read by hasNewHtml; it survives rotation under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	MetadataTask trackInfoTask;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	int appNameResId = -1;
	private int toolbarColor;
	private static final String EXTRA_TRACK_INDEX = "com.lorranix.offline.fullalbum.extra.TRACK_INDEX";
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Walks the playlist in the background and brings each tracked cache record in line with its
	 * file on disk and, when the audio service is bound, with the service's current track. It
	 * returns whether any record changed, and onPostExecute redraws the rows only in that case; a
	 * cancel stops the loop at the next row.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio548721 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = ConnectionPolicy.isCacheAllowed();
				boolean downloadEnabled = ConnectionPolicy.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(
							owner.audioService.getPlaylist());
					// On another playlist AudioItem.empty() stands in for the current item, and
					// isCurrentPlaylist keeps every row from being marked as current.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioitem = owner.playlist
								.getItem(index);
						if (audioitem != null) {
							String url = audioitem.uri;
							boolean isCurrentItem = audioitem.isSameAs(currentItem);
							if (owner.cacheService.isItemTracked(url)) {
								CacheItem cacheitem = owner.cacheService
										.getCacheItem(url);
								// A record marked downloaded whose file is missing, or whose cache
								// use is disallowed, loses its downloaded flag.
								if (cacheitem.downloaded) {
									boolean fileExists;
									if (cacheEnabled
											&& owner.cacheService != null
											&& cacheitem.fileName != null
											&& cacheitem.fileName.length() > 0
											&& (new File(
													owner.cacheService
															.getCachedFilePath(cacheitem.fileName)))
													.exists())
										fileExists = true;
									else
										fileExists = false;
									if (!fileExists) {
										owner.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is settled either way:
									// the flag is set when the file exists, otherwise the state
									// returns to NONE, and both count as a change.
									boolean fileExists;
									if (cacheEnabled && owner.cacheService != null
											&& cacheitem.fileName != null
											&& cacheitem.fileName.length() > 0
											&& (new File(owner.cacheService.getCachedFilePath(cacheitem.fileName)))
													.exists())
										fileExists = true;
									else fileExists = false;
									if (fileExists) {
										owner.cacheService.setItemDownloaded(url, true);
									} else {
										owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state comes from the snapshot read before the updates above,
								// so a record reset in this pass can still be re-queued here.
								CacheItem.CacheState cachestate = cacheitem.state;
								if (downloadEnabled && cachestate == CacheItem.CacheState.QUEUED) {
									if (audioitem.isDownloadable() && !audioitem.trackType.isLive()) {
										owner.cacheService.queueDownload(audioitem.uri);
									}
								} else if (cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that is not the
									// service's current track is marked STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
										owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING from the service, or
							// PAUSED; any other service state leaves it unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// Without a service only the file checks run; playback states are left as they
					// are.
					int count = owner.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioitem = owner.playlist
								.getItem(index);
						if (audioitem != null) {
							String url = audioitem.uri;
							if (owner.cacheService.isItemTracked(url)) {
								CacheItem cacheitem = owner.cacheService
										.getCacheItem(url);
								if (cacheitem.downloaded) {
									boolean fileExists;
									if (cacheEnabled
											&& owner.cacheService != null
											&& cacheitem.fileName != null
											&& cacheitem.fileName.length() > 0
											&& (new File(
													owner.cacheService
															.getCachedFilePath(cacheitem.fileName)))
													.exists())
										fileExists = true;
									else
										fileExists = false;
									if (!fileExists) {
										owner.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists;
									if (cacheEnabled
											&& owner.cacheService != null
											&& cacheitem.fileName != null
											&& cacheitem.fileName.length() > 0
											&& (new File(
													owner.cacheService
															.getCachedFilePath(cacheitem.fileName)))
													.exists())
										fileExists = true;
									else
										fileExists = false;
									if (fileExists)
										owner.cacheService.setItemDownloaded(url, true);
									else
										owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}

				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed.booleanValue()
					&& owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Captures the enclosing activity, whose fields the background loop reads.
		 */
		CacheSyncTask() {
			super();
			owner = Audio548721.this;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}

		public AudioCacheServiceReceiver() {
			super();
		}
	}

	/**
	 * PLAYLIST_LOADED adopts the manager's playlist, applies the saved modes, syncs it into the
	 * service, rebinds the adapter, saves it and refreshes the controls. PLAYLIST_NOT_LOADED
	 * starts an expansion from resources. PLAYLIST_EXPANDED adopts the result the same way without
	 * saving and hides the spinner. An ERROR with status ERROR_EXPANDING also hides it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String statusName;
			PlaylistStatus playlistStatus;
			String action = intent.getAction();
			if ("com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, because isSamePlaylist compares against the old
				// playlist. A service holding no playlist also counts as current.
				boolean wasCurrent = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap, so the new playlist keeps the user's saved
				// shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio548721_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the freshly loaded list back through the manager.
					savePlaylist();
					// Because the service can already hold the new list after syncServicePlaylist,
					// this extra hand-over only repeats it for a service that was on the old list
					// or had none.
					if (wasCurrent) {

						audioService.setPlaylist(playlist);

						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same rule as the loaded case: a service with no playlist, or with the old one,
				// counts as current.
				boolean wasCurrent;
				if (audioService == null)
					wasCurrent = false;
				else if (audioService.getPlaylist() == null)
					wasCurrent = true;
				else if (audioService.getPlaylist().isSamePlaylist(
						playlist))
					wasCurrent = true;
				else
					wasCurrent = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio548721_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasCurrent) {

						audioService.setPlaylist(playlist);

						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.broadcast.ERROR"
					.equals(action)
					&& (statusName = intent
							.getStringExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS")) != null) {

				// valueOf throws IllegalArgumentException for an unknown status name; only
				// ERROR_EXPANDING has an effect.
				playlistStatus = PlaylistStatus.valueOf(statusName);
				switch (playlistStatus) {
				default:
					break;
				case ERROR_EXPANDING:
					hideRefreshAction();
					break;
				}
			}
		
		}

		public PlaylistManagerReceiver() {
			super();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

		public SetRingtoneReceiver() {
			super();
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED switches on
	 * the state name and then redraws the rows; Enum.valueOf throws for a missing or unknown name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.lorranix.offline.fullalbum.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseVisibility(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// The title is blanked only when it is not already the no_track text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseVisibility(false);
					stopBlinking();
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseVisibility(false);
					startBlinking();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// The bar and time text follow the seek position, defaulting to 0 when the extra is
			// missing.
			if ("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.lorranix.offline.fullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.lorranix.offline.fullalbum.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text; real text arriving while the service is
				// stopped blanks the title, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR reaches the body; its message replaces the title, and TRACK_CHANGED has
			// no effect.
			if (!"com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.lorranix.offline.fullalbum.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.lorranix.offline.fullalbum.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}

		public AudioServiceReceiver() {
			super();
		}
	}

	/**
	 * Negative positions, such as a row without a position, are ignored.
	 */
	@Override
	public final void onTrackClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's id, modes and class name,
	 * then sends the resource array ids and file name with save-after-expanding set. The result
	 * arrives as PLAYLIST_EXPANDED, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio548721_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
				this);
		// Must equal the id used in onCreate, because isSamePlaylist compares playlists by this id.
		playlistBuilder.id = "Audio548721/playlist_913220_647135_548721";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio548721_PlaylistManager
				.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548721_track_files);
		intent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548721_track_titles);
		intent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548721_track_descriptions);
		intent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548721_track_types);
		intent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME",
				"Audio548721_playlist.json");
		intent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or points the existing one at the new playlist, then
	 * restores the scroll position. With a service bound, any pending auto-play is consumed here.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistadapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio548721);
			recyclerView.setAdapter(playlistadapter);
		} else {
			PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (playlistadapter != null)
				playlistadapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			// Plays when the service is stopped, or paused on another playlist. Example: service
			// paused on this same list, so the request is dropped and autoPlayTrack still resets
			// to -1.
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist)
					playTrack(0);
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * When the service has a playlist, the new list takes over the service's current index and
	 * playback state first, so playback is not lost. The current index is kept only while it still
	 * points at the service's current item; otherwise the item is looked up in the new list, first
	 * as an item and then by uri.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginUpdate();
				if (!servicePlaylist.isIdentical(playlist)) {
					// A playlist with a different id returns early, so the service keeps its own
					// list and is not handed this one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSameTrack(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Runs even when the lists are identical, so the new list always carries the
				// service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException((new StringBuilder())
					.append("Invalid type: ").append(ringtoneType).toString());

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		}
		return getString(resId);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the track
	 * is live, or a ringtone is requested without a phone radio. Otherwise SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setSoundForTrack(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioitem = null;
			if (playlist.isValidIndex(trackIndex))
				audioitem = playlist.getItem(trackIndex);
			if (audioitem != null) {
				if (audioitem.trackType.isLive()) {
					String message = getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG)
							.show();
				} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(
							this, SetRingtoneService.class);
					ringtoneIntent
							.putExtra(
									"com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_ITEM",
									audioitem);
					ringtoneIntent
							.putExtra(
									"com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
					ringtoneIntent
							.putExtra(
									"com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 takes the active tint from the toolbar theme's primary color, any other value uses
	 * iconColor. The inactive tint is the theme's secondary color, with the active tint passed as
	 * its fallback.
	 */
	private void setThemeColors(int iconColor) {
		if (iconColor == -1) {
			int resId = ThemeAttributes
					.getResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes
						.getThemeAttributes(this, resId));
				activeTint = primaryColor;
			}
		} else {
			activeTint = iconColor;
		}
		// Play, pause, previous, next and both time labels get the active tint; shuffle and repeat
		// start inactive until their update methods retint them.
		inactiveTint = activeTint;
		int themeId = ThemeAttributes.getResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeAttributes.getSecondaryColor(
					ThemeAttributes.getThemeAttributes(this, themeId), activeTint);
		}
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null)
			imageview.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null)
			imageview.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(activeTint);
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null)
			textview.setTextColor(activeTint);
		imageview = (ImageView) findViewById(R.id.prev);
		if (imageview != null)
			imageview.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.next);
		if (imageview != null)
			imageview.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null)
			imageview.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null)
			imageview.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null)
			textview.setTextColor(activeTint);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressWanted makes
	 * onCreateOptionsMenu show it once the menu is built.
	 */
	private void showRefreshAction() {
		boolean wanted = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			wanted = false;
		}
		progressWanted = wanted;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWanted = false;
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist; the intent itself carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.action.SAVE",
				null, this, Audio548721_PlaylistManager.class);
		saveIntent.putExtra(
				"com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME",
				"Audio548721_playlist.json");
		Audio548721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The playlist index moves even when the adapter has no row there. A service call follows only
	 * when the row and the service both exist, and recyclerView must be set up first.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);

			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			// Dropped so setTrackTitle looks the title view up again.
			titleView = null;
			// Without a bound service the play intent is also used to bind, and onServiceConnected
			// refreshes the controls later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Only acts once the time view is known; the view is forced visible because a tick may have
	 * left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the flag is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseVisibility(boolean isAudioCurrentlyPlaying) {
		boolean playing;
		if (isAudioCurrentlyPlaying && isCurrentPlaylistPlaying())
			playing = true;
		else
			playing = false;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
}
