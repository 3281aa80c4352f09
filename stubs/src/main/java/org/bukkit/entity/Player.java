// Stand-in for the Bukkit server API: an online player, acted by a person at the stand-in console or by a test.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender, Entity {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Spigot spigot = new Spigot();
    /** What the player was shown in chat and in the action bar, colour codes stripped. */
    public final List<String> messages = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private float flySpeed = 0.1f;
    private double health = 20;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        // As an offline-mode server does, so that a player who comes back is the same one.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            actionBar.add(Server.show(name + " " + position.name().toLowerCase(), BaseComponent.toPlainText(components)));
        }
    }

    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(Server.show(name, message));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.isDefaultPermission(permission);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Calls PlayerChangedWorldEvent where the place is in another world. */
    public void teleport(Location to) {
        // Bukkit also calls a cancellable PlayerTeleportEvent; this stub does not.
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) server.callEvent(new PlayerChangedWorldEvent(this));
    }

    /** Moves, then calls PlayerMoveEvent. */
    public void move(double x, double y, double z) {
        location = new Location(getWorld(), x, y, z);
        server.callEvent(new PlayerMoveEvent(this));
    }

    /** The game's own fall damage, dealt unless a listener cancels it. */
    public void fall(double damage) {
        EntityDamageEvent event = new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FALL);
        server.callEvent(event);
        if (!event.isCancelled()) damage(damage);
    }

    /** The client's flight toggle. */
    public void toggleFlight(boolean flying) {
        if (flying && !allowFlight) throw new IllegalStateException(name + " is not allowed to fly");
        // Bukkit lets a listener cancel this event; here the toggle always goes through.
        server.callEvent(new PlayerToggleFlightEvent(this, flying));
        this.flying = flying;
    }

    public void rightClick() {
        server.callEvent(new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR));
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /** Creative and spectator allow flight; survival and adventure take it away. */
    public void setGameMode(GameMode mode) {
        // Bukkit lets a listener cancel the change; here it always happens.
        server.callEvent(new PlayerGameModeChangeEvent(this, mode));
        gameMode = mode;
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) flying = false;
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * Always false here; Bukkit reports true while the player glides with an elytra.
     */
    public boolean isGliding() {
        return false;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    /**
     * Bukkit throws for a speed outside -1 to 1; this stub takes any value.
     */
    public void setFlySpeed(float flySpeed) {
        this.flySpeed = flySpeed;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Bukkit's damage calls a damage event and can kill; here health only stops at 0.
     */
    public void damage(double amount) {
        health = Math.max(0, health - amount);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    /**
     * Effects never run out here, as the duration is dropped; in Bukkit they end after it.
     */
    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }
}
