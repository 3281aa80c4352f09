// Stand-in for the Bukkit server API: what the server tells its listeners.
package org.bukkit.event;

public abstract class Event {
}
