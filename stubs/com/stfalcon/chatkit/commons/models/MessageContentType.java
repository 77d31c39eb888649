// Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.MessageContentType (com.github.stfalcon:chatkit is not served).
package com.stfalcon.chatkit.commons.models;

/**
 * Marks a message with content other than text; the adapter asks the registered content checkers
 * about such messages.
 */
public interface MessageContentType extends IMessage {

    /**
     * A message that carries an image. The adapter shows it with the image holders when the url
     * is not null.
     */
    interface Image extends IMessage {

        String getImageUrl();
    }
}
