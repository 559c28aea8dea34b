package com.quadenex.discordmc.discord;

/**
 * One name and value pair of a Discord embed, shown beside the others when inline.
 */
public class EmbedField {

    private String name;
    private String value;
    private boolean inline;

    public EmbedField(String name, String value, boolean inline) {
        this.name = name;
        this.value = value;
        this.inline = inline;
    }
}
