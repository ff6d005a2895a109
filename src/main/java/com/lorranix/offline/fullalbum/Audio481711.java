/*
 * Shows one album's playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound audio service and downloads through a bound
 * cache service. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so service and
 * broadcast updates reach the screen only between those two calls. The playlist is either built at
 * once from resource arrays or loaded and expanded by the playlist manager service, whose
 * broadcasts replace the activity's playlist and pass it on to the audio service. Shuffle and
 * repeat modes are written to shared preferences, and those saved values win over the playlist's
 * own when the modes are read back. Context menu entries carry the row position as item id and the
 * action as group id, and setting a ringtone keeps a pending request code and row across the
 * write-settings and storage permission callbacks.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the player buttons and serves as both adapter
 * listeners, so row taps and row context menus come back to onTrackClick and
 * onCreateItemContextMenu.
 */
public class Audio481711 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's local broadcasts and mirrors them into the title, seek bar,
	 * time labels, play/pause buttons and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so playback of another playlist never changes this screen.
			if(!isPlayingCurrentPlaylist())
				return;
			
			if("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED".equals(action)) {
				String sStatus = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.STATE");
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf rejects any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sStatus);
				switch(state) {
					// A new track is starting, so the seek bar and current time go back to zero
					// and any pause blink stops.
					case Preparing:
						if(audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayback();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					// Starting the blink timer makes the current time flash while paused; the
					// Preparing, Playing and Stopped branches call resetBlink to end it.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart has
						// to find the view again before resetting it.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// Keep the "no track" text if it is already shown
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					default:
						break;
				}
				
				// Runs after every state change so the rows can redraw with the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// updatePlayback takes from getDuration, and the label text is formatted from
					// it.
					int position = intent.getIntExtra("com.lorranix.offline.fullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
			} else if("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String sTitle = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. While the service is stopped
				// a real title is blanked, except when the no-track text is already on screen, the
				// same rule as in the Stopped case.
				if(sTitle == null || sTitle.length() == 0) {
					sTitle = getString(R.string.no_track);
				} else if(audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if(state == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							sTitle = "";
					}
				}
				setTitle(sTitle);
			} else if("com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED".equals(action)) {

			} else if("com.lorranix.offline.fullalbum.broadcast.ERROR".equals(action)) {
				String sTitle = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.ERROR_MESSAGE");
				if(sTitle != null)
					setTitle(sTitle);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.lorranix.offline.fullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown
	 * one, a failed load triggers expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, since afterwards the comparison
				// would be against the new object. It is also true when the service holds no
				// playlist at all.
				boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, the saved preference first and then the old
				// playlist, so the loaded playlist keeps the user's choices instead of what its
				// file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio481711_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track over to the new playlist before the list
					// is redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back through the manager so the stored copy holds the
					// modes that were just applied.
					savePlaylist();
					if(wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					// Refreshes controls and title now that the playlist identity may match the
					// service's playlist.
					updatePlayback();
					if(audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if(state == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The load produced no playlist, so it is rebuilt from the track resources;
				// expandPlaylist also asks the manager to save the result.
				expandPlaylist();
			} else if("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded case, but no save is sent, since the expand request
				// already asked the manager to save.
				boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio481711_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Runs even when no playlist came back, so the refresh spinner stops in either
				// case.
				hideRefreshIcon();
			} else if("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sStatus = intent.getStringExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS");
				if(sStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, which is to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Brings the cache states of the playlist's tracks up to date and starts queued downloads.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The task reads the activity's playlist and services directly; onStop cancels it and
		 * drops the reference.
		 */
		Audio481711 activity;
		
		CacheSyncTask(Audio481711 a) {
			activity = a;
		}
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;
			Playlist playlist = activity.playlist;
			if(playlist != null && activity.cacheService != null) {
				// Read once per run so every track in this pass is judged by the same policy.
				boolean cacheAllowed = ConnectionPolicy.isCacheAllowed();
				boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
	
				if(activity.audioService != null) {
					// When the service is playing another playlist, playing is false and each
					// playingTrack result is ignored, because every use below also needs playing.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
	
					// Checking isCancelled on each step lets cancel(true) from onStop end the loop
					// between tracks.
					for(int i = 0; i < trackCount && ! isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String uri = item.uri;
						boolean playingTrack = item.isSameAs(playingItem);
						if(activity.cacheService.isItemTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// Drop cache flags whose file is gone
							if(cacheItem.downloaded) {
								// Example: with caching disabled by policy, an entry marked
								// downloaded loses that flag even if its file still exists.
								if(! (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(uri, false);
									updated = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							
							CacheItem.CacheState cs = cacheItem.state;
							
							// Queued tracks start downloading only while downloading is allowed. Live
							// streams are never downloaded.
							if(downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
								// Start the download if it's not a live stream
								if(item.isDownloadable() && ! item.trackType.isLive()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if(cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
								// A row marked as playing or streaming that is not the service's
								// current track is moved to STOPPED, so only one row shows
								// playback.
								if(! (playing && playingTrack)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						
						// This runs outside the isItemTracked block, so the playing track gets its
						// state even without an existing cache entry. It also runs last and so
						// overrides the reconciliation above.
						if(playing && playingTrack) {
							// Only the playing and paused states are written; while the service is
							// stopped or preparing the entry keeps whatever state it had.
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if(activity.audioService.isPaused()) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// With no audio service, only the downloaded flag and the DOWNLOADED state are reconciled.
					// No downloads start and no playback states are set.
					int trackCount = activity.playlist.size();
					for(int i = 0; i < trackCount && ! isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String uri = item.uri;
						if(! activity.cacheService.isItemTracked(uri))
							continue;
				
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
	
						if(cacheItem.downloaded) {
							// The continue skips the updated flag, so entries that need no change
							// do not cause a redraw.
							if(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setItemDownloaded(uri, false);
						} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
								activity.cacheService.setItemDownloaded(uri, true);
							} else {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
						} else {
							// Entries that are neither flagged downloaded nor in the DOWNLOADED
							// state are left as they are and do not count as changed.
							continue;
						}
						updated = true;
					}
				}
			}
			return updated;
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task leaves the list alone, and an uncancelled one redraws only when
			// doInBackground reported a change.
			if(! isCancelled()) {
				if(result) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
			
		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * -1 marks the app name resource as not yet resolved; onCreate resolves it once and the share
	 * actions pass it to AppName.getName.
	 */
	int appNameResId = -1;
	private AudioServiceReceiver broadcastReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	
	/**
	 * Every receiver and broadcast here goes through this local manager, so the broadcasts stay
	 * inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask = null;
	
	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView = null;
	/**
	 * Saved with the instance state and applied by a posted scrollTo once the description is shown
	 * again.
	 */
	int trackInfoScrollY;
	
	// Track info dialog contents
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set before the progress dialog is shown and cleared when the fetch ends or is cancelled;
	 * while set it is saved with the instance state.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * isNewHtml compares a live stream's uri with this value; a match makes onPrepareDialog skip
	 * the stream metadata task and show empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources have to be expanded by the playlist manager; it decides
	 * whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the playlist and the service are ready;
	 * refreshList and onServiceConnected consume it.
	 */
	private boolean needsAutoPlay;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Null while the options menu does not exist or has no refresh item, in which case
	 * showRefreshIcon only records the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before the menu existed, replayed by onCreateOptionsMenu and kept
	 * across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
	 * set, and both OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list; the connection, the manager broadcasts and the cache sync
	 * task all read it, and it can be swapped for the service's own instance.
	 */
	private Playlist playlist;
	
	private AudioCacheApi pendingCacheHolder;

	/**
	 * -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	
	private int primaryColor = -536870913, secondaryColor = -536870913;
	
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	private static boolean enabled = true;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set as soon as bindService is called, so another onStart before the connection arrives does
	 * not bind a second time, and onStop still unbinds in that window.
	 */
	private boolean serviceStarting = false;
	private boolean serviceBound = false;
	/**
	 * Holds bindService's return value, so a failed bind leaves it false and the next onStart
	 * tries again.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * The text last shown as the track title; it is compared with the no-track string to decide
	 * whether a title may be replaced or blanked, and it is saved with the instance state.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Built with the activity on the main thread, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over the service object itself, which works only for a service
			// running in the same process.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed first, before the playlists are reconciled below.
			updatePlayback();
			
			if(audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if(state == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			// When the service holds another non-empty playlist, neither branch runs and the
			// service keeps it; only the auto-play request below can replace it through playTrack.
			if(playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service's playlist is empty
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				} else if(playlist.isSamePlaylist(servicePlaylist)) {
					// Take over the service's copy of the same playlist
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A track index from the launching intent wins over needsAutoPlay. Unlike
				// refreshList, this path plays whatever state the service is in, and both requests
				// are consumed so they run once.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if(needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
			
			// The indicators are drawn again because getShuffleMode and getRepeatMode can fall
			// back to the service's modes now that it is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Same in-process binder cast as for the audio service.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			// The shared cache file is made active before the merge, so mergeCacheFile runs with
			// it in place.
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio481711_cache.dat");
			// The rows' cache states are brought in line with the files and the player.
			cacheSyncTask = new CacheSyncTask(Audio481711.this);
			// The sync task needs the bound cache service, so it starts only once the connection
			// exists.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart bind again.
			cacheBound = false;
			pendingCacheHolder = null;
		}
	};
	
	/**
	 * Each tick flips the current-time view between visible and invisible, so the time blinks
	 * while paused. resetBlink stops the timer and forces the view visible, but blinkVisible keeps
	 * its last value.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	/**
	 * Moves the seek bar and current time once per second; it posts itself again only while the
	 * service is playing, so it stops after a pause or stop until updatePlayback posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the label then shows
					// "0:00".
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	private int toolbarColor;
	/**
	 * The AutoPlayTrack extra from the launching intent, -1 when absent; refreshList or
	 * onServiceConnected plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio481711_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm;
	 * on a grant the row saved in pendingTrackIndex is set with the matching RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every branch, a denial included, so a later grant for another request
		// cannot act on this row.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestSettingsPermission passes to startActivityForResult. If writing
		// settings is now allowed, the flow continues with the storage permission step for the
		// saved code and row; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio481711_activity_title);
		
		// The player controls are inflated before any control view is looked up.
		initializePlayerLayout();
		
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means not resolved yet, so the app name resource is looked up only once per instance.
		if(appNameResId == -1) {
			appNameResId = AppName.resolveId(this);
		}
		
		boolean trackInfoPending = false;
		
		// Restores the dialog, title and spinner state that onSaveInstanceState wrote, so a
		// recreated activity looks the same.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way before recreation counts like an open dialog when
			// choosing the load age limit below.
			trackInfoPending = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null) {
			// -1 stands for no auto-play track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		needsAutoPlay = false;
		
		// When the manager is already loading or expanding, no new request is sent and its
		// broadcast will deliver the playlist.
		if(! Audio481711_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists come from the manager through broadcasts; the others are built
			// here synchronously from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio481711_track_types, R.array.Audio481711_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 0 ms while track info is shown or was being fetched. Otherwise
				// it is one day.
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id that expandPlaylist gives its playlist, so both ways of building it
				// describe the same playlist.
				builder.id = "Audio481711/playlist_913220_647135_481711";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio481711_track_files, R.array.Audio481711_track_titles,
						R.array.Audio481711_track_descriptions, R.array.Audio481711_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if(savedInstanceState == null) {
				// A fresh instance has no saved flags, so whether the playlist is expandable is
				// worked out again here.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio481711_track_types, R.array.Audio481711_track_files);
			}
			// Expansion still running means a refresh is in progress, so the spinner is shown.
			if(Audio481711_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
	
		applyThemeColors(-1);
	}

	/**
	 * accentColor -1 takes the primary color from the toolbar theme, any other value is used as
	 * is. Play, pause, previous, next and both time labels get primaryColor, while the shuffle and
	 * repeat indicators get secondaryColor, which the indicator updates can change later per mode.
	 */
	private void applyThemeColors(int accentColor) {
		if(accentColor == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeAttributes(this, toolbarTheme));
			}
		} else {
			primaryColor = accentColor;
		}
		secondaryColor = primaryColor;
		
		// Without a toolbar theme secondaryColor stays equal to primaryColor.
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeAttributes(this, toolbarTheme), primaryColor);
		}
		
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Inflates the music controls stub and wires the player buttons to onClick; play and pause are
	 * kept in fields because their visibility is switched later.
	 */
	private void initializePlayerLayout() {
		ViewStub musicVs = (ViewStub)findViewById(R.id.music_controls);
		if(musicVs != null) {
			musicVs.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout instead of giving it
			// a new one.
			musicVs.setInflatedId(View.NO_ID);
			View musicControls = musicVs.inflate();
			if(musicControls == null) {
				musicVs.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b;
		b = (ImageButton)findViewById(R.id.prev);
		if(b != null)
			b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.next);
		if(b != null)
			b.setOnClickListener(this);
		
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(b != null)
			b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if(b != null)
			b.setOnClickListener(this);
	}
	
	/**
	 * The timer is stopped only when the time view is known; it stays null until setCurrentTime
	 * first looks it up.
	 */
	private void resetBlink() {
		if(blinkTimer != null) {
			if(currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and saves the mode
	 * under REPEAT_MODE, the key getRepeatMode reads first; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if(ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF draws the plain icon in secondaryColor. ONE_TRACK and ALL_TRACKS end with primaryColor
	 * applied after the switch, and any other mode returns early with secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color = primaryColor;
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when its order differs from the activity's, so a playlist already in the
	 * same order is not shuffled again. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		if(playlist != null) {
			playlist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);

		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if(ed != null) {
				ed.putString("PLAYLIST_MODE", playlistMode.name());
				ed.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		int color = primaryColor;
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The saved preference decides first. With nothing saved getSavedRepeatMode yields OFF, not
	 * null, because OFF is the default handed to getString; the playlist and service fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved value first, whose default is SEQUENTIAL, then the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		// valueOf needs the stored string to be a RepeatMode constant name; setRepeatMode writes
		// it with name().
		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		return settings != null
				? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * Takes a String, so calls with a String resolve to this private method rather than
	 * Activity.setTitle(CharSequence); it sets the track title view, not the window title.
	 * statusText is updated even when the view cannot be found.
	 */
	private void setTitle(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The view is looked up lazily and cached; nothing happens while the layout lacks it.
	 */
	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onToolbarSwatchReady(int innerColor, int accentColor) {
		// -1 means no toolbar color is offered, and the control bar keeps its background.
		if(innerColor != -1) {
			this.toolbarColor = innerColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		// An accentColor of -1 makes applyThemeColors fall back to the toolbar theme colors.
		applyThemeColors(accentColor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is removed when sharing is off; otherwise it is pinned to the toolbar
		// with its icon.
		if(! shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		// The refresh item exists only for expandable playlists, and a spinner request that
		// arrived before the menu existed is replayed here.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id;
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				switch(mode) {
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
					default:
						id = R.id.shuffle_mode_on;
						break;
				}
				item = submenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
				int id = R.id.repeat_mode_off;
				switch(mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.refresh:
			{
				// The scroll row is saved before expanding so refreshList can return the list to
				// it when the new playlist arrives.
				saveScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so the item is also passed on to the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// The repeat entries take effect only while a playlist exists.
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The text comes from the service's now-playing title plus the current item's
			// shareable uri when the service has a track, otherwise from the playlist's current
			// item. Example: now-playing "Song A" with a shareable uri u gives the listening_to
			// text for "Song A", a space and u.
			case R.id.share: {
				String shareText = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri()) {
						if(shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeItem(currentItem);
				}
				
				// With nothing to describe, the app name fills the listening_to text so the share
				// never goes out empty.
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppName.getName(this, appNameResId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				// Stopping goes through startService with the service's own stop action, the same
				// way the buttons and context menu control it.
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Example: title "T", no artist, album "B", year "1999" gives "T (B, 1999)", followed by a
	 * space and the uri when it is shareable. Without a title the uri alone is used and no uri is
	 * appended. Nothing at all gives "", which callers replace with the app name.
	 */
	private String describeItem(AudioItem item) {
		String itemName = "";
		if(item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasTitle = title != null && title.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if(! hasTitle) {
				if(item.uri != null && item.uri.length() > 0)
					itemName = item.uri;
			} else {
				itemName = title;

				if(hasArtist || hasAlbum || hasYear) {
					itemName += " (";
					if(hasArtist) {
						itemName += artist;
						if(hasAlbum) {
							itemName += ", " + album;
						}
						if(hasYear) {
							itemName += ", " + year;
						}
					} else if(hasAlbum) {
						itemName += album;
						if(hasYear) {
							itemName += ", " + year;
						}
					} else if(hasYear) {
						itemName += year;
					}
					itemName += ")";
				}

				if(item.hasShareableUri()) {
					String uri = item.uri;
					if(itemName.length() > 0)
						itemName += " ";
					itemName += uri;
				}
			}
		}
		return itemName.length() > 0 ? getString(R.string.listening_to, itemName) : "";
	}
	
	/**
	 * The refresh item's action view serves as the spinner; before the menu exists the request is
	 * only remembered for onCreateOptionsMenu.
	 */
	private void showRefreshIcon() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshIcon() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both cases so a hidden spinner is not replayed when the menu is rebuilt.
		this.startProgressWhenReady = false;
	}
	
	/**
	 * The adapter is created once and later only handed the new playlist; after the scroll row is
	 * restored, any pending auto-play request is handled.
	 */
	private void refreshList() {
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null) {
			// This activity is passed for the adapter's listener roles, since it implements both
			// adapter interfaces.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481711));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so playback already running is not interrupted; the request is
				// consumed either way.
				if(audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsAutoPlay = false;
			} else if(needsAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
				needsAutoPlay = false;
			}
		}
	}

	/**
	 * Keeps the service's current track when a reloaded copy of its playlist arrives, then hands the new playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.beginUpdate();
				// When the service already holds the activity's current playlist object, the index
				// search is skipped. Otherwise the service's playlist must be the same playlist as
				// newPlaylist, or the method returns without handing anything over.
				if(! current.isIdentical(playlist)) {
					if(! current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched in the new playlist, first as an item
					// and then by uri. Example: the track at index 4 of the old copy that is at 6
					// in the new one gives index 6.
					if(index == -1 || ! AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Only a valid index is applied, so a track missing from the new playlist
					// leaves its current index as it was.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so rows reflect it at once.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * False without a bound cache service or with a missing or empty file name; otherwise the file
	 * at the service's cache path must exist.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here: an EXPANDED status expands again, a SAVED
		// status reloads with a one-day limit, and other statuses do nothing.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio481711_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(! serviceBound && ! serviceStarting) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceStarting = true;
			Intent intent = new Intent("com.lorranix.offline.fullalbum.audio.action.START", null, this, AudioService.class);
			// The player type extra is fixed at 0 here, as in every intent this activity sends
			// with it.
			intent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(! cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once and set back to null in onStop, so a later onStart
		// registers a fresh one.
		if(broadcastReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorranix.offline.fullalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastReceiver = new AudioServiceReceiver();
			if(broadcastReceiver != null) {
				broadcastManager.registerReceiver(broadcastReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorranix.offline.fullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this shows the controls in their no-track state.
		updatePlayback();
	}

	private void updatePlayback() {
		// Looked up again on each call, since onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar != null) {
			// The seek bar is enabled only while the service is playing this activity's playlist;
			// any other case resets the controls to the no-track state.
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces only a missing or no-track title, so a title
					// that came from a broadcast is not overwritten.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitle(audioService.getNowPlayingText());
					}

					String timeString;
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					
					int duration = audioService.getDuration();
					timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(timeString);

					// Starts the once-per-second progress updates, which keep posting themselves
					// while playback lasts.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only moves made by the user seek, and the service seeks only when it
						// plays this playlist; the time label follows the thumb in both cases.
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. When another playlist is playing, play is shown
	 * even if playing was passed as true.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if(! isPlayingCurrentPlaylist()) {
			playing = false;
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}	
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable) {
			if(! Audio481711_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds when the bind was only requested too, since bindService had already been called
		// in that state.
		if(serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(broadcastReceiver != null) {
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so updatePlayback and setTitle look them up again after a
		// restart.
		titleView = null;
		seekBar = null;
		
		// A spinner left running would otherwise be replayed by startProgressWhenReady.
		hideRefreshIcon();
	}

	@Override
	public void onDestroy() {
		// A running metadata fetch is cancelled so its listener does not run for this destroyed
		// activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while it is shown; otherwise the last stored
		// value is kept.
		if(showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if(trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Dialog 2 is the track info view and dialog 3 an indeterminate progress dialog shown while
	 * the info is fetched; onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the cached dialog, so the next
				// showDialog(3) builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case 2: {
				// Each section hides its heading, divider and text when its value is empty, so the
				// dialog lists only what the track has.
				if(showingTrackInfo && trackInfoView != null) {
					TextView tv;
					
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv != null) {
						String text;
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						} else {
							text =  getString(R.string.track_has_no_title);
						}
						tv.setText(text);
					}

					View heading; 
					View line;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out the
								// restored description.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// The fetch starts here, so each showDialog(3) starts a new one for
				// pendingTrackInfoItem.
				final AudioItem item = pendingTrackInfoItem;
				if(item != null) {
					if(item.trackType.isLive()) {
						// Live streams use the stream metadata task unless their uri equals
						// lastBadHtml, in which case the dialog shows empty stream info straight
						// away.
						if(isNewHtml(item.uri)) {
							StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
								@Override
								public void onStreamMetadata(ResolvedItem result) {
									showTrackInfo(item, result);
								}
							});
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
							return;
						}
						showTrackInfo(item, ResolvedItem.empty());
						return;
					}
					MetadataTask.Listener listener = new MetadataTask.Listener() {
						@Override
						public void onMetadata(String title, String artist, String album, String year, String description) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							displayTrackInfo(title, artist, album, year, description);
						}
					};
					if(item.isLocalAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: playlist folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3"; a null or empty folder opens the uri as is.
							String assetPath = folder != null && ! "".equals(folder) ? (folder + "/" + uri) : uri;
							assetTask.execute(getAssets().openFd(assetPath));
							return;
						} catch(IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								// If the asset cannot be opened, the item's own fields are shown
								// instead, posted to the handler so they run after onPrepareDialog
								// returns.
								handler.post(new Runnable() {
									@Override
									public void run() {
										displayTrackInfo(item.title, item.artist, item.album, item.year, item.description);
									}
								});
							}
							return;
						}
					}
					// Items that are neither live nor local assets are fetched over HTTP.
					HttpMetadataTask httpTask = new HttpMetadataTask(listener);
					trackInfoTask = httpTask;
					httpTask.execute(item.uri);
					return;
				}
				// No pending item means there is nothing to fetch, so the progress dialog is
				// removed once this call returns.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}
	
	/**
	 * The same listener receives both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dlg.show();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id holds the row position and the group id the action, as set by
		// onCreateItemContextMenu and addPlayerAndCacheItems.
		int position = item.getItemId();
		if(position == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);

		switch(item.getGroupId()) {
			case 1: // Set as ringtone
				if(ringtoneEnabled) {
					// With write-settings allowed the flow goes straight to the storage
					// permission; otherwise that settings permission is requested first.
					if(canWriteSettings()) {
						requestPermissionAndSet(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 11: {
				if(playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if(ai != null && ai.isDownloadable() && ! ai.trackType.isLive()) {
						// Each play request gets a new request code, so PendingIntent.getService
						// returns a distinct PendingIntent instead of reusing an earlier one whose
						// extras would be kept.
						int code = IdGenerator.nextId();
						
						String title = ai.title;
						Intent playIntent = new Intent("com.lorranix.offline.fullalbum.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);

						if(playlist != null) {
							playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio481711_PlaylistManager.getPackagePrefix());
						if(title != null && ! title.isEmpty()) {
							playIntent.putExtra("com.lorranix.offline.fullalbum.extra.TITLE", title);
						}
						// The load intent lets the audio service load this playlist from its JSON
						// file when the download triggers playback.
						Intent loadIntent = Audio481711_PlaylistManager.createLoadIntent(this, "Audio481711_playlist.json");
						playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
						if(pi == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							// With the cache service bound the download is started directly;
							// otherwise the same request is sent to the cache service as a
							// DOWNLOAD intent with AUTOPLAY set.
							if(cacheService != null) {
								cacheService.download(ai.uri, false, true, pi);
							} else {
								Intent downloadIntent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			case 12: {
				if(playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if(ai != null && ai.isDownloadable()) {
						// Queueing skips live streams, matching the check used for
						// download-and-play.
						if(! ai.trackType.isLive()) {
							Intent intent;
							if(cacheService != null) {
								cacheService.queueDownload(ai.uri);
							} else {
								intent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", ai.uri);
								intent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13: {
				if(playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(position);
					if(ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
			case 17:
				// Pause and stop act only on the current track of this playlist while the service
				// plays it.
				if(audioService != null && playlist != null) {
					boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = playingCurrent && playlist.isCurrentIndex(position);
					if(isCurrentTrack) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						Intent intent;
						if(item.getGroupId() == 16) {
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						} else {
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
						startService(intent);
					}
				}
				break;
			case 18: {
				boolean refresh = false;
				if(audioService != null && playlist != null) {
					boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = playingCurrent && playlist.isCurrentIndex(position);
					// The current track seeks to zero and its saved progress is cleared; another
					// track has only its saved progress cleared, and that needs the cache service.
					if(isCurrentTrack) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setItemProgress(playlist.getTrackUri(position), 0);
						}
						refresh = true;
					} else if(cacheService != null) {
						cacheService.setItemProgress(playlist.getTrackUri(position), 0);
						refresh = true;
					}
					if(refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if(playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if(ai != null) {
						// Deletion is direct with a bound cache service and otherwise goes as a
						// DELETE intent.
						if(cacheService != null) {
							cacheService.deleteCachedFile(ai.uri);
						} else {
							Intent intent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case 2: // Set as notification sound
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestPermissionAndSet(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3: // Set as alarm sound
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestPermissionAndSet(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4: // Share
				if(shareEnabled) {
					Intent shareIntent;
					String itemName = "";
					if(playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if(ai != null) {
							itemName = describeItem(ai);
							if(itemName.length() == 0) {
								itemName = getString(R.string.listening_to, AppName.getName(this, appNameResId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
						} else {
							shareIntent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						shareIntent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Show track info
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						// Set before showDialog(3) because onPrepareDialog reads it to start the
						// fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets the track at the given position as ringtone, notification or alarm sound.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Needs mounted external storage, a valid row and a track that is not live; a ringtone
		// additionally needs telephony. Example: a device without a phone can still set
		// notification and alarm sounds.
		boolean externalAvailable = isExternalStorageMounted();
		if(externalAvailable) {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if(item != null) {
					if(item.trackType.isLive()) {
						Toast.makeText(Audio481711.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The item, the playlist folder and the ringtone type are sent to
							// SetRingtoneService, which does the actual setting.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { 
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used here are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist if it is not older than the given age.
	 */
	private void loadPlaylist(long ageLimit) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.action.LOAD", null, this, Audio481711_PlaylistManager.class);
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", "Audio481711_playlist.json");
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}
	
	/**
	 * Asks the playlist manager to build the playlist from the track resources and save it.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio481711_PlaylistManager.class);
		// A playlist carrying only the id, modes and class name, with no track arrays, is set as
		// the manager's current playlist before the expand request starts.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio481711/playlist_913220_647135_481711";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio481711_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives the resource array ids, the file name and the save-after-expanding
		// flag, and answers with PLAYLIST_EXPANDED or ERROR.
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481711_track_files);
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481711_track_titles);
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481711_track_descriptions);
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481711_track_types);
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", "Audio481711_playlist.json");
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshIcon();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.action.SAVE", null, this, Audio481711_PlaylistManager.class);
		String filename = "Audio481711_playlist.json";
		intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", filename);
		// The playlist reaches the manager through its static current playlist, not through the
		// intent.
		Audio481711_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, the player state and the current index in the activity's
	 * own preferences, a store separate from the one that holds the modes; restoreScroll reads
	 * back only the row.
	 */
	private void saveScroll() {
		if(layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, meaning no row is fully visible, is stored as 0.
			if(pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null) {
					ed.putInt("listIndex", pos);
					if(playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// The scroll row is saved on every pause, so restoreScroll has a recent value.
		saveScroll();
		retainingInstance = false;
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.lorranix.offline.fullalbum.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}
	
	@Override
	public final void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if(position < 0)
			return;
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null) {
			if(playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if(item != null) {
					menu.setHeaderTitle(item.title);
					// Each entry's item id is the row position so onContextItemSelected can find
					// the track; track info appears only for rows with an item.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only on devices that report telephony, matching the
				// check in setAsRingtone.
				if(ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				if(item != null) {
					addPlayerAndCacheItems(menu, position, item);
				}
			}
		}
	}

	/**
	 * Groups 11 to 19 are offered only where onContextItemSelected can act on them: downloads for
	 * remote files that are not live and neither kept nor downloading, cancel and delete for what
	 * the cache service holds, and the player entries while the audio service is bound.
	 */
	private void addPlayerAndCacheItems(ContextMenu menu, int position, AudioItem item) {
		CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : null;
		// A queued or downloading item counts as downloading, which offers cancel instead of new
		// download entries.
		boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
		boolean downloaded = cacheItem != null && cacheItem.downloaded;
		if(item.isDownloadable() && ! item.trackType.isLive() && ! downloading && ! downloaded) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if(downloading) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		if(downloaded) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
		if(audioService == null) {
			return;
		}
		// Not playing offers Play; playing another track offers Play now; playing this row offers
		// Pause. Stop is added only for this row while the service is not stopped.
		boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
		if(! audioService.isPlaying()) {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		} else if(! current) {
			menu.add(15, position, 0, R.string.audio_context_menu_play_now);
		} else {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if(current && ! audioService.isStopped()) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Restart is offered for the current track or for any track the cache service tracks.
		if(current || cacheService != null && cacheService.isItemTracked(item.uri)) {
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so the ringtone entries stay
	 * available.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The request code and row are stored first, because the permission answer arrives later in
	 * onRequestPermissionsResult. With the permission already granted the sound is set at once and
	 * the pending values are cleared.
	 */
	private void requestPermissionAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is reused so onRequestPermissionsResult
								// picks the matching ringtone type.
								ActivityCompat.requestPermissions(Audio481711.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					// Notification sound
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1; // Clear pending value
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 no runtime permission exists for writing settings, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Opens the system screen for this package's write-settings permission; the result returns to
	 * onActivityResult with code 50, where the stored code and row continue the flow.
	 */
	private void requestSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorranix.offline.fullalbum"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The playlist's index is set even when nothing starts; playback needs an item from the
	 * adapter and a bound service. The service gets this playlist, then a play intent with the
	 * index.
	 */
	private void playTrack(int pos) {
		if(playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", pos);
			startService(intent);
			// Dropping the cached title view makes setTitle look it up again after the track
			// changes.
			titleView = null;
			// If the service is not bound yet, the play intent is also used to bind it, and
			// onServiceConnected then refreshes the controls.
			if(! serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayback();
			}
		}
	}
	
	private boolean isNewHtml(String uri) {
		// A null uri never counts as new, so no stream metadata is fetched for it.
		return uri != null && ! uri.equals(lastBadHtml);
	}
	
	/**
	 * Fills the track info from a stream's metadata and shows the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ResolvedItem ri) {
		// Both are cleared before the dialog work is posted to the handler to run on the UI
		// thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if(handler != null) {
			handler.post(new Runnable()  {
				@Override
				public void run() {
					removeDialog(3);
					String title, shoutcast, artist, album, year, description;

					// Example: item title "Radio" and song title "Tune" make the title "Radio",
					// two line separators, then "Tune". The stream status lines are filled only
					// for a result other than ResolvedItem.empty().
					if(ri != null && ri != ResolvedItem.empty()) {
						String newline = System.getProperty("line.separator");
						if(ri.getSongTitle().length() > 0) {
							title = item.title + newline + newline + ri.getSongTitle();
						} else {
							title = item.title;
						}
						
						shoutcast = "";
						// A non-zero status reads as online.
						shoutcast += getString(ri.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_current_listeners, ri.currentListeners, ri.uniqueListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_peak_listeners, ri.peakListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_max_listeners, ri.maxListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_bitrate, ri.bitrate);
						
					} else {
						title = item.title;
						shoutcast = "";
					}
					artist = "";
					album = "";
					year = "";
					description = item.description;
		
					trackInfoTitle = title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Replaces the progress dialog with the track info dialog showing the given details.
	 */
	private void displayTrackInfo(String title, String artist, String album, String year, String description) {
		// The progress dialog is removed first so the track info dialog replaces it; the stream
		// status section stays empty for non-stream tracks.
		removeDialog(3);
		trackInfoTitle = title;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoShoutcast = "";
		trackInfoDescription = description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}
	
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index is the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the playlist's current index moves and the rows redraw, without
				// starting playback.
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycle through the three repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The order is OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * The check that gates the receivers, the seek bar, the play/pause buttons and the previous
	 * and next routing: true only when the service holds the same playlist as this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
}
