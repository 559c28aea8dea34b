package com.quadenex.discordmc.discord;

/**
 * The small picture in the corner of a Discord embed.
 */
public class EmbedThumbnail {

    private String url;

    public EmbedThumbnail(String url) {
        this.url = url;
    }
}
