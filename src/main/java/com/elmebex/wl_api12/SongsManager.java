/*
 * Scans every directory below /mnt for files ending in .mp3, .wav or .wma and reads their artist,
 * album and title tags. reloadPlayList, called by the constructor, clears the state and runs
 * traverseDir. traverseDir fills mSongs with one map per readable file and builds three lists of
 * distinct names, sorted without regard to case, noting when any file lacks a field.
 * getSongCollectionByType and collectionHasNull read that state, and getSongByCollection filters
 * mSongs by a field value and returns the matches ordered by title. The scan runs on the calling
 * thread.
 */
package com.elmebex.wl_api12;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SongsManager {

	// Root path scanned for music
    private final String sRootPath = "/mnt";
    
    // Allowed file extensions
    private final String[] sAllowFileFormat = {".mp3", ".wav", ".wma"};
    
    // list of files
    private ArrayList<File> mFileList;
    
    /**
     * Distinct tag values, kept in first-seen order until reloadPlayList sorts them; duplicates
     * are found by exact, case-sensitive equality.
     */
    private ArrayList<String> mArtistNames, mAlbumNames, mTitles;
    
    /**
     * Set when at least one scanned file lacked that tag, so the UI can add an Unknown entry.
     */
    private boolean mArtistNameHasNull, mAlbumNameHasNull, mTitleHasNull;
    
    /**
     * One map per file with the keys artist, album, title, path and filename; the tag values may
     * be null.
     */
    private ArrayList<HashMap<String, String>> mSongs;
    
    /**
     * Indexed by the type number 0, 1 or 2, so sKeys[type] names the field a collection type
     * filters on.
     */
    private final String[] sKeys = new String [] {
    		"artist", "album", "title"
    };
    
    // Constructor
    public SongsManager(){
    	
    	mFileList = new ArrayList<File>();
    	
    	reloadPlayList();
    }
    
    /**
     * All lists and flags are replaced before scanning, so a rescan keeps no earlier results;
     * sorting runs once, after the whole tree is read.
     */
    public void reloadPlayList() {
    	
    	// reinit contents
    	mArtistNames = new ArrayList<String>();
    	mAlbumNames = new ArrayList<String>();
    	mTitles = new ArrayList<String>();
    	
    	mArtistNameHasNull = false;
    	mAlbumNameHasNull = false;
    	mTitleHasNull = false;
    	
    	mSongs = new ArrayList<HashMap<String, String>>();
    	
    	traverseDir(new File(sRootPath), mFileList);
    	
    	// sort all lists here
    	Collections.sort(mArtistNames, String.CASE_INSENSITIVE_ORDER);
    	Collections.sort(mAlbumNames, String.CASE_INSENSITIVE_ORDER);
    	Collections.sort(mTitles, String.CASE_INSENSITIVE_ORDER);
    }
    
    /**
     * Lower-cases the name before the suffix test, so .MP3 matches .mp3.
     */
    class FileExtensionFilter implements FilenameFilter {
    	
        @Override
        public boolean accept(File dir, String name) {
        	
        	boolean match = false;
        	
        	name = name.toLowerCase();
            
        	for (int i = 0; i < sAllowFileFormat.length; i++) {
            	if (name.endsWith(sAllowFileFormat[i])) {
	                match = true;
	                break;
            	}
        	}
        	return match;
        }
    }
    
    // get the collection list (artist / album / title) of the given type
    public ArrayList<String> getSongCollectionByType(int type) {
    	
    	// Returns the field itself rather than a copy, or null for a type other than 0, 1 or 2.
    	ArrayList<String> list = null;
    	
    	switch (type) {
    	
			case 0:
				// artist name
				list = mArtistNames;
				break;
			case 1:
				// album name
				list = mAlbumNames;
				break;
			case 2:
				// title name
				list = mTitles;
				break;			
    	}
    	
    	return list;
    }
    
    // loadAll: whether to load all songs instead of only those
    // whose artist / album / title matches name
    public ArrayList<HashMap<String, String>> getSongByCollection(int type, String name, boolean loadAll) {
    	
    	// for later sort on song title
    	ArrayList<String> sortTitlesList = new ArrayList<String>();
    	// Maps each sort key back to its song, so the sorted keys can be turned into sorted songs.
    	HashMap<String, HashMap<String, String>> tmpSongList = new HashMap<String, HashMap<String, String>>();
    	
    	ArrayList<HashMap<String, String>> songList = new ArrayList<HashMap<String, String>>();
    	
    	if (mSongs != null) {
			for(int i = 0; i < mSongs.size(); i++) {
				
				HashMap<String, String> thisItem = mSongs.get(i);
				
				// The field value for the chosen type; a type outside 0..2 throws an
				// ArrayIndexOutOfBoundsException here.
				String n = thisItem.get(sKeys[type]);
				
				String title = thisItem.get("title");
				String path = thisItem.get("path");
				String filename = thisItem.get("filename");
				
				// With loadAll every song matches. Otherwise two nulls match, and two non-null
				// values match when equal ignoring case, so name abba matches artist ABBA.
				boolean matchName = loadAll;
				
				if (!matchName) {
					if (name == null && n == null ||
						name != null && n != null &&
						name.equalsIgnoreCase(n))
						matchName = true;
				}
				
				if (matchName) {
					// key is title (or filename) plus path, so sorting orders by title
					if (title == null) {
						sortTitlesList.add(filename + path);
						tmpSongList.put(filename + path, thisItem);
					}
					else {
						sortTitlesList.add(title + path);
						tmpSongList.put(title + path, thisItem);
					}
				}
			}
			
			// sort here
			Collections.sort(sortTitlesList, String.CASE_INSENSITIVE_ORDER);
			
			for (int i = 0; i < sortTitlesList.size(); i++) {
				HashMap<String, String> thisItem = tmpSongList.get(sortTitlesList.get(i));
				songList.add(thisItem);
			}
			
			return songList;
    	}
    	else
    		return null;
    }
    
    /**
     * Function to read all mp3, wav, or wma files below a directory and store the details 
     * in the collection lists
     * */
    private void traverseDir(File directory, List<File> fileList) {
    	
    	// listFiles returns null for a path that is not a directory or cannot be read, which
    	// quietly ends that branch.
    	File[] items = directory.listFiles();
    	if (items != null) {
    		
            for (int i = 0; i < items.length; i++) {
            		
            		if(items[i].isDirectory()) {
                    	
                    	// Directories are followed depth-first, in the order listFiles returns.
                    	traverseDir(items[i], fileList);
                    }
                    else {
                    	
                    	// check if the file is an mp3, wav, or wma file
                    	if (isMusic(items[i].getAbsolutePath())) {
                    		
                    		// A file whose data source cannot be set is logged and skipped, so it
                    		// adds nothing to mSongs or the flags.
                    		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    		
                    		try {
                    			retriever.setDataSource(items[i].getAbsolutePath());
                    		}
                    		catch (Exception e) {
                    			Log.e("traversal", "Failed at: " + items[i].getAbsolutePath() + " | " + e.toString());
                    			continue;
                    		}
                    		
                    		HashMap<String, String> dict = new HashMap<String, String>();
                    		
                    		String artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    		String albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    		// Tags are read before release; a failure to release is only logged,
                    		// and the song is still added.
                    		try {
                    			retriever.release();
                    		}
                    		catch (Exception e) {
                    			Log.e("traversal", e.toString());
                    		}
                    		
                    		dict.put("artist", artistName);
                    		dict.put("album", albumName);
                    		dict.put("title", title);
                    		dict.put("path", items[i].getAbsolutePath());
                    		dict.put("filename", items[i].getName());
                    		
                    		
                    		// Each distinct non-null tag is stored once; a null tag only raises
                    		// the matching HasNull flag.
                    		if (artistName != null) {
                    			if (mArtistNames.indexOf(artistName) < 0) {
	                        		mArtistNames.add(artistName);
	                        	}
                    		}
                    		else
                    			mArtistNameHasNull = true;
                    			
                    		if (albumName != null) {
                    			if (mAlbumNames.indexOf(albumName) < 0) {
	                        		mAlbumNames.add(albumName);
	                        	}
                    		}
                    		else
                    			mAlbumNameHasNull = true;
                    		
                    		if (title != null) {
                    			if (mTitles.indexOf(title) < 0) {
	                        		mTitles.add(title);
	                        	}
                    		}
                    		else
                    			mTitleHasNull = true;
                    		
                    		mSongs.add(dict);
                    	}
                    }
            }
        }
    }
    
    public boolean collectionHasNull(int type) {
    	
    	// Stays false for a type outside 0..2.
    	boolean result = false;
    	
    	switch(type) {
    	
    		case 0:
    			result = mArtistNameHasNull;
    			break;
    		case 1:
    			result = mAlbumNameHasNull;
    			break;
    		case 2:
    			result = mTitleHasNull;
    			break;
    	}
    	
    	return result;
    }
    
    private boolean isMusic(String path) {
    	
    	boolean match = false;
    	// Same lower-cased suffix test as FileExtensionFilter, applied to the full path.
    	String name = path.toLowerCase();
    	
    	for (int i = 0; i < sAllowFileFormat.length; i++) {
    		if (name.endsWith(sAllowFileFormat[i])) {
    			match = true;
    			break;
    		}
    	}
    	
    	return match;
    }
}
