/*
 * An IntentService that handles LOAD, SAVE and EXPAND one at a time on its worker thread, while
 * CANCEL is intercepted on the main thread. Every step records a LoadStatus both in a field and in
 * shared preferences. Results go out as local broadcasts whose EXTRA_STATUS is the status at send
 * time. The current playlist is a static field that loads and expansions replace just before their
 * broadcast, and AudioService receives the same playlist. playlistStore and playlistExpander hold
 * the running work, so a cancel or onDestroy on the main thread can flag it.
 */
package com.zalrabex.alaash;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load in the background the Playlist and if needed Post process it
 */
public class PlaylistManager extends IntentService {
   /**
    * Action names use the prefix returned by getPrefix(). The extra names use a shorter prefix, so
    * they do not.
    */
   public static final String ACTION_LOAD =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.action.LOAD";
   /**
    * Saves the static current playlist, not one carried in the intent, to the file named by
    * EXTRA_FILENAME.
    */
   public static final String ACTION_SAVE =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.action.SAVE";
   /**
    * Acted on only in onStartCommand, which also calls stopSelf.
    */
   public static final String ACTION_CANCEL =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.action.CANCEL";
   /**
    * Rebuilds the current playlist from the four string-array resources named by the *_RES_ID
    * extras. It keeps the id, name and metadata but not the old tracks.
    */
   public static final String ACTION_EXPAND =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.action.EXPAND";
   public static final String EXTRA_FILENAME =
         "com.example.alaash.PlaylistManager.extra.FILENAME";
   /**
    * A long. A value of 0 or less turns off the age check.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS =
         "com.example.alaash.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID =
         "com.example.alaash.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
         "com.example.alaash.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.example.alaash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.example.alaash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * A boolean. Saving also needs a non-empty EXTRA_FILENAME and an expansion that was not
    * cancelled.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.example.alaash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String BROADCAST_PLAYLIST_LOADED =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   /**
    * Sent when a load ends without a playlist and without a cancel. EXTRA_STATUS says why.
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   /**
    * Sent for failed loads, saves and expansions and for cancels. It always carries EXTRA_STATUS,
    * plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when known.
    */
   public static final String BROADCAST_ERROR =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.broadcast.ERROR";
   public static final String EXTRA_PLAYLIST_ID =
         "com.example.alaash.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS =
         "com.example.alaash.PlaylistManager.extra.STATUS";
   /**
    * Preferences file holding STATUS_PREF. readStatus and saveStatus must use this same name.
    */
   public static final String SHARED_PREFS =
         "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager";
   /**
    * Key under which the status is stored by its enum name.
    */
   public static final String STATUS_PREF = "STATUS";

   /**
    * Returns the prefix shared by every ACTION_ and BROADCAST_ name, but not by the EXTRA_ names.
    */
   public static final String getPrefix()
   {
      return "com.example.alaash.Audioplayer_1592731811_a678a35cbd.PlaylistManager.";
   }

   // Reads the last status stored by the service
   static LoadStatus readStatus(ContextWrapper context)
   {
      LoadStatus returnStatus = LoadStatus.UNKNOWN;
      SharedPreferences prefs    = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
      if ( prefs != null && prefs.contains(STATUS_PREF)) {
         // Returns UNKNOWN when nothing was stored yet. Enum valueOf throws
         // IllegalArgumentException if the stored string is not a LoadStatus name.
         returnStatus = LoadStatus.valueOf(prefs.getString(STATUS_PREF, LoadStatus.UNKNOWN.name()));
      }

      return returnStatus;
   }

   /**
    * These helpers read the stored status rather than the field, so they work from any component
    * and report the last stored value even after the service has stopped.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      LoadStatus readStatus = readStatus(context);
      return ( readStatus == LoadStatus.LOADING || readStatus == LoadStatus.EXPANDING );
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return ( readStatus(context) == LoadStatus.EXPANDING );
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      LoadStatus readStatus = readStatus(context);
      return ( readStatus == LoadStatus.SAVING || readStatus == LoadStatus.EXPANDING );
   }

   /**
    * This is static, so it outlives any single service instance. Loads, expansions and setPlaylist
    * replace it.
    */
   private static Playlist currentPlaylist = null;
   static Playlist getCurrentPlaylist() {
      return( currentPlaylist );
   }

   /**
    * Set in onCreate, which runs before any onHandleIntent, so every broadcast helper can rely on
    * it.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
    * runs on the IntentService worker thread.
    */
   private volatile boolean     cancelled  = false;

   private volatile LoadStatus  status     = LoadStatus.UNKNOWN;
   /**
    * Replaced by each load and each save and never cleared, so after a request ends it still holds
    * that request's store.
    */
   private volatile Playlist.PlaylistStore    playlistStore    = null;
   /**
    * Replaced by each expansion and never cleared. A cancelled expander left here also makes later
    * loads in this instance report CANCELLED_LOADING.
    */
   private volatile Playlist.PlaylistExpander playlistExpander = null;

   public PlaylistManager() {
      super(PlaylistManager.class.getSimpleName());
   }

   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Runs on the main thread and only flags the work. The worker thread notices through the
    * isCancelled checks in onHandleIntent, loadPlaylist and the expander.
    */
   public void onDestroy()
   {
      // cancel a running load unless a save is in progress
      if ( status != LoadStatus.SAVING
            && playlistStore != null
            && ( (playlistStore.state == Playlist.PlaylistStore.LoadState.PENDING)
            ||   (playlistStore.state == Playlist.PlaylistStore.LoadState.RUNNING) ) )
      {
         // Only PENDING or RUNNING stores are flagged, so a finished LOADED or FAILED store is
         // left alone.
         playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
      }
      // A finished EXPANDED expander is left as it is.
      if ( playlistExpander != null
            && ( (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING )
            ||   (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) ) )
      {
         playlistExpander.cancel();
      }

      // super.onDestroy quits the worker's looper. A request already inside onHandleIntent still
      // runs to its end and sees these flags.
      super.onDestroy();
   }

   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Cancel is handled here, not in onHandleIntent, because queued intents run one at a time.
      // Handling it here lets it reach work that is already running. The intent is still passed to
      // super and queued, but there it matches no action.
      if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
         // Nothing resets this flag, so every later intent handled by this instance is reported as
         // cancelled.
         cancelled = true;

         // stop any running load, save or expansion
         if ( playlistStore != null )
         {
            // Unlike onDestroy, this sets CANCELLED whatever the store's current state.
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
         }
         if ( playlistExpander != null )
         {
            playlistExpander.cancel();
         }

         // stopSelf leads to onDestroy, which quits the worker's looper, so requests still queued
         // behind the running one are not handled.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Builds a load request for filename with the age check turned off, so any saved copy that
    * parses is accepted as FRESH.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist. When this extra is missing,
      // the default is one day.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Runs on the worker thread, one request at a time. An action matching none of the three cases
    * does nothing.
    */
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null) return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         setStatus(LoadStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
         // null or "" is rejected before any store is created. For null, the error broadcast
         // carries no filename.
         if ( filename == null || "".equals(filename) ) {
            setStatus(LoadStatus.ERROR_LOADING);
            sendErrorBroadcast(filename, null);
         } else {
            // Sets playlistStore, which the cancel checks below read.
            final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
            // Cancellation wins even if a playlist was produced, and that playlist is then
            // discarded.
            if ( cancelled
                  || (this.playlistStore != null && this.playlistStore.isCancelled())
                  || (this.playlistExpander != null && this.playlistExpander.isCancelled()) )
            {
               setStatus(LoadStatus.CANCELLED_LOADING);
               sendErrorBroadcast(filename, null);
            }
            else if ( playlist == null) {
               // The status can be NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING if the
               // store ended FAILED without throwing.
               final Intent newIntent = new Intent();
               newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               newIntent.addCategory(Intent.CATEGORY_DEFAULT);
               newIntent.putExtra(EXTRA_STATUS, status.name());
               newIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(newIntent);
            } else {
               sendLoadedBroadcast(playlist, filename);
            }
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(LoadStatus.SAVING);
         // SAVING is set here and again inside savePlaylist. The cancelled flag is not checked on
         // this path.
         savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(LoadStatus.EXPANDING);
         // The playlist is captured once, so a concurrent setPlaylist does not change the source
         // partway through the expansion.
         final Playlist source_playlist = currentPlaylist;
         if ( source_playlist == null ) {
            setStatus(LoadStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            // Returns before any expander is created, so playlistExpander keeps whatever an
            // earlier request left.
            return;
         }
         // Kept for the broadcasts below, so they carry the id even when the expansion fails.
         String playListId = source_playlist.id;
         String filename = null;
         Playlist result_playlist = null;
         // All four ids must be supplied. The default 0 is not a valid resource id, and
         // getStringArray throws Resources.NotFoundException for it.
         int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         filename = intent.getStringExtra(EXTRA_FILENAME);
         // A null filename passes this test. savePlaylist then rejects it and reports
         // ERROR_SAVING.
         boolean save_after_expanding = ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
         // Checked once before building. A cancel after this point is caught through the expander
         // instead.
         if ( cancelled ) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, source_playlist.id );
            return;
         } else {
            Resources resources = this.getResources();
            if ( resources != null ) {
               // Stored in the field before any work starts, so onStartCommand or onDestroy on the
               // main thread can cancel it.
               this.playlistExpander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.name);
               if ( this.playlistExpander != null ) {
                  // The source playlist's own tracks are not copied. The result holds only tracks
                  // built from these arrays, one per entry of res_files.
                  String[] res_files             = resources.getStringArray(files_res_id);
                  String[] res_titles            = resources.getStringArray(titles_res_id);
                  String[] res_descriptions      = resources.getStringArray(descriptions_res_id);
                  String[] res_track_types       = resources.getStringArray(track_types_res_id);

                  // Metadata comes from the snapshot, not from a fresh read of currentPlaylist.
                  playlistExpander.description   = source_playlist.description;
                  playlistExpander.artwork       = source_playlist.artwork;
                  playlistExpander.author        = source_playlist.author;
                  playlistExpander.category      = source_playlist.category;

                  // A cancel that arrives between addTracks and build still yields a playlist,
                  // which the check below then discards.
                  result_playlist = playlistExpander.addTracks(res_files, res_titles, res_descriptions, res_track_types).build();
               }
            }
         }

         // An expander cancel takes precedence over a built result.
         if ( this.playlistExpander != null
               && this.playlistExpander.isCancelled() )
         {
            // The partial playlist from build is dropped: it is neither given to AudioService nor
            // made current.
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playListId);
         } else if ( result_playlist == null ) {
            // result_playlist stays null only when getResources returned null and no expansion
            // ran.
            setStatus(LoadStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playListId );
         } else {
            setStatus(LoadStatus.EXPANDED);

            // AudioService gets the playlist before currentPlaylist changes and before the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(result_playlist);
            if ( result_playlist != null ) {
               // inform about the changes in the playlist
               final Intent newIntent = new Intent();
               newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               newIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // This is assigned before the broadcast, so receivers calling getCurrentPlaylist
               // see the expanded playlist.
               currentPlaylist = result_playlist;
               newIntent.putExtra(EXTRA_PLAYLIST_ID, result_playlist.id);
               broadcastManager.sendBroadcast(newIntent);
            }

            if ( save_after_expanding ) {
               // The final stored status becomes SAVED (or ERROR_SAVING), not EXPANDED.
               savePlaylist(result_playlist, filename);
            }
         }
      }
   }

   /**
    * Returns a playlist only when the outcome is FRESH. Every other outcome returns null, and the
    * status says which one it was.
    */
   private Playlist loadPlaylist(String filename, long max_age_millisecs )
   {
      Playlist result_value = null;

      // A fresh store per load, published through the volatile field before reading, so a cancel
      // can reach it.
      this.playlistStore = new Playlist.PlaylistStore();
      if ( this.playlistStore != null ) {
         try {
            // Taken before the read, so the time spent reading the file does not count toward the
            // age.
            final long loadTime = System.currentTimeMillis();
            // load can end in FAILED without throwing. In that case the result stays null and the
            // status stays LOADING.
            this.playlistStore.load(this, filename);
            // only accept the result if we did not return with an error
            if ( !this.playlistStore.isCancelled()
                  && this.playlistStore.state != Playlist.PlaylistStore.LoadState.FAILED )
            {
               // Example: with loadTime 100,000,000 and timestamp 10,000,000, the age is
               // 90,000,000, which exceeds one day (86,400,000), so the status is STALE. A
               // negative age, meaning a timestamp in the future, is also treated as stale.
               final long age_millisecs = loadTime - this.playlistStore.timestamp;
               // With a max age of 0, as createLoadIntent sets, the whole test is false and the
               // playlist is FRESH whatever its age.
               if ( max_age_millisecs > 0 && ( age_millisecs < 0 || age_millisecs > max_age_millisecs ) ) {
                  // file is older than what we want to allow
                  setStatus(LoadStatus.STALE);
               } else {
                  result_value = new Playlist(this.playlistStore, this);
                  setStatus(LoadStatus.FRESH);
                  // AudioService is notified before the loaded broadcast is sent.
                  AudioService.onPlaylistLoaded(result_value);
               }
            }
         } catch( FileNotFoundException ex ) {
            // openFileInput throws this when the file does not exist. It must be caught before
            // IOException, its superclass.
            setStatus(LoadStatus.NOT_FOUND);
         } catch( IOException ex ) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
         }
      }

      return result_value;
   }

   /**
    * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING plus an
    * error broadcast.
    */
   private void savePlaylist( Playlist playlist_to_save, String filename ) {
      if ( playlist_to_save != null
            && filename != null
            && ! "".equals(filename) )
      {
         // Set again because the expand path arrives here with the status EXPANDED.
         setStatus(LoadStatus.SAVING);

         // This replaces the load store, so cancel and onDestroy act on the save. onDestroy leaves
         // it alone while the status is SAVING.
         this.playlistStore = new Playlist.PlaylistStore(playlist_to_save);
         if ( this.playlistStore == null ) {
            return;
         }

         try {
            this.playlistStore.save(this, filename);
            setStatus(LoadStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached by every path that did not return above.
      setStatus(LoadStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
   }

   /**
    * The status is kept both in memory, for broadcasts, and in preferences, so readStatus works
    * from other components.
    */
   private void setStatus(LoadStatus new_status) {
      // The field is written first, because sendErrorBroadcast and the NOT_LOADED broadcast read
      // it.
      status = new_status;
      saveStatus(STATUS_PREF, new_status);
   }

   private void sendLoadedBroadcast(Playlist new_playlist, String filename) {
      final Intent newIntent = new Intent();
      newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // This is assigned before sending, so receivers see the new playlist.
      currentPlaylist = new_playlist;
      newIntent.putExtra(EXTRA_FILENAME, filename);
      // new_playlist must be non-null. onHandleIntent calls this only with a FRESH playlist.
      newIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
      broadcastManager.sendBroadcast(newIntent);
   }

   private void sendSavedBroadcast(String filename) {
      final Intent newIntent = new Intent();
      newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      newIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(newIntent);
   }

   private void sendErrorBroadcast(String filename, String playlistId) {
      final Intent newIntent = new Intent();
      newIntent.setAction(BROADCAST_ERROR);
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // This sends the status current at send time, so setStatus must run before this call.
      newIntent.putExtra(EXTRA_STATUS, status.name());
      // Omitted rather than sent as null, so receivers can test hasExtra.
      if ( filename != null ) {
         newIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if ( playlistId != null ) {
         newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(newIntent);
   }

   /**
    * Replaces the static playlist without a status change or broadcast. The next SAVE or EXPAND
    * then works on it.
    */
   static void setPlaylist(Playlist playlistToSet)
   {
      currentPlaylist = playlistToSet;
   }

   @SuppressLint("ApplySharedPref")
   private void saveStatus(String key, LoadStatus status)
   {
      // The same file and key that readStatus reads.
      SharedPreferences prefs    = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
      if (prefs != null)   {
         SharedPreferences.Editor edit     = prefs.edit();
         if (edit != null)     {
            edit.putString(key, status.name());
            // commit is synchronous on the worker thread, so the status is on disk before any
            // broadcast that follows.
            edit.commit();
         }
      }
   }
}
