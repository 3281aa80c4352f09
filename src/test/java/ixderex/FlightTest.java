/*
 * Checks what flight paid for with /ffly does over time on the flat test world: the action-bar
 * countdown and feather drain, the right-click boost, the particle trail, which falls hurt, saving
 * on quit and restoring on join, world changes and the backup file. Each test gets a fresh server
 * and plug-in from start(), changes settings in memory through config(), and moves time forward
 * only with server.tick, which runs whatever the plug-in has scheduled.
 */
package ixderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FlightTest extends PluginTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
    }

    /**
     * Gives one feather stack, enables feather flight with /ffly, which takes its cost from that
     * stack, then starts actual flight.
     */
    Player flying(String name, int feathers) {
        Player player = join(name, feathers);
        cmd(player, "ffly");
        player.toggleFlight(true);
        return player;
    }

    static String lastBar(Player player) {
        return player.actionBar.get(player.actionBar.size() - 1);
    }

    @Test
    void drainCountsDownWhileFlyingAndEndsFlightWithoutFeathers() {
        // The default cost is 1 feather, so 2 of the 3 remain, and the default drain period of 30
        // seconds is 600 ticks.
        Player steve = flying("steve", 3);
        server.tick(1);
        assertEquals("FeatherFly: 30s", lastBar(steve));
        // After 599 ticks the bar shows 1 second left and no feather has gone yet.
        server.tick(598);
        assertEquals("FeatherFly: 1s", lastBar(steve));
        assertEquals(2, feathers(steve));
        // Tick 600 takes a feather, and tick 601 starts the next period back at 30s.
        server.tick(1);
        assertEquals(1, feathers(steve));
        server.tick(1);
        assertEquals("FeatherFly: 30s", lastBar(steve));

        // While not flying, 1200 ticks (two periods) take nothing.
        steve.toggleFlight(false);
        server.tick(1200);
        assertEquals(1, feathers(steve));

        // Flying again, the next drain takes the last feather, and with none left flight is
        // withdrawn and the reason shown.
        steve.toggleFlight(true);
        server.tick(1200);
        assertEquals(0, feathers(steve));
        assertEquals("FeatherFly: Disabled (no feathers)", last(steve));
        assertFalse(steve.getAllowFlight());
    }

    @Test
    void countdownHiddenWhenDisplayFlightTimerOff() {
        config("display-flight-timer", false);
        Player steve = flying("steve", 3);
        // 601 ticks still drain one feather (3, less 1 paid, less 1 drained), but no action-bar
        // text is sent.
        server.tick(601);
        assertTrue(steve.actionBar.isEmpty());
        assertEquals(1, feathers(steve));
    }

    @Test
    void featherBoostDoublesSpeedUpToOneForTenSeconds() {
        // Doubling 0.6 gives 1.2, which the boost caps at 1.0.
        config("default-fly-speed", 0.6);
        Player steve = flying("steve", 4);
        steve.rightClick();
        assertEquals(1.0f, steve.getFlySpeed());
        assertEquals("FeatherBoost: Activated", last(steve));
        // 4 feathers, less 1 for /ffly and 1 for the first click, leave 2, so the second click
        // during the active boost takes none.
        steve.rightClick();
        assertEquals(2, feathers(steve));
        // 200 ticks are the ten seconds, after which speed returns to the configured 0.6.
        server.tick(200);
        assertEquals(0.6f, steve.getFlySpeed());
        assertEquals("FeatherBoost: Deactivated", last(steve));
    }

    @Test
    void particleTrailUnderFlyingPlayer() {
        config("enable-particle-trail", true);
        Player steve = join("steve", 2);
        cmd(steve, "ffly particle flame");
        cmd(steve, "ffly");
        // Trail chosen and flight paid for, but nothing spawns until the player actually flies.
        server.tick(4);
        assertTrue(steve.getWorld().particles.isEmpty());
        steve.toggleFlight(true);
        server.tick(4);
        // The player stands at 0.5, 64, 0.5, and the trail appears 0.2 below the feet.
        assertEquals(List.of("particle flame at 0.5 63.8 0.5"), steve.getWorld().particles);
    }

    @Test
    void gameFallDamageCancelledWhileFlightOrSlowFallingUntilLanding() {
        Player steve = join("steve", 3);
        cmd(steve, "ffly");
        // Falls during feather flight and just after /ffly turns it off both leave health at 20.
        steve.fall(5);
        cmd(steve, "ffly");
        steve.fall(5);
        assertEquals(20, steve.getHealth());

        // Entering water ends the slow falling that turning flight off gave, so this fall costs
        // the full 5.
        server.getWorld("world").setType(0, 70, 0, Material.WATER);
        steve.move(0.5, 70.5, 0.5);
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        steve.fall(5);
        assertEquals(15, steve.getHealth());

        cmd(steve, "ffly");
        cmd(steve, "ffly");
        steve.move(0.5, 64, 0.5);
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));

        // A slow-falling effect the player already had is kept when landing, both before and after
        // /ffly enables flight.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 600, 0, false, true));
        steve.move(0.5, 64, 0.5);
        cmd(steve, "ffly");
        steve.move(0.5, 64, 0.5);
        assertTrue(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));
    }

    @Test
    void fallAfterFlightTakesBlocksPastFourLessFeatherFalling() {
        // Flight stays enabled but the player stops flying, then drops 16 blocks from y 80 to 64
        // in Feather Falling boots.
        Player steve = flying("steve", 2);
        steve.toggleFlight(false);
        double health = 20;
        for (int level : new int[]{2, 5}) {
            ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS, 1);
            boots.addEnchantment(Enchantment.FEATHER_FALLING, level);
            steve.getInventory().setBoots(boots);
            steve.move(0.5, 80, 0.5);
            steve.move(0.5, 64, 0.5);
            // Damage is 16 − 4 = 12, less 12% per level capped at 48%: level 2 takes 12 × 0.76 =
            // 9.12, level 5 takes 12 × 0.52 = 6.24, so health goes 20 → 10.88 → 4.64.
            health -= 12 * (1 - Math.min(0.12 * level, 0.48));
            assertEquals(health, steve.getHealth(), 1e-9);
        }
    }

    @Test
    void quitSavesFlightAndJoinRestoresItAfterFiveTicks() {
        Player steve = join("steve", 2);
        cmd(steve, "ffly");
        server.quit(steve);
        assertEquals("true", saved(steve, "flying"));

        Player back = join("steve", 2);
        assertTrue(back.getAllowFlight());
        // The login message comes only on the fifth tick after joining.
        server.tick(4);
        assertTrue(back.messages.isEmpty());
        server.tick(1);
        assertEquals("FeatherFly: Restored on login", last(back));
        // The returning player was given 2 fresh feathers and still has 2, so restoring charges
        // nothing.
        assertEquals(2, feathers(back));
    }

    @Test
    void changingWorldKeepsFlightAtWorldSpeedOrEndsIt() {
        config("world-settings-enabled", true);
        config("world-settings.world_the_end.enabled", false);
        Player steve = join("steve", 2);
        cmd(steve, "ffly");
        steve.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0));
        // world_nether is not disabled, so flight carries over at 0.02, the speed the default
        // world settings give it.
        assertEquals("FeatherFly: Restored in world_nether", last(steve));
        assertTrue(steve.getAllowFlight());
        assertEquals(0.02f, steve.getFlySpeed());

        steve.teleport(new Location(server.getWorld("world_the_end"), 0, 64, 0));
        assertEquals("FeatherFly is disabled in this world.", last(steve));
        assertFalse(steve.getAllowFlight());
        assertEquals("false", saved(steve, "flying"));
    }

    @Test
    void backupHoldsStateBeforeLastSave() {
        config("enable-backup", true);
        Player steve = join("steve", 2);
        // Enable then disable makes two saves, and the backup keeps the state from the earlier
        // one.
        cmd(steve, "ffly");
        cmd(steve, "ffly");
        YamlConfiguration backup = YamlConfiguration.loadConfiguration(dataFile("playerdata_backup.yml"));
        assertEquals("true", backup.getString(steve.getUniqueId() + ".flying"));
        assertEquals("false", saved(steve, "flying"));
    }
}
