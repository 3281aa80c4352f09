// Stand-in for the server's console: loads a plug-in jar into the stand-in server and lets a person act as
// players, one line at a time.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s %3$s] %5$s%6$s%n");
        Server server = new Server(new File("plugins"));
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            try {
                if (!line.isBlank()) run(server, line.stripLeading());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.disable();
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static void run(Server server, String line) {
        String[] w = line.strip().split(" +");
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(server, w[1]));
            case "give" -> player(server, w[1]).getInventory()
                    .addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()), Integer.parseInt(w[3])));
            case "boots" -> {
                ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS, 1);
                boots.addEnchantment(Enchantment.FEATHER_FALLING, Integer.parseInt(w[2]));
                player(server, w[1]).getInventory().setBoots(boots);
            }
            case "perm" -> player(server, w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "cmd" -> server.dispatchCommand(w[1].equals("console") ? server.console : player(server, w[1]),
                    line.split(" +", 3)[2].strip());
            case "tab" -> System.out.println("completions: "
                    + String.join(", ", server.tabComplete(player(server, w[1]), line.split(" +", 3)[2])));
            case "fly" -> player(server, w[1]).toggleFlight(Boolean.parseBoolean(w[2]));
            case "move" -> player(server, w[1]).move(Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]));
            case "fall" -> player(server, w[1]).fall(Double.parseDouble(w[2]));
            case "click" -> player(server, w[1]).rightClick();
            case "world" -> {
                Player p = player(server, w[1]);
                Location at = p.getLocation();
                p.teleport(new Location(server.getWorld(w[2]), at.getX(), at.getY(), at.getZ()));
            }
            case "gamemode" -> player(server, w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase()));
            case "setblock" -> server.getWorld(w[1]).setType(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                    Integer.parseInt(w[4]), Material.valueOf(w[5].toUpperCase()));
            case "tick" -> server.tick(Integer.parseInt(w[1]));
            case "status" -> System.out.println(status(player(server, w[1])));
            default -> System.out.println("error: unknown line: " + line);
        }
    }

    private static String status(Player p) {
        int feathers = Arrays.stream(p.getInventory().getContents())
                .filter(s -> s != null && s.getType() == Material.FEATHER).mapToInt(ItemStack::getAmount).sum();
        return p.getName() + ": allow-flight " + p.getAllowFlight() + ", flying " + p.isFlying()
                + ", fly-speed " + p.getFlySpeed() + ", game-mode " + p.getGameMode().name().toLowerCase()
                + ", world " + p.getWorld().getName() + ", y " + p.getLocation().getY() + ", health " + p.getHealth()
                + ", feathers " + feathers + ", effects " + p.getActivePotionEffects().stream()
                .map(e -> e.getType().name().toLowerCase()).collect(Collectors.joining(" ", "[", "]"));
    }
}
