/*
 * Shows the scanned music library as a list that can be browsed by artist, album or title,
 * switched with three tab buttons. A SongsManager built in onCreate scans the files once.
 * modifyInterface picks a tab and fills the list either with collection names or, for the title
 * tab, with every song. Tapping a collection name leaves the root level and lists that
 * collection's songs, and tapping a song passes the whole shown list to MusicPlayer with the
 * tapped index. mCurrentType and mInRoot are shared state read by the click, back and reload
 * methods, and a broadcast receiver registered in onCreate and unregistered in onDestroy handles
 * quit and alert commands.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SongCollectionActivity extends Activity {
	
    private Context mContext;
    
    private ImageView mArtistButton, mAlbumButton, mSongButton;
    /**
     * The index in these arrays equals the tab type, so modifyInterface can highlight a tab just
     * by comparing the index to the type.
     */
    private ImageView[] mTabBarButtons;
    private TextView mArtistButtonLabel, mAlbumButtonLabel, mSongButtonLabel;
    private TextView[] mTabBarButtonLabels;
    private ListView mListView;
    
    private SongsManager mSongsManager;
    /**
     * Collection names shown at the root level; a row index equal to its size stands for the
     * Unknown row appended by loadCollections.
     */
    private ArrayList<String> mCollections;
    /**
     * Songs currently on screen below root, or all songs on the title tab; itemOnClickHandler
     * builds the play list from it, so it must match the rows shown.
     */
    private ArrayList<HashMap<String, String>> mSongList;
    
    private int mCurrentType = 0;		// 0: artist; 1: album; 2: title
    /**
     * True while the list shows collection names instead of songs; the title tab also sets it true
     * even though it lists songs.
     */
    private boolean mInRoot = true;
    
    private BroadcastReceiver mBroadcastReceiver = null; 
    
    // flag for on/off of this activity (no alert dialog is allowed)
    private boolean mOnPause = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.song_collection);
		
		mContext = this;
		
		// register receiver here for handling quit commands and alert dialogs
		mBroadcastReceiver = new BroadcastReceiver() {    		
        		@Override
        		public void onReceive(Context context, Intent intent) {
        			
        			// A missing ACTION extra is read as 0.
        			int action = intent.getIntExtra("ACTION", 0);
				switch (action) {
				case IntentMessager.ACTION_CLOSE_APP:
					// received a quit command
					finish();
					break;
				// Alert and dialog commands are dropped while mOnPause is set, but the quit
				// command above is handled in any state.
				case IntentMessager.ACTION_SHOW_ALERT:
					// show the received alert message
					if (!mOnPause)
						Utilities.showAlert(intent.getStringExtra("ALERT_MSG"), context);
					break;
				case IntentMessager.ACTION_SHOW_SNOOZE_ALERT_DIALOG:
					if (!mOnPause)
						Utilities.showSnoozeAlertDialog(context);
					break;
				case IntentMessager.ACTION_HIDE_ALARM_ALERT_DIALOG:
					if (!mOnPause)
						Utilities.hideAlarmAlertDialog();
					break;
				case IntentMessager.ACTION_SHOW_STOP_ALARM_ALERT_DIALOG:
					if (!mOnPause)
						Utilities.showStopAlarmAlertDialog(context);
				default:
					return;
				}
        		}
        };
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts whose action is this exact string reach onReceive.
        intentFilter.addAction("com.elmebex.wl_api12");
        
        registerReceiver(mBroadcastReceiver, intentFilter);
        
		mSongsManager = new SongsManager();
		
		mListView = (ListView)findViewById(R.id.collectionListView);
		
		mArtistButton = (ImageView)findViewById(R.id.artistButton);
		mAlbumButton = (ImageView)findViewById(R.id.albumButton);
		mSongButton = (ImageView)findViewById(R.id.songButton);
		mArtistButtonLabel = (TextView)findViewById(R.id.artistButtonLabel);
		mAlbumButtonLabel = (TextView)findViewById(R.id.albumButtonLabel);
		mSongButtonLabel = (TextView)findViewById(R.id.songButtonLabel);
		
		// Same font asset that SongCollectionAdapter loads for each list row.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
		mArtistButtonLabel.setTypeface(tf);
		mAlbumButtonLabel.setTypeface(tf);
		mSongButtonLabel.setTypeface(tf);
		
		mTabBarButtons = new ImageView[] {
				mArtistButton, mAlbumButton, mSongButton
		};
		mTabBarButtonLabels = new TextView[] {
				mArtistButtonLabel, mAlbumButtonLabel, mSongButtonLabel
		};
		
		// Each tab button passes its own index as the type, matching mCurrentType's numbering.
		mArtistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyInterface(0);
			}
		});
		
		mAlbumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyInterface(1);
			}
		});
		
		mSongButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyInterface(2);
			}
		});
		
		((ImageView)findViewById(R.id.infoButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The info screen opens only when Utilities.canSendCommand allows INFO_MODE for
				// this context.
				if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
				
					Intent intent =  new Intent(getApplicationContext(), InfoActivity.class);
					startActivity(intent);
				}
			}
		});
		
		((ImageView)findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButtonClicked();
			}
		});
		
		// Starts on the artist tab; this needs the button arrays and mListView assigned above.
		modifyInterface(0);
	}
	
	@Override
	protected void onResume() {
		
		mOnPause = false;
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// While true, the receiver skips alerts and dialogs but still closes the activity on a
		// quit command.
		mOnPause = true;
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Resets to the root level of the chosen tab and colours its label white and the others gray,
	 * then reloads the list. A type outside 0..2 only changes the highlight and leaves the list as
	 * it was.
	 */
	private void modifyInterface(int type) {
		mCurrentType = type;
		mInRoot = true;
		for (int i = 0; i < mTabBarButtons.length; i++)
			mTabBarButtons[i].setSelected(type == i);
		for (int i = 0; i < mTabBarButtonLabels.length; i++)
			mTabBarButtonLabels[i].setTextColor((type == i) ? Color.WHITE : Color.rgb(112, 112, 112));
		
		// load song collection
		switch (type) {
			case 0:
				loadCollections(0);
				break;
			case 1:
				loadCollections(1);
				break;
			case 2:
				loadSongListByName(null, true);
				break;
		}
	}
	
	/**
	 * Builds one row per collection name and appends an Unknown row when some scanned file lacks
	 * that field. For example, artists [A, B] plus one untagged file give the rows A, B, Unknown,
	 * and row 2 maps back to a null name in itemOnClickHandler. Callers pass mCurrentType as type,
	 * so both lookups refer to the same tab.
	 */
	private void loadCollections(int type) {
		
		mCollections = mSongsManager.getSongCollectionByType(mCurrentType);
		
		List<HashMap<String, String>> adapterMap = new ArrayList<HashMap<String, String>>();
		
		for (int i = 0; i < mCollections.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", mCollections.get(i));
			
			adapterMap.add(map);
		}
		
		if (mSongsManager.collectionHasNull(type)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", "Unknown");
			
			adapterMap.add(map);
		}
		
		setListViewContent(adapterMap);
	}
	
	/**
	 * Gets songs whose field for mCurrentType equals name, or all songs when loadAllSongs is set,
	 * already sorted by the manager. A null name picks the songs missing that field. The songs are
	 * kept in mSongList, and each row shows the title, or the file name when the title is null or
	 * empty.
	 */
	private void loadSongListByName(String name, boolean loadAllSongs) {
		
		mSongList = mSongsManager.getSongByCollection(mCurrentType, name, loadAllSongs);
		
		List<HashMap<String, String>> adapterMap = new ArrayList<HashMap<String, String>>();
		
		for (int i = 0; i < mSongList.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			
			HashMap<String, String> thisItem = mSongList.get(i);
			String title = thisItem.get("title");
			String filename = thisItem.get("filename");
			
			// consider no metadata scenario
			if (title == null || title.length() == 0)
				title = filename;
			map.put("title", title);
			
			adapterMap.add(map);
		}
		
		setListViewContent(adapterMap);
	}
	
	/**
	 * The adapter and click listener are replaced on every load, so the row index passed on always
	 * refers to the list now shown.
	 */
	private void setListViewContent(List<HashMap<String, String>> adapterMap) {
		SongCollectionAdapter songCollectionAdapter = new SongCollectionAdapter(this, R.layout.song_collection_row, adapterMap);
        mListView.setAdapter(songCollectionAdapter);
        
        // set click handler
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	itemOnClickHandler(position);
            }
        });
	}
	
	/**
	 * The title tab lists only songs, and below root the rows are songs too, so either case plays.
	 * Otherwise the row is a collection name and the list opens that collection.
	 */
	private void itemOnClickHandler(int row) {
		
		// if is under title list or is not in root, start playing
		if (mCurrentType == 2 || !mInRoot) {
				
				// Both lists follow mSongList's order, so the row index also points to the tapped
				// song in them.
				ArrayList<String> songTitles = new ArrayList<String>();
				ArrayList<String> songPaths = new ArrayList<String>();
				
				// pre-process song titles and file path for play list
				for (int i = 0; i < mSongList.size(); i++) {
					
					HashMap<String, String> thisItem = mSongList.get(i);
					
					String title = thisItem.get("title");
					String path = thisItem.get("path");
					String filename = thisItem.get("filename");
					
					// consider no metadata scenario
					if (title == null || title.length() == 0)
						title = filename;
					
					songTitles.add(title);
					songPaths.add(path);
				}
					
				Intent intent =  new Intent(getApplicationContext(), MusicPlayer.class);
				intent.putExtra("SONG_TITLES", songTitles);
				intent.putExtra("SONG_PATHS", songPaths);
				intent.putExtra("SONG_INDEX", row);
				startActivity(intent);
		}
		else {
			// Set before loading, so the next tap plays a song and back returns to the names.
			mInRoot = false;
			
			// consider the absent of metadata scenario
			String name = null;
			// The row equal to mCollections.size() is the Unknown row; name stays null, which
			// matches the songs lacking the field.
			if (row < mCollections.size())
				name = mCollections.get(row);
			
			loadSongListByName(name, false);
		}
	}
	

	/**
	 * Below root on the artist or album tab this returns to that tab's name list. At the root, or
	 * on the title tab, it closes the activity.
	 */
	private void backButtonClicked() {
		if (mCurrentType != 2 && !mInRoot) {
			mInRoot = true;
			loadCollections(mCurrentType);
		}
		else
			finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the hardware key follows the same rule as the on-screen back
        // button; other keys get the default handling.
        boolean result = true;
        switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK:
        		backButtonClicked();
        		break;
        	default:
        		result = super.onKeyDown(keyCode, event);
        		break;
        }
    	
    	return result;
    }
}
