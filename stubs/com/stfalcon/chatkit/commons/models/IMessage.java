// Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.IMessage (com.github.stfalcon:chatkit is not served).
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/**
 * A message shown by the messages list.
 */
public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
