package com.quadenex.discordmc.modules;

import com.google.gson.Gson;
import com.quadenex.discordmc.Core;
import com.quadenex.discordmc.discord.DiscordEmbed;
import com.quadenex.discordmc.discord.EmbedField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public class LagMeter {

    /**
     * A lagmeter for every input.
     * 0 = 1 minute
     * 1 = 5 minutes
     * 2 = 15 minutes
     * @param time the input
     * @return a double, which contains the current tps.
     */
    public double getTps(int time){
        // Reaches the recentTps array on the object that CraftServer.getServer() returns. Any
        // reflection failure prints the trace and returns 0. An index outside the array throws.
        try {
            Class<?> craftServer = Class.forName("org.bukkit.craftbukkit." + getServerVersion() + ".CraftServer");

            Method getServer = craftServer.getMethod("getServer");

            Object nmsServer = getServer.invoke(Bukkit.getServer());
            double[] recentTps = (double[]) nmsServer.getClass().getField("recentTps").get(nmsServer);

            // Two decimals, e.g. 19.987 becomes 19.99.
            return round(recentTps[time], 2);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds the same figures as the in-game lag command, as embed JSON with no thumbnail.
     */
    public String getLagReportJSON(){
        List<EmbedField> fieldsList = new ArrayList<>();
        fieldsList.add(new EmbedField("TPS", "1m: " + Core.instance.lagMeter.getTps(0) +  " 5m: " + Core.instance.lagMeter.getTps(1) + " 15m: " + Core.instance.lagMeter.getTps(2), false));
        fieldsList.add(new EmbedField("Load %", "1m: " + Core.instance.lagMeter.getPercentage(0) +  "% 5m: " + Core.instance.lagMeter.getPercentage(1) + "% 15m: " + Core.instance.lagMeter.getPercentage(2) + "%", false));

        EmbedField[] fields = fieldsList.toArray(new EmbedField[fieldsList.size()]);

        DiscordEmbed embed = new DiscordEmbed("Lag report", "Current load on server", Core.instance.getConfig().getString("Settings.messageColor").replaceAll("#", ""), System.currentTimeMillis(), fields, null, null, null, null);

        Gson gson = new Gson();

        String json = gson.toJson(embed);
        json = json.replaceAll("\"null\"", "null");

        return json;
    }

    /**
     * Get the current load on the server in percent format.
     * 0 = 1 minute
     * 1 = 5 minutes
     * 2 = 15 minutes
     * @param time the input
     * @return a double, which contains the current load.
     */
    public double getPercentage(int time){
        double tps = getTps(time);

        // Load is measured against 20 TPS: 20 gives 0% and 18 gives 10%. A failed read (0 TPS)
        // gives 100%.
        return round(100D - ((tps / 20D) * 100D), 2);
    }

    /**
     * Get the current server version.
     * @return a string, which contains server version.
     */
    public String getServerVersion(){
        // Strips the 23-character "org.bukkit.craftbukkit." prefix, leaving the version package
        // name that getTps uses.
        return Bukkit.getServer().getClass().getPackage().getName().substring(23);
    }

    /**
     * Round a given value with a custom amount of numbers after the decimal point.
     * @param value the value to round
     * @param places the number of decimal places
     * @return the rounded value
     */
    public double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // Scales up, rounds half up, then scales back. With places 2 the factor is 100. Negative
        // places are refused above.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
