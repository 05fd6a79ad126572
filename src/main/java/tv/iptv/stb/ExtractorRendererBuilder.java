/*
 * Builds renderers for a single URI in onReleased. One data source and one sample source feed
 * videoRenderer, audioRenderer and metaRenderer, which go to prepareRenderers together with the
 * bandwidth meter. onRelease has nothing to cancel because no load is kept.
 */
package tv.iptv.stb;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.google.android.a.r;
import com.google.android.a.z;

public class ExtractorRendererBuilder implements ExoPlayerWrapper.ReleaseListener {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void onReleased(ExoPlayerWrapper player) {
        com.google.android.a.d.h sampleSource;
        r videoRenderer;
        com.google.android.a.n audioRenderer;
        com.google.android.a.g.g metaRenderer;

        // Built with the player's handler and null, and shared by the data source and
        // prepareRenderers.
        com.google.android.a.h.j bandwidthMeter = new com.google.android.a.h.j(player.getHandler(), null);

        com.google.android.a.h.l dataSource = new com.google.android.a.h.l(context, bandwidthMeter, userAgent);
        sampleSource = new com.google.android.a.d.h(uri, dataSource, new com.google.android.a.h.i(65536), 16 * 1024 * 1024);
        videoRenderer = new r(context, sampleSource, com.google.android.a.o.a,
                1, 5000, player.getHandler(), player, 50);
        com.google.android.a.a.a_2 audioCapabilities = com.google.android.a.a.a_2.a(context);
        audioRenderer = new com.google.android.a.n(sampleSource, com.google.android.a.o.a, null, true,
                player.getHandler(), player, audioCapabilities, AudioManager.STREAM_MUSIC, player.getHeaders());
        metaRenderer = new com.google.android.a.g.g(sampleSource, player, player.getHandler().getLooper());

        // Four slots, of which only 0 to 2 are filled; slot 3 stays null.
        z[] renderers = new z[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = metaRenderer;
        player.prepareRenderers(renderers, bandwidthMeter);

    }

    @Override
    public void onRelease() {
    }
}
