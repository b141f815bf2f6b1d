package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Fabric API's event: callbacks kept in order of registration. */
public final class Event<T> {
    /**
     * Unlike Fabric's Event, there is no invoker(); callers loop over listeners().
     */
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The registered callbacks, for the stand-in host to call. */
    public List<T> listeners() {
        return listeners;
    }
}
