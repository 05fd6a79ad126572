package com.google.android.a;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the old ExoPlayer 1.x player (shortened name); not a decoder: a(z[]) starts the
 * sample sources of the renderers (each reads its stream over HTTP on a background thread). State:
 * 1 idle, 2 preparing, 3 buffering (stream opened), 4 ready (bytes arrived), 5 ended (end of
 * stream); listeners hear of changes on the main looper. The position runs with
 * SystemClock.elapsedRealtime() while ready and playWhenReady.
 */
public class i_2 implements SampleSource.Listener {

    public static class b_2 {
        public static i_2 a(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new i_2(rendererCount);
        }
    }

    public interface c_2 {
        /** playWhenReady has been applied. */
        void a();
        void a(boolean playWhenReady, int playbackState);
        void a(h_2 error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<c_2> listeners = new CopyOnWriteArrayList<c_2>();
    private final int[] selectedTracks;
    /** The state each started source has reached. */
    private final Map<SampleSource, Integer> sources = new LinkedHashMap<SampleSource, Integer>();
    private z[] renderers = new z[0];
    private boolean playWhenReady;
    private int state = 1;
    private long positionMs;
    private long clockStartMs = -1;

    i_2(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    public void a(c_2 listener) {
        listeners.add(listener);
    }

    public void a(z[] renderers) {
        stopSources();
        this.renderers = renderers;
        a(0L);
        setState(2);
        for (z renderer : renderers)
            if (renderer.source != null)
                sources.put(renderer.source, 2);
        for (SampleSource source : sources.keySet())
            source.start(this);
        if (sources.isEmpty())
            setState(5);
    }

    @Override
    public void sourceState(final SampleSource source, final int sourceState, final IOException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!sources.containsKey(source))
                    return;
                if (error != null) {
                    stopSources();
                    final h_2 e = new h_2(error);
                    for (c_2 listener : listeners)
                        listener.a(e);
                    setState(1);
                    return;
                }
                sources.put(source, sourceState);
                setState(Collections.min(sources.values()));
            }
        });
    }

    private void stopSources() {
        for (SampleSource source : sources.keySet())
            source.stop();
        sources.clear();
    }

    private void setState(int newState) {
        if (state != newState) {
            positionMs = f();
            state = newState;
            runClock();
            notifyState();
        }
    }

    private void runClock() {
        clockStartMs = playWhenReady && state == 4 ? SystemClock.elapsedRealtime() : -1;
    }

    private void notifyState() {
        final boolean playing = playWhenReady;
        final int playbackState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (c_2 listener : listeners)
                    listener.a(playing, playbackState);
            }
        });
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = f();
            this.playWhenReady = playWhenReady;
            runClock();
            notifyState();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (c_2 listener : listeners)
                    listener.a();
            }
        });
    }

    public boolean b() {
        return playWhenReady;
    }

    public int a() {
        return state;
    }

    /** Seek: moves the position. */
    public void a(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        runClock();
    }

    /** Position in ms. */
    public long f() {
        long position = clockStartMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - clockStartMs;
        long duration = e();
        return duration >= 0 ? Math.min(position, duration) : position;
    }

    /** Duration in ms, -1 when not known. */
    public long e() {
        long duration = -1;
        for (z renderer : renderers)
            if (renderer.source != null)
                duration = Math.max(duration, renderer.source.durationMs());
        return duration;
    }

    /** Stop: the sources stop reading, the state goes back to 1. */
    public void c() {
        stopSources();
        setState(1);
    }

    /** Release: stops and forgets the renderers. */
    public void d() {
        c();
        renderers = new z[0];
    }

    /** Track count of a renderer: one stream when it has a source. */
    public int a(int rendererIndex) {
        return rendererIndex < renderers.length && renderers[rendererIndex].source != null ? 1 : 0;
    }

    /** Format of a renderer's track: the stream's content type. */
    public s a(int rendererIndex, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= a(rendererIndex))
            return null;
        long duration = e();
        return s.a(Integer.toString(trackIndex), renderers[rendererIndex].source.dataSource().contentType(), -1,
                duration < 0 ? -1 : duration * 1000, null);
    }

    public void b(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    public int b(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    public void a(z renderer, int what, Object message) {
        renderer.handleMessage(what, message);
    }

    public void b(z renderer, int what, Object message) {
        renderer.handleMessage(what, message);
    }

    /** The URI the player's first source opened last (null before), for hosts and tests. */
    public Uri uri() {
        for (z renderer : renderers)
            if (renderer.source != null)
                return renderer.source.dataSource().getUri();
        return null;
    }

    /** Bytes the player's sources have read. */
    public long bytesLoaded() {
        Set<SampleSource> read = new HashSet<SampleSource>();
        long bytes = 0;
        for (z renderer : renderers)
            if (renderer.source != null && read.add(renderer.source))
                bytes += renderer.source.dataSource().bytesRead();
        return bytes;
    }
}
