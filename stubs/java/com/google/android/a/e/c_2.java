package com.google.android.a.e;

import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Stand-in for the old ExoPlayer 1.x DASH chunk source (shortened name); no chunks: it gives the
 * first stream its selector picks from the manifest, resolved against the manifest URL, and the
 * data source to read it with.
 */
public class c_2 {

    final com.google.android.a.h.l dataSource;
    final h manifest;
    private final String manifestUrl;
    private final b_2 selector;

    public c_2(boolean video, com.google.android.a.h.l dataSource, String manifestUrl, h manifest, b_2 selector,
            com.google.android.a.h.j bandwidthMeter, l parser, int adaptiveType) {
        this.dataSource = dataSource;
        this.manifestUrl = manifestUrl;
        this.manifest = manifest;
        this.selector = selector;
    }

    Uri streamUri() throws IOException {
        List<String> streams = selector.select(manifest);
        if (streams.isEmpty())
            throw new IOException("No stream in the DASH manifest " + manifestUrl);
        return Uri.parse(URI.create(manifestUrl).resolve(streams.get(0)).toString());
    }
}
