package com.quadenex.discordmc.discord;

/**
 * A Discord embed as the bot receives it. Gson turns the fields into the embed JSON; a null field
 * is left out.
 */
public class DiscordEmbed {

    private String title;
    private String description;
    private String color;
    private long timestamp;
    private EmbedField[] fields;
    private EmbedThumbnail thumbnail;
    private String url;
    private String footer;
    private String author;

    public DiscordEmbed(String title, String description, String color, long timestamp, EmbedField[] fields,
                        EmbedThumbnail thumbnail, String url, String footer, String author) {
        this.title = title;
        this.description = description;
        this.color = color;
        this.timestamp = timestamp;
        this.fields = fields;
        this.thumbnail = thumbnail;
        this.url = url;
        this.footer = footer;
        this.author = author;
    }
}
