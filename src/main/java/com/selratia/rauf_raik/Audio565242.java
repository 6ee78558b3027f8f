/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives a bound
 * AudioService through play, pause, stop, next and previous intents, and keeps a bound
 * AudioCacheService in step with the list. The list comes either straight from resource arrays or
 * from Audio565242_PlaylistManager, which loads, expands or saves it and reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters, so every other method
 * must cope with audioService, cacheService or currentPlaylist being null. Row context menus set
 * ringtones, share, download or show track info through managed dialogs 2 and 3.
 */
package com.selratia.rauf_raik;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Screen for one playlist. It is the click listener for the transport and mode buttons and the
 * track click and menu listener for PlaylistAdapter rows. Rows report their adapter position,
 * which is used directly as the index into currentPlaylist.
 */
public class Audio565242 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean sInitialized = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Accent colour, where -1 means not yet chosen. onCreate replaces -1 with
     * AccentColors.getDefault, and the share actions use its name as fallback text when no track
     * text can be built.
     */
    int accentColor = -1;
    /**
     * Item whose details are being looked up for the progress dialog (id 3). It is non-null only
     * while a lookup is pending, is saved under "GettingTrackInfo", and onCreate treats a restored
     * value as a sign that a lookup was running when the screen was recreated.
     */
    AudioItem trackInfoItem;

    /**
     * The trackInfo* strings are filled by setTrackInfoFields, read by onPrepareDialog to fill the
     * track info dialog (id 2), and saved and restored so the dialog survives recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;

    /**
     * Running metadata lookup. Cancelling the progress dialog or destroying the activity cancels
     * it and clears this field.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewHtml. A live item whose uri equals this value skips the online lookup
     * and shows empty metadata at once. The value is saved under "LastBad7Html", and volatile
     * makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the user closes it. onPrepareDialog
     * fills the views only while it is true, and onCreate passes a zero maximum age to the
     * playlist load when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog scrolls back to it. showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Tint colours for the controls; applyColors overwrites both before any control is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True when the track resources need expanding by the playlist manager rather than being built
     * here. It decides whether onStop saves the list and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set when startProgress runs before the options menu exists. onCreateOptionsMenu starts the
     * spinner once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once both the playlist and the audio service are present, in
     * onServiceConnected or refreshList, and then the flag is cleared.
     */
    private boolean startAtFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi actionHandle;
    /**
     * Playlist shown in the list. After onServiceConnected finds the service on the same playlist,
     * this field holds the service's own object, so index and state changes made by the service
     * show up here.
     */
    private Playlist currentPlaylist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from connection until
     * disconnection or onStop. onStart binds only when both are false, and onStop unbinds when
     * either is true, so one bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Background pass that reconciles cache entries with files and playback; at most one runs at a
     * time, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Same pairing as serviceBound and serviceBinding, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a title must be
     * replaced.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * One Toast reused by showMessage, so quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The four *Enabled flags decide which sound and share entries the row context menu offers and
     * whether their handlers act; shareInMenu decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Visibility phase of the blinking time label: true means the next tick shows the label, false
     * means it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Sound request held across permission prompts: pendingType is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingIndex the track position, with -1 meaning no
     * request. Every prompt outcome resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;


    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first of
     * onServiceConnected or refreshList that finds both the playlist and the service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Links the activity to the playing service. On connection it first redraws the controls, then
     * reconciles playlists: an empty service gets this screen's list, and a service already on the
     * same playlist has its object adopted here and pushed into the adapter. Pending auto-play
     * requests are honoured last, because they need both the service and the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef, and its result may be null;
            // later code checks audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service paused on this screen's playlist resumes the blinking time label that the
            // paused state shows.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list without
                // auto-play, so it does not start sounding by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins over startAtFirst, and both are cleared so a later
                // reconnection does not replay the same track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirst = false;
                } else if (startAtFirst) {
                    playTrack(0);
                    startAtFirst = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later calls still see a non-null service.
            serviceBound = false;
        }
    };

    /**
     * Links the activity to the cache service. On connection it chooses the shared cache file,
     * folds this screen's own cache file into it and deletes that file, then starts a sync pass
     * because the playlist may already be present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache is selected before the merge, so merged entries land in
            // "audio_cache.dat".
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio565242_cache.dat");
            // syncCache needs both the playlist and the cache service, so whichever of them
            // arrives last triggers the pass.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // actionHandle is dropped together with the connection, so no later call goes through
            // the lost service.
            actionHandle = null;
        }
    };

    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second to move the seek bar and the elapsed time. It reposts
     * itself only while the service reports playing, so pausing or stopping ends the loop and
     * updatePlaybackUi starts it again. A position of -1 is handed to the bar unchanged and the
     * label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar queues the next tick on that view's message
                        // queue one second later.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        String activityString = "Audio";
        return activityString.toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item: the title, then a bracketed list of whichever of artist,
     * album and year are non-empty, then the uri when hasUrl is true. With title "Song", artist
     * "A", no album and year "1999" the text is "Song (A, 1999)"; with album "B" and year "2001"
     * but no artist it is "Song (B, 2001)". A title-less item yields just its uri, and a null item
     * yields an empty string; either way the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String define = item.title;
            if (define == null || define.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            } else {
                // The locals url, episode and duration hold the item's artist, album and year.
                String url = item.artist;
                String episode = item.album;
                String duration = item.year;

                boolean hasArtist = url != null && url.length() > 0;
                boolean hasAlbum = episode != null && episode.length() > 0;
                boolean hasYear = duration != null && duration.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    define += " (";
                    if (hasArtist) {
                        define += url;
                        if (hasAlbum) {
                            define += ", " + episode;
                        }

                        if (hasYear) {
                            define = define + ", " + duration;
                        }
                    } else {
                        if (hasAlbum) {
                            define = define + episode;
                            if (hasYear) {
                                define = define + ", " + duration;
                            }
                        } else if (hasYear) {
                            define = define + duration;
                        }
                    }
                    define += ")";

                }

                // The uri is appended after a space only when the item reports hasUrl; the
                // title-less branch above uses the uri without that check.
                if (item.hasUrl()) {
                    if (define.length() > 0) {
                        define += " ";
                    }
                    define += item.uri;
                }
                desc = define;
            }
        }

        return getString(com.selratia.rauf_raik.R.string.listening_to, desc);
    }

    /**
     * Applies a ringtone, notification or alarm sound once external storage can be written. The
     * request is first stored in pendingType and pendingIndex. Without the permission, it either
     * shows a rationale dialog or asks the system directly, using the type as the request code so
     * onRequestPermissionsResult can finish the job. With the permission, it maps type 1 to sound
     * type 1, 2 to 2 and 3 to 4 and calls setSoundFromItem.
     */
    private void applySoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.selratia.rauf_raik.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener: -1 is the positive button, which asks
                        // for the permission with pendingType as request code, and -2 the negative
                        // one, which drops the request, as the other cases do.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio565242.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case -2:
                                pendingType = -1;
                                pendingIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }

            // The pending fields stay set, because onRequestPermissionsResult reads pendingIndex
            // when the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Permission already held: context menu type 3 (alarm) becomes sound type 4 here, the
        // value setSoundFromItem and getSoundTypeName accept for alarms.
        switch (type) {
            case 1:
                setSoundFromItem(index, 1);
                break;
            case 2:
                setSoundFromItem(index, 2);
                break;
            case 3:
                setSoundFromItem(index, 4);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Below API 23 apps may write system settings without a runtime grant; from 23 on,
     * Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver expands the resources when nothing was loaded.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565242.PlaylistManager.action.LOAD", null, this, Audio565242_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565242_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Prepares the track info dialog text. Metadata that is null or the TrackMetadata.empty()
     * instance leaves only the item title and an empty stream section. Otherwise a non-empty song
     * title goes under the item title after a blank line, for example "Station", separator,
     * separator, "Song", and the stream section holds five lines: online or offline, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are emptied, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String line = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String online = getString(metadata.online != 0 ? com.selratia.rauf_raik.R.string.metadata_status_online : com.selratia.rauf_raik.R.string.metadata_status_offline);
            String listeners = getString(com.selratia.rauf_raik.R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners});
            String peak = getString(com.selratia.rauf_raik.R.string.metadata_peak_listeners, metadata.peakListeners);
            String max = getString(com.selratia.rauf_raik.R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(com.selratia.rauf_raik.R.string.metadata_bitrate, metadata.bitrate);

            trackInfoShoutcast = "" + online + line + listeners + line + peak + line + max + line + bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a lookup: it clears the task and pending item at once, then posts the dialog swap
     * to the handler so it runs on the activity's thread whatever thread called. The posted work
     * removes progress dialog 3 so it is rebuilt fresh next time, fills the fields, resets the
     * scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only switches the tint to activeColor and keeps the drawable; SEQUENTIAL and any
     * other mode reset the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given. The
     * service list is shuffled on its own only when there is no local list or isIdentical reports
     * it differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.isIdentical(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so loadShuffleMode can read it back with valueOf; commit
                // writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
     * activeColor in SRC_IN mode, while OFF and any other mode use the plain repeat drawable with
     * inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(com.selratia.rauf_raik.R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, com.selratia.rauf_raik.R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode. It is then stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // The local list gets the mode too, so getRepeatMode's fallback and later playlist
        // hand-offs carry it.
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Both buttons get the same click listener, so callers tell OK from Cancel by the which
     * argument; the cancel listener covers back-press and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this screen's
     * playlist; otherwise the play button shows. Both views are looked up once and then kept in
     * fields.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's getItemPath for it exists on disk.
     */
    private boolean isCached(String localPath) {
        AudioCacheService service = cacheService;
        return service != null && localPath != null && localPath.length() > 0 ? (new File(service.getItemPath(localPath))).exists() : false;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. That screen is started with request code 50, and onActivityResult reruns
     * applySoundWithPermission with the stored values once the grant is present.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(com.selratia.rauf_raik.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case -2:
                        pendingType = -1;
                        pendingIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. Both
     * callers pass currentPlaylist itself. When the service list does not match it and is not the
     * same playlist, the method returns without touching the service. Otherwise the service's
     * current item is located in the new list, its playback state is copied, and the new list
     * replaces the service's one. With no service list, the new list is handed over directly.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    AudioItem mustHaveItem;
                    // The service index is trusted only when its list item is the same as the
                    // service's current item. Example: index 4 pointing at a different item, with
                    // the current item found at 6 in the new list, sets the current index to 6; a
                    // search that fails on both item and uri leaves the index unchanged.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        mustHaveItem = audioService.getCurrentItem();
                        if (mustHaveItem != null) {
                            index = playlist.indexOf(mustHaveItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(mustHaveItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * Tints the player controls. An argument of -1 derives activeColor from the toolbar theme's
     * accent, and any other value is used as is. inactiveColor starts equal to activeColor and
     * becomes a tint of the toolbar theme colour when that attribute resolves. Transport buttons,
     * title and time labels take activeColor, and the shuffle and repeat icons take inactiveColor
     * until their indicators are updated.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int hotRes = ThemeAttrs.resolveAttr(this, com.selratia.rauf_raik.R.attr.toolbar_theme);
            if (hotRes != 0) {
                int hotColor = ThemeAttrs.resolveTheme(this, hotRes);
                activeColor = ThemeAttrs.getAccentColor(hotColor);
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int inactiveRes = ThemeAttrs.resolveAttr(this, com.selratia.rauf_raik.R.attr.toolbar_theme);
        if (inactiveRes != 0) {
            int inactiveColor = ThemeAttrs.resolveTheme(this, inactiveRes);
            this.inactiveColor = ThemeAttrs.getTintedColor(inactiveColor, activeColor);
        }

        ImageView imagePlay = (ImageView) findViewById(com.selratia.rauf_raik.R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imagePause = (ImageView) findViewById(com.selratia.rauf_raik.R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title_text = (TextView) findViewById(com.selratia.rauf_raik.R.id.track_title);
        if (title_text != null) {
            title_text.setTextColor(activeColor);
        }

        TextView time_text = (TextView) findViewById(com.selratia.rauf_raik.R.id.time_current);
        if (time_text != null) {
            time_text.setTextColor(activeColor);
        }

        ImageView imagePrev = (ImageView) findViewById(com.selratia.rauf_raik.R.id.prev);
        if (imagePrev != null) {
            imagePrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageNext = (ImageView) findViewById(com.selratia.rauf_raik.R.id.next);
        if (imageNext != null) {
            imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageShuffle = (ImageView) findViewById(com.selratia.rauf_raik.R.id.indicator_shuffle);
        if (imageShuffle != null) {
            imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageRepeat = (ImageView) findViewById(com.selratia.rauf_raik.R.id.indicator_repeat);
        if (imageRepeat != null) {
            imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration_text = (TextView) findViewById(com.selratia.rauf_raik.R.id.time_total);
        if (duration_text != null) {
            duration_text.setTextColor(activeColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has phone service. Each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the sound type (1, 2 or 4) and reports back through the RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setSoundFromItem(int index, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }

                if (item == null) {
                    Toast.makeText(this, com.selratia.rauf_raik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.source.isLive()) {
                    Toast.makeText(this, getString(com.selratia.rauf_raik.R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == 1) {
                    Toast.makeText(this, com.selratia.rauf_raik.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.selratia.rauf_raik.R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.selratia.rauf_raik.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * Selects and starts a track. The item is checked through the adapter, so nothing happens
     * without an adapter or item or without a service. The service gets this screen's list, a play
     * intent carries the index, and trackTitleView is cleared so the next title update looks the
     * view up again. recycler must already exist, which onCreate ensures.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);

            startService(intent);
            trackTitleView = null;

            // A service that is not yet bound is bound with the same play intent, and the
            // connection callback redraws the controls; an already bound service is redrawn at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.selratia.rauf_raik.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Type
     * 3 and any other value throw IllegalArgumentException, so callers convert context menu type 3
     * to 4 first.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = com.selratia.rauf_raik.R.string.ringtone;
                break;
            case 2:
                resId = com.selratia.rauf_raik.R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = com.selratia.rauf_raik.R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * statusText is stored even if the title view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.selratia.rauf_raik.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The skeleton list, with the fixed id, the stored shuffle and repeat modes and
     * this class as owner, is published through setCurrentPlaylist before the intent is sent. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565242.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565242_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio565242/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio565242_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", com.selratia.rauf_raik.R.array.Audio565242_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", com.selratia.rauf_raik.R.array.Audio565242_track_titles);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selratia.rauf_raik.R.array.Audio565242_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selratia.rauf_raik.R.array.Audio565242_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565242_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Checks the cache entries of this list once both the list and the cache service are there.
     */
    private void syncCache() {
        // A new pass starts only when no task exists or the previous one has FINISHED, so a
        // running or pending task is never doubled.
        if (currentPlaylist != null && cacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Pushes currentPlaylist into the list view, creating the adapter the first time, then
     * restores the scroll position and starts a cache sync. With a service present, a pending
     * auto-play runs only if the service is stopped, or paused on another playlist. For example, a
     * service paused on this same playlist skips playing, but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, com.selratia.rauf_raik.R.layout.audio_list_row_audio565242));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            restoreListPosition();
            syncCache();
            if (currentPlaylist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (startAtFirst) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so there is nothing to clear.
                    return;
                }

                startAtFirst = false;
            }
        }

    }

    /**
     * Named preferences shared by every screen that uses this name, holding the shuffle and repeat
     * modes. Activity-private getPreferences holds the list position instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because getString defaults to OFF, a non-null preferences object
     * always yields a mode, so the playlist and service fallbacks apply only when preferences are
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the "listIndex" saved by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int savedPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.selratia.rauf_raik.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True when the service holds a list that isSamePlaylist as this screen's. Controls,
     * broadcasts and the seek bar react to the service only when this holds.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reports phone service unless the TelephonyManager reports phone type 0 (PHONE_TYPE_NONE). A
     * missing manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == 0) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }

    }

    /**
     * External storage counts as available only in the "mounted" state, Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists,
     * refreshItem is null, so the request is deferred through startProgressWhenReady.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the indicator if present and drops any deferred start.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. The seek bar is looked up
     * again each time because onStop clears it. When the service is on this playlist and has a
     * track, the bar's range is the duration, the title is filled in if missing or still no_track,
     * and polling starts while playing. Otherwise the controls are reset to "0:00" and no_track,
     * blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(com.selratia.rauf_raik.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String progressText = TimeFormatter.format(position);
                        setCurrentTime(progressText);
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    String durationText = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            String progressText = TimeFormatter.format(progress);
                            setCurrentTime(progressText);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.selratia.rauf_raik.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist manager reads the list from its static current-playlist slot, so it is
     * published there before the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565242.PlaylistManager.action.SAVE", null, this, Audio565242_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565242_playlist.json");
        Audio565242_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Runs only when the time view exists, and makes the label visible so it does not stay hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative positions are ignored; other positions are played at once.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. menu.add puts the action in the group argument and the row position in
     * the item id, which onContextItemSelected relies on. Groups are 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 play cached, 12 download, 13 cancel download, 14 play, 16
     * pause, 17 stop, 18 reset and 19 delete download. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.selratia.rauf_raik.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check setSoundFromItem
            // makes.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_share);
            }

            // The cache and playback entries, each offered where its handler acts.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                menu.add(11, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_play_cached);
                menu.add(12, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_download);
            }

            if (cacheService != null) {
                menu.add(13, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_cancel_download);
            }

            menu.add(14, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_play);
            // currentPlaylist is non-null here because of the outer check. Pause and stop are
            // offered only on the row the service is currently playing from this playlist.
            if (audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                menu.add(16, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_pause);
                menu.add(17, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_stop);
            }

            if (audioService != null) {
                menu.add(18, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_reset);
            }

            if (item != null) {
                menu.add(19, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.selratia.rauf_raik.R.string.Audio565242_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.selratia.rauf_raik.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.check(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant is now present and a request is pending, applySoundWithPermission runs again and
        // may still ask for storage permission; without the grant the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applySoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this screen's list to the service and
     * starts it at the current index, or 0 without a list. Pause and stop send the service's
     * actions. Previous and next control the service only while it plays this playlist; otherwise
     * they just move the selection in the local list and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent startIntent;
            if (viewId == com.selratia.rauf_raik.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.selratia.rauf_raik.R.id.pause) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == com.selratia.rauf_raik.R.id.stop) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == com.selratia.rauf_raik.R.id.prev) {
                if (isPlayingCurrent()) {
                    startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.selratia.rauf_raik.R.id.next) {
                if (isPlayingCurrent()) {
                    startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.selratia.rauf_raik.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.selratia.rauf_raik.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.selratia.rauf_raik.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.selratia.rauf_raik.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.selratia.rauf_raik.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.selratia.rauf_raik.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.selratia.rauf_raik.R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the track position passed to menu.add in onCreateTrackContextMenu, and
        // the group id selects the action. The local named groupId therefore holds the position,
        // and groupId1 holds the action.
        int groupId = item.getItemId();
        // An item id of -1 carries no row position, so the menu item is left to the superclass.
        if (groupId != -1) {
            Intent startIntent;
            Intent broadcastIntent;
            AudioItem audioItem;
            int groupId1 = item.getGroupId();
            switch (groupId1) {
                // Groups 1 to 3 need write-settings access first and then storage access, so each
                // sound request passes through both permission paths in that order.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, groupId);
                        } else {
                            requestWriteSettingsPermission(1, groupId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, groupId);
                        } else {
                            requestWriteSettingsPermission(2, groupId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, groupId);
                        } else {
                            requestWriteSettingsPermission(3, groupId);
                        }
                    }
                    break;
                // Shares describeItem's text, or the listening_to string with the accent colour's
                // name when that text is empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem shareItem = currentPlaylist.getItem(groupId);
                            if (shareItem != null) {
                                String prefix = describeItem(shareItem);
                                if (prefix.length() == 0) {
                                    prefix = getString(com.selratia.rauf_raik.R.string.listening_to, AccentColors.getName(this, accentColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", prefix);
                            } else {
                                Toast.makeText(this, com.selratia.rauf_raik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The progress dialog (id 3) starts the lookup for trackInfoItem in
                // onPrepareDialog, so the item is stored before the dialog is shown.
                case 6:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(groupId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups without a handler here, including 5 and 7 to 10, go to the superclass.
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Downloads the track and plays it afterwards. A PendingIntent for the play
                // action, carrying index, playlist id, manager prefix and title, is given to the
                // cache service together with a PendingIntent that reloads the playlist. Each uses
                // a fresh code from RequestCodes.next, so it does not collide with earlier
                // PendingIntents. Without a bound cache service, the same request goes as a
                // DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(groupId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int requestId = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", groupId);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX", Audio565242_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
                            }

                            broadcastIntent = Audio565242_PlaylistManager.loadIntent(this, "Audio565242_playlist.json");
                            PendingIntent loadPlaylist = PendingIntent.getService(this, RequestCodes.next(), broadcastIntent, 0);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                            PendingIntent intent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true, intent);
                                } else {
                                    startIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", intent);
                                    startService(startIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.selratia.rauf_raik.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with no auto-play, through the bound service or a DOWNLOAD
                // intent.
                case 12:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(groupId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                broadcastIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                broadcastIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                                startService(broadcastIntent);
                            }
                        }
                    }
                    break;
                // Cancelling is possible only through the bound cache service.
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        audioItem = currentPlaylist.getItem(groupId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(groupId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && currentPlaylist.isCurrentIndex(groupId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && currentPlaylist.isCurrentIndex(groupId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                // Reset rewinds the service to 0 when this row is its current track, and sets the
                // row's cache entry size to 0 when the cache is bound. Rows are redrawn only if
                // one of these happened.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean refreshRequired = false;
                        if (playingThisPlaylist && currentPlaylist.isCurrentIndex(groupId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.getUri(groupId), 0);
                            }

                            refreshRequired = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getUri(groupId), 0);
                            refreshRequired = true;
                        }

                        if (refreshRequired) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // otherwise.
                case 19:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(groupId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                broadcastIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                startService(broadcastIntent);
                            }
                        }
                    }
                    break;
            }

            // Any row action counts as consumed, even when its guard skipped the work.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in order: controls stub, button listeners, list, restored state, the
     * auto-play extra, then the playlist. When the manager is idle, an expandable list is loaded
     * from file and a fixed list is built from the resource arrays and shown at once. When the
     * manager is already loading, the screen waits for its broadcast and restarts the spinner if
     * it is expanding. Volume stream, ad, rotation and colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.selratia.rauf_raik.R.string.Audio565242_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.selratia.rauf_raik.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.selratia.rauf_raik.R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated layout's own id in place, which
            // onToolbarSwatchReady later looks up as music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recycler must exist in audio_main, because later code calls recycler.getAdapter without
        // a null check.
        recycler = (RecyclerView) findViewById(com.selratia.rauf_raik.R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recycler.setLayoutManager(layoutManager);
        accentColor = accentColor != -1 ? accentColor : AccentColors.getDefault(this);
        boolean justReconfiguredPlayer = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A restored pending lookup marks the screen as recreated mid-lookup, which
                // affects the maximum age below.
                justReconfiguredPlayer = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startAtFirst = false;
        if (!Audio565242_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.selratia.rauf_raik.R.array.Audio565242_track_types, com.selratia.rauf_raik.R.array.Audio565242_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved list may be up to 86400000 ms old (24 × 60 × 60 × 1000, one day) on a
                // normal start. When track info state was restored, 0 is passed instead.
                long maxAgeMilliseconds = 0L;
                if (!showingTrackInfo && !justReconfiguredPlayer) {
                    maxAgeMilliseconds = 86400000L;
                }

                loadPlaylistFile(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio565242/playlist_7";
                Playlist.PlaylistExpander expander = builder.withResources(this, com.selratia.rauf_raik.R.array.Audio565242_track_files, com.selratia.rauf_raik.R.array.Audio565242_track_titles, com.selratia.rauf_raik.R.array.Audio565242_track_descriptions, com.selratia.rauf_raik.R.array.Audio565242_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = this.getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.selratia.rauf_raik.R.array.Audio565242_track_types, com.selratia.rauf_raik.R.array.Audio565242_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio565242_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.selratia.rauf_raik.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies an accent.
        applyColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog, and closing it clears showingTrackInfo. Id 3 is an indeterminate
     * progress dialog shown during a metadata lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.selratia.rauf_raik.R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.selratia.rauf_raik.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes dialog 3, so the next
                        // showDialog(3) builds it again. Nothing happens if no task is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share becomes an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) with the share icon, or
     * is removed when shareInMenu is false. The refresh item is kept only when needRefreshAction
     * is set, and a deferred spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.selratia.rauf_raik.R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(com.selratia.rauf_raik.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }

            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(com.selratia.rauf_raik.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.selratia.rauf_raik.R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(com.selratia.rauf_raik.R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.selratia.rauf_raik.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.selratia.rauf_raik.R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and stops the blink timer so neither touches the screen after it is gone,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. goto_current_track always reports no current track. Refresh saves
     * the list position and re-expands the playlist. The repeat items act only with a playlist.
     * The two shuffle items leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.selratia.rauf_raik.R.id.goto_current_track:
                Toast.makeText(this, com.selratia.rauf_raik.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.selratia.rauf_raik.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.selratia.rauf_raik.R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            case com.selratia.rauf_raik.R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case com.selratia.rauf_raik.R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            case com.selratia.rauf_raik.R.id.share:
                String text = "";
                // With a track loaded, the text is listening_to plus the title (skipped when it is
                // no_track), then the playing item's uri. Otherwise the selected item is
                // described, and an empty result falls back to the accent colour's name.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getTrackTitle();
                    if (s != null && s.length() > 0 && !s.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
                        text = getString(com.selratia.rauf_raik.R.string.listening_to, s);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + playingItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = currentPlaylist.getCurrentItem();
                    text = describeItem(selectedItem);
                }

                text = text.length() == 0 ? getString(com.selratia.rauf_raik.R.string.listening_to, AccentColors.getName(this, accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case com.selratia.rauf_raik.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case com.selratia.rauf_raik.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case com.selratia.rauf_raik.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Fills the managed dialogs before they appear. For id 2 each section (artist, album, year,
     * stream, description) shows its heading, line and text when its string is non-empty and hides
     * all three otherwise, and an empty title shows track_has_no_title. For id 3 the lookup that
     * matches the item is started, and its callback later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.selratia.rauf_raik.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.selratia.rauf_raik.R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.artist_line);
                TextView view = (TextView) trackInfoView.findViewById(com.selratia.rauf_raik.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(com.selratia.rauf_raik.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.selratia.rauf_raik.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.selratia.rauf_raik.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.selratia.rauf_raik.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.selratia.rauf_raik.R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // view has taken the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use the online lookup unless their uri equals lastBadHtml; such a
                // uri shows empty metadata at once.
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio565242$OnlineLookupCallback callback = new Audio565242$OnlineLookupCallback(this, item);
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(callback);
                        metadataTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio565242$AssetLookupCallback callback = new Audio565242$AssetLookupCallback(this, item);
                    // Assets are opened relative to the playlist folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3". A failed open clears the lookup state and posts
                    // the asset error runnable instead.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;

                        try {
                            String url = item.uri;
                            String playlistPath = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                url = playlistPath + "/" + url;
                            }

                            AssetFileDescriptor assetFD = this.getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio565242$AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are looked up by uri with
                        // FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;

                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A null item means nothing to look up, and Audio565242$ClearRunnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio565242$ClearRunnable(this));
                }

            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.selratia.rauf_raik.R.id.shuffle_mode);
        int menuId;
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.selratia.rauf_raik.R.id.shuffle_mode_off : com.selratia.rauf_raik.R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(com.selratia.rauf_raik.R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu repeatMenu = shuffleItem.getSubMenu();
            if (repeatMenu != null) {
                menuId = com.selratia.rauf_raik.R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        menuId = com.selratia.rauf_raik.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = com.selratia.rauf_raik.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = com.selratia.rauf_raik.R.id.repeat_mode_all;
                }

                MenuItem item = repeatMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu types used by applySoundWithPermission.
     * grantResults[0] of 0 means granted, and type 3 becomes alarm sound type 4. An empty result
     * array, as on a cancelled request, applies nothing. The pending request is cleared whatever
     * the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromItem(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromItem(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromItem(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable lists only, the ad is refreshed and the manager's saved status decides the
     * next step: EXPANDED expands again, while SAVED reloads the file, accepting it if under one
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio565242_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long twentyFourHours = 86400000L;
                loadPlaylistFile(twentyFourHours);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog view
     * only while the dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollParent = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.scrollview);
            if (scrollParent != null) {
                trackInfoScrollY = scrollParent.getScrollY();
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

    /**
     * Reads the player type, binds the audio service with a START intent and the cache service,
     * each only if not already bound or binding, and registers the three local receivers once
     * each. The closing redraw uses whatever service is present; the connection callbacks redraw
     * again once binding finishes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
            filter1.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            filter1.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            filter1.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            filter1.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter1);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter3);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops the cached title and seek
     * views so the next start looks them up again. cacheService is cleared here, while
     * audioService is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio565242_PlaylistManager.isBusy(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * A swatch colour other than -1 colours the controls bar, and the accent is reapplied through
     * applyColors, where -1 again means the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.selratia.rauf_raik.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.selratia.rauf_raik.R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's list with the
     * stored modes, merge it into the service, refresh the rows and indicators, and re-point the
     * service when it was on the old list. LOADED also saves the file and redraws the controls,
     * while EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist newPlaylist;
            if ("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before currentPlaylist is replaced; a service
                // without any list also counts as playing this playlist.
                playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                newPlaylist = Audio565242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    mergePlaylist(currentPlaylist);
                    refreshList();
                    updateIndicators();
                    // A loaded list is saved again right away; the expanded branch has no such
                    // call, since expandPlaylist asked the manager to save after expanding.
                    savePlaylistToFile();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                newPlaylist = Audio565242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    mergePlaylist(currentPlaylist);
                    refreshList();
                    updateIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                stopProgress();
            } else if (!"com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.rauf_raik.Audio565242.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * playlist. A state change updates title, buttons, seek bar and blinking for Preparing,
     * Playing, Paused and Stopped, then redraws the rows. Position changes move the bar,
     * now-playing text replaces the title (empty becomes no_track), and an error message becomes
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                String errorMessage;
                if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
                    errorMessage = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                    intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(errorMessage)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            setPlayPauseVisible(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                        case Playing:
                            updatePlaybackUi();
                            setPlayPauseVisible(true);
                            stopBlinking();
                            break;
                        case Paused:
                            setPlayPauseVisible(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            setPlayPauseVisible(false);
                            stopBlinking();
                            // A stopped service blanks the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
                                setTrackTitle("");
                            }
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        errorMessage = TimeFormatter.format(progress);
                        setCurrentTime(errorMessage);
                    }
                } else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    errorMessage = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
                    if (errorMessage == null || errorMessage.length() == 0) {
                        errorMessage = getString(com.selratia.rauf_raik.R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
                        errorMessage = "";
                    }

                    setTrackTitle(errorMessage);
                } else if (!"com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
                    errorMessage = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with playback, off
     * the main thread. Pinned entries lose the pin when NetworkState.isCacheAllowed is false or
     * the file is gone. Unpinned DOWNLOADED entries are pinned when allowed and present, otherwise
     * reset to NONE. With a player bound, queued downloads may start, stale PLAYING or STREAMING
     * marks become STOPPED, and the playing item's entry is set to STREAMING, PLAYING or PAUSED.
     * The loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio565242 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean itemsChanged = false;
            if (playlist != null && cache != null) {
                boolean autoDownload = NetworkState.isCacheAllowed();
                boolean downloadNow = NetworkState.isAutoDownloadAllowed();
                int count;
                if (player != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    // For a player on another playlist no item counts as playing, so the
                    // playback-state marking below is skipped for every item.
                    AudioItem playingThisTrack = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlayingItem = item.matches(playingThisTrack);
                            if (cache.hasItem(path)) {
                                CacheItem item1 = cache.getCacheItem(path);
                                if (item1.pinned) {
                                    boolean wasDeleted = !autoDownload || !activity.isCached(item1.fileName);
                                    if (wasDeleted) {
                                        cache.setItemFlag(path, false);
                                        itemsChanged = true;
                                    }
                                } else if (item1.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoDownload && activity.isCached(item1.fileName);
                                    if (exists) {
                                        cache.setItemFlag(path, true);
                                    } else {
                                        cache.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.CacheState newState = item1.state;
                                // Queued downloads start only when NetworkState allows
                                // downloading now. Live streams and uncacheable items are never
                                // downloaded.
                                if (downloadNow && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            cache.download(item.uri);
                                        }
                                    }
                                } else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isPlayingItem) {
                                        cache.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            if (playingThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState playState;
                                AudioCacheService service;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = cache;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        // A player that is neither playing nor paused leaves the
                                        // entry's status as it is.
                                        continue;
                                    }

                                    service = cache;
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(path, playState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and downloaded checks run; download starts and
                    // playback marks need player state.
                    count = playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (cache.hasItem(path)) {
                                CacheItem item1 = cache.getCacheItem(path);
                                if (item1.pinned) {
                                    boolean wasDeleted = !autoDownload || !activity.isCached(item1.fileName);
                                    if (wasDeleted) {
                                        cache.setItemFlag(path, false);
                                        itemsChanged = true;
                                    }
                                } else if (item1.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoDownload && activity.isCached(item1.fileName);
                                    if (exists) {
                                        cache.setItemFlag(path, true);
                                    } else {
                                        cache.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something, was not cancelled, and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object itemsChanged) {
            Boolean changed = (Boolean) itemsChanged;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
