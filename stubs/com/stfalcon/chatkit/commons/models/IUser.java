// Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.IUser (com.github.stfalcon:chatkit is not served).
package com.stfalcon.chatkit.commons.models;

/**
 * The author of a message.
 */
public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
