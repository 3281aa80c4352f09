/*
 * Checks /ffly as a command on the test server: paying feathers and setting speed, each refusal,
 * turning flight off, the particle subcommand with its tab completion, and ending feather flight
 * when the player switches to Creative. Settings changed with config() take effect for commands
 * run after the change, which the world-settings cases rely on.
 */
package ixderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FlyCommandTest extends PluginTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
    }

    @Test
    void fflyTakesFeathersAcrossStacksAndSetsSpeed() {
        // Taking 3 feathers from two stacks of 2 empties one stack and takes one from the other,
        // leaving 1.
        config("feathers-required", 3);
        config("default-fly-speed", 0.05);
        Player steve = join("steve", 2, 2);
        cmd(steve, "ffly");
        assertEquals("FeatherFly: Enabled", last(steve));
        assertTrue(steve.getAllowFlight());
        assertEquals(0.05f, steve.getFlySpeed());
        assertEquals(1, feathers(steve));
        assertEquals("true", saved(steve, "flying"));

        // Turned on mid-test, world settings give world_nether the speed 0.02, which wins over
        // default-fly-speed 0.05.
        config("world-settings-enabled", true);
        Player alex = join("alex", 3);
        alex.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0));
        cmd(alex, "ffly");
        assertEquals(0.02f, alex.getFlySpeed());
    }

    @Test
    void fflyRefusals() {
        // The console has every permission yet is refused because it is not a player.
        server.dispatchCommand(server.console, "ffly");
        assertEquals("This command can only be run by a player!", server.consoleMessages.get(0));

        Player steve = join("steve", 5);
        steve.setPermission("ffly.use", false);
        cmd(steve, "ffly");
        assertEquals("You don't have permission to use this command!", last(steve));

        Player alex = join("alex", 5);
        alex.setGameMode(GameMode.CREATIVE);
        cmd(alex, "ffly");
        assertEquals("FeatherFly is disabled in Creative/Spectator mode.", last(alex));

        config("world-settings-enabled", true);
        config("world-settings.world_the_end.enabled", false);
        Player sam = join("sam", 5);
        sam.teleport(new Location(server.getWorld("world_the_end"), 0, 64, 0));
        cmd(sam, "ffly");
        assertEquals("FeatherFly is disabled in this world.", last(sam));

        // Kim holds 5 of the 6 needed, so nothing is taken and flight stays off.
        config("feathers-required", 6);
        Player kim = join("kim", 5);
        cmd(kim, "ffly");
        assertEquals("You need 6 feathers.", last(kim));
        assertEquals(5, feathers(kim));
        assertFalse(steve.getAllowFlight() || sam.getAllowFlight() || kim.getAllowFlight());
    }

    @Test
    void fflyAgainTurnsFlightOffWithSlowFalling() {
        Player steve = join("steve", 5);
        cmd(steve, "ffly");
        steve.toggleFlight(true);
        cmd(steve, "ffly");
        assertEquals("FeatherFly: Disabled", last(steve));
        assertFalse(steve.getAllowFlight());
        assertFalse(steve.isFlying());
        assertTrue(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        assertEquals("false", saved(steve, "flying"));
    }

    @Test
    void particleCommandAndCompletion() {
        Player steve = join("steve");
        cmd(steve, "ffly particle");
        // With no particle name, the current choice (enchant by default) is shown, then the
        // options in enum order.
        assertEquals("FeatherFly Particle: enchant", steve.messages.get(0));
        assertTrue(last(steve).startsWith("Options: enchant, flame, "));

        // Names match in any case and are saved as the enum constant name.
        cmd(steve, "ffly particle FlAmE");
        assertEquals("FeatherFly Particle: flame equipped", last(steve));
        assertEquals("FLAME", saved(steve, "particle"));
        cmd(steve, "ffly particle lava");
        assertTrue(last(steve).startsWith("Invalid particle! Options: "));

        assertEquals(List.of("particle"), server.tabComplete(steve, "ffly "));
        // Completions keep the enum order of the particle names that start with "s".
        assertEquals(List.of("soul_fire_flame", "snowflake", "soul", "small_flame"),
                server.tabComplete(steve, "ffly particle s"));

        // Without ffly.particle, changes are refused and "particle" is no longer offered for
        // completion.
        steve.setPermission("ffly.particle", false);
        cmd(steve, "ffly particle heart");
        assertEquals("You don't have permission to change particles!", last(steve));
        assertEquals(List.of(), server.tabComplete(steve, "ffly "));
    }

    @Test
    void creativeEndsFeatherFlightOneTickLater() {
        Player steve = join("steve", 5);
        cmd(steve, "ffly");
        // The mode change alone neither ends nor saves anything; the plug-in acts on the next
        // tick.
        steve.setGameMode(GameMode.CREATIVE);
        assertEquals("true", saved(steve, "flying"));
        server.tick(1);
        assertEquals("FeatherFly: Disabled", last(steve));
        assertEquals("false", saved(steve, "flying"));
        // Only feather flight ends, while getAllowFlight still reports true in Creative.
        assertTrue(steve.getAllowFlight());
    }
}
