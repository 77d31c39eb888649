package com.pridatec.android.sdk;

/**
 * Values shared by the SDK's screens and stores.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Message categories. name().toLowerCase() is the value stored in Message.category ("chat",
     * "notifications") and the suffix of the fragment_<category> layout.
     */
    public enum Category {
        CHAT, NOTIFICATIONS
    }
}
