// Stand-in for ChatKit's com.stfalcon.chatkit.commons.ImageLoader (com.github.stfalcon:chatkit is not served).
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Loads an image url into an ImageView; the app passes an implementation to the messages adapter.
 */
public interface ImageLoader {

    void loadImage(ImageView imageView, String url, Object payload);
}
