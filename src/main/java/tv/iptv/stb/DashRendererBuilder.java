/*
 * Loads a manifest from manifestUrl; the callback that receives it builds four renderers and hands
 * them to the player through prepareRenderers. onReleased starts the load through a
 * ManifestCallback tied to the player. onRelease cancels that callback, after which both of its
 * result methods do nothing. The chunk and sample sources built there share one loadControl and
 * one bandwidthMeter, and the manifest's type decides which source feeds the metadata renderer.
 */
package tv.iptv.stb;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.google.android.a.f_2;
import com.google.android.a.r;
import com.google.android.a.x;
import com.google.android.a.z;

import java.io.IOException;

public class DashRendererBuilder implements ExoPlayerWrapper.ReleaseListener
{
    private final Context context;
    private final String userAgent;
    private final String manifestUrl;

    /**
     * Set by onReleased and cleared by onRelease; holding it lets onRelease mark the current
     * callback cancelled.
     */
    private ManifestCallback manifestCallback;

    public DashRendererBuilder(Context context, String userAgent, String manifestUrl) {
        this.context = context;
        this.userAgent = userAgent;
        this.manifestUrl = manifestUrl;
    }

    @Override
    public void onReleased(ExoPlayerWrapper player) {

        // Each call builds a fresh callback and loader, so a repeated onReleased starts a second
        // load and replaces the reference to the first.
        manifestCallback = new ManifestCallback(context, userAgent, manifestUrl, player);
        manifestCallback.load();

    }

    @Override
    public void onRelease() {
        // Cancelling only sets a flag. A manifest or error that reaches a() afterwards is not
        // passed on to the player.
        if(manifestCallback != null) {
            manifestCallback.cancel();
            manifestCallback = null;
        }
    }

    private static final class ManifestCallback
            implements com.google.android.a.i.g.b_2<com.google.android.a.e.h> {

        private final com.google.android.a.i.g<com.google.android.a.e.h> loader;
        private final ExoPlayerWrapper rendererBuilderCallback;
        private final Context context;
        private final String userAgent;
        private final String manifestUrl;
        /**
         * Both a() overloads check this flag; once it is true, neither a manifest nor an error
         * reaches rendererBuilderCallback.
         */
        private boolean cancelled;

        public ManifestCallback(final Context context, final String userAgent, final String manifestUrl,
                                   final ExoPlayerWrapper rendererBuilderCallback) {
            this.context = context;
            this.userAgent = userAgent;
            this.manifestUrl = manifestUrl;
            this.rendererBuilderCallback = rendererBuilderCallback;

            com.google.android.a.e.i manifestParser = new com.google.android.a.e.i();
            // The manifest is fetched with a data source built from context and userAgent alone,
            // without the bandwidthMeter that the chunk data sources use.
            loader = new com.google.android.a.i.g<>(manifestUrl,
                    new com.google.android.a.h.l(context, userAgent), manifestParser);
        }

        public void load() {
            // Hands loader the looper of the player's handler and this object, whose a() overloads
            // take either the manifest or an IOException.
            loader.a(rendererBuilderCallback.getHandler().getLooper(), this);
        }

        @Override
        public void a(com.google.android.a.e.h manifest) {
            if (!cancelled) {

                Handler mainHandler = rendererBuilderCallback.getHandler();
                // One loadControl and one bandwidthMeter serve every sample source and data source
                // built below, and the meter is also passed to prepareRenderers.
                f_2 loadControl = new f_2(new com.google.android.a.h.i(64 * 1024));
                com.google.android.a.h.j bandwidthMeter = new com.google.android.a.h.j();

                com.google.android.a.e.l parser = new com.google.android.a.e.l();

                com.google.android.a.h.l manifestDataSource =
                        new com.google.android.a.h.l(context, bandwidthMeter, userAgent);
                com.google.android.a.e.c_2 videoChunkSource = new com.google.android.a.e.c_2(true,
                        manifestDataSource, manifestUrl, manifest, com.google.android.a.e.b_2.a(context),
                        bandwidthMeter, parser, 1);
                com.google.android.a.e.j videoSampleSource =
                        new com.google.android.a.e.j(videoChunkSource, loadControl, 16 * 1024 * 1024,
                                mainHandler, rendererBuilderCallback, 0);
                r videoRenderer = new r(context, videoSampleSource,
                        com.google.android.a.o.a, 1, 5000, mainHandler,
                        rendererBuilderCallback, 50);
                // audioRenderer and textRenderer both read from videoSampleSource, the same source
                // that feeds videoRenderer.
                com.google.android.a.n audioRenderer = new com.google.android.a.n(videoSampleSource,
                        com.google.android.a.o.a, null, true, rendererBuilderCallback.getHandler(),
                        rendererBuilderCallback, com.google.android.a.a.a_2.a(context),
                        AudioManager.STREAM_MUSIC, rendererBuilderCallback.getHeaders());
                com.google.android.a.f.d_2<?> textRenderer = new com.google.android.a.f.d_2<>(videoSampleSource,
                        new com.google.android.a.f.b_2(), rendererBuilderCallback, mainHandler.getLooper());
                x metadataRenderer = null;
                // phoneOnly is true only when the manifest is a com.google.android.a.e.e whose
                // field b is non-empty; any other manifest type gives false.
                boolean phoneOnly = manifest instanceof com.google.android.a.e.e ?
                        !((com.google.android.a.e.e) manifest).b.isEmpty() : false;
                // In that case a second chunk source, built with false as its first argument,
                // feeds its own sample source for the metadata renderer. Otherwise the metadata
                // renderer reads videoSampleSource.
                if (phoneOnly) {
                    com.google.android.a.h.l audioDataSource =
                            new com.google.android.a.h.l(context, bandwidthMeter, userAgent);
                    com.google.android.a.e.c_2 audioChunkSource = new com.google.android.a.e.c_2(false,
                            audioDataSource, manifestUrl, manifest, com.google.android.a.e.b_2.a(),
                            bandwidthMeter, parser, 1);
                    com.google.android.a.e.j audioSampleSource =
                            new com.google.android.a.e.j(audioChunkSource, loadControl, 131072,
                                    mainHandler, rendererBuilderCallback, 2);
                    metadataRenderer = new com.google.android.a.g.g(audioSampleSource, rendererBuilderCallback,
                            mainHandler.getLooper());
                }
                else metadataRenderer = new com.google.android.a.g.a.f(videoSampleSource, rendererBuilderCallback,
                        mainHandler.getLooper());

                // Slot order fixes each renderer's index for prepareRenderers: 0 is video, 1
                // audio, 2 metadata and 3 text.
                z[] renderers = new z[4];
                renderers[0] = videoRenderer;
                renderers[1] = audioRenderer;
                renderers[3] = textRenderer;
                renderers[2] = metadataRenderer;
                rendererBuilderCallback.prepareRenderers(renderers, bandwidthMeter);
            }
        }

        @Override
        public void a(IOException exception) {
            // Errors reach handleError on the player unless cancel() ran first.
            if (!cancelled) {
                rendererBuilderCallback.handleError(exception);
            }
        }

        public void cancel() {
            cancelled = true;
        }

    }
}
