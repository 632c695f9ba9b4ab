package com.ixrazo.fancywidgets.core;

/**
 * One skin of the skin server's list, as read by SkinsXmlHandler and shown by SkinBrowserBase.
 *
 * @see SkinList
 */

class SkinEntry {

    /** Skin title. */
    String title;
    /** Skin type, such as "skin_clock". */
    String type;
    /** File name of the skin zip on the server. */
    String code;
    /** File name of the thumbnail on the server. */
    String thumbnail;
    /** Last modification time. */
    long date;
    String author;
    String authorUrl;
    String caption;
    int downloads;
    String authorId;
    boolean free;
    boolean featured;
}
