/*
 * Runs one playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * downloads, and listens for their local broadcasts and for those from
 * Audio565248_PlaylistManager. It shows that state in a RecyclerView, a seek bar and the
 * play/pause, shuffle and repeat controls. The playlist is either built from resource arrays or
 * loaded or expanded by the manager. When the manager broadcasts a result, the receiver adopts the
 * new playlist, matches it against the service's playlist and hands it back to the service.
 * Shuffle and repeat choices live in SharedPreferences and are read back on every query. Bindings
 * and receivers are set up in onStart and released in onStop, so each path that uses a service
 * checks first that the service is there.
 */
package com.selratia.rauf_raik;

import android.Manifest;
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
 * The activity is also the click listener for the transport buttons and the track click and
 * context menu listener for PlaylistAdapter, which refreshList creates with this instance passed
 * three times.
 */
public class Audio565248 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * One static checker serves every instance; isParentReachable asks it to evaluate this
     * activity against the "material" theme name.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * in instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarSwatchColor;
    /**
     * -1 means no accent chosen yet; onCreate replaces it with AccentColors.getDefault. The two
     * share paths pass it to AccentColors.getName when they have no track text to send.
     */
    private int themeColor = -1;

    // integer:
    //    -1 = no pending request
    //    otherwise = request code to check permission
    private int pendingPermissionRequest = -1;
    // integer:
    //    -1 = no pending result
    //    otherwise = index of the selected track
    private int pendingPermissionResult = -1;
    /**
     * Reset from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays null until onCreateOptionsMenu finds the refresh entry, and is null again when that
     * entry is removed. startRefreshAnimation and stopRefreshAnimation expand or collapse its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * True while an animation has been asked for before the menu item existed. onCreateOptionsMenu
     * starts the animation when it sees the flag. The flag is saved as
     * StartProgressWhenActionReady, so a recreated activity shows the spinner again.
     */
    private boolean refreshAnimating;
    /**
     * Set only when the playlist can be expanded from its resources. When false,
     * onCreateOptionsMenu removes the refresh entry.
     */
    private boolean needRefreshAction;
    /**
     * The list shown on screen. After onServiceConnected or syncPlaylistWithService it can be the
     * very instance the service plays, so index changes made through either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Restored from instance state and otherwise taken from Playlist.isExpandable. It decides
     * whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are present. It is cleared
     * by onServiceConnected or refreshList after they act on it.
     */
    private boolean autoPlayFirst;
    /**
     * -1 means no request. Otherwise it is a track index from the launching intent's AutoPlayTrack
     * extra; whichever of onServiceConnected and refreshList runs first with both the playlist and
     * the service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;

    /**
     * These flags gate both the entries onCreateTrackContextMenu adds and the work
     * onContextItemSelected does for them. Turning a flag off hides the entry and also ignores any
     * stray selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Current phase of the blinking time label; progressBlinker flips it on every tick.
     */
    private boolean timeVisible = false;

    /**
     * Receivers are created and registered in onStart only while these fields are null. onStop
     * unregisters them and sets them back to null, so each start registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs at a time: syncCache starts a new task only when none exists or the
     * last one has FINISHED. onStop cancels the running task.
     */
    private CacheSyncTask cacheTask;
    /**
     * The view fields are looked up lazily and cached. onStop drops titleView and seekBar, and
     * playTrack drops titleView, so the next lookup finds the current view.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Taken from the binder on connect and cleared only in onDestroy. onServiceDisconnected leaves
     * it set, so a disconnected service may still be referenced here.
     */
    private AudioService audioService;

    /**
     * serviceBound is true once connected. serviceBinding marks that bindService has been called,
     * so onStart does not bind twice and onStop knows to unbind even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Runs each time the playback service connects. It syncs the controls, shares or hands over
     * the playlist, and then carries out any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() can yield null, which is why every use below checks audioService
            // first.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The seek bar and buttons are brought in line with the service before any playlist
            // work, so the screen is current even when no playlist is loaded yet.
            updateSeekBar();

            // A service paused on this same playlist starts the time label blinking, just as a
            // Paused broadcast would.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (progressBlinker != null) { progressBlinker.start(); }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist at index 0 with auto-play off,
                // so connecting alone starts nothing.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific track wins over autoPlayFirst, and both requests are cleared. For
                // example, AutoPlayTrack=2 plays index 2 and also cancels a pending play of track
                // 0.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the stored modes, because the service may have been
            // created with other settings.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Same bound/binding pair as for the audio service; onStop also sets cacheService to null.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheApi queuedTask;
    /**
     * Connects to the cache service. On connect it selects the shared cache file, folds this
     * screen's own cache file into it, and then checks the list against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The target cache is selected before the merge, so entries from the per-screen file
            // land in the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio565248_cache.dat");
            // The cache service is now set, so a sync can run if the playlist is already loaded.
            // Otherwise refreshList starts it later.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A queued request is dropped along with the connection.
            queuedTask = null;
        }
    };

    /**
     * All three receivers are registered with this in-process broadcast manager, so they only get
     * broadcasts sent through LocalBroadcastManager in this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * primaryColor colours the active controls and the highlighted indicators. tintColor, which is
     * derived from it, colours indicators that are off. applyThemeColors sets both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private static boolean enabled = true;
    /**
     * True while the track info dialog (id 2) is meant to be shown. The dialog's OK and cancel
     * handlers clear it. It is saved in instance state, and onPrepareDialog fills the dialog only
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The dialog 2 fields are filled by showTrackInfo and saved and restored with instance state,
     * so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, onPrepareDialog
     * restores it, and showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up, set before showDialog(3). It is cleared when the
     * lookup finishes, fails or is cancelled. If it is still set when instance state is saved, it
     * is stored, and onCreate treats it as a recent fetch.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * The URL that isNewHtml refuses. A live item with this URL gets empty metadata instead of an
     * online lookup. It is declared volatile, so writes from any thread are visible to later
     * reads.
     */
    volatile String lastBadHtml;
    /**
     * The inflated info layout of dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * onPrepareDialog and showTrackInfo post to it to change dialogs after the current callback
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and hidden. It starts when playback
     * is Paused, and hideTimeBlinker or onDestroy stops it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                // Trace: with timeVisible false the label goes INVISIBLE and the flag becomes
                // true; the next tick makes it VISIBLE and sets the flag back to false.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label. It re-posts itself while
     * playing, and updateSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The label then shows "0:00"
                    // instead of a formatted -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The 1000 ms re-post happens only while playing. A pause or stop ends the
                    // chain, and the next Playing broadcast restarts it through updateSeekBar.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the fixed string "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackSelected(int index)
    {
        // A negative index from the adapter means no row and is ignored.
        if (index < 0) { return; }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) { return; }

        int viewId = view.getId();
        // Play hands the service this playlist and starts it at the list's current index. For
        // example, if index 3 is current, TRACK_INDEX is 3; with no playlist it is 0. Nothing
        // happens until the service has connected.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a click from any such mode turns
            // shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Each tap steps through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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

    /**
     * Builds share text for a track and wraps it in the listening_to string. Example: title
     * "Song", no artist, album "LP" and year "1999" gives "Song (LP, 1999)". With no title, only a
     * non-empty uri is used, and with neither the wrapped text is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parenthesised parts are joined with ", " in the fixed order artist, album, year,
                // and empty ones are skipped. A title alone stays bare.
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum) { text += ", " + album; }
                        if (hasYear) { text += ", " + year; }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear) { text += ", " + year; }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                // A track that hasUrl gets its uri appended after a space, for example "Song (LP)
                // " followed by the uri.
                if (item.hasUrl())
                {
                    if (text.length() > 0) { text += " "; }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to string, even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound once external storage write
     * permission is held. requestCode 1, 2 or 3 picks the sound type. The parameter named
     * soundType is actually the track index that setRingtone receives as its index.
     */
    private void setSoundWithPermission(int requestCode, int soundType)
    {
        // The pair is stored before any dialog or request, because the dialog callbacks and
        // onRequestPermissionsResult read it from the fields rather than from these parameters.
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = soundType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user confirms first. OK requests
            // the permission; cancel, or dismissing the dialog, clears the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from the field, so the result that
                                    // reaches onRequestPermissionsResult carries whatever pair is
                                    // pending when OK is tapped.
                                    ActivityCompat.requestPermissions(Audio565248.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEUTRAL:
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionResult = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionResult = -1;
                        }
                    });
            }
            else
            {
                // No rationale is needed, so the permission is requested at once. The answer
                // arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Permission previously granted.
            switch (requestCode)
            {
                case 1:
                    setRingtone(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(soundType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which. The back key or a
     * tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The menu group id selects the action, and the item id carries the track index, as set up by
     * onCreateTrackContextMenu. An item id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int contextId = item.getItemId();
        if (contextId != -1)
        {
            handled = true;

            Intent intent;
            String message;
            boolean changed;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // ringtone
                case 1:
                    // The write-settings check runs before the storage check. Without
                    // write-settings access, requestWriteSettingsPermission sends the user to the
                    // system screen, and the same pair resumes in onActivityResult under request
                    // code 50.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, contextId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, contextId);
                        }
                    }
                    break;

                //  notification sound
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, contextId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, contextId);
                        }
                    }
                    break;

                //  alarm sound
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, contextId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, contextId);
                        }
                    }
                    break;

                // Share
                case 4:
                    // Shares a text description of the chosen track through an ACTION_SEND
                    // chooser. If the playlist or item is missing, a toast is shown and no intent
                    // is sent.
                    if (shareMenuEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(contextId);
                            if (selected != null)
                            {
                                message = describeTrack(selected);

                                // Falls back to the listening_to string built from the accent
                                // colour's name.
                                if (message.length() == 0)
                                {
                                    message =
                                        getString(R.string.listening_to,
                                            AccentColors.getName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play
                case 11:
                    // Downloads the track and then plays it. Only downloadable, non-live items
                    // qualify; this is the same test the menu uses to offer the entry.
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(contextId);
                        if ((selected != null) && (selected.isDownloadable()) && !selected.source.isLive())
                        {
                            // Each call takes a fresh request code. With flags 0,
                            // PendingIntent.getService reuses an existing matching intent and
                            // ignores new extras, so a reused code could replay an earlier track's
                            // index.
                            int requestCode = RequestCodes.next();

                            Playlist selectedPlaylist = playlist;
                            String trackTitle = selected.title;

                            // The play intent carries everything needed to start this track later
                            // without this activity: the index, player type, playlist id, manager
                            // prefix and title. A blank title is left out.
                            Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, this,
                                                           AudioService.class);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX",
                                                contextId);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                            if (selectedPlaylist != null)
                            {
                                playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID",
                                                    selectedPlaylist.id);
                            }
                            playIntent.putExtra(
                                "com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio565248_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", trackTitle);
                            }

                            // A pending LOAD of the saved playlist file travels with the play
                            // intent under its own fresh request code, so the playlist can be
                            // loaded when the play intent fires.
                            Intent loadIntent =
                                Audio565248_PlaylistManager.createLoadIntent(this,
                                    "Audio565248_playlist.json");

                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the cache service.
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(selected.uri, false, true,
                                                                 playPendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                    intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                                    intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // A null PendingIntent means no download is requested; the user
                                // sees an error toast instead.
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cache Download
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(contextId);
                        if ((selected != null) && (selected.isDownloadable()) && !selected.source.isLive())
                        {
                            // Downloads to the cache only, with no PendingIntent, and AUTOPLAY is
                            // false on the fallback intent.
                            if (cacheService != null)
                            {
                                cacheService.download(selected.uri);
                            }
                            else
                            {
                                intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancel Download
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback, so
                    // without one the selection does nothing.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem selected = playlist.getItem(contextId);
                        if (selected != null)
                        {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                // Delete Download
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(contextId);
                        if (selected != null)
                        {
                            // Deletion goes through the bound service when there is one, and
                            // otherwise through a DELETE intent that starts the cache service.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(selected.uri);
                            }
                            else
                            {
                                intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Play
                case 14:
                // Groups 14 and 15 both play the track, although the menu only adds group 14.
                case 15:
                    playTrack(contextId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Pause acts only when the service plays this list and the chosen row is its
                    // current track; other rows do nothing.
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset
                case 18:
                    // Reset on the current track of the playing list seeks the service to 0 and
                    // zeroes the cached size. On other rows only the cached size is zeroed, and
                    // only when the cache service is bound. The rows redraw only when something
                    // changed.
                    changed = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(contextId), 0);
                            }

                            changed = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(contextId), 0);
                                changed = true;
                            }
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    break;

                // Track Info
                case 6:
                    // Stores the item and opens the progress dialog (id 3). onPrepareDialog then
                    // starts the lookup, which ends in showTrackInfo.
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(contextId);
                        if (selected != null)
                        {
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Records the pending pair and asks the user to allow system-settings changes. OK opens the
     * settings screen for this package, with the result under code 50; cancel or dismiss clears
     * the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int soundType)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = soundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Targets this app's own entry on the system write-settings screen.
                            intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionResult = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
            });
    }

    /**
     * Builds the per-track menu. Each entry's group id names the action for onContextItemSelected,
     * and its item id is the track index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry needs an item to look up, so it is added only when one
                // exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony get no ringtone entry; setRingtone checks the same thing
            // again.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) { menu.add(4, index, 0, R.string.audio_context_menu_share); }

            // The cache and playback entries, each offered where its handler acts.
            if ((item != null) && item.isDownloadable() && !item.source.isLive())
            {
                menu.add(11, index, 0, R.string.audio_context_menu_play_cached);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }

            if (cacheService != null)
            {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }

            // Plain play is offered for every valid row.
            menu.add(14, index, 0, R.string.audio_context_menu_play);

            // Pause and stop appear only on the row the service is playing from this list, which
            // matches the checks in onContextItemSelected.
            if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index))
            {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }

            if (audioService != null)
            {
                menu.add(18, index, 0, R.string.audio_context_menu_reset);
            }

            if (item != null)
            {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in tintColor. SHUFFLE keeps the current
     * drawable and only recolours it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the message. Turning shuffle on reshuffles each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled unless isIdentical says it matches the local list.
                // With no local playlist it is always shuffled.
                if ((playlist != null) ? !servicePlaylist.isIdentical(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The preference is written synchronously with commit. getShuffleMode reads this key first
        // from then on, so the stored value overrides the playlist's own mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null, so those changes show no toast; an empty message also
        // shows none.
        if (message != null)
        {
            if (message.length() > 0) { showToast(message); }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the plain icon in primaryColor to mark
     * it active, and OFF uses the plain icon in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, when connected, gets the mode through its setter; the local playlist gets it as
     * a field. The mode is then persisted under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null)
        {
            if (message.length() > 0) { showToast(message); }
        }
    }

    /**
     * Sets primaryColor from color, or from the toolbar theme's accent when color is -1, and
     * derives tintColor from it. It then recolours every control that is present. With -1 and no
     * toolbar theme, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, themeResId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // tintColor starts equal to primaryColor and is replaced by the theme's tinted variant
        // only when a toolbar theme resolves.
        tintColor = primaryColor;
        int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            tintColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, themeResId),
                                                         primaryColor);
        }

        // Play, pause, previous, next and both time labels use primaryColor; the shuffle and
        // repeat indicators below use tintColor.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) { play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN); }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) { pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN); }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) { title.setTextColor(primaryColor); }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) { currentTime.setTextColor(primaryColor); }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) { prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN); }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) { next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN); }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) { shuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN); }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) { repeat.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN); }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) { totalTime.setTextColor(primaryColor); }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parents come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio565248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Wires the controls, restores the dialog and refresh state, and then either starts a playlist
     * load or expansion through the manager or builds the list directly from resources. The list
     * is not set up here when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565248_activity_title);

        // The controls layout is inflated into the stub. A null view hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) { stub.setVisibility(View.GONE); }
        }

        // Buttons route to onClick. Each lookup is guarded, because the layout may lack any of
        // them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton target = (ImageButton)findViewById(R.id.prev);
        if (target != null) { target.setOnClickListener(this); }

        target = (ImageButton)findViewById(R.id.next);
        if (target != null) { target.setOnClickListener(this); }

        target = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (target != null) { target.setOnClickListener(this); }

        target = (ImageButton)findViewById(R.id.indicator_repeat);
        if (target != null) { target.setOnClickListener(this); }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only an unset accent (-1) is replaced with the default.
        if (themeColor == -1) { themeColor = AccentColors.getDefault(this); }

        boolean startProgressWhenActionReady = false;
        boolean recentFetch = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item marks a fetch as recent, which forces a fresh playlist load
            // below.
            if (pendingItem != null) { recentFetch = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written straight to the view so it shows before the service
            // connects.
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The saved request is kept in refreshAnimating until onCreateOptionsMenu can start
            // the animation.
            refreshAnimating = startProgressWhenActionReady;

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Absent extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // The manager is idle, so this screen decides how to get its list. An expandable list goes
        // through the manager; otherwise the list is built here from the resource arrays.
        if (!Audio565248_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio565248_track_types,
                                                       R.array.Audio565248_track_files);

            if (playlistExpandable)
            {
                // Can expand - can refresh playlist.
                needRefreshAction = true;

                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // A day normally, but 0 when the info dialog or a pending lookup was restored.
                if (showingTrackInfo || recentFetch) { maxAgeMillis = 0; }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Cannot expand - build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id string as expandPlaylist uses, so both ways of building the list give it
                // the same id.
                expander.id = "Audio565248/playlist_12";

                expander = expander.withResources(this,
                                                  R.array.Audio565248_track_files,
                                                  R.array.Audio565248_track_titles,
                                                  R.array.Audio565248_track_descriptions,
                                                  R.array.Audio565248_track_types);

                // The builder gets the stored shuffle and repeat modes and this class name as
                // owner before build.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();

                playlist = expander.build();
                // The list is ready at once here, so the adapter is set up now rather than from a
                // broadcast.
                refreshList();
            }
        }
        else
        {
            // We are currently loading or expanding.
            if (savedInstanceState == null)
            {
                // The flags are recomputed only on a fresh start; a restored state already carries
                // them.
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio565248_track_types,
                                          R.array.Audio565248_track_files);
                if (playlistExpandable) { needRefreshAction = true; }
            }

            // If we are expanding then start progress animation.
            if (Audio565248_PlaylistManager.isExpanding(this))
            {
                // Only expansion shows the spinner; a plain load does not.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) { rotation = display.getRotation(); }

        // -1 takes the colour from the toolbar theme. onToolbarSwatchReady later calls this again
        // with the toolbar's text colour.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        // A delayed ad load loads into the same container as onCreate.
        AdHelper.loadAd(this, container);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info lookup and drops the references the screen holds, then stops
        // the blinker so it no longer touches the views.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (progressBlinker != null) { progressBlinker.stop(); }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. If access was granted and a pair
        // is pending, setSoundWithPermission continues with the storage check. Otherwise the pair
        // is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1))
                {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionResult);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate then treats its presence as a recent
        // fetch.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it shows. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        // Saves refreshAnimating, not whether an animation is visible: after startRefreshAnimation
        // has expanded the item, the flag is false.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is retaining an instance across a configuration change; the next
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, so the background is left alone; the text colour is applied either
        // way.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(toolbarSwatchColor); }
        }

        applyThemeColors(textColor);
    }

    /**
     * statusText is updated even when no view is found, so later comparisons and saved state
     * reflect the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) { titleView.setText(title); }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) { currentTimeView.setText(time); }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) { totalTimeView.setText(time); }
    }

    /**
     * Asks the manager to load the saved JSON list, accepting a saved copy up to maxAgeMillis old.
     * PlaylistManagerReceiver takes the answer: LOADED adopts the list, and NOT_LOADED falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
            new Intent("com.selratia.rauf_raik.Audio565248.PlaylistManager.action.LOAD", null,
                       this, Audio565248_PlaylistManager.class);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME",
                        "Audio565248_playlist.json");

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.selratia.rauf_raik.Audio565248.PlaylistManager.action.SAVE", null,
                       this, Audio565248_PlaylistManager.class);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME",
                        "Audio565248_playlist.json");

        // The list is handed over through the manager's static slot before the service starts,
        // since the intent carries only the file name.
        Audio565248_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that carries this screen's id, modes and owner. It then
     * asks the manager to fill the list from the resource arrays and save it. The spinner starts
     * now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        final Intent intent =
            new Intent("com.selratia.rauf_raik.Audio565248.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Audio565248_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio565248/playlist_12";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        Audio565248_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio565248_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio565248_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio565248_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio565248_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME",
                        "Audio565248_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Before Android M, write-settings access is granted at install, so this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean value = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { value = Settings.System.canWrite(this); }
        return value;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index gives an item, the item
     * is not a live stream, and the device has telephony when the type is RINGTONE. The first
     * failure shows its toast and stops. Notification and alarm types skip the telephony check.
     */
    private void setRingtone(int index, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null and gives the "could not get selected item"
                // toast.
                if (playlist.isValidIndex(index)) { item = playlist.getItem(index); }
                if (item != null)
                {
                    // Disable setting live stream items as ringtones
                    if (item.source.isLive())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(soundType)),
                                                 Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // If this device does not have telephony don't allow setting ringtones
                        if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts reach
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(
                                "com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                "com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE",
                                            soundType);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by syncCache before execute. The task reads the owner's fields from its background
         * thread.
         */
        Audio565248 owner;

        @Override
        protected Boolean doInBackground(Void... argument)
        {
            boolean changed = false;
            String fileName;
            CacheItem cacheItem = null;

            // Runs on a background thread and reads owner's audio service directly. The playlist
            // and cache service are read once, since onStop may clear the cache service meanwhile.
            // Without a cache service no entry is checked and false is returned.
            AudioCacheService cache = owner.cacheService;
            Playlist playlist = owner.playlist;
            if ((playlist != null) && (cache != null))
            {
                // Both network flags are read once per run. File checks need cacheAllowed, and
                // re-sending queued downloads needs downloadAllowed.
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isAutoDownloadAllowed();

                AudioItem playerItem = null;
                boolean playingCurrentPlaylist = false;
                if (owner.audioService != null)
                {
                    playingCurrentPlaylist =
                        (playlist.isSamePlaylist(owner.audioService.getPlaylist()));
                    // When the service plays another list, playerItem is AudioItem.empty().
                    if (playingCurrentPlaylist)
                    {
                        playerItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        playerItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        // A cancel from onStop ends the loop between items.
                        if (isCancelled()) { break; }
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            fileName = item.uri;
                            boolean isPlayerItem = item.matches(playerItem);

                            if (cache.hasItem(fileName))
                            {
                                cacheItem = cache.getCacheItem(fileName);
                                // A pinned entry whose file is missing, or whose check is skipped
                                // because caching is not allowed, loses its flag.
                                if (cacheItem.pinned)
                                {
                                    boolean exists = false;
                                    if ((cacheAllowed) && (cache != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        exists = new File(cache.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!exists)
                                    {
                                        cache.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if ((cacheAllowed) && (cache != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        exists = new File(cache.getItemPath(cacheItem.fileName)).exists();
                                    }

                                    if (exists)
                                    {
                                        cache.setItemFlag(fileName, true);
                                    }
                                    else
                                    {
                                        cache.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // status comes from the entry fetched at the top of this
                                // iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are sent to the download again only when
                                // auto-download is allowed and the item is downloadable and not
                                // live.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && !item.source.isLive())
                                    {
                                        cache.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                         (status == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playingCurrentPlaylist || !isPlayerItem)
                                    {
                                        cache.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's own item is marked STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped player leaves the entry as it is.
                            if ((playingCurrentPlaylist) && (isPlayerItem))
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        cache.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    cache.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only the pinned and downloaded file checks run, and
                    // playback states are left as they are.
                    int count = playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled()) { break; }
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            fileName = item.uri;
                            if (cache.hasItem(fileName))
                            {
                                cacheItem = cache.getCacheItem(fileName);
                                if (cacheItem.pinned)
                                {
                                    boolean exists = false;
                                    if ((cacheAllowed) && (cache != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        exists = new File(cache.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!exists)
                                    {
                                        cache.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if ((cacheAllowed) && (cache != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                    {
                                        exists = new File(cache.getItemPath(cacheItem.fileName)).exists();
                                    }

                                    if (exists)
                                    {
                                        cache.setItemFlag(fileName, true);
                                    }
                                    else
                                    {
                                        cache.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The list redraws only when the run was not cancelled and reported a change.
            if (!isCancelled())
            {
                if (changed)
                {
                    if (owner.recycler != null)
                    {
                        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from setSoundWithPermission. A grant passes the stored track index to
        // setRingtone with the matching type, and a denial does nothing more.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    // AudioService Receiver - handles broadcasts sent from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the service's broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different list, so another list's
            // playback does not change this screen.
            if (!isPlayingCurrentPlaylist()) { return; }
            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Stopped resets the seek bar and time and shows the play button. It blanks
                    // the title unless the title already shows the no_track string.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        hideTimeBlinker();

                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the new track title and the pause button straight away, with
                    // time at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        hideTimeBlinker();

                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;

                    // updateSeekBar resets the max and position and starts the one-second progress
                    // updates.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        hideTimeBlinker();
                        break;

                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) { progressBlinker.start(); }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their playback markers follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;
                // Position updates are applied only when the seek bar has been found.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, new text
                // is blanked unless the title shows no_track. For example, Stopped with title
                // "Song" turns incoming "Next" into "".
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                // The error text replaces the track title; a broadcast without a message leaves
                // the title as it is.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // AudioCacheService Receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Matches the current item and playback state of the loaded playlist with the player's playlist.
    private void syncPlaylistWithService(Playlist loadedPlaylist)
    {
        // Sets the service's playlist to the loaded one, keeping the track the player is on. When
        // the service holds a different list, it returns without changes.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();

                // If the service's list matches this screen's list, the index search is skipped,
                // and only the playback state is copied and the list handed over.
                if (!servicePlaylist.matches((Object)playlist))
                {
                    // A service list that is not the same playlist as the loaded one is left
                    // alone.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Find current item index in new playlist
                    if ((currentIndex == -1) ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playerItem = audioService.getCurrentItem();

                        if (playerItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(playerItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOfUri(playerItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that does not fit the loaded list leaves the loaded list's own
                    // current index as it is.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded list takes the service's playback state so its rows draw the right
                // marker.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // A service with no playlist skips the matching and gets the loaded list directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    // PlaylistManager Receiver - handles broadcasts sent from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's broadcasts about loading, expanding and saving the list, and its
         * errors.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before playlist is replaced, so it compares the service with the list
                // that was on screen. For example, a service playing that old list still counts.
                boolean usePlayerPlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = Audio565248.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio565248.this.getShuffleMode();
                Playlist loadedPlaylist = Audio565248_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // The adapter gets the new list; this also restores the scroll position and
                    // starts a cache sync.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back at once.
                    savePlaylist();

                    if (usePlayerPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service paused on this list restarts the blinker, which may have been
                    // stopped while no list was loaded.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (progressBlinker != null) { progressBlinker.start(); }
                    }
                }
            }
            else if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the list is built from resources instead.
                expandPlaylist();
            }
            else if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as LOADED, except the list is not saved again here. The
                // spinner stops even when the manager returned no list.
                boolean usePlayerPlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio565248.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio565248.this.getShuffleMode();
                Playlist expandedPlaylist = Audio565248_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usePlayerPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must match a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the spinner; other errors leave it.
                String statusName = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on return. A last status of EXPANDED triggers
        // expansion again, SAVED loads the saved copy if under a day old, and other states do
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio565248_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and playback state are saved on each pause so restoreScroll can use them
        // later.
        saveScroll();
        retainingInstance = false;
    }

    private SharedPreferences getPrefs()
    {
        // Private preference file holding the PLAYLIST_MODE and REPEAT_MODE keys, kept apart from
        // getPreferences, which saveScroll uses.
        return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Missing keys give SEQUENTIAL. A stored name that matches no constant makes valueOf
            // throw.
            shuffleMode =
                Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored preference wins. The playlist, then the service, then SEQUENTIAL are used
        // only when loadShuffleMode returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode, ending at OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to the top row when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScroll()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, and NO_POSITION becomes 0. The playlist's
            // state name and current index are stored alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null)
                {
                    prefsEdit.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Makes index current, then hands the list to the service and starts that track. Without an
     * adapter item or a connected service it stops after moving the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null) { playlist.setCurrentIndex(index); }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        // The item comes from the adapter, so an index outside the adapter's list gives null and
        // ends the call.
        if (adapter != null) { item = (AudioItem)adapter.getItem(index); }

        if (item == null)
        {
            return;
        }

        if (audioService == null) { return; }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);
        startService(intent);

        // The cached title view is dropped so the next title update looks the view up again.
        titleView = null;

        if (!serviceBound)
        {
            serviceBinding = true;
            // The play intent also serves as the bind intent when the connection has been lost or
            // not made yet; updateSeekBar then runs from onServiceConnected.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    // Checks the cache entries of this list once both the list and the cache service are there.
    private void syncCache()
    {
        // Needs both the list and the cache service. Whichever of refreshList and the cache
        // connection comes second starts the task.
        if ((playlist != null) && (cacheService != null) &&
            ((cacheTask == null) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED)))
        {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    private void refreshList()
    {
        if (recycler == null) { return; }

        // The first call creates the adapter for this playlist. Later calls swap the list into the
        // existing adapter so the views are kept.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                                                    playlist,
                                                    R.layout.audio_list_row_audio565248));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (playlistAdapter != null) { playlistAdapter.setPlaylist(playlist); }
        }

        restoreScroll();
        syncCache();

        if ((playlist != null) && (audioService != null))
        {
            boolean samePlaylist = false;
            // Auto-play runs only when the service is stopped, or paused on a different
            // playlist; otherwise the request is dropped. autoPlayTrack is cleared either way,
            // autoPlayFirst only after one of the auto-play branches.
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!samePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!samePlaylist)))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Handles the toolbar actions. Shuffle items leave handled false and also reach the
     * superclass. Repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    String message = "";

                    // The service's track title is used when it has a track and the title is not
                    // no_track, with the item's uri appended when it hasUrl. Otherwise the current
                    // playlist item is described. Failing both, the accent colour name is used.
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        String title = audioService.getTrackTitle();
                        if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            message = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && (currentItem.hasUrl()))
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }

                            message += currentItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        message = describeTrack(playlist.getCurrentItem());
                    }

                    if (message.length() == 0)
                    {
                        message = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);

                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can restore it.
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) { return handled; }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an action with its icon when there is room, or removed when sharing is
        // turned off.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here. An animation requested earlier is started now that the
        // item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // If we are supposed to be showing progress do so.
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current setting for playlist mode.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        // The radio item that matches the stored shuffle mode is checked each time the menu opens.
        if (subItem != null)
        {
            SubMenu shuffleMenu = subItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem modeItem =
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    shuffleMenu.findItem(R.id.shuffle_mode_off) :
                    shuffleMenu.findItem(R.id.shuffle_mode_on);
                if (modeItem != null) { modeItem.setChecked(true); }
            }
        }

        // Check the current setting for repeat mode.
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null)
        {
            SubMenu repeatMenu = subItem.getSubMenu();
            if (repeatMenu != null)
            {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(modeItemId);
                if (modeItem != null) { modeItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void startRefreshAnimation()
    {
        // Without the menu item, the request is kept in refreshAnimating for onCreateOptionsMenu.
        // With it, the action view expands and the flag is cleared.
        if (refreshItem == null)
        {
            refreshAnimating = true;
        }
        else
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even when there is no item, so a late menu creation does not start a
        // stale animation.
        refreshAnimating = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while one is under way. onStop resets both
        // flags.
        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;

            // Binds with a START action and player type 0, creating the service if needed.
            Intent intent =
                new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound and its connection runs the cache setup and the first sync.
        if (!cacheBound)
        {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // The filter lists the five service broadcasts AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls with whatever service is known now; onServiceConnected draws them
        // again on connect.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable)
        {
            if (!Audio565248_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // The running sync is cancelled before the cache service is unbound, since the task
            // works through that service.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind is pending, and resets both flags so onStart binds again.
        if ((serviceBound) || (serviceBinding))
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ((cacheBound) || (cacheBinding))
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // cacheService is cleared so later context actions fall back to intents; audioService
            // is left set.
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Looks up the seek bar again and makes it match the service. With no service, or a service
     * playing another list, it is disabled and zeroed and the title shows no_track.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || (!isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideTimeBlinker();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }

                return;
            }
            else
            {
                seekBar.setEnabled(true);
            }

            if (audioService.hasTrack())
            {
                // The bar's max is set to the service duration, so positions map straight to
                // progress.
                seekBar.setMax(audioService.getDuration());

                // The service title is used only when no title view is cached or the title shows
                // no_track, so a status or error text already on screen is kept.
                if ((titleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // The variable named duration first holds the position; -1 becomes 0 with a "0:00"
                // label.
                int duration = audioService.getPosition();
                if (duration != -1)
                {
                    seekBar.setProgress(duration);
                    setCurrentTime(TimeFormatter.format(duration));
                }
                else
                {
                    seekBar.setProgress(duration = 0);
                    setCurrentTime("0:00");
                }

                // Reused for the real duration; -1 shows "0:00" as the total.
                duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Starts the one-second poll only while playing.
                if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each update. Only user drags seek, and only when the
            // service plays this list; the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Play/pause visibility follows the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service and a playlist exist and isSamePlaylist matches them; most
        // screen updates depend on this.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service on another list still shows the play button here. Exactly one of play
        // and pause is visible when both buttons exist.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    private void hideTimeBlinker()
    {
        // Stops the blink and makes the label visible again. Before the label has been looked up,
        // the blinker is left running.
        if ((progressBlinker != null) && (currentTimeView != null))
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 shows the track info layout. Its OK and cancel handlers clear
            // showingTrackInfo, which keeps onPrepareDialog from filling it again.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = (Dialog)new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while the info lookup runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = (Dialog)progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and drops its state.
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds a new one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Filled only while showingTrackInfo is set and the view exists, so a dialog being
            // closed is not filled again.
            if (!showingTrackInfo) { return; }
            if (trackInfoView == null) { return; }

            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                // An empty or missing title shows the track_has_no_title string.
                String text = getString(R.string.track_has_no_title);
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                {
                    text = trackInfoTitle;
                }

                title.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView body = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section (artist, album, year, the listener status block, description) shows its
            // heading, divider and text only when its text is non-empty, and hides all three
            // otherwise.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (body != null)
                {
                    body.setText(trackInfoArtist);
                    body.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (body != null) { body.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            body = (TextView)trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (body != null)
                {
                    body.setText(trackInfoAlbum);
                    body.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (body != null) { body.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            body = (TextView)trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (body != null)
                {
                    body.setText(trackInfoYear);
                    body.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (body != null) { body.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            body = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (body != null)
                {
                    body.setText(trackInfoShoutcast);
                    body.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (body != null) { body.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            body = (TextView)trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (body != null)
                {
                    body.setText(trackInfoDescription);
                    body.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling before that could be limited by the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (body != null) { body.setVisibility(View.GONE); }
            }
        }
        else if (id == 3)
        {
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                // Live streams get server metadata unless this URL is the last one whose lookup
                // failed. That URL, and any lookup that fails, shows an empty TrackMetadata instead.
                if (item.source.isLive())
                {
                    // A URL different from lastBadHtml gets an online metadata task. Its callback
                    // is built from this activity and the item, and the progress dialog stays
                    // until the task ends.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        OnlineMetadataTask.LookupCallback completer = new Audio565248$OnlineLookupCallback(this, item);

                        OnlineMetadataTask metadataTask = new OnlineMetadataTask(completer);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }

                    // The refused URL skips the lookup and goes straight to showTrackInfo with
                    // empty metadata.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                else
                {
                    pendingItem = item;

                    TrackInfoCallback completer = new Audio565248$AssetLookupCallback(this, item);

                    // Asset items are read through an AssetInfoTask over the opened asset
                    // descriptor; other items go to a FileMetadataTask with their uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(completer);
                        pendingTask = assetInfoTask;

                        try
                        {
                            String url = item.uri;

                            String folder = (playlist != null) ? playlist.folder : null;
                            // A playlist folder is prefixed to the asset path. For example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
                            // leaves the uri as it is.
                            if ((folder != null) && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }

                            assetInfoTask.execute(getAssets().openFd(url));
                        }
                        catch(IOException error)
                        {
                            // If the asset cannot be opened, the pending pair is cleared and the
                            // dialog is replaced through the handler, so the change runs after
                            // onPrepareDialog returns rather than inside it.
                            error.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // The error runnable is built from this activity and the item and
                                // posted to the handler.
                                handler.post(new Audio565248$AssetErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(completer);
                        pendingTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With nothing pending, a runnable built from this activity is posted instead of
                // starting a lookup.
                if (handler != null)
                {
                    handler.post(new Audio565248$ClearRunnable(this));
                }
            }
        }
    }

    /**
     * Finishes a lookup. The pending pair is cleared at once, and then on the handler thread the
     * progress dialog is removed, the info fields are filled and dialog 2 is shown. This call may
     * come from any thread, since all view work is posted.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    {
                        String description = "";
                        // The shared TrackMetadata.empty() instance is compared by identity. Only
                        // that instance, or null, gives the plain title with no status block.
                        if ((metadata == null) || (metadata == TrackMetadata.empty()))
                        {
                            trackInfoTitle = item.title;
                        }
                        else
                        {
                            String eol = System.getProperty("line.separator");

                            // Example: title "News" with song title "Live" gives "News",
                            // two line separators, then "Live". An empty song title leaves the
                            // title alone.
                            if (metadata.getSongTitle().length() > 0)
                            {
                                trackInfoTitle =
                                    item.title + eol + eol + metadata.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            // online == 0 selects the offline string. Listener counts and the
                            // bitrate follow, each on its own line.
                            description =
                                (metadata.online == 0) ?
                                getString(R.string.metadata_status_offline) :
                                getString(R.string.metadata_status_online);

                            description += eol + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);

                            description += eol + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);

                            description += eol + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);

                            description += eol + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        }

                        // Artist, album and year are always blank here; the status block goes into
                        // the shoutcast field and the item's own description into the description
                        // section.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = description;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        // The flag is set before showDialog(2), so onPrepareDialog fills the view
                        // for this display.
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null URL other than the last one whose lookup failed; a null URL never
        // counts as new.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
