package com.pridatec.android.sdk.listeners;

import com.pridatec.android.sdk.models.Bot;

/**
 * Callbacks from the chat tab (SingleBotFragment) to the screen hosting it.
 */
public interface ChatListener {

    /**
     * An alert about another bot was tapped: the host re-initialises the chat screen for that bot.
     */
    void onAlertClick(Bot bot);
}
