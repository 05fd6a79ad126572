/*
 * Wraps a player built by i_2.b_2 and turns the callbacks it receives into the smaller listener
 * interfaces declared here. State changes and player exceptions go to every registered
 * PlayerEventListener. Decoder, format and dropped-frame events go to the single
 * RendererEventListener, and load, crypto, buffer and counter events go to the single
 * ErrorListener. Cues and metadata are passed on only while renderer 2 or 3 has a selection other
 * than -1. prepareState holds 1 after construction, reset or an error, 3 after prepareRenderers
 * and 2 after release, and getPlaybackState maps the player's state through it. The expected order
 * is construct, add listeners, prepareRenderers, set surface and play, then release.
 */
package tv.iptv.stb;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.a.g_2;
import com.google.android.a.h_2;
import com.google.android.a.i_2;
import com.google.android.a.p;
import com.google.android.a.r;
import com.google.android.a.s;
import com.google.android.a.z;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayerWrapper implements com.google.android.a.b.d_2,
	    	com.google.android.a.e.j.a_2, com.google.android.a.f.d_2.a_2<Map<String, Object>>,
	        com.google.android.a.g.f, com.google.android.a.h.d_2.a_2, i_2.c_2, com.google.android.a.n.a_2,
	        r.a_2 {

	/**
	 * release calls onRelease before clearing its own state and onReleased(this) last, after
	 * listeners have been told of the change; reset calls only onRelease.
	 */
	public interface ReleaseListener {
        void onRelease();
        void onReleased(ExoPlayerWrapper self);
    }
	
	public interface TextListener {
        void onCues(List<com.google.android.a.g.a_2> cues);
    }
	
	public interface MetadataListener {
        void onMetadata(Map<String, Object> metadata);
    }
	
	/**
	 * The only interface that can have several listeners; they are notified in the order
	 * addListener added them.
	 */
	public interface PlayerEventListener {
        void onStateChanged(boolean playWhenReady, int state);
        void onPlayerException(Exception error);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }
	
	/**
	 * Despite its name, it also receives buffer updates and decoder counters; every call is
	 * skipped while no listener is set.
	 */
	public interface ErrorListener {
        void onLoadError(int sourceId, IOException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onBufferUpdate(int index, long bufferedDuration, long playbackPosition);
        void onVideoDecoderCounters(com.google.android.a.a.c_2.d_2 videoCounters);
        void onAudioDecoderCounters(com.google.android.a.a.c_2.f audioCounters);
        
        void onPlayerError(p.a_2 e);
        
        void onError(Exception e);
    }
	
	public interface RendererEventListener {
        void onVideoBytesLoaded(int sourceId, long bytesLoaded, long mediaEndTimeMs);
        void onVideoInputFormatChanged(int track, long bitrate, int id, int width, com.google.android.a.b.f format,
            long mediaStartTimeMs, long mediaEndTimeMs);
        void onVideoDecoderInitialized(int rendererIndex, long elapsedRealtimeMs, int width,
            int height, com.google.android.a.b.f format, long mediaStartTimeMs, long mediaEndTimeMs,
            long initializationDurationMs, long initializedTimestampMs);
        void onDroppedFrames(int count, long elapsedMs);
        void onAudioInputFormatChanged(com.google.android.a.b.f format,
            int trackSelectionReason, long trackSelectionData);
        void onAudioDecoderInitialized(String decoderName,
            long initializedTimestampMs, long initializationDurationMs);
        void onAudioPositionUpdate(com.google.android.a.b.f format, int rendererState, long rendererTime);
    }

	 
    private boolean backgrounded;
    /**
     * Renderer 0 selection saved by setBackgrounded(true) and handed back by
     * setBackgrounded(false).
     */
    private int savedRendererState;
    private final ReleaseListener host;
    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot and a listener can be added while
     * another is being notified.
     */
    private final CopyOnWriteArrayList<PlayerEventListener> listeners;
    /**
     * lastPlaying and lastState hold the values last sent to listeners, starting at false and 1,
     * so the first change away from those triggers a notification.
     */
    private boolean lastPlaying;
    private int lastState;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the wrapper must be built
     * on a thread that has one.
     */
    private final Handler handler;

    private final i_2 player;
    private com.google.android.a.c_2 mediaCrypto;
    private final com.google.android.a.i.n playerStats;
    private z videoRenderer;
    private TextListener textListener;
    private MetadataListener metadataListener;
    private ErrorListener errorListener;
    private RendererEventListener videoListener;
    private Surface surface;
    private com.google.android.a.h.d_2 trackSelector;
    /**
     * Set only from a trackType 0 format change while a RendererEventListener is set, and cleared
     * by release.
     */
    private com.google.android.a.b.f lastFormat;
    private int prepareState;
    private Map<String, String> headers;

    /**
     * Registers this object with the player through player.a(this), then makes the same call
     * setSelectedTrack(2, -1) would, so renderer 2 starts at -1. The empty-cue callback is skipped
     * because no text listener can be set yet.
     */
    public ExoPlayerWrapper(ReleaseListener host, Map<String, String> headers,
         int bufferForPlaybackAfterRebufferMs, int minLoadRetryCount) {
        this.host = host;
        this.headers = headers;
        
        player = i_2.b_2.a(4, bufferForPlaybackAfterRebufferMs, minLoadRetryCount);
        player.a(this);
        playerStats = new com.google.android.a.i.n(player);
        handler = new Handler();

        listeners = new CopyOnWriteArrayList<PlayerEventListener>();
        lastState = 1;

        prepareState = 1;
        player.b(2, -1);     
    }

    /**
     * Does nothing until prepareRenderers sets videoRenderer, so a surface given earlier stays
     * only in the field until prepareRenderers pushes it. When clearing, surface is already null.
     */
    private void updateVideoSurface(boolean surfaceDestroyed) {
        if (videoRenderer != null) {
            if (surfaceDestroyed)
                player.b(videoRenderer, 1, surface);
            else
                player.a(videoRenderer, 1, surface);
        }
    }

    /**
     * Reads the player's state fresh on each call. Example: last values false and 1, player
     * reporting true and state 1, so every listener gets (true, 1) and the last values are
     * updated. An identical callback after that notifies no one.
     */
    private void notifyStateChanged() {   	      	
        boolean playWhenReady = player.b();
        int state = getPlaybackState();
        if (lastPlaying != playWhenReady || lastState != state) {
            for (PlayerEventListener listener : listeners) {
                listener.onStateChanged(playWhenReady, state);
            }
            lastPlaying = playWhenReady;
            lastState = state;
        }
    }

	public int getRendererType(int index) {
		return player.a(index);
	}
	
	public s getTrackGroups(int index, int type) {			
		return player.a(index, type);
	}

	@Override
	public void a() {
		/* No function is being used for now */
	}

	@Override
	public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {	  		
		for (PlayerEventListener listener : listeners) { 
		      listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
		}	 
	}

	@Override
	public void a(int count, long elapsedMs) {
		 if (videoListener != null)
		      videoListener.onDroppedFrames(count, elapsedMs);		  
	}

	@Override
	public void a(int trackType, long trackSelectionReason,
		    int trackSelectionData, int width, com.google.android.a.b.f trackFormat 
			, long mediaStartTimeMs, long mediaEndTimeMs) {
		 if (videoListener != null)
		      videoListener.onVideoInputFormatChanged(trackType, trackSelectionReason,
			        trackSelectionData, width, trackFormat, mediaStartTimeMs, mediaEndTimeMs);		  
	}

	@Override
	public void a(int rendererIndex, long elapsedRealtimeMs, int width, int height,
		    com.google.android.a.b.f format, long mediaStartTimeMs, 
			long mediaEndTimeMs, long initializationDurationMs, long initializedTimestampMs) {
		 if (videoListener != null)
			 videoListener.onVideoDecoderInitialized(rendererIndex, elapsedRealtimeMs, width, height,
				 format, mediaStartTimeMs, mediaEndTimeMs,
				 initializationDurationMs, initializedTimestampMs);		  
	}
		   
	@Override
	public void a(int sourceId, long bufferedDuration, long playbackPosition) {
		 if (errorListener != null)
			 errorListener.onBufferUpdate(sourceId, bufferedDuration, playbackPosition);		  
	}

	/**
	 * Type 0 forwards as an input format change and remembers the format. Type 1 forwards as a
	 * position update. Other types, and all types while no RendererEventListener is set, are
	 * dropped.
	 */
	@Override
	public void a(int trackType, com.google.android.a.b.f format, int trackSelectionReason,
		    long trackSelectionData) {
		 if (videoListener != null) {
			 if (trackType == 0) {
				 lastFormat = format;
				 videoListener.onAudioInputFormatChanged(format, trackSelectionReason, trackSelectionData);
			} else if (trackType == 1) {
				videoListener.onAudioPositionUpdate(format, trackSelectionReason, trackSelectionData);
			}
		 }		  
	}
	
	@Override
	public void a(int sourceId, IOException e) {
		if (errorListener != null) {
			errorListener.onLoadError(sourceId, e);
		}
	}

	public void seekTo(long position) {		
		player.a(position);
	}
	
	@Override
	public void a(MediaCodec.CryptoException e) {
		if (errorListener != null) {
		      errorListener.onCryptoError(e);
		}
	}

	@Override
	public void a(Surface surface) {
		/* No function is being used for now */
	}
	
	@Override
	public void a(com.google.android.a.a.c_2.d_2 videoCounters) {
		if (errorListener != null)
	      errorListener.onVideoDecoderCounters(videoCounters);
	}

	@Override
	public void a(com.google.android.a.a.c_2.f audioCounters) {
		if (errorListener != null)
		      errorListener.onAudioDecoderCounters(audioCounters);	
	}
	
	/**
	 * Resets prepareState and tells all listeners. Unlike handleError, it does not call
	 * notifyStateChanged.
	 */
	@Override
	public void a(h_2 error) {	
		prepareState = 1;
		for (PlayerEventListener listener : listeners)
			listener.onPlayerException(error);		
	}

	@Override
	public void a(p.a_2 e) {
		if (errorListener != null)
		      errorListener.onPlayerError(e);			
	}
	
	/**
	 * Reports to the ErrorListener and then to every listener before resetting prepareState. The
	 * final notifyStateChanged lets listeners see the unmapped player state, since
	 * getPlaybackState no longer maps 1 to 2 once prepareState is 1.
	 */
	void handleError(Exception e) {
		if (errorListener != null)
		      errorListener.onError(e);		
		for (PlayerEventListener listener : listeners)
			listener.onPlayerException(e);
		
		prepareState = 1;
		notifyStateChanged();		
	}

	@Override
	public void a(String decoderName, long initializedTimestampMs,
		    long initializationDurationMs) {
		 if (videoListener != null)
			 videoListener.onAudioDecoderInitialized(decoderName, 
					 initializedTimestampMs, initializationDurationMs);		  
	}

	/**
	 * Cues are passed on only while renderer 2 has a selection; deselecting it through
	 * setSelectedTrack sends an empty list instead.
	 */
	@Override
	public void a(List<com.google.android.a.g.a_2> cues) {	
		if (textListener != null && getSelectedTrack(2) != -1) {
			textListener.onCues(cues);
		}
	}

	@Override
	public void a(Map<String, Object> metadata) {		
		if (metadataListener != null && getSelectedTrack(3) != -1)
			metadataListener.onMetadata(metadata);
	}

	@Override
	public void b(int sourceId, long mediaEndTimeMs) {
		/* No function is being used for now */		
	}
	
	@Override
	public void b(int sourceId, long bytesLoaded, long mediaEndTimeMs) {
		 if (videoListener != null)
		      videoListener.onVideoBytesLoaded(sourceId, bytesLoaded, mediaEndTimeMs);
	}

	public void setTextListener(TextListener textListener) {		
		this.textListener = textListener;
	}

	public void setMetadataListener(MetadataListener metadataListener) {
		this.metadataListener = metadataListener;
	}

	public void addListener(PlayerEventListener listener) {
		listeners.add(listener);		
	}

	/**
	 * Acts only on a change, so a second setBackgrounded(true) cannot overwrite the saved
	 * selection with the -1 set by the first.
	 */
	public void setBackgrounded(boolean backgrounded) {
	    if (this.backgrounded != backgrounded) {
	      this.backgrounded = backgrounded;
	      // In the background renderer 0 (video) is deselected and the surface cleared, while audio
	      // plays on. Coming back restores only the saved selection, so setVideoSurface must be
	      // called again to show video.
	      if (backgrounded) {
	        savedRendererState = getSelectedTrack(0);
	        setSelectedTrack(0, -1);
	        clearVideoSurface();
	      } else {
	    	  setSelectedTrack(0, savedRendererState);
	     }
	    }
    }	
	
	/**
	 * Both arguments are ignored; notifyStateChanged reads the values again from the player.
	 */
	@Override
	public void a(boolean playWhenReady, int playbackState) {
		  notifyStateChanged();		
	}
	
	/**
	 * renderers must have at least 4 slots; null slots are filled with new g_2 objects so the
	 * player gets a full array. mediaCrypto is taken from field a of renderer 0, or else renderer
	 * 1, when that renderer is a p. The surface is pushed before the renderers are handed over,
	 * and prepareState becomes 3 last.
	 */
	void prepareRenderers(z[] renderers, com.google.android.a.h.d_2 trackSelector) {	
	    for(int i = 0; i < 4; i++) {	    	
	    	if(renderers[i] == null)
	    		/* Fills missing renderers with placeholder renderers */
	    		renderers[i] = new g_2();	    		
	    } 
	    
	    videoRenderer = renderers[0];
	    
	    mediaCrypto = videoRenderer instanceof p
	        ? ((p) videoRenderer).a
	        : renderers[1] instanceof p
	            ? ((p) renderers[1]).a
	            : null;
	    
	    this.trackSelector = trackSelector;
	    updateVideoSurface(false);

	    player.a(renderers);	    
	    prepareState = 3;	    	   
	}

	public int getSelectedTrack(int rendererIndex) {	
		return player.b(rendererIndex);
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * A negative index on renderer 2 also sends an empty cue list, so cues already shown are
	 * cleared.
	 */
	public void setSelectedTrack(int rendererIndex, int trackIndex) {	
		player.b(rendererIndex, trackIndex);
	    if (rendererIndex == 2 && trackIndex < 0 && textListener != null) {
	      textListener.onCues(Collections.emptyList());
	    }
	}

	/**
	 * Before prepareRenderers only the field is set; prepareRenderers later pushes it.
	 */
	public void setVideoSurface(Surface surface) {
		this.surface = surface;
	    updateVideoSurface(false);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		player.a(playWhenReady);
	}

	public void clearVideoSurface() {
		surface = null;
	    updateVideoSurface(true);
	}

	/**
	 * player.c is called only when prepared (state 3); stopPlayback makes the same call
	 * unconditionally. prepareState is set to 2 before notifying, so listeners see state 2, and
	 * onReleased comes only after that.
	 */
	public void release() {
		if (prepareState == 3) {
			player.c();
		}
	    host.onRelease();
	    lastFormat = null;
	    videoRenderer = null;
	    prepareState = 2;
	    notifyStateChanged();
	    
	    host.onReleased(this);
	}

	public void stopPlayback() {
	    player.c();
	}	  
	
	/**
	 * Only the surface field is cleared; the player is not told, and listeners are not notified of
	 * the state change.
	 */
	public void reset() {
		host.onRelease();
    	prepareState = 1;
		surface = null;	    
	    player.d();
	}

	/**
	 * Example: prepareState 3 with player.a() returning 1 reports 2; prepareState 1 with the same
	 * value reports 1; prepareState 2 reports 2 without asking the player.
	 */
	public int getPlaybackState() {
		if (prepareState == 2) { /* release */
		      return 2;
		 }

		int playerState = player.a();		
		return prepareState == 3 && playerState == 1 ? 2 : playerState;
	}

	public long getCurrentPosition() {
		return player.f(); 
	}
	
	public long getDuration() {
		return player.e();
	}
	
	Handler getHandler() {
		return handler;
	}
}
