package tv.iptv.config;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class ImageLoadTracker extends com.c.a.b.f.c_2 {
    static final List<String> loadedUris = Collections.synchronizedList(new LinkedList());

    @Override // com.c.a.b.f.c_2, com.c.a.b.f.a_2
    public void a(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            if (!loadedUris.contains(imageUri)) {
                loadedUris.add(imageUri);
            }
        }
    }
}
