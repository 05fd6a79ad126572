package tv.iptv.stb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ott.iptv_ca2.stb.R;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.config.ApplicationConfiguration.Settings;
import tv.iptv.model.EpgResponse;
import tv.iptv.model.Program;
import tv.iptv.callback.ResultCallback;
import tv.iptv.task.EpgTask;
import tv.iptv.proxy.DeviceUtils;

/**
 * Caches program lists per channel, one entry per requested window. The map and its lists are only
 * changed while holding the entriesByChannel lock. settings is read when the cache is
 * constructed, so ApplicationConfiguration must be initialised first.
 */
public class ProgramCache {

	/* An hour (seconds): a cached program window spans 24 of them, a day; unrequested entries
	 * older than this are evicted */
	final int hourSeconds = 3600;
	
	/* Interval (seconds) in which an entry counts as recently requested */
	final int recentWindowSeconds = 600;

	/* Interval (seconds) after which a recently requested entry is fetched again */
	final int refreshIntervalSeconds = 1800;

	/* Reference to iptvTVSTB onEpgReady (ONLY) used interface */
	private iptvTVSTB activity;
	
	/* Playing channel and its timeshift position */
	private Settings settings = ApplicationConfiguration.getInstance().getSettings();
	
    /* The channel the last program has been requested for */
	private int playingChannelId = -1;
	
	/* The end time of the last program requested */
	private long playingEndTime = 0;

	/* The start time of the last program requested */
	private long playingStartTime = 0;

	/* Cached program entries per channel */
	private HashMap<Integer, ArrayList<CacheEntry>> entriesByChannel = new HashMap<Integer, ArrayList<CacheEntry>>();
	
	/**
     * Load program if not loaded yet, will need a getPrograms(..) to retrieve the data
     * and onEpgReady to receive the updates
     */
    public void loadPrograms(int channelId, long startTime) {
    	// Entries are keyed by the day start of the given time. getPrograms rounds the same way,
    	// so a later lookup for that day lands in the entry with the same day start.
    	loadEntry(channelId, DeviceUtils.getDayStartSeconds(startTime), false);
    }

    /**
     * Get program from cache
     * Could be null 
     */	
    public ArrayList<Program> getPrograms(int channelId, long startTime) {
        // Returns null when no entry covers the day start. An entry that is still loading yields
        // its initial empty list.
        return findPrograms(channelId, DeviceUtils.getDayStartSeconds(startTime));
    }

    
    
    
    /**
     * One cached window, covering startTime up to but not including endTime. request is non-null
     * exactly while a fetch is outstanding. loaded stays true across a forced refetch, so the old
     * programs are served until the response arrives.
     */
    public class CacheEntry {
        public long startTime;
        public long endTime;
        public ArrayList<Program> programs = new ArrayList<Program>();
        public boolean loaded;
        public long requestedAt;
        public long fetchedAt;
        public EpgTask request;

        public boolean isLoading() {
            return request != null;
        }
    }

    public ProgramCache(iptvTVSTB activity) {
    	this.activity = activity;
    }
	    
    private class ResponseHandler implements ResultCallback {
        iptvTVSTB activity;
        ProgramCache cache;
        CacheEntry entry;
        int channelId;

        public ResponseHandler(iptvTVSTB activity, ProgramCache cache, CacheEntry entry, int channelId) {
            this.activity = activity;
            this.cache = cache;
            this.entry = entry;
            this.channelId = channelId;
        }

        @Override
        public void onResult(Object result, String errorText) {
            // Cleared first, so the entry stops counting as loading even when the response is an
            // error. evictStale then drops it as not loaded.
            entry.request = null;

            if (activity.handleApiError(result))
            	return;

            EpgResponse response = (EpgResponse)result;
            if(response != null) {
            	if(response.getError() == null) {                           
            		boolean refresh = false;
                    // Programs and flags are written under the cache lock, so findPrograms and
                    // evictStale never see a half-updated entry.
                    synchronized (cache.entriesByChannel) {
                    	entry.programs = response.getPrograms();
                        entry.loaded = true;                  
                        entry.fetchedAt = DeviceUtils.getServerTimeSeconds();                            
                      refresh = true;
                    }
                    
                    // refreshEntry runs after the lock is released, so onEpgReady is called
                    // without holding entriesByChannel.
                    if(refresh)
	            		cache.refreshEntry(channelId, entry);
            	} else {
            		activity.showApiError(response.getError());
            	}
            } else {
                activity.showToast(activity.getString(R.string.server_response_corr), true);
            }
        }
    }

    
    private void loadEntry(int channelId, long startTime, boolean force) {
    	
        // Channel id 0 is never requested.
        if (channelId == 0)
        	return;
        // Masked to the low 24 bits, the same key findPrograms uses. The masked id is also what
        // the handler and onEpgReady receive.
        channelId = channelId & 0x00ffffff;
        
        synchronized (entriesByChannel) {
        	
            CacheEntry entry = null;
            
            ArrayList<CacheEntry> entries = entriesByChannel.get(channelId);         
            if (entries != null) {
                /* Check to find presence of this entry in the channel's entries */  
                for (CacheEntry e : entries) {
                    if (startTime >= e.startTime && startTime < e.endTime) {
                        entry = e;
                        break;
                    }
                }
            } else {
                entries = new ArrayList<CacheEntry>();
                entriesByChannel.put(channelId, entries);
            }
            
            // With force, a matching entry is neither served nor replaced but reused in place.
            // This lets evictStale call here while iterating the same list. The lock is reentrant,
            // so that nested call does not block.
            if (entry != null && !force) {
            	/* Is loaded, shows epg data */
                if (entry.loaded) {
                    entry.requestedAt = DeviceUtils.getServerTimeSeconds();             
                    activity.onEpgReady(channelId, entry.programs, entry.startTime, entry.startTime);
                    
                    return;
                }
                
                /* Is loading, waits to finish load */
                if (entry.isLoading())
                    return;
                
                /* Checks if is not loading and not loaded */
                entries.remove(entry);
                entry = null;
            }

            /* This cache object is new and must be loaded  */
            if (entry == null) {
                entry = new CacheEntry();
                entries.add(entry);
                entry.loaded = false;
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cid", Integer.toString(channelId));
			                  
            /* The request time is shifted by the channel's timeshift */
            long serverStartTime = (startTime 
            		- activity.getTimeShiftSeconds(channelId));
            
            // Example: day start 86400 with a 3600 s timeshift sends dtime 82800.
            params.put("dtime", Long.toString(serverStartTime));
            params.put("ifp", "1");
                    
            entry.startTime = startTime;
            // The window spans 24 times hourSeconds, the whole day; starting at 86400, it
            // ends at 172800, exclusive.
            entry.endTime = startTime + hourSeconds * 24;
            // Set on every request, so a forced refetch does not look unrequested to evictStale.
            entry.requestedAt = DeviceUtils.getServerTimeSeconds();
            entry.request = new EpgTask(activity, 
            		new ResponseHandler(activity, this, entry, channelId), params, false); 
            entry.request.startTask();
        }
    }

    private void refreshEntry(int channelId, CacheEntry entry) {
        if (entry.loaded) {
        	entry.requestedAt = DeviceUtils.getServerTimeSeconds();
            activity.onEpgReady(channelId, entry.programs, entry.startTime, entry.startTime);
        }
    }

    private ArrayList<Program> findPrograms(int channelId, long startTime) {
        /* Only the low 24 bits identify the channel */
        channelId = channelId & 0x00ffffff;

        synchronized (entriesByChannel) {
        	ArrayList<CacheEntry> channelEntries = entriesByChannel.get(channelId);
            if (channelEntries != null) {
            	for (CacheEntry e : channelEntries)
            		if (startTime >= e.startTime && startTime < e.endTime) {
            			return e.programs;
            		}
            }

            return null;
        }
    }

    /**
     * Drops entries that are not loaded or have not been requested for hourSeconds.
     * Refetches loaded, recently requested entries whose data is older than refreshIntervalSeconds.
     * Removes channels left with no entries.
     */
    public void evictStale() {
           
        synchronized (entriesByChannel) {        	        	
          long now = DeviceUtils.getServerTimeSeconds();

            for (Iterator<Map.Entry<Integer, ArrayList<CacheEntry>>> channelIterator = entriesByChannel.entrySet().iterator(); channelIterator.hasNext();) {
            	Map.Entry<Integer, ArrayList<CacheEntry>> e = channelIterator.next();           	
                ArrayList<CacheEntry> channelEntries = e.getValue();
                
                if(channelEntries == null) {
                	channelIterator.remove();
                	continue;
                }
                
                for (Iterator<CacheEntry> entryIterator = channelEntries.iterator(); entryIterator.hasNext();) {                	
                    CacheEntry entry = entryIterator.next();                                      
                    
                	// A loading entry is never evicted or refetched here, so its response always
                	// finds the entry still in the list.
                	if(entry.isLoading())
                		continue;
                
                    boolean evict = false;

                    if(!entry.loaded) //not loaded case would evict it
                    	evict = true;

                    // Example with now = 10000: an entry requested at 6400 or earlier is evicted.
                    // One requested at 9500 and fetched at 7000 is refetched.
                    if (now - entry.requestedAt >= hourSeconds)
                        evict = true; //non requested case would evict it
                    
                    else
                    	/* Reloads a loaded, recently requested entry whose data is old */
                        if (entry.loaded && now - entry.requestedAt <= recentWindowSeconds && now - entry.fetchedAt > refreshIntervalSeconds) {
                            loadEntry(e.getKey(), entry.startTime, true);
                        }
                    
                    /* The timshift playing channel for device */
                    if(e.getKey().intValue() == playingChannelId)
                    	/* Is playing this cache entry, avoids eviction */
                		if(playingStartTime >= entry.startTime && playingEndTime <= entry.endTime)
 		                   evict = false;
                    /* The timeshift playing channel for server */
                    if(e.getKey().intValue() == settings.playingChannel)
                    	/* Entries within 3 hours (10800 s) of the timeshift position are kept */
                		if(((settings.getTimeshiftPosition() + 10800L) >= entry.startTime) 
                				&& ((settings.getTimeshiftPosition() - 10800L) <= entry.endTime))
                            evict = false;
                    
                    // The playing-channel checks run last, so they override eviction even for
                    // entries that are not loaded. For a server position of 50000, entries
                    // starting by 60800 and ending at or after 39200 are kept.
                    if (evict) { 
                        entryIterator.remove();
                    }
                }

                // An emptied channel is removed, so entriesByChannel never keeps an empty list.
                if (channelEntries.size() == 0) {
                	channelIterator.remove();
                }
            }                                            
            
        }
    }
}
