/*
 * Image loading listener that records, in a synchronized list, the URI of each image that finished
 * with a bitmap, skipping URIs already listed. ApplicationConfiguration's static block creates the
 * shared instance.
 */
package tv.iptv.config;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class ImageLoadTracker extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    static final List<String> loadedUris = Collections.synchronizedList(new LinkedList());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            if (!loadedUris.contains(imageUri)) {
                loadedUris.add(imageUri);
            }
        }
    }
}
