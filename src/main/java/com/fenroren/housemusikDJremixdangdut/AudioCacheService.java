/*
 * Keeps a per-URI map of audio cache entries and drives three helper services: FileDownloader
 * fetches audio, while AudioCacheSaver and AudioCacheLoader write the map to a named file and read
 * it back. Clients either bind and call the CacheManager methods directly, or send start intents
 * whose action picks download, delete, save or load. Each helper reports back by broadcast; three
 * inner receivers, registered in onCreate, turn those reports into status changes on the map and
 * into this service's own AudioCache broadcasts. The fields savingFile, loadingFile, pendingFile
 * and loadedFile record which cache file is in flight, so stale replies can be ignored. onDestroy
 * unregisters the receivers, saves the map back to loadedFile and then drops the map.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Each receiver is created and registered in onCreate, and unregistered and set back to null
	 * in onDestroy; the null checks in onCreate keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Outside listener set through setListener; the forwarding listener installed on the map calls
	 * it after sending the STATUS_CHANGE broadcast, so it stays attached even when a loaded map
	 * replaces the current one.
	 */
	private CacheStatusListener listener;
	/**
	 * Name of the last cache file whose LOADED reply was accepted; onDestroy saves the map back to
	 * it, and while it is empty saveCache returns early, so nothing is saved.
	 */
	String loadedFile = "";
	/**
	 * A cache file to load once the running save ends; the saver receiver loads it on SAVED,
	 * CANCELLED or ERROR, and loadCache and the loader receiver clear it when that same file is
	 * loaded.
	 */
	String pendingFile = "";
	private boolean isLoading;
	private boolean isSaving;
	/**
	 * Name of the save or load now running; a request for the same name is dropped, and a reply
	 * carrying any other name is ignored by the matching receiver.
	 */
	private String savingFile;
	private String loadingFile;
	private final Handler handler = new Handler();
	
	
	/**
	 * Starts as a fresh map, is replaced by the map from a LOADED reply, and becomes null in
	 * onDestroy; this is why every delegate below checks for null.
	 */
	CacheManager cache = new AudioCacheMap(); 
	
	/**
	 * Like each CacheManager method below, this forwards to the current map and returns a neutral
	 * value (empty item, empty string, false or NONE) once onDestroy has nulled it.
	 */
	@Override
	public final CacheItem getItem(String fromUri)
	{
		if(cache != null)
		{
			return cache.getItem(fromUri);
		}
		
		return CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath()
	{
		if(cache != null)
		{
			return cache.getCacheDirPath();
		}
		
		return "";
	}
	
	
	@Override
	public final void setListener(CacheStatusListener listener)
	{
		// Stored on the service, not on the map, so it keeps working after a map swap; the map's
		// own listener stays the forwarding one set in onCreate or on load.
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if(cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}
	
	@Override
	public final void setItemStatus(String fromUri, int progress, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setItemStatus(fromUri, progress, status);
		}		
	}
	
	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public final void setPath(String fromUri, String filePath)
	{
		if(cache != null)
		{
			cache.setPath(fromUri, filePath);
		}
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if(cache != null)
		{
			cache.setDownloaded(fromUri, downloaded);
		}
	}
	
	/**
	 * Returns true when the file is already cached (an ALREADY_IN_CACHE broadcast is sent) or when
	 * a download was started. Returns false for a null or empty URI, a null cache, or when no
	 * network is available. forceDownload skips the cache check and always starts FileDownloader.
	 */
	public final boolean download(final String fromUri, boolean forceDownload, final boolean shouldAutoPlay)
	{
		if(cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		
		//if the file has already been downloaded
		if(!forceDownload && cache.isDownloaded(fromUri))
		{
			// A URI marked downloaded whose file has since vanished from disk does not return
			// here; it falls through and is downloaded again.
			String filePath = cache.getFilePath(fromUri);
			File file = new File(filePath);
			if(file.exists())
			{
				// The status is set before the broadcast, so a receiver that reacts to
				// ALREADY_IN_CACHE by asking getStatus already sees READY.
				this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
				
				String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.ALREADY_IN_CACHE";
				Intent broadcast = new Intent();
				broadcast.setAction(action);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.fenroren.housemusikDJremixdangdut.extra.TO_PATH", filePath);
				broadcast.putExtra("com.fenroren.housemusikDJremixdangdut.extra.AUTOPLAY", shouldAutoPlay);
				sendBroadcast(broadcast);
				
				return true;
			}
		}
		
		// Without a network the method returns false and leaves the status as it was, so a
		// cached-but-missing file stays in its old state.
		if(NetworkChecker.isNetworkAvailable())
		{
			// QUEUED marks the request before the downloader starts; its DOWNLOADING broadcast
			// later moves the item on through FileDownloaderReceiver.
			this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			
			File fStorageDirectory = new File(this.cache.getCacheDirPath());
			if (!fStorageDirectory.exists())
			{
				// The result of mkdirs is not checked; the downloader gets the path either way.
				fStorageDirectory.mkdirs();
			}
			
			// The generated path is stored first and then read back for TO_PATH, so the map and
			// the downloader agree on where the file goes.
			String filePath = this.cache.generateFilePath(fromUri);
			this.cache.setPath(fromUri, filePath);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI", fromUri);
			intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.TO_PATH", this.cache.getFilePath(fromUri));
			intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.ACCEPT_HEADER",
				"audio/*");
			intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.AUTOPLAY", shouldAutoPlay);
			intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.fenroren.housemusikDJremixdangdut.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// true means only that the downloader was started; completion arrives later as a
			// DOWNLOADED, CANCELLED or ERROR broadcast from the downloader.
			startService(intent);		
			
			return true;
		}
		
		return false;
	}
	
	
	
	@Override
	public final boolean contains(String fromUri)
	{
		if(cache != null)
		{
			return cache.contains(fromUri);
		}
		
		return false;
	}
	
	@Override
	public final boolean isDownloaded(String fromUri)
	{
		if(cache != null)
		{
			return cache.isDownloaded(fromUri);
		}
		
		return false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String fromUri)
	{
		if(cache != null)
		{
			return cache.getStatus(fromUri);
		}
		
		return CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri)
	{
		if(cache != null)
		{
			return cache.getFilePath(fromUri);
		}
		
		return "";
	}
	
	@Override
	public final String getFileName(String fromUri)
	{
		if(cache != null)
		{
			return cache.getFileName(fromUri);
		}
		
		return "";
	}
	
	@Override
	public final String generateFilePath(String fromUri)
	{
		if(cache != null)
		{		
			return cache.generateFilePath(fromUri);
		}
		
		return "";
	}
	
	/**
	 * The guards run in order (no map, empty URI, no network, not marked downloaded) and each
	 * returns false. When the file exists, deletion runs in a FileDeleteTask and true only means
	 * the task was started; its callback then updates the map and sends DELETED or an ERROR. When
	 * the file is already gone, the entry is reset at once and no broadcast is sent.
	 */
	public final boolean deleteFile(final String fromUri)
	{
		if(cache == null)
		{
			return false;
		}
		
		if(fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		
		if( ! NetworkChecker.isNetworkAvailable())
		{
			return false;
		}
		
		if( ! cache.isDownloaded(fromUri))
		{
			return false;
		}
		
		final String filePath = cache.getFilePath(fromUri);
		//nothing to delete, but the request still counts as handled
		if(filePath == null || filePath.length() <= 0)
		{
			return true;
		}
		
		File file = new File(filePath);
		if(file.exists())
		{
			FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public final void onComplete(boolean deleted)
				{
					if(deleted)
					{
						// The service may have been destroyed meanwhile, leaving no cache to update.
						if(cache != null)
						{
							cache.setDownloaded(fromUri, false);
							// Downloaded false with status READY lets a later download call pass
							// the isDownloaded check and fetch the file again.
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
						}
						
						broadcastDeleted(fromUri, filePath);
					}
					else
					{
						// Only this failure uses the two-argument broadcastError, so the ERROR
						// carries both the URI and a message naming the path.
						String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
						broadcastError(fromUri, message);
					}
				}
			});
			fileDeleteTask.execute(filePath);
		}
		else
		{
			// The file is already absent, so only the map is brought in line with the disk.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
		}
		
		return true;
	}
	
	/**
	 * Hands the whole map and a file name to AudioCacheSaver; the result comes back to
	 * AudioCacheSaverReceiver, which matches it against savingFile.
	 */
	final void saveCache(final String fileName)
	{
		if(fileName == null || fileName.length() <= 0)
		{
			return;
		}
		
		if(cache == null)
		{
			return;
		}
		
		// Only a second request for the same running name is dropped; a different name starts
		// another save and replaces savingFile, after which replies for the earlier name are
		// ignored.
		if(fileName.equals(savingFile))
		{
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		//put cache
		AudioCacheMap audioCacheMap = (AudioCacheMap)cache;
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.AUDIO_CACHE", audioCacheMap);
		//put fileName;
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME", fileName);
		
		// savingFile is set before startService so the saver's reply can be matched to this
		// request.
		isSaving = true;
		savingFile = fileName;
		startService(intent);
	}
	
	/**
	 * Only the file name goes to AudioCacheLoader; the loaded map comes back in its LOADED reply,
	 * and AudioCacheLoaderReceiver swaps it in.
	 */
	final void loadCache(final String fileName)
	{	
		if(fileName == null || fileName.length() <= 0)
		{
			return;
		}

		if(cache == null)
		{
			return;
		}
		
		if(fileName.equals(loadingFile))
		{
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		//put fileName
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME", fileName);
		
		isLoading = true;
		loadingFile = fileName;
		startService(intent);
		
		// Clearing pendingFile here stops the saver receiver from loading the same file a second
		// time when the current save ends.
		if(fileName.equals(pendingFile))
		{
			pendingFile = "";
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get this service object through the binder and call its methods directly
		// on it.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}
	
	/**
	 * Sets up the map's forwarding listener and the three receivers; the busy flags for save and
	 * load are reset only when their receiver is first registered.
	 */
	@Override
	public void onCreate()
	{
		//replace a missing or shared default cache with a fresh one
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		//setListener
		cache.setListener(new CacheStatusListener()
		{
			@Override
			public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
			{
				broadcastStatus(fromUri, status);
				
				if(listener != null)
				{
					listener.onStatusChanged(fromUri, status);
				}
			}
			
		});
		
		
		// The four FileDownloader actions feed FileDownloaderReceiver, which updates the map and
		// re-broadcasts under AudioCache actions.
		if(downloaderReceiver == null)
		{
			String action = "com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.DOWNLOADED";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.DOWNLOADING";
			intentFilter.addAction(action);
			action = "com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.CANCELLED";
			intentFilter.addAction(action);
			action = "com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.ERROR";
			intentFilter.addAction(action);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, intentFilter);
		}
		
		if(saverReceiver == null)
		{
			String action = "com.fenroren.housemusikDJremixdangdut.AudioCacheSaver.broadcast.SAVED";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.fenroren.housemusikDJremixdangdut.AudioCacheSaver.broadcast.CANCELLED";
			intentFilter.addAction(action);
			action = "com.fenroren.housemusikDJremixdangdut.AudioCacheSaver.broadcast.ERROR";
			intentFilter.addAction(action);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, intentFilter);
			isSaving = false;
			savingFile = "";
		}	
		
		if(loaderReceiver == null)
		{
			String action = "com.fenroren.housemusikDJremixdangdut.AudioCacheLoader.broadcast.LOADED";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.fenroren.housemusikDJremixdangdut.AudioCacheLoader.broadcast.CANCELLED";
			intentFilter.addAction(action);
			action = "com.fenroren.housemusikDJremixdangdut.AudioCacheLoader.broadcast.ERROR";
			intentFilter.addAction(action);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, intentFilter);
			isLoading = false;
			loadingFile = "";
		}
	}
	
	/**
	 * On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
	 * from other apps are not delivered to it; older versions use the overload without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, intentFilter);
		}
	}
	
	/**
	 * Dispatches on the intent's action, so the intent and its action must not be null; START and
	 * SET_ITEM only make sure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.fenroren.housemusikDJremixdangdut.AudioCache.action.START"))

		{	
			;
		}
		else if(action.equals("com.fenroren.housemusikDJremixdangdut.AudioCache.action.SAVE_CACHE"))
		{
			//SAVE_CACHE action
			String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
			if(fileName == null || fileName.length() <= 0)
			{
				// The same default file name is used for SAVE_CACHE and LOAD_CACHE, so a save
				// without a name can be read back by a load without a name.
				fileName = "com.fenroren.housemusikDJremixdangdut_cache.dat";
			}
			saveCache(fileName);
		}
		else if(action.equals("com.fenroren.housemusikDJremixdangdut.AudioCache.action.LOAD_CACHE"))
		{
			//LOAD_CACHE action
			String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
			if(fileName == null || fileName.length() <= 0)
			{
				fileName = "com.fenroren.housemusikDJremixdangdut_cache.dat";
			}
			loadCache(fileName);
		}
		else if(action.equals("com.fenroren.housemusikDJremixdangdut.AudioCache.action.SET_ITEM"))
		{
			//SET_ITEM action
			;
		}
		else if(action.equals("com.fenroren.housemusikDJremixdangdut.AudioCache.action.DOWNLOAD"))
		{
			//DOWNLOAD action
			String fromUri = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI");
			// The OVERWRITE extra becomes forceDownload, which skips the check for an already
			// cached file.
			boolean overwriteDownloaded = intent.getBooleanExtra("com.fenroren.housemusikDJremixdangdut.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.fenroren.housemusikDJremixdangdut.extra.AUTOPLAY", false);
			download(fromUri, overwriteDownloaded, autoPlay);
		}
		else if(action.equals("com.fenroren.housemusikDJremixdangdut.AudioCache.action.DELETE"))
		{
			//DELETE action
			String fromUri = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI");
			deleteFile(fromUri);
		}
    	
    	// With START_NOT_STICKY, Android does not restart the service with a null intent after
    	// killing it.
    	return Service.START_NOT_STICKY;
	}
	
	/**
	 * The order matters: unregistering the saver receiver clears savingFile, so the last saveCache
	 * is not dropped as a duplicate, and saveCache still needs the map, which is nulled only at
	 * the end. Because the receivers are gone, the reply to this last save is never received here.
	 */
	@Override
	public void onDestroy()
	{
		//process receiver
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;		
			isLoading = false;
			loadingFile = "";
		}
		
		//save cache
		saveCache(loadedFile);
		
		//let internal system listener die
		if(cache != null)
		{
			cache.setListener(null);
		}
		
		cache = null;
	}
	

	/**
	 * Applies downloader results only to URIs the map already contains; reports for unknown URIs
	 * are dropped without any broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	//on file DOWNLOADING
        	if("com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.DOWNLOADING".equals(action))
        	{
 		
        		String fromUri = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0)
        		{
        			return;
        		}
        		
        		if( ! cache.contains(fromUri))
        		{
        			return;
        		}
        		
        		String filePath = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.TO_PATH");

        		// The status moves from QUEUED to DOWNLOADING, and the same URI and path are
        		// passed on as an AudioCache DOWNLOADING broadcast.
        		cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
        		
        		broadcastDownloading(fromUri, filePath);
        	}
        	
        	//on file DOWNLOADED
        	if("com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.DOWNLOADED".equals(action))
        	{
        		String fromUri = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0)
        		{
        			return;
        		}
        		
        		if( ! cache.contains(fromUri))
        		{
        			return;
        		}
        		
        		String filePath = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.TO_PATH");

        		// The downloaded flag is set before the status change, so code reacting to
        		// DOWNLOADED already finds isDownloaded true.
        		cache.setDownloaded(fromUri, true);
 
        		cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
        		
        		// AUTOPLAY is the value download put on the downloader intent, carried through to
        		// the DOWNLOADED broadcast.
        		boolean shouldAutoPlay = intent.getBooleanExtra("com.fenroren.housemusikDJremixdangdut.extra.AUTOPLAY", false);
        		
        		broadcastDownloaded(fromUri, filePath, shouldAutoPlay);
        	}
        	//on download CANCELLED
        	else if("com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.CANCELLED".equals(action))
        	{  
        		String fromUri = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0)
        		{
        			return;
        		}
        		
        		if( ! cache.contains(fromUri))
        		{
        			return;
        		}
        		
        		// Only the item's status changes; no AudioCache CANCELLED broadcast is sent for
        		// downloads, since that broadcast carries save and load file names.
        		cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
        	}
        	else if("com.fenroren.housemusikDJremixdangdut.FileDownloader.broadcast.ERROR".equals(action))
        	{        		
        		String fromUri = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0)
        		{
        			return;
        		}
        		
        		if( ! cache.contains(fromUri))
        		{
        			return;
        		} 
        		
        		cache.setStatus(fromUri, CacheItem.CacheState.ERROR);  		
        		        		
        		String errorMessage = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.ERROR_MESSAGE");
        		// With no message, the generic ERROR goes out with an empty FILE extra, so
        		// listeners cannot tell which URI failed.
        		if(errorMessage == null || errorMessage.length() <= 0)
        		{
        			broadcastError();
        		}
        		else
					{
        			//the error message travels in the FILE extra here
        			Intent returnIntent = new Intent();
        			returnIntent.setAction("com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.ERROR");
        			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILE", errorMessage);
        			sendBroadcast(returnIntent);
					}        		
        	}      	
        }
    }
	
	/**
	 * Re-sends the downloader's progress start under this service's action, with FROM_URI and
	 * TO_PATH.
	 */
	private void broadcastDownloading(String fromUri, String filePath)
	{
		String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.DOWNLOADING";
		Intent returnIntent = new Intent();
		returnIntent.setAction(action);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI", fromUri);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.TO_PATH", filePath);

		sendBroadcast(returnIntent);		
	}
	
	/**
	 * Announces a finished download; listeners can use AUTOPLAY to decide whether to start
	 * playback of TO_PATH.
	 */
	private void broadcastDownloaded(String fromUri, String filePath, boolean shouldAutoPlay)
	{
		String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.DOWNLOADED";
		Intent returnIntent = new Intent();
		returnIntent.setAction(action);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI", fromUri);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.TO_PATH", filePath);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.AUTOPLAY", shouldAutoPlay);
		sendBroadcast(returnIntent);		
	}
	
	/**
	 * Used for both save and load cancellations, so FILENAME names the cache file, not an audio
	 * URI.
	 */
	final void broadcastCancelled(String fileName)
	{
		String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.CANCELLED";
		Intent returnIntent = new Intent();
		returnIntent.setAction(action);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME", fileName);
		sendBroadcast(returnIntent);		
	}
	
	/**
	 * The status travels as its enum name, so a receiver can rebuild it with CacheState.valueOf;
	 * the URI travels in the FILE extra.
	 */
	final void broadcastStatus(String fromUri, CacheItem.CacheState status)
	{
		String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.STATUS_CHANGE";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.STATUS", status.name());
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILE", fromUri);
		sendBroadcast(intent);		
	}
	
	/**
	 * Generic error for save, load and message-less download failures; the empty FILE extra
	 * identifies no item.
	 */
	final void broadcastError()
	{
		String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILE", "");
		sendBroadcast(intent);		
	}
	
	/**
	 * Sends both the URI and a readable message; only a failed delete in deleteFile calls it.
	 */
	private void broadcastError(String fromUri, String errorMsg)
	{
		String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.ERROR_MESSAGE", errorMsg);
		intent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILE", fromUri);
		sendBroadcast(intent);		
	}
	
	/**
	 * Sent only from the FileDeleteTask callback after a successful delete, carrying the URI and
	 * the removed path.
	 */
	private void broadcastDeleted(String fromUri, String filePath)
	{
		String action = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.DELETED";
		Intent returnIntent = new Intent();
		returnIntent.setAction(action);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FROM_URI", fromUri);
		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.TO_PATH", filePath);
		sendBroadcast(returnIntent);		
	}
	
	/**
	 * Each outcome is accepted only for the name in savingFile; it is forwarded under an
	 * AudioCache action, the saving state is cleared, and then any pendingFile is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	//on SAVED
        	if("com.fenroren.housemusikDJremixdangdut.AudioCacheSaver.broadcast.SAVED".equals(action))
        	{
 		
        		String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
        		if(fileName == null)
        		{
        			return;
        		}
        		
        		if(!fileName.equals(savingFile))
        		{
        			return;
        		}
        		
        		// The save result is forwarded as SAVED with the same file name, so the client
        		// that asked for it can match it.
        		String returnAction = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.SAVED";
        		Intent returnIntent = new Intent();
        		returnIntent.setAction(returnAction);
        		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME", fileName);
        		sendBroadcast(returnIntent);  	
        		
        		// The saving state is cleared before loadCache, so a load of pendingFile starts
        		// with no save marked as running.
        		isSaving = false;
        		savingFile = "";
        		//load pending file if needed
        		if(pendingFile != null && pendingFile.length() > 0)
        		{
        			loadCache(pendingFile);
        			pendingFile = "";
        		}
        	}
        	//on CANCELLED
        	else if("com.fenroren.housemusikDJremixdangdut.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        	{  
        		String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
        		if(fileName == null)
        		{
        			return;
        		}
        		
        		if( ! fileName.equals(savingFile))
        		{
        			return;
        		}
        		
        		broadcastCancelled(fileName);
        		
        		isSaving = false;
        		savingFile = "";
        		//load pending file if needed
        		if(pendingFile != null && pendingFile.length() > 0)
        		{
        			loadCache(pendingFile);
        			pendingFile = "";
        		}
        	}
        	//on ERROR
        	else if("com.fenroren.housemusikDJremixdangdut.AudioCacheSaver.broadcast.ERROR".equals(action))
        	{        		
        		String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
        		if(fileName == null)
        		{
        			return;
        		}
        		
        		if( ! fileName.equals(savingFile))
        		{
        			return;
        		} 
        		
        		broadcastError();
        		
        		isSaving = false;
        		savingFile = "";
        		//load pending file if needed
        		if(pendingFile != null && pendingFile.length() > 0)
        		{
        			loadCache(pendingFile);
        			pendingFile = "";
        		}
        	}      	
        }
    }
	
	/**
	 * On LOADED, the whole map is replaced by the one from the reply; CANCELLED and ERROR leave
	 * the current map and loadedFile untouched.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	//on LOADED
        	if("com.fenroren.housemusikDJremixdangdut.AudioCacheLoader.broadcast.LOADED".equals(action))
        	{
        		String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
        		if(fileName == null)
        		{
        			return;
        		}
        		
        		if( ! fileName.equals(loadingFile))
        		{
        			return;
        		}
        		
        		// Recording the name here makes onDestroy save the map back to the file it came
        		// from.
        		loadedFile = fileName;
        		
        		final AudioCacheMap audioCacheMap = intent.getParcelableExtra("com.fenroren.housemusikDJremixdangdut.extra.AUDIO_CACHE");
        		// The previous map and its forwarding listener are simply dropped; entries not in
        		// the loaded file are lost.
        		cache = audioCacheMap;
        		        		
        		if(fileName.equals(pendingFile))
        		{
        			pendingFile = "";
        		}
        		        		
        		//setListener
        		cache.setListener(new CacheStatusListener()
				{
					@Override
					public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
					{
						broadcastStatus(fromUri, status);
						
						if(listener != null)
						{
							listener.onStatusChanged(fromUri, status);
						}
					}
					
				});
        		
        		String returnAction = "com.fenroren.housemusikDJremixdangdut.AudioCache.broadcast.LOADED";
        		Intent returnIntent = new Intent();
        		returnIntent.setAction(returnAction);
        		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		returnIntent.putExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME", fileName);
        		sendBroadcast(returnIntent);  
        		
        		// The loading state is cleared only after LOADED is broadcast, so a new load of
        		// this name is still dropped until then.
        		isLoading = false;
        		loadingFile = "";       		
        	}
        	//on LOAD CANCELLED
        	else if("com.fenroren.housemusikDJremixdangdut.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        	{  
        		String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
        		if(fileName == null)
        		{
        			return;
        		}
        		
        		if( ! fileName.equals(loadingFile))
        		{
        			return;
        		}
        		
        		// The cancellation is forwarded with the file name, and the loading state is
        		// cleared so the same file can be requested again.
        		broadcastCancelled(fileName);
        		
        		isLoading = false;
        		loadingFile = "";
        	}
        	//on LOAD ERROR
        	else if("com.fenroren.housemusikDJremixdangdut.AudioCacheLoader.broadcast.ERROR".equals(action))
        	{        		
        		String fileName = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.FILENAME");
        		if(fileName == null)
        		{
        			return;
        		}
        		
        		if( ! fileName.equals(loadingFile))
        		{
        			return;
        		}
        		
        		// A failed load sends the generic error with an empty FILE extra, and the map
        		// stays the one held before the request.
        		broadcastError();
        		
        		isLoading = false;
        		loadingFile = "";     		
        	}      	
        }
    }
	
}
