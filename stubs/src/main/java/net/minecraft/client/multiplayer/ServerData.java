package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's server list entry: a name and an address (nothing connects). */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
