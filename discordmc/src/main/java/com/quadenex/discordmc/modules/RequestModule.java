/*
 * Collects outgoing request strings and, on a repeating asynchronous Bukkit task, sends them to
 * the bot as one JSON object through Core.instance.client. Callers only queue with addRequest.
 * Before each send the timer refreshes the two server fields. sendRequest then serializes the
 * whole object with Gson and empties the queue under the same lock, so a request is either in one
 * send or still queued.
 */
package com.quadenex.discordmc.modules;

import com.google.gson.Gson;
import com.quadenex.discordmc.Core;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.scheduler.BukkitRunnable;

public class RequestModule {

    List<String> requests = new ArrayList<>();
    String server_id;
    int server;
    String protocol;

    public RequestModule(String serverid, int server, String protocol) {
        this.server_id = serverid;
        this.server = server;
        this.protocol = protocol;

        // The first run comes 30 ticks after construction, then one every 25 ticks, about 1.25 s
        // at 20 ticks per second; the async runner keeps the socket send off the main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                setServer(Core.instance.server);
                setServer_id(Core.instance.serverId.toString());

                sendRequest();
            }
        }.runTaskTimerAsynchronously(Core.instance, 30L, 25L);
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

    /**
     * Gson writes every field under its own name, so renaming a field changes the keys the bot
     * receives.
     */
    public String getJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void clearRequests() {
        requests.clear();
    }

    public List<String> getRequests() {
        return requests;
    }

    public void setRequests(List<String> requests) {
        this.requests = requests;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public int getServer() {
        return server;
    }

    public void setServer(int server) {
        this.server = server;
    }
}
