/*
 * Shows one episode from a shared audio playlist: its title, position in the list, date,
 * description, play and pause buttons, a seek bar, a status line and a download progress bar.
 * onStart binds an audio playback service and an audio cache service and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds both services and unregisters the
 * receivers. Playback is driven by PLAY, PAUSE and STOP intents sent to the audio service.
 * Downloads and deletions call the cache service directly when it is bound, or go to it as service
 * intents when it is not. The screen is refreshed from the service connection callbacks, from
 * state, position, track, download and cache broadcasts, and from a runnable that polls the
 * position every second while playing. trackIndex picks the shown item, and the "current" checks
 * compare it with the audio service's playlist and index.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen. The inherited hooks below turn on the toolbar, mark the screen as a
 * detail page, name the parent list classes and supply the layout and analytics labels.
 */
public class Podcast31298_Episode extends AndromoActivity {
    // Item ids of the audio context menu
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent list can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Gates the download and cancel entries in both the options menu and the context menu; delete
     * is gated by it only in the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Index of the parent podcast class within activity_000_classes, filled in by the search in
     * onCreate; -1 until that search runs or when it finds no match.
     */
    int parentClassIndex = -1;
    /**
     * Index of the shown item in playlist, or -1 when none has been loaded. loadTrack sets it only
     * for an index the playlist resolves to an item, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item; when true, the item is forced into
     * the toolbar with a share icon.
     */
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the context Play entry. The constructor sets STREAM, and
     * each onStart replaces it with the mode from the podcast preferences.
     */
    private PlaybackMode playerMode;
    /**
     * Set from the binder in the audio connection callback and cleared on disconnect and in
     * onStop, so every use must allow for null.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    /**
     * These four menu items are cached by onCreateOptionsMenu and stay null until the options menu
     * has been created, which is why every visibility update checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Tint for the buttons and time and status texts. The constructor value applies until
     * applyToolbarColor replaces it with the toolbar contrast color or the swatch foreground.
     */
    private int themeColor;
    private int toolbarColor;
    /**
     * The connected flag is set by the callback and the requested flag by bindService. onStart
     * skips a new bind while either is set, and onStop unbinds when either is set, so a bind still
     * pending at stop is released as well.
     */
    private boolean audioConnected;
    private boolean audioBindRequested;
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Phase of the blinking current-time text, flipped on every BlinkTimer tick.
     */
    private boolean timeVisible;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The playlist this screen shows. It comes from the playlist manager or from the audio
     * service, and after reconciliation it may be the service's own instance.
     */
    private Playlist playlist;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private BlinkTimer timeBlinker;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Self-reposting position poller; it runs on the seek bar's message queue.
     */
    private Runnable progressUpdater;

    /**
     * Builds the listeners, both service connections, the blinker and the poller once per
     * instance, so the same ServiceConnection objects are passed to bindService in onStart and to
     * unbindService in onStop.
     */
    public Podcast31298_Episode() {
        this.playerMode = PlaybackMode.STREAM;
        this.themeColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        // Reconciles this screen's playlist with the one held by the audio service each time the
        // service binds.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                LocalBinder localBinder = (LocalBinder) binder;
                // A null service from the binder leaves audioConnected false, so the next onStart
                // binds again.
                Podcast31298_Episode.this.audioService = (AudioService) localBinder.serviceRef.get();
                if (Podcast31298_Episode.this.audioService == null) {
                    return;
                }

                Podcast31298_Episode.this.audioConnected = true;
                Podcast31298_Episode.this.setupSeekBar();
                Playlist servicePlaylist;
                // With a playlist already chosen, the service keeps its own playlist if both
                // match, otherwise it takes ours unless it is busy with another one.
                if (Podcast31298_Episode.this.playlist != null) {
                    servicePlaylist = Podcast31298_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When both playlists match, the service's instance is used from here on,
                        // so its current index and state are what this screen reads.
                        if (Podcast31298_Episode.this.playlist.isSameAs(servicePlaylist)) {
                            Podcast31298_Episode.this.playlist = servicePlaylist;
                        } else if (servicePlaylist.state != AudioService.State.Preparing && servicePlaylist.state != AudioService.State.Playing && servicePlaylist.state != AudioService.State.Paused) {
                            Podcast31298_Episode.this.audioService.setPlaylist(Podcast31298_Episode.this.playlist);
                            // Player type 2 is the same value sent as the PLAYER_TYPE extra and
                            // required by the STATE_CHANGED handler below.
                            Podcast31298_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        Podcast31298_Episode.this.audioService.setPlaylist(Podcast31298_Episode.this.playlist);
                        Podcast31298_Episode.this.audioService.playerType = 2;
                    }

                    // The service is now known, so the menu is rebuilt to let onPrepareOptionsMenu
                    // recompute the go-to and download items.
                    Podcast31298_Episode.this.supportInvalidateOptionsMenu();
                    if (Podcast31298_Episode.this.audioService != null) {
                        int currentIndex = Podcast31298_Episode.this.playlist.getCurrentIndex();
                        // When the shown track is the one the service holds paused, the current
                        // time starts blinking, just as a Paused broadcast would make it.
                        if (currentIndex == Podcast31298_Episode.this.trackIndex && Podcast31298_Episode.this.audioService.state == AudioService.State.Paused) {
                            AudioItem currentItem = Podcast31298_Episode.this.playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(Podcast31298_Episode.this.audioService.getCurrentItem())) {
                                Podcast31298_Episode.this.startTimeBlink();
                            }
                        }
                    }

                } else {
                    // Without a playlist of its own, the screen adopts the service's playlist only
                    // when it is non-empty, has player type 2 and was created for this class. A
                    // match is either the exact class name or a name containing classNamePart; the
                    // current index of that playlist is then loaded.
                    servicePlaylist = Podcast31298_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast31298_Episode.this.audioService.getPlayerType() == 2) {
                        String className = Podcast31298_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNamePart)) {
                            Podcast31298_Episode.this.playlist = servicePlaylist;
                            Podcast31298_Episode.this.loadTrack(Podcast31298_Episode.this.playlist.getCurrentIndex());
                        }
                    }

                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clears the reference so no method calls a service that has gone away.
                Podcast31298_Episode.this.audioConnected = false;
                Podcast31298_Episode.this.audioService = null;
            }
        };
        // Selects the cache files when the cache service binds, then refreshes status, stored
        // progress and menus for the shown track.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                LocalBinder localBinder = (LocalBinder) binder;
                Podcast31298_Episode.this.cacheService = (AudioCacheService) localBinder.serviceRef.get();
                Podcast31298_Episode.this.cacheConnected = true;
                if (Podcast31298_Episode.this.cacheService != null) {
                    // onStart repeats this same pair of calls when the service is already
                    // connected.
                    Podcast31298_Episode.this.cacheService.switchFile("audio_cache.dat");
                    Podcast31298_Episode.this.cacheService.mergeCache("Podcast31298_cache.dat");
                    if (Podcast31298_Episode.this.playlist != null) {
                        AudioItem item = Podcast31298_Episode.this.playlist.getItem(Podcast31298_Episode.this.trackIndex);
                        if (item != null) {
                            Podcast31298_Episode.this.updateStatus(item.url);
                            // When the shown track is the service's current track, its live
                            // position is owned by setupSeekBar and the poller, so the stored
                            // progress is restored only for other tracks.
                            boolean isCurrent = false;
                            if (Podcast31298_Episode.this.audioService != null && Podcast31298_Episode.this.playlist.isSameAs(Podcast31298_Episode.this.audioService.getPlaylist()) && Podcast31298_Episode.this.audioService.currentIndex == Podcast31298_Episode.this.trackIndex) {
                                isCurrent = true;
                            }

                            if (!isCurrent) {
                                Podcast31298_Episode.this.restoreProgress(item.url);
                            }
                        }

                        Podcast31298_Episode.this.updateMenuItems();
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Podcast31298_Episode.this.cacheConnected = false;
                Podcast31298_Episode.this.cacheService = null;
            }
        };
        // Each tick applies the current phase and then flips it. Starting from false, the first
        // tick hides the time and the second shows it again.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast31298_Episode.this.timeCurrentText != null) {
                    if (Podcast31298_Episode.this.timeVisible) {
                        Podcast31298_Episode.this.timeCurrentText.setVisibility(View.VISIBLE);
                    } else {
                        Podcast31298_Episode.this.timeCurrentText.setVisibility(View.INVISIBLE);
                    }

                    Podcast31298_Episode.this.timeVisible = !Podcast31298_Episode.this.timeVisible;
                }

            }
        });
        // Updates the seek bar and time only while the service is playing or paused and the shown
        // track is its current one. It reposts itself every 1000 ms only while playing, so a pause
        // or stop ends the loop until setupSeekBar posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast31298_Episode.this.seekBar != null && Podcast31298_Episode.this.audioService != null && (Podcast31298_Episode.this.audioService.isPlaying() || Podcast31298_Episode.this.audioService.isPaused())) {
                    boolean isCurrent = false;
                    if (Podcast31298_Episode.this.playlist != null && Podcast31298_Episode.this.playlist.isSameAs(Podcast31298_Episode.this.audioService.getPlaylist()) && Podcast31298_Episode.this.audioService.currentIndex == Podcast31298_Episode.this.trackIndex) {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        int position = Podcast31298_Episode.this.audioService.getPosition();
                        // A position of zero or below is shown as "0:00" with the bar at its
                        // start.
                        if (position > 0) {
                            Podcast31298_Episode.this.seekBar.setProgress(position);
                            Podcast31298_Episode.this.setCurrentTime(FormatUtils.formatTime(position));
                        } else {
                            Podcast31298_Episode.this.seekBar.setProgress(0);
                            Podcast31298_Episode.this.setCurrentTime("0:00");
                        }
                    }

                    if (Podcast31298_Episode.this.audioService.isPlaying()) {
                        Podcast31298_Episode.this.seekBar.postDelayed(Podcast31298_Episode.this.progressUpdater, 1000L);
                    }
                }

            }
        };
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
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Whether the parent list screen can be reached, as decided by the shared resolver for
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same resource array that onCreate searches to find parentClassIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded here as well as at the end of onCreate.
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Wires the controls, finds the parent index and picks the track to show. Binding and
        // receivers are left to onStart.
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast31298_activity_title);
        // The stub is replaced with episode_controls. With NO_ID as the inflated id, the inflated
        // root keeps the id declared in its own layout.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and buttons views are looked up only when not yet cached.
        // setPlayPauseVisibility repeats the same lazy lookup.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // A long press on play, pause or the buttons area opens the audio menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if (this.parentClassIndex == -1) {
            // Position of the parent podcast activity within the parent class arrays, or -1
            int foundIndex = -1;
            // The labeled break ends both loops at the first match. For example, an entry
            // "Podcast31298" at index 2 forms the fixed class name with the package prefix and
            // sets foundIndex to 2; with no match the index stays -1.
            int[] classArrays = {R.array.activity_000_classes};
            search:
            for (int arrayId : classArrays) {
                String[] classNames = this.getResources().getStringArray(arrayId);
                String prefix = this.getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++) {
                    if ("net.rendavo.tajweedquran.aymanswed.Podcast31298".equals(prefix + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            this.parentClassIndex = foundIndex;
        }

        // The restored trackIndex is picked up by onStart's loadTrack. On a fresh instance
        // playlist has not been assigned yet when onCreate runs, so this block and the next only
        // run their loadTrack if it has.
        if (savedState != null) {
            this.trackIndex = savedState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast31298_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(index);
            }
        }

        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to derive the tint from the toolbar theme rather than from a
        // swatch.
        this.applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four items kept in fields are refreshed each time the menu is created; later
        // visibility changes go through onPrepareOptionsMenu and updateMenuItems.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Nothing beyond the header is added unless both the cache service and the playlist are
        // available. Each entry goes through addMenuItemIfMissing, so an id is never added twice.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // First branch: a remote episode not yet cached gets the download, cancel, stream,
                // pause and stop entries according to its cache state.
                if (item != null && item.isRemote() && !this.cacheService.isCached(this.getCurrentFileUrl())) {
                    if (downloadsEnabled && this.canDownload(this.getCurrentFileUrl())) {
                        addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    if (this.isQueuedOrDownloading(this.getCurrentFileUrl())) {
                        addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    String fileUrl = this.getCurrentFileUrl();
                    if (this.cacheService != null) {
                        CacheItem.CacheState state = this.cacheService.getState(fileUrl);
                        // Stream is offered for any state other than STREAMING, DOWNLOADING,
                        // DOWNLOADED, PLAYING or PAUSED, so NONE, QUEUED or CANCELLED, for
                        // example, still allow it.
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED) {
                            canStream = true;
                        }
                    }

                    if (canStream) {
                        addMenuItemIfMissing(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
                    }

                    if (this.isCurrentPlaying() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    // With no audio service isCurrentPlaying is false, so this condition holds
                    // without touching the null service and only Play is added.
                    if (!this.isCurrentPlaying() || !this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Local, bundled or cached episodes get Play unless this track is already
                    // playing, and Pause or Stop when it is.
                    if (!this.isCurrentPlaying() || !this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }

                    if (this.isCurrentPlaying() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind is offered once the seek bar has moved past zero, whatever the playback
                // state.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
                }

                if (this.cacheService.isCached(this.getCurrentFileUrl())) {
                    addMenuItemIfMissing(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
                }

            }
        }
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
        // Adds the entry in group 0 with order 0 only when the id is absent, so repeated calls
        // leave one entry per id.
        MenuItem existing = menu.findItem(itemId);
        if (existing == null) {
            menu.add(0, itemId, 0, titleRes);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Ids 11 to 19 are the entries added in onCreateContextMenu; any other id is left to the
        // superclass.
        switch (menuItem.getItemId()) {
            case CONTEXT_PLAY:
                // Play uses the preferred mode from the preferences, while Stream below always
                // forces streaming.
                this.playEpisode(this.playerMode);
                this.getActivityTitleForAnalytics();
                return true;
            case CONTEXT_STREAM:
                this.playEpisode(PlaybackMode.STREAM);
                this.getActivityTitleForAnalytics();
                return true;
            case CONTEXT_PAUSE:
                // pausePlayback repeats this same current-track check itself.
                if (this.isCurrentPlaying()) {
                    this.pausePlayback();
                }

                return true;
            case CONTEXT_STOP:
                if (this.isPlaylistActive()) {
                    // Stop is sent only when this playlist is the one the service holds, so it
                    // cannot stop another playlist's audio.
                    Intent stopIntent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            case CONTEXT_REWIND:
                if (this.isPlaylistActive()) {
                    // Rewind seeks the service to 0 and clears the stored progress of the
                    // playlist's current item. The seek bar is reset only if the shown track is
                    // that current item.
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // overwriting one built earlier for another episode.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast31298.createPlayIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.download(this.getCurrentFileUrl(), false, true, playIntent);
                        } else {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent carrying the URL, autoplay true and the play intent.
                            Intent downloadIntent = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", this.getCurrentFileUrl());
                            downloadIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(downloadIntent);
                        }
                        this.getActivityTitleForAnalytics();
                    }
                }

                return true;
            case CONTEXT_DOWNLOAD:
                if (this.cacheService != null) {
                    // A plain download passes autoplay false, both directly and in the fallback
                    // intent.
                    this.cacheService.download(this.getCurrentFileUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", this.getCurrentFileUrl());
                    downloadIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }

                return true;
            case CONTEXT_CANCEL_DOWNLOAD:
                if (this.cacheService != null) {
                    // Cancel works only with a bound cache service; there is no intent fallback.
                    this.cacheService.cancelDownload(this.getCurrentFileUrl());
                }

                return true;
            case CONTEXT_DELETE:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", this.getCurrentFileUrl());
                    this.startService(deleteIntent);
                }

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onStart() {
        // Chooses the playlist and track, binds both services, registers the receivers and
        // refreshes the seek bar.
        super.onStart();
        // Keeps a playlist adopted earlier, for example from the audio service, and asks the
        // manager only when there is none.
        if (this.playlist == null) {
            this.playlist = Podcast31298_PlaylistManager.getCurrentPlaylist();
        }

        int index;
        if (this.playlist != null) {
            // A trackIndex that was restored or loaded earlier wins over the launch intent's
            // TRACK_INDEX.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                this.loadTrack(index);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }

        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioConnected && !this.audioBindRequested) {
            // The flag is set before bindService so a second onStart before the callback cannot
            // bind twice. The audio service is bound only here, and is started later by
            // startAudioService.
            this.audioBindRequested = true;
            Intent audioIntent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheConnected && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheConnected && this.cacheService != null) {
            this.cacheService.switchFile("audio_cache.dat");
            this.cacheService.mergeCache("Podcast31298_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so every start registers each one once.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.rendavo.tajweedquran.aymanswed.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.rendavo.tajweedquran.aymanswed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.rendavo.tajweedquran.aymanswed.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.rendavo.tajweedquran.aymanswed.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.rendavo.tajweedquran.aymanswed.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
        }

        if (this.cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, cacheFilter);
        }

        // Before the audio service binds this only caches the seek bar view; the connection
        // callback calls it again with the service present.
        this.setupSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the new intent makes later getIntent calls, such as onStart's TRACK_INDEX
            // lookup, see this intent's extra.
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast31298_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            // The playlist manager's playlist is adopted first, so the new index is resolved
            // against it.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.loadTrack(index);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            // Jumps to the playlist's current track. A toast explains when there is no current
            // track (index -1) or no playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.loadTrack(currentIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            case R.id.rewind:
                // Same rewind steps as the context menu entry.
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    intent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", this.getCurrentFileUrl());
                    intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUrl());
                }

                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileUrl());
                } else {
                    intent = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", this.getCurrentFileUrl());
                    this.startService(intent);
                }

                return true;
            case R.id.share:
                String itemText = "";
                // The activity title is shared only when there is no playlist. With a playlist, an
                // item-less index leaves the text empty.
                String shareText = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String text = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String pubDate = item.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // Details go in parentheses as artist, album and date joined by ", ". For
                        // example, title "Ep 5", artist "A" and a parsable date give "Ep 5 (A,
                        // <date>)". A date DateParser cannot read is left out, so a date-only item
                        // would then show "Ep 5 ()".
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = text + " (";
                            Date date;
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }

                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            details = details + ")";
                            text = details;
                        }

                        // The item URL follows the title and details after a single space.
                        text = text + " ";
                        text = text + item.url;
                        itemText = text;
                    }
                    shareText = itemText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is inserted into the listening_to string and sent as plain
                // text to any app that handles ACTION_SEND.
                String message = this.getString(R.string.listening_to, shareText);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is shown only when this playlist is the service's, it has a current
        // index, and that index is not the shown track.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote, uncached item whose state allows a new download. Cancel
        // shows while it is QUEUED or DOWNLOADING, and delete shows when it is cached. All three
        // are hidden when downloads are off or the cache service or playlist is missing.
        if (downloadsEnabled && this.cacheService != null && this.playlist != null) {
            String fileUrl = this.getCurrentFileUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isRemote() && !this.cacheService.isCached(fileUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.canDownload(fileUrl));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(fileUrl));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.cacheService.isCached(this.getCurrentFileUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate and used by onStart's loadTrack after recreation.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the service reference is cleared below.
        AudioCacheService.saveCache(this, this.cacheService);
        // Both bindings are released even if only requested, and the fields are reset so the next
        // onStart binds again.
        if (this.audioConnected || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioConnected = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheConnected || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // Dropping these cached views makes setStatusText and getSeekBar look them up again on the
        // next start.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, so the control and header backgrounds are left
        // as they are.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

            layout = this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The foreground color, or -1 for none, decides the tint of buttons and texts.
        this.applyToolbarColor(foregroundColor);
    }

    private void applyToolbarColor(int color) {
        // With -1 the tint is the contrast color of the toolbar theme's color. If the theme
        // attribute does not resolve (0), the previous themeColor is kept.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int themeColorValue = ThemeUtils.getThemeColor(this, themeRes);
                color = ThemeUtils.getContrastColor(themeColorValue);
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colors with the tint.
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast31298_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private SeekBar getSeekBar() {
        // The view is cached until onStop nulls it; setupSeekBar and resetProgress also assign
        // this field.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    private void startAudioService(Intent intent) {
        // The service is started before binding so playback continues after the activity unbinds.
        // When already bound only the seek bar is refreshed.
        this.startService(intent);
        if (!this.audioConnected) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.setupSeekBar();
        }

    }

    private void playEpisode(PlaybackMode mode) {
        // Does nothing unless the playlist has an item at trackIndex.
        if (this.playlist != null && this.playlist.hasItem(this.trackIndex)) {
            if (this.audioService != null) {
                // The service gets this playlist and is marked active before any PLAY intent, so
                // the intent's TRACK_INDEX refers to this playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                // Local or bundled items always play through a PLAY intent. Remote items play when
                // cached or in STREAM mode, and otherwise are downloaded with autoplay. A live
                // item matches neither branch, so nothing is sent for it.
                if (item.isLocal() || item.isBundled()) {
                    Intent playIntent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's progress, stored in the cache too so
                    // the resume point survives; with no seek bar it is 0.
                    int position = this.getSeekPosition();
                    playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.SEEK_TO", position);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.url, position);
                    }
                    this.setStatusText(CacheItem.CacheState.PLAYING);
                    this.startAudioService(playIntent);
                } else if (!item.isLive() && item.isRemote()) {
                    if (this.cacheService != null) {
                        Intent playIntent;
                        int position;
                        if (this.cacheService.isCached(item.url)) {
                            playIntent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", 2);
                            position = this.getSeekPosition();
                            playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.SEEK_TO", position);
                            this.cacheService.setProgress(item.url, position);
                            // A cached file is still labeled STREAMING when the service is already
                            // streaming this same file.
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isStreaming()) {
                                this.setStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                this.setStatusText(CacheItem.CacheState.PLAYING);
                            }

                            this.startAudioService(playIntent);
                        } else if (mode == PlaybackMode.STREAM) {
                            playIntent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", 2);
                            position = this.getSeekPosition();
                            playIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.SEEK_TO", position);
                            this.cacheService.setProgress(item.url, position);
                            // In STREAM mode the label is PLAYING when the service is already
                            // playing this file from the cache.
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingFromCache()) {
                                this.setStatusText(CacheItem.CacheState.PLAYING);
                            } else {
                                this.setStatusText(CacheItem.CacheState.STREAMING);
                            }

                            this.startAudioService(playIntent);
                        } else if (this.canDownload(item.url)) {
                            String fileUrl = item.url;
                            if (fileUrl != null && fileUrl.length() > 0) {
                                if (StorageChecker.isAvailable()) {
                                    int seekPosition = this.getSeekPosition();
                                    this.cacheService.setProgress(item.url, seekPosition);
                                    // The download is requested with autoplay and a play intent, where
                                    // the menu download paths pass false. The failure toast covers a
                                    // false return.
                                    PendingIntent autoplayIntent = Podcast31298.createPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next());
                                    boolean started = this.cacheService.download(fileUrl, false, true, autoplayIntent);
                                    if (!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A remote, non-live item cannot be played or downloaded without the cache
                        // service, so only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

    private void setupSeekBar() {
        // Fetches the seek bar on every call. A live service position is used when the service has
        // the shown track prepared; otherwise the progress stored in the cache is shown.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean samePlaylist = false;
            if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                samePlaylist = true;
            }

            boolean isCurrent = false;
            if (samePlaylist && this.audioService.currentIndex == this.trackIndex) {
                isCurrent = true;
            }

            int value;
            // For the prepared current track, max is the service duration, progress is its
            // position, and the poller starts if it is playing.
            if (this.audioService.isPrepared() && isCurrent) {
                value = this.audioService.getDuration();
                this.seekBar.setMax(value);
                value = this.audioService.getPosition();
                if (value > 0) {
                    this.seekBar.setProgress(value);
                    this.setCurrentTime(FormatUtils.formatTime(value));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                value = this.audioService.getDuration();
                String totalTime = "0:00";
                if (value > 0) {
                    totalTime = FormatUtils.formatTime(value);
                }

                this.setTotalTime(totalTime);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // Otherwise the stored progress for the shown item is used, and the bar starts at
                // 0 when there is none.
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                if (this.cacheService != null && item != null) {
                    value = this.cacheService.getProgress(item.url);
                    String currentTime = "0:00";
                    if (value > 0) {
                        this.seekBar.setProgress(value);
                        currentTime = FormatUtils.formatTime(value);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(currentTime);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener replaces any earlier one on each call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only if the shown track is its
                    // current one, but the stored progress is always updated. For example,
                    // dragging to 90000 on another track shows that time, stores 90000, and the
                    // next playEpisode sends SEEK_TO 90000.
                    if (fromUser && Podcast31298_Episode.this.audioService != null) {
                        boolean samePlaylist = false;
                        if (Podcast31298_Episode.this.playlist != null && Podcast31298_Episode.this.playlist.isSameAs(Podcast31298_Episode.this.audioService.getPlaylist())) {
                            samePlaylist = true;
                        }

                        boolean isCurrent = false;
                        if (samePlaylist && Podcast31298_Episode.this.audioService.currentIndex == Podcast31298_Episode.this.trackIndex) {
                            isCurrent = true;
                        }

                        if (isCurrent) {
                            Podcast31298_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast31298_Episode.this.setCurrentTime(FormatUtils.formatTime(progress));
                        if (Podcast31298_Episode.this.cacheService != null) {
                            Podcast31298_Episode.this.cacheService.setProgress(Podcast31298_Episode.this.getCurrentFileUrl(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button shows only while the service is playing this very track.
            this.setPlayPauseVisibility(this.audioService.isPlaying() && isCurrent);
        }
    }

    private void loadTrack(int index) {
        // An index the playlist cannot resolve leaves trackIndex and every view unchanged.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date published = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (published != null) {
                        // Relative date with minute resolution against the current
                        // time. A pubDate that DateParser cannot read is shown as the raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.pubDate;
                    }
                }

                TextView textView = this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = this.findViewById(R.id.track_text);
                String text;
                if (this.trackIndex != -1 && this.playlist != null) {
                    // Shows a 1-based position; index 0 in a 12-item playlist fills x_of_y with 1
                    // and 12.
                    text = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = this.findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = this.findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no_description string.
                    text = description != null ? description : this.getString(R.string.no_description);
                    textView.setText(text);
                }

                TextView artistHeading = this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = this.findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache state. The download bar stays only while that
                // state is DOWNLOADING.
                this.updateStatus(item.url);
                if (this.getCacheState(item.url) != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                this.restoreProgress(item.url);
                // The seek bar max is item.duration times 1000, matching the scale of service
                // positions; for example, 1800 gives 1800000. A duration of 0 leaves the max and
                // total time as they were.
                if (item.duration > 0) {
                    String totalTime = FormatUtils.formatDuration(item.duration);
                    this.setTotalTime(totalTime);
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // The menus are refreshed before syncPlaybackState applies the service's state to
                // buttons, blinking and status.
                this.updateGotoItem();
                this.updateMenuItems();
                this.syncPlaybackState();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ParentTitles.getTitle(this, this.parentClassIndex)).append(")");
            }

        }
    }

    private int getSeekPosition() {
        // 0 when no seek bar exists, so playback then starts from the beginning.
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private boolean canDownload(String fileUrl) {
        // False while the cache service is unbound. Otherwise any state other than QUEUED,
        // DOWNLOADING, DOWNLOADED or PLAYING allows a new download, for example NONE, CANCELLED or
        // ERROR.
        if (this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheState state = this.cacheService.getState(fileUrl);
            return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }
    }

    private boolean isCurrentTrack() {
        // Compares only the playlist's own current index, without checking that the service holds
        // this playlist.
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Only an active DOWNLOADING state counts here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUrl) {
        if (this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheState state = this.cacheService.getState(fileUrl);
            return state == CacheItem.CacheState.DOWNLOADING;
        }
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheState state = this.cacheService.getState(fileUrl);
            return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
    }

    private boolean isPlaylistActive() {
        // True when the service holds this playlist. Stop, rewind and the go-to item depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isCurrentPlaying() {
        // Checks only that the service holds this playlist at the shown index, not that it is
        // playing. Callers add isPlaying or isPaused as needed.
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
            return true;
        } else {
            return false;
        }
    }

    private void updateStatus(String fileUrl) {
        if (this.cacheService != null) {
            CacheItem.CacheState state = this.cacheService.getState(fileUrl);
            this.setStatusText(state);
        }

    }

    private void restoreProgress(String fileUrl) {
        // Only a positive stored progress is applied. Zero or an absent entry leaves the seek bar
        // and time as they are.
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(fileUrl);
            if (progress > 0) {
                if (this.getSeekBar() != null) {
                    this.seekBar.setProgress(progress);
                    this.setCurrentTime(FormatUtils.formatTime(progress));
                }
            }
        }

    }

    private CacheItem.CacheState getCacheState(String fileUrl) {
        // NONE is returned when the cache service is unbound.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (this.cacheService != null) {
            state = this.cacheService.getState(fileUrl);
        }

        return state;
    }

    private CacheItem.CacheState resolveStatus(String fileUrl, CacheItem.CacheState fallback) {
        // A cache state of NONE, or an unbound cache, yields the fallback. For example, NONE while
        // playing is labeled PLAYING, but DOWNLOADED stays DOWNLOADED.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (this.cacheService != null) {
            state = this.cacheService.getState(fileUrl);
        }

        if (state == CacheItem.CacheState.NONE) {
            state = fallback;
        }

        return state;
    }

    private void setPlaybackState(AudioService.State playbackState) {
        // Maps a broadcast playback state onto the screen. syncPlaybackState repeats this same
        // mapping, so a change to one belongs in both.
        this.setPlayPauseVisibility(playbackState == AudioService.State.Playing);
        // Playing refreshes the seek bar, which restarts the poller, and ends any blinking.
        if (playbackState == AudioService.State.Playing) {
            this.setupSeekBar();
            this.stopTimeBlink();
            this.setStatusText(this.resolveStatus(this.getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        } else {
            // Paused blinks the time and returns before the other checks.
            if (playbackState == AudioService.State.Paused) {
                this.startTimeBlink();
                this.setStatusText(CacheItem.CacheState.PAUSED);
                return;
            }

            // Stopped clears the bar and time and shows the cache state, or no text when that
            // state is NONE.
            if (playbackState == AudioService.State.Stopped) {
                this.resetProgress();
                this.stopTimeBlink();
                this.setStatusText(this.resolveStatus(this.getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                return;
            }

            if (playbackState == AudioService.State.Preparing) {
                // Buffering is shown only for a remote item that is not cached; other states
                // change only the buttons.
                this.stopTimeBlink();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isCached(item.url))) {
                        String buffering = this.getString(R.string.buffering);
                        this.setStatusMessage(buffering);
                    }
                }
            }
        }

    }

    private void syncPlaybackState() {
        // Applies the service's current state directly, for example after loadTrack. Unlike the
        // connection callback, the buttons follow isPlaying whichever track is playing.
        if (this.audioService != null) {
            boolean playing = this.audioService.isPlaying();
            this.setPlayPauseVisibility(playing);
            AudioService.State playbackState = this.audioService.getState();
            if (playbackState == AudioService.State.Playing) {
                this.setupSeekBar();
                this.stopTimeBlink();
                this.setStatusText(this.resolveStatus(this.getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.State.Paused) {
                this.startTimeBlink();
                this.setStatusText(CacheItem.CacheState.PAUSED);
            } else {
                if (playbackState == AudioService.State.Stopped) {
                    this.resetProgress();
                    this.stopTimeBlink();
                    this.setStatusText(this.resolveStatus(this.getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    return;
                }

                if (playbackState == AudioService.State.Preparing) {
                    this.stopTimeBlink();
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isCached(item.url))) {
                            String buffering = this.getString(R.string.buffering);
                            this.setStatusMessage(buffering);
                        }
                    }
                }
            }

        }
    }

    /**
     * Resets the seek bar, looking it up if needed, and sets the time text to "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void setTotalTime(String text) {
        if (this.timeTotalText == null) {
            this.timeTotalText = this.findViewById(R.id.time_total);
        }

        if (this.timeTotalText != null) {
            this.timeTotalText.setText(text);
        }

    }

    private void setCurrentTime(String text) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }

    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }

    }

    private void stopTimeBlink() {
        // Leaves the time visible after stopping, so a stop during the hidden phase cannot leave
        // it blank.
        if (this.timeBlinker != null && this.timeCurrentText != null) {
            this.timeBlinker.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }

    }

    private void setStatusText(CacheItem.CacheState state) {
        if (this.statusText == null) {
            this.statusText = this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its label.
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                this.statusText.setText(state.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(message);
        }

    }

    private void setDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            // The bar is visible only while progress is below max. For example, 50 of 100 shows it
            // and 100 of 100 hides it.
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }

    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    private void setPlayPauseVisibility(boolean playing) {
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            // The whole buttons area follows the shown button: a click pauses while playing and
            // plays otherwise.
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    private void updateMenuItems() {
        // Only items whose visibility must change are touched, and the menu is invalidated once at
        // the end if any changed.
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            String fileUrl = this.getCurrentFileUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isRemote() && !this.cacheService.isCached(fileUrl);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean show = downloadable && this.canDownload(fileUrl);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                // Cancel shows only while DOWNLOADING here, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean show = downloadable && this.isDownloading(fileUrl);
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean show = this.cacheService.isCached(this.getCurrentFileUrl());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            this.supportInvalidateOptionsMenu();
        }

    }

    private void updateGotoItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            // Shown only with a bound service, a loaded track, this playlist active in the
            // service, and the playlist's current index pointing elsewhere.
            boolean show = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            if (visible != show) {
                this.gotoCurrentTrackItem.setVisible(show);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    private boolean isCurrentFile(String fileUrl) {
        // A null or empty URL never matches, so broadcasts without a file are ignored even when no
        // item is loaded.
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(this.getCurrentFileUrl());
    }

    private String getCurrentFileUrl() {
        // Returns the shown item's URL, or an empty string when there is no playlist or no item at
        // trackIndex.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.url;
            }
        }

        return "";
    }

    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean isCurrent = false;
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
                isCurrent = true;
            }

            // The cache entry is marked PAUSED before the PAUSE intent is sent, and only when the
            // shown track is the one the service is playing.
            if (isCurrent) {
                if (this.cacheService != null) {
                    this.cacheService.setState(this.getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(pauseIntent);
            }
        }

    }

    private void updateCacheState(String fileUrl, CacheItem.CacheState state) {
        if (fileUrl != null && this.cacheService != null && this.playlist != null) {
            // With a bound audio service its position is stored together with the state. With no
            // service, position stays -1 and only the state is written.
            int position = -1;
            if (this.audioService != null) {
                position = this.audioService.getPosition();
            }

            if (position != -1) {
                this.cacheService.setProgress(fileUrl, position, state);
            } else {
                this.cacheService.setState(fileUrl, state);
            }

        }
    }

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Pauses only if the shown track is the service's current one.
            Podcast31298_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Plays the shown track in the mode set by onStart from the preferences.
            Podcast31298_Episode.this.playEpisode(Podcast31298_Episode.this.playerMode);
            Podcast31298_Episode.this.getActivityTitleForAnalytics();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // LOADED and DOWNLOADING only refresh menus. DOWNLOADED and ALREADY_IN_CACHE reach the
            // final else. DELETED, CANCELLED, ERROR and STATUS_CHANGE each act only for the shown
            // file's URL.
            String action = intent.getAction();
            String extra;
            CacheItem.CacheState state;
            if ("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.LOADED".equals(action)) {
                extra = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
                // Menus refresh only when one of the two cache files selected by this screen has
                // been loaded.
                if (extra != null && (extra.equals("audio_cache.dat") || extra.equals("Podcast31298_cache.dat"))) {
                    Podcast31298_Episode.this.updateMenuItems();
                }

            } else if ("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                extra = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
                if (extra != null && extra.length() > 0 && extra.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                    Podcast31298_Episode.this.updateMenuItems();
                }

            } else if (!"net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DOWNLOADED".equals(action) && !"net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl;
                if ("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DELETED".equals(action)) {
                    fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
                    if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                        // The "deleted" message stays for 4500 ms. Then the status is rebuilt from
                        // the service (PLAYING or PAUSED) or from the cache state, and the menus
                        // are refreshed.
                        Podcast31298_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if (Podcast31298_Episode.this.handler != null) {
                            // Restore the regular status after the "deleted" message has been shown
                            Podcast31298_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    CacheItem.CacheState currentState;
                                    if (Podcast31298_Episode.this.audioService != null) {
                                        if (Podcast31298_Episode.this.audioService.isPlaying()) {
                                            currentState = CacheItem.CacheState.PLAYING;
                                            Podcast31298_Episode.this.setStatusText(currentState);
                                        } else if (Podcast31298_Episode.this.audioService.isPaused()) {
                                            currentState = CacheItem.CacheState.PAUSED;
                                            Podcast31298_Episode.this.setStatusText(currentState);
                                        } else if (Podcast31298_Episode.this.cacheService != null) {
                                            currentState = Podcast31298_Episode.this.cacheService.getState(Podcast31298_Episode.this.getCurrentFileUrl());
                                            Podcast31298_Episode.this.setStatusText(currentState);
                                        }
                                    } else if (Podcast31298_Episode.this.cacheService != null) {
                                        currentState = Podcast31298_Episode.this.cacheService.getState(Podcast31298_Episode.this.getCurrentFileUrl());
                                        Podcast31298_Episode.this.setStatusText(currentState);
                                    }

                                    Podcast31298_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast31298_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }

                } else if ("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.CANCELLED".equals(action)) {
                    fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
                    if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                        state = CacheItem.CacheState.CANCELLED;
                        Podcast31298_Episode.this.setStatusText(state);
                        Podcast31298_Episode.this.updateMenuItems();
                    }

                } else if ("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.ERROR".equals(action)) {
                    // ERROR and STATUS_CHANGE carry the file under the FILE extra, while the other
                    // actions use FROM_URI.
                    fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILE");
                    if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.ERROR_MESSAGE");
                        // A message from the service is shown inside error_message; without one
                        // the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String errorText = context.getString(R.string.error_message, errorMessage);
                            Podcast31298_Episode.this.setStatusMessage(errorText);
                        } else {
                            state = CacheItem.CacheState.ERROR;
                            Podcast31298_Episode.this.setStatusText(state);
                        }

                        Podcast31298_Episode.this.updateMenuItems();
                    }

                } else if ("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILE");
                    if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                        String status = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must be an exact CacheState constant name, as
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            state = CacheItem.CacheState.valueOf(status);
                            Podcast31298_Episode.this.setStatusText(state);
                            Podcast31298_Episode.this.updateMenuItems();
                        }
                    }

                }
            } else {
                extra = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
                if (extra != null && extra.length() > 0 && extra.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                    // A finished or already cached download hides the bar, shows DOWNLOADED and
                    // records that state with the service position when the service is bound.
                    Podcast31298_Episode.this.hideDownloadProgress();
                    Podcast31298_Episode.this.updateMenuItems();
                    state = CacheItem.CacheState.DOWNLOADED;
                    Podcast31298_Episode.this.setStatusText(state);
                    Podcast31298_Episode.this.updateCacheState(extra, state);
                }

            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileUrl;
            // With a known total, the text shows both sizes and the bar is updated. With a total
            // of 0 only the received size is shown, and the bar is left as it was.
            if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("net.rendavo.tajweedquran.aymanswed.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.rendavo.tajweedquran.aymanswed.extra.TOTAL_BYTES", 0L);
                    String format;
                    if (totalBytes > 0L) {
                        format = context.getString(R.string.downloading_x_of_y_bytesize);
                        String progressText = FormatUtils.formatProgress(context, progressBytes, totalBytes, format);
                        Podcast31298_Episode.this.setStatusMessage(progressText);
                        // Both byte counts go through the same conversion, so progress and max
                        // stay on one scale for the bar.
                        int progress = FormatUtils.toProgressValue(progressBytes);
                        int max = FormatUtils.toProgressValue(totalBytes);
                        Podcast31298_Episode.this.setDownloadProgress(progress, max);
                    } else {
                        format = context.getString(R.string.downloading_x_bytesize);
                        String sizeText = FormatUtils.formatSize(context, progressBytes, format);
                        Podcast31298_Episode.this.setStatusMessage(sizeText);
                    }

                    Podcast31298_Episode.this.updateMenuItems();
                }

            } else if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                    // A cancelled or failed download of the shown file hides the bar and refreshes
                    // the menus after updating the status.
                    Podcast31298_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast31298_Episode.this.hideDownloadProgress();
                    Podcast31298_Episode.this.updateMenuItems();
                }

            } else if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.ERROR".equals(action)) {
                fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast31298_Episode.this.getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String errorText = context.getString(R.string.error_message, errorMessage);
                        Podcast31298_Episode.this.setStatusMessage(errorText);
                    } else {
                        Podcast31298_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                    }

                    Podcast31298_Episode.this.hideDownloadProgress();
                    Podcast31298_Episode.this.updateMenuItems();
                }

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.tajweedquran.aymanswed.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.tajweedquran.aymanswed.extra.CURRENT_ITEM");
                // The state is applied only for player type 2 when the playlist's current index is
                // the shown track and the broadcast item matches the playlist's current item. Any
                // other broadcast means other audio owns playback, so progress resets, Play shows
                // and blinking stops.
                if (playerType == 2 && Podcast31298_Episode.this.playlist != null && currentItem != null && Podcast31298_Episode.this.playlist.getCurrentIndex() == Podcast31298_Episode.this.trackIndex && currentItem.isSameAs(Podcast31298_Episode.this.playlist.getCurrentItem())) {
                    Podcast31298_Episode.this.setPlaybackState(AudioService.State.valueOf(stateName));
                    if (AudioService.State.valueOf(stateName) == AudioService.State.Playing) {
                        // Once playing starts, the go-to item is rechecked so it hides for the
                        // track now shown.
                        Podcast31298_Episode.this.updateGotoItem();
                    }
                } else {
                    Podcast31298_Episode.this.resetProgress();
                    Podcast31298_Episode.this.setPlayPauseVisibility(false);
                    Podcast31298_Episode.this.stopTimeBlink();
                }

            } else if ("net.rendavo.tajweedquran.aymanswed.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILE");
                // Position updates for the shown file move the bar and time and are stored as
                // resume progress in the cache.
                if (Podcast31298_Episode.this.isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("net.rendavo.tajweedquran.aymanswed.extra.SEEK_POSITION", 0);
                    if (Podcast31298_Episode.this.getSeekBar() != null) {
                        Podcast31298_Episode.this.seekBar.setProgress(position);
                        String timeText = FormatUtils.formatTime(position);
                        Podcast31298_Episode.this.setCurrentTime(timeText);
                    }

                    if (Podcast31298_Episode.this.cacheService != null) {
                        Podcast31298_Episode.this.cacheService.setProgress(fileUrl, position);
                    }
                }

            } else if (!"net.rendavo.tajweedquran.aymanswed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("net.rendavo.tajweedquran.aymanswed.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("net.rendavo.tajweedquran.aymanswed.extra.TRACK_INDEX", -1);
                    // The page follows the service to a new track. An index for which getItem
                    // returns null leaves the page as it is.
                    if (index != Podcast31298_Episode.this.trackIndex) {
                        Podcast31298_Episode.this.loadTrack(index);
                    }

                } else if ("net.rendavo.tajweedquran.aymanswed.broadcast.ERROR".equals(action)) {
                    // Audio errors set the ERROR label only while the audio service is bound.
                    if (Podcast31298_Episode.this.audioService != null) {
                        Podcast31298_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                    }

                }
            }
        }
    }
}
