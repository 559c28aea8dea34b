package com.quadenex.discordmc.modules;

import com.google.gson.Gson;
import com.quadenex.discordmc.Core;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.scheduler.BukkitRunnable;

public class RequestModule {

    List<String> requests = new ArrayList<String>();

    String server_id;
    int server;

    public RequestModule(String serverid, int server) {
        this.server_id = serverid;
        this.server = server;

        new BukkitRunnable() {

            @Override
            public void run() {
                sendRequest();
            }
        // start after 1.5 seconds, then send every 25 ticks
        }.runTaskTimerAsynchronously(Core.instance, 30, 25);

    }

    public void sendRequest() {
        // Taken and cleared before the send, which takes a while: requests added meanwhile wait for the next one.
        String json;
        synchronized (this) {
            json = getJson();
            clearRequests();
        }
        Core.instance.client.sendMessage(json);
    }

    public synchronized void addRequest(String request) {
        requests.add(request);
    }

    public String getJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void clearRequests() {
        requests.clear();
    }

}
