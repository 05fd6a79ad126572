package com.google.android.a.b;

import java.io.IOException;

/** Stand-in for the old ExoPlayer 1.x chunk sample source event listener (shortened name). */
public interface d_2 {
    void a(int trackType, long trackSelectionReason, int trackSelectionData, int width, f format,
            long mediaStartTimeMs, long mediaEndTimeMs);
    void a(int rendererIndex, long elapsedRealtimeMs, int width, int height, f format, long mediaStartTimeMs,
            long mediaEndTimeMs, long initializationDurationMs, long initializedTimestampMs);
    void b(int sourceId, long mediaEndTimeMs);
    /** A load failed. */
    void a(int sourceId, IOException e);
    /** A load ended with bytesLoaded bytes. */
    void b(int sourceId, long bytesLoaded, long mediaEndTimeMs);
    void a(int trackType, f format, int trackSelectionReason, long trackSelectionData);
}
