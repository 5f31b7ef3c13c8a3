/*
 * Shows the device's music tracks as a letter-indexed list and drives playback through a bound
 * MusicBackgroundService. Once the service connects, loader 0 queries the media store,
 * onLoadFinished records column indexes and starts a LoadTask, and buildItems turns the rows into
 * sorted SortModel items on a worker thread. The finished list becomes both the adapter's data and
 * the service's play list, so a row position is also the service's track index. A Handler polls
 * the service every second for the seek bar, row highlight and play/pause buttons, while two
 * receivers follow track changes and accept playback commands.
 */
package com.AltaRel.app.bluetooth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AltaRel.app.service.MusicBackgroundService;
import com.AltaRel.application.R;
import com.AltaRel.bt.DeviceListener;
import com.AltaRel.config.AppConfig;
import com.AltaRel.sort.PinyinConverter;
import com.AltaRel.sort.SideBar;
import com.AltaRel.sort.SortAdapter;
import com.AltaRel.sort.SortComparator;
import com.AltaRel.sort.SortModel;

import java.util.ArrayList;
import java.util.Collections;

public class MusicFragment extends BaseControlFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                         View.OnClickListener,
                                                         AdapterView.OnItemClickListener,
                                                         DeviceListener.Callback
{

  /**
   * Column indexes into the loader's cursor, static so every instance shares them; onLoadFinished
   * sets them before each LoadTask starts, and buildItems reads them on the worker thread.
   */
  public static int idColumn;
  public static int titleColumn;
  public static int artistColumn;
  public static int albumColumn;
  /**
   * Replaced by each finished LoadTask and null until the first list is built, which the side bar
   * and polling code check for.
   */
  private SortAdapter adapter;
  /**
   * Latest cursor from the loader; the loader owns it, so buildItems checks isClosed before
   * reading each row.
   */
  private Cursor cursor;
  private ListView listView;
  private ProgressBar loadingBar;

  private PinyinConverter pinyinConverter;
  private SortComparator itemComparator;

  private LoadTask loadTask;

  /**
   * What-code of the polling message; only messages with this code reschedule the next tick.
   */
  private final static int PROGRESS_UPDATE = 0x1001;

  /**
   * Runs on the LoadTask worker thread and is synchronized, so overlapping tasks build one at a
   * time. Rows are skipped once the cursor is closed, so a cursor closed mid-build yields a
   * shorter or empty list rather than an error. Rows with a null or empty title are dropped, so
   * list positions can differ from cursor positions.
   */
  private synchronized ArrayList<SortModel> buildItems(Cursor cursor)
  {

    ArrayList<SortModel> items = new ArrayList<SortModel>();

    int resultSize = cursor.getCount();
    for (int i = 0; i < resultSize; i++)
    {
      if (!cursor.isClosed())
      {
        cursor.moveToPosition(i);

        String title = cursor.getString(titleColumn);
        if (title != null && !"".equals(title))
        {
          SortModel item = new SortModel();
          long id = cursor.getLong(idColumn);
          String artist = cursor.getString(artistColumn);
          item.setId(id);
          item.setName(title);
          item.setArtist(artist);

          // The sort letter is the first character of the title's pinyin, upper-cased; anything
          // outside A to Z, and a title of only spaces, goes to "#".
          String pinyin = pinyinConverter.toPinyin(title.trim());
          String firstLetter = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

          // 正则表达式，判断首字母是否是英文字母
          if (firstLetter.matches("[A-Z]"))
          {
            item.setSortLetter(firstLetter.toUpperCase());
          }
          else
          {
            item.setSortLetter("#");
          }
          items.add(item);
        }
      }
    }

    // This sorted order is both the order shown and the order given to the service, so a row
    // position and the service's index name the same track.
    Collections.sort(items, itemComparator);

    return items;
  }

  /**
   * Called through initLoader in onServiceConnected, so the query starts only once the service is
   * bound; rows arrive in the media store's default order and are re-sorted by buildItems.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
  {
    String[] PROJECTION = new String[] { AudioColumns._ID,
                                        AudioColumns.TITLE,
                                        AudioColumns.ALBUM,
                                        AudioColumns.ARTIST };

    // This filter keeps only music rows with a non-empty title; buildItems still skips null
    // titles itself.
    String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''";
    Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    // Creates the new instance of CursorLoader to run on a background thread
    return new CursorLoader(getActivity(),
                            contentUri,
                            PROJECTION,
                            selection,
                            null,
                            MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    // These must exist before the first LoadTask calls buildItems.
    pinyinConverter = PinyinConverter.getInstance();
    itemComparator = new SortComparator();
    View root = inflater.inflate(R.layout.third_fragment_music, null, false);

    // bind views
    bindViews(root);

    // bind receiver
    registerReceivers();

    return root;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Cancels the running build when the loader's data goes away, so buildItems stops reading a
    // cursor that may be closed; cancel(true) also interrupts the worker thread.
    if (loadTask != null && !loadTask.isCancelled())
    {
      loadTask.cancel(true);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {

    // A null or already closed cursor keeps the current list and play list as they are.
    if (cursor == null)
    {
      return;
    }

    if (cursor.isClosed())
    {
      return;
    }

    // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a bad
    // cursor fails here on the UI thread rather than inside the worker.
    idColumn = cursor.getColumnIndexOrThrow(AudioColumns._ID);
    titleColumn = cursor.getColumnIndexOrThrow(AudioColumns.TITLE);
    artistColumn = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST);
    albumColumn = cursor.getColumnIndexOrThrow(AudioColumns.ALBUM);

    this.cursor = cursor;

    // An AsyncTask can run only once, so each delivered cursor gets a new task.
    loadTask = new LoadTask();
    loadTask.execute();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Starts the one-second polling loop; onDestroyView stops it.
    startProgressUpdates();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    // nothing
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // nothing
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Playback pauses when the fragment stops only while AppConfig.ScreenState is false and the
    // service is bound.
    if (!AppConfig.ScreenState && service != null)
    {
      service.pause();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Clicks reach onItemClick, but nothing is played until the service is bound.
    listView.setOnItemClickListener(this);

    // BIND_AUTO_CREATE creates the service if it is not running; onDestroy unbinds with the same
    // connection object.
    getActivity().bindService(new Intent(getActivity(), MusicBackgroundService.class),
                              serviceConnection,
                              Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroyOptionsMenu()
  {
    super.onDestroyOptionsMenu();
    // nothing
  }

  private Button playButton;
  private Button pauseButton;
  private Button nextButton;
  private Button prevButton;
  private Button playModeButton;
  private SideBar sideBar;
  private TextView letterHint;

  private SharedPreferences preferences;

  private SeekBar progressSeekBar;
  /**
   * True while the user drags the seek bar, so polling does not move the thumb under their finger.
   */
  private boolean seeking = false;

  @Override
  public void onClick(View v)
  {
    // Every control is ignored until the service is bound.
    switch (v.getId())
    {
      case R.id.play:
      {
        if (service != null)
        {
          service.play();
        }
      }
        break;
      case R.id.next:
      {
        if (service != null)
        {
          service.next();
        }
      }
        break;
      case R.id.prev:
      {
        if (service != null)
        {
          service.prev();
        }
      }
        break;
      case R.id.pause:
      {
        if (service != null)
        {
          service.pause();
        }
      }
        break;
      case R.id.play_model:
      {
        if (service == null)
        {
          break;
        }

        Drawable d = null;
        int playModel = service.getPlayModel();

        // cycle: order -> random -> always one -> loop -> order
        switch (playModel)
        {
          case MusicBackgroundService.MODE_RANDOM:
          {
            d = getResources().getDrawable(R.drawable.play_mode_alway_one);
            service.setPlayModel(MusicBackgroundService.MODE_REPEAT_ONE);
          }
            break;
          case MusicBackgroundService.MODE_IN_ORDER:
          {
            d = getResources().getDrawable(R.drawable.play_mode_random);
            service.setPlayModel(MusicBackgroundService.MODE_RANDOM);
          }
            break;
          case MusicBackgroundService.MODE_LOOP:
          {
            d = getResources().getDrawable(R.drawable.play_mode_asc);
            service.setPlayModel(MusicBackgroundService.MODE_IN_ORDER);
          }
            break;
          case MusicBackgroundService.MODE_REPEAT_ONE:
          {
            d = getResources().getDrawable(R.drawable.play_mode_loop);
            service.setPlayModel(MusicBackgroundService.MODE_LOOP);
          }
            break;
          default:
            break;
        }
        // An unknown mode leaves d null, so neither the mode nor the button image changes.
        if (d != null)
        {
          playModeButton.setBackgroundDrawable(d);
        }
      }
        break;
    }

  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    // The list position is passed straight to the service as its track index; this holds because
    // LoadTask gives the adapter and the service the same list.
    if (service != null)
    {
      adapter.setSelectedPosition(position);
      service.setCurrentIndex(position);
      service.playSelected();
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // nothing
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    stopProgressUpdates();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    getActivity().unbindService(serviceConnection);

    unregisterReceivers();
  }

  /**
   * 加载Item进度框
   *
   */
  class LoadTask extends AsyncTask<Void, Integer, ArrayList<SortModel>>
  {
    /**
     * Runs on the UI thread before the build, showing the loading bar that onItemsLoaded hides.
     */
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      loadingBar.setVisibility(View.VISIBLE);
    }

    protected ArrayList<SortModel> loadItems(Void... params)
    {
      return buildItems(cursor);
    }

    @Override
    protected ArrayList<SortModel> doInBackground(Void... params)
    {
      return loadItems(params);
    }

    protected void onItemsLoaded(ArrayList<SortModel> result)
    {
      loadingBar.setVisibility(View.GONE);
      adapter = new SortAdapter(getActivity(), result);
      listView.setAdapter(adapter);
      // A service that disconnected during the build gets the list again when it reconnects.
      if (service != null)
      {
        service.setPlayList(result);
      }
    }

    /**
     * AsyncTask skips onPostExecute for a cancelled task, so a build cancelled by onLoaderReset
     * never replaces the list.
     */
    @Override
    protected void onPostExecute(ArrayList<SortModel> result)
    {
      onItemsLoaded(result);
    }
  }

  /**
   * Null until onServiceConnected and again after onServiceDisconnected; every use checks it
   * first.
   */
  private MusicBackgroundService service = null;
  private ServiceConnection serviceConnection = new ServiceConnection()

  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      MusicFragment.this.service = ((MusicBackgroundService.MusicBinder) service).getService();
      // prepare load data
      getLoaderManager().initLoader(0, null, MusicFragment.this);

      DeviceListener deviceListener = deviceManager.getDeviceListener();
      if (deviceListener != null)
      {
        MusicBackgroundService m = MusicFragment.this.service;
        if (m != null)
        {
          deviceListener.setMusicService(m);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only clears the reference; the list and loader stay, and polling keeps running while
      // skipping service work.
      MusicFragment.this.service = null;
    }
  };

  /**
   * A pending tick can wait either as a posted runnable or as a queued message, so both are
   * removed.
   */
  private void stopProgressUpdates()
  {
    progressHandler.removeCallbacks(progressRunnable);
    progressHandler.removeMessages(PROGRESS_UPDATE);
  }

  private void startProgressUpdates()
  {
    // Clearing any pending tick first keeps repeated onStart calls from running two loops; the
    // first tick comes after 10 ms.
    progressHandler.removeCallbacks(progressRunnable);
    progressHandler.removeMessages(PROGRESS_UPDATE);
    progressHandler.postDelayed(progressRunnable, 10);
  }

  /**
   * The runnable sends a PROGRESS_UPDATE message here, and each handled message posts the runnable
   * again one second later, so the loop runs until stopProgressUpdates removes both.
   */
  private Handler progressHandler = new Handler()
  {

    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == PROGRESS_UPDATE)
      {
        // The seek bar and highlight update only when the user is not dragging and the static
        // player reports prepared.
        if (!seeking && service != null && MusicBackgroundService.player.isPrepared())
        {
          long pos = service.getCurrentPosition();
          long duration = service.getDuration();

          // Scales the position to the bar range, e.g. 30000 ms of 120000 ms on a max of 10000
          // gives 2500; a zero duration leaves the bar as it is.
          if (duration > 0)
          {
            progressSeekBar.setProgress((int) (pos * progressSeekBar.getMax() / duration));
          }
          if (adapter != null)
          {
            // Keeps the highlight on the service's current track, including tracks changed by
            // next, prev or broadcasts.
            adapter.setSelectedPosition(service.getCurrentIndex());
          }
        }
        if (service != null)
        {
          // Exactly one of play and pause is shown; each visibility is set only when it would
          // change.
          if (service.isPlaying())
          {
            if (playButton.getVisibility() == View.VISIBLE)
            {
              playButton.setVisibility(View.INVISIBLE);
            }
            if (pauseButton.getVisibility() != View.VISIBLE)
            {
              pauseButton.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (pauseButton.getVisibility() == View.VISIBLE)
            {
              pauseButton.setVisibility(View.INVISIBLE);
            }
            if (playButton.getVisibility() != View.VISIBLE)
            {
              playButton.setVisibility(View.VISIBLE);
            }
          }
        }

        // Rescheduled even when the service is null, so polling resumes by itself after a
        // reconnect.
        progressHandler.postDelayed(progressRunnable, 1000);
      }
      super.handleMessage(msg);
    }

  };

  private Runnable progressRunnable = new Runnable()

  {
    @Override
    public void run()
    {
      Message msg = new Message();
      msg.what = PROGRESS_UPDATE;
      progressHandler.sendMessage(msg);
    }
  };

  /**
   * 切歌时自动定位
   *
   */
  private final BroadcastReceiver mediaChangeReceiver = new BroadcastReceiver()
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (action.equals("com.AltaRel.app.server.music.media.change"))
      {
        // A missing position extra defaults to 0, the top of the list.
        int p = intent.getIntExtra("position", 0);
        int firstItemPos = listView.getFirstVisiblePosition();
        int lastItemPos = listView.getLastVisiblePosition();

        // Scrolls only when the track sits at or beyond an edge of the visible rows, then puts it
        // about mid-screen: with rows 10 to 20 visible and p = 25, pos = 25 - 5 = 20; with rows 3
        // to 13 and p = 2, pos = -3 is clamped to 0.
        if (p <= firstItemPos || p >= lastItemPos)
        {
          int pos = p - ((lastItemPos - firstItemPos) / 2);
          if (pos < 0)
          {
            pos = 0;
          }

          listView.setSelection(pos);
        }
      }
    }
  };

  private final BroadcastReceiver controlReceiver = new BroadcastReceiver()
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Before the service connects, or after it disconnects, there is nothing to drive.
      if (service == null)
      {
        return;
      }
      // Play and pause share one action and toggle on the service's current state.
      if ("music.action.play.pause".equals(action))
      {
        if (service.isPlaying())
        {
          service.pause();
        }
        else
        {
          service.play();
        }
      }
      else if ("music.action.next".equals(action))
      {
        service.next();
      }
      else if ("music.action.prev".equals(action))
      {
        service.prev();
      }
    }
  };

  /**
   * Reads the stored mode from the private "playModelSetting" preferences, defaulting to in-order;
   * nothing here writes it. Each mode's image matches the one onClick sets when switching to that
   * mode, and an unknown stored value keeps the layout's background.
   */
  private void initPlayModeButton()
  {
    if (playModeButton != null)
    {
      preferences = getActivity().getSharedPreferences("playModelSetting", Activity.MODE_PRIVATE);
      int playModel = preferences.getInt("playModel", MusicBackgroundService.MODE_IN_ORDER);
      Drawable d = null;
      switch (playModel)
      {
        case MusicBackgroundService.MODE_REPEAT_ONE:
        {
          d = getResources().getDrawable(R.drawable.play_mode_alway_one);
        }
          break;
        case MusicBackgroundService.MODE_RANDOM:
        {
          d = getResources().getDrawable(R.drawable.play_mode_random);
        }
          break;
        case MusicBackgroundService.MODE_IN_ORDER:
        {
          d = getResources().getDrawable(R.drawable.play_mode_asc);
        }
          break;
        case MusicBackgroundService.MODE_LOOP:
        {
          d = getResources().getDrawable(R.drawable.play_mode_loop);
        }
          break;
      }
      if (d != null)
      {
        playModeButton.setBackgroundDrawable(d);
      }
      playModeButton.setOnClickListener(this);
    }
  }

  private void bindViews(View root)
  {
    // controller
    playButton = (Button) root.findViewById(R.id.play);
    playButton.setOnClickListener(this);

    pauseButton = (Button) root.findViewById(R.id.pause);
    pauseButton.setOnClickListener(this);

    nextButton = (Button) root.findViewById(R.id.next);
    nextButton.setOnClickListener(this);

    prevButton = (Button) root.findViewById(R.id.prev);
    prevButton.setOnClickListener(this);

    playModeButton = (Button) root.findViewById(R.id.play_model);
    initPlayModeButton();

    bindViews(root, R.string.text_title_music, false, true);
    listView = (ListView) root.findViewById(R.id.music_list);
    loadingBar = (ProgressBar) root.findViewById(R.id.filled_data_progressbar);
    letterHint = (TextView) root.findViewById(R.id.dialog);
    sideBar = (SideBar) root.findViewById(R.id.sidrbar);
    sideBar.setTextView(letterHint);

    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
    {
      @Override
      public void onTouchingLetter(String s)
      {
        // getPositionForSection returns -1 when no row starts with the touched letter, and the
        // list then stays put; touches before the first build are ignored.
        if (s != null)
        {
          if (adapter == null)
          {
            return;
          }

          int position = adapter.getPositionForSection(s.charAt(0));
          if (position != -1)
          {
            listView.setSelection(position);
          }
        }
      }
    });

    progressSeekBar = (SeekBar) root.findViewById(R.id.seekBar);
    progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
        seeking = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        // Clearing the flag first lets the next polling tick move the thumb again.
        seeking = false;
        if (service != null)
        {
          long duration = service.getDuration();
          // Maps the thumb to milliseconds over a fixed 10000 steps, e.g. progress 2500 on a
          // 120000 ms track seeks to 30000 ms; the product is computed as a long, so long tracks
          // do not overflow.
          long pos = seekBar.getProgress() * duration / 10000;

          service.seekTo(pos);
        }
      }
    });

  }

  /**
   * Called from onDestroy after the service is unbound; pairs with registerReceivers in
   * onCreateView.
   */
  private void unregisterReceivers()
  {
    getActivity().unregisterReceiver(mediaChangeReceiver);

    getActivity().unregisterReceiver(controlReceiver);
  }

  /**
   * One receiver scrolls the list on track changes; the other takes play/pause, next and prev
   * commands.
   */
  private void registerReceivers()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.AltaRel.app.server.music.media.change");
    getActivity().registerReceiver(mediaChangeReceiver, filter);

    filter = new IntentFilter();
    filter.addAction("music.action.play.pause");
    filter.addAction("music.action.next");
    filter.addAction("music.action.prev");
    getActivity().registerReceiver(controlReceiver, filter);
  }

}
