// Stand-in for Paper's org.bukkit.event.Event (not Paper): base of every event.
package org.bukkit.event;

import org.jetbrains.annotations.NotNull;

public abstract class Event {

    public abstract @NotNull HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
