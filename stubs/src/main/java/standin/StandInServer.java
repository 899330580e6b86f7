// The stand-in server: a console program that loads a plugin jar as a Bukkit server does (its own
// class loader, its plugin.yml, the built-in stand-in Vault and PlaceholderAPI enabled first) and
// lets you act as players, one console line at a time. No Minecraft world, network or game runs.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private final File root;
    private final PrintStream out;
    private final Server server;

    private StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.server = new Server(out);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar standin-server.jar <plugin jar> [--no-vault] [--no-papi]");
            System.exit(2);
        }
        List<String> options = Arrays.asList(args);
        run(new File(System.getProperty("user.dir")), new File(args[0]), !options.contains("--no-vault"), !options.contains("--no-papi"),
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /**
     * Starts a server in the folder root with the plugin jar (or classes folder), reads console
     * lines until "stop" or the end of input, then disables the plugins. One tick passes after
     * every line.
     */
    public static void run(File root, File pluginFile, boolean vault, boolean placeholderApi, BufferedReader in,
                           PrintStream out) throws Exception {
        StandInServer console = new StandInServer(root, out);
        console.loadPlayers();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, StandInServer.class.getClassLoader())) {
            // The built-in Vault and PlaceholderAPI, when loaded, come before the jar's plugin,
            // the order the enable loop uses; a Bukkit server instead orders plugins by the depend
            // and softdepend lists in plugin.yml.
            if (vault) {
                console.add(new Vault(), new PluginDescriptionFile("Vault", "1.0-standin", Vault.class.getName()), null);
            }
            if (placeholderApi) {
                console.add(new PlaceholderAPIPlugin(),
                    new PluginDescriptionFile("PlaceholderAPI", "1.0-standin", PlaceholderAPIPlugin.class.getName()), null);
            }
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IllegalArgumentException("No plugin.yml in " + pluginFile);
            }
            PluginDescriptionFile description;
            try (InputStream stream = descriptor.openStream()) {
                description = new PluginDescriptionFile(stream);
            }
            console.add((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(), description, loader);

            List<JavaPlugin> plugins = console.server.getPluginManager().getPlugins();
            for (JavaPlugin plugin : plugins) {
                console.enable(plugin);
            }
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
                console.handle(line);
                // Time passes only as lines are read, one tick per line, where a Bukkit server
                // runs twenty ticks a second whatever players do.
                console.server.getScheduler().tick();
            }
            for (int i = plugins.size() - 1; i >= 0; i--) {
                console.disable(plugins.get(i));
            }
        }
        console.savePlayers();
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
        plugin.init(server, description, loader, new File(root, "plugins"));
        server.getPluginManager().addPlugin(plugin);
    }

    /** A plugin whose onEnable throws is disabled again, so its onDisable runs too. */
    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
    }

    /** The names and operators the server has seen, kept in players.yml across restarts. */
    private void loadPlayers() {
        YamlConfiguration known = YamlConfiguration.loadConfiguration(new File(root, "players.yml"));
        for (String name : known.getKeys(false)) {
            server.getKnownPlayer(name).setOp(known.getBoolean(name, false));
        }
    }

    private void savePlayers() throws IOException {
        YamlConfiguration known = new YamlConfiguration();
        for (Player player : server.getKnownPlayers()) {
            known.set(player.getName(), player.isOp());
        }
        root.mkdirs();
        known.save(new File(root, "players.yml"));
    }

    private void handle(String line) {
        if (line.isBlank()) {
            return;
        }
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join":
                    join(server.getKnownPlayer(words[1]));
                    break;
                case "quit":
                    quit(online(words[1]));
                    break;
                case "op":
                    server.getKnownPlayer(words[1]).setOp(true);
                    savePlayers();
                    out.println("* " + words[1] + " is now a server operator");
                    break;
                case "perm":
                    server.getKnownPlayer(words[1]).setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                    break;
                case "tab":
                    command(online(words[1]), rest(line, 2), true);
                    break;
                case "move":
                    online(words[1]).teleport(new Location(server.getWorld(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Double.parseDouble(words[5])));
                    break;
                case "give":
                    give(online(words[1]), new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
                    break;
                case "hit":
                    hit(online(words[1]), online(words[2]), words.length > 3 ? words[3] : "");
                    break;
                case "click":
                    click(online(words[1]), words[2].equals("top"), Integer.parseInt(words[3]), words.length > 4 ? words[4] : "");
                    break;
                case "close":
                    online(words[1]).closeInventory();
                    break;
                case "papi":
                    placeholders(server.getKnownPlayer(words[1]), rest(line, 2));
                    break;
                case "pay":
                    pay(server.getKnownPlayer(words[1]), Double.parseDouble(words[2]));
                    break;
                case "wait":
                    // The tick after every line is the last of them.
                    for (int tick = 1; tick < Integer.parseInt(words[1]); tick++) {
                        server.getScheduler().tick();
                    }
                    break;
                default:
                    String text = rest(line, 1);
                    if (text.startsWith("/")) {
                        command(online(words[0]), text, false);
                    } else {
                        chat(online(words[0]), text);
                    }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | IOException e) {
            out.println("* cannot do \"" + line + "\": " + e);
        }
    }

    /** The line after its first words, spaces kept. */
    private static String rest(String line, int words) {
        String text = line.stripLeading();
        for (int i = 0; i < words; i++) {
            int space = text.indexOf(' ');
            text = space < 0 ? "" : text.substring(space + 1);
        }
        return text;
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(Player player) throws IOException {
        if (player.isOnline()) {
            out.println("* " + player.getName() + " is already online");
            return;
        }
        player.setOnline(true);
        savePlayers();
        out.println("* " + player.getName() + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        out.println("* " + player.getName() + " left the game");
    }

    /** Sends a command to the enabled plugin that declares it; a tab completion keeps a trailing empty word. */
    private void command(Player player, String text, boolean complete) {
        String[] parts = text.substring(1).split(" ", complete ? -1 : 0);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (JavaPlugin plugin : server.getPluginManager().getPlugins()) {
            Command command = plugin.getCommand(parts[0]);
            if (command == null || !plugin.isEnabled()) {
                continue;
            }
            if (complete) {
                // A null list prints as nothing here; Bukkit would offer the online players' names
                // instead.
                List<String> options = plugin.onTabComplete(player, command, parts[0], args);
                out.println("* tab: " + (options == null ? "" : String.join(", ", options)));
            } else {
                // The result is ignored and no permission is checked, where Bukkit tests the
                // command's permission first and shows its usage when onCommand returns false.
                plugin.onCommand(player, command, parts[0], args);
            }
            return;
        }
        player.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private void chat(Player player, String message) {
        AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, message);
        // Listeners run on the console thread here, not asynchronously as in Bukkit, and every
        // online player receives the line since there is no recipient set to edit.
        server.getPluginManager().callEvent(chat);
        if (!chat.isCancelled()) {
            String sent = String.format(chat.getFormat(), player.getDisplayName(), chat.getMessage());
            for (Player online : server.getOnlinePlayers()) {
                online.sendMessage(sent);
            }
        }
    }

    private void give(Player player, ItemStack item) {
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) {
            out.println("* " + player.getName() + "'s inventory is full");
            return;
        }
        player.getInventory().setItem(slot, item);
        out.println("* " + player.getName() + " got " + item + " in slot " + slot);
    }

    private void hit(Player attacker, Player victim, String with) {
        Entity damager = with.equals("arrow") ? new Projectile(attacker) : with.equals("wolf") ? new Tameable(attacker) : attacker;
        // Every hit deals a fixed 2.0 damage, whatever hits; a Bukkit server works the damage out
        // from the attacker and what it hits with.
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(damager, victim, 2.0);
        server.getPluginManager().callEvent(hit);
        out.println(hit.isCancelled() ? "* hit cancelled" : "* hit landed for " + hit.getDamage() + " damage");
    }

    /**
     * Unless a listener cancels the click, the stack (half of it, rounded up, for right) moves to the other inventory. A
     * plain or right click picks it up onto the cursor, and a left click with it on the cursor puts it down there.
     */
    private void click(Player player, boolean top, int slot, String how) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            out.println("* " + player.getName() + " has no inventory open");
            return;
        }
        Inventory clicked = top ? view.getTopInventory() : view.getBottomInventory();
        Inventory other = top ? view.getBottomInventory() : view.getTopInventory();
        ClickType type = how.equals("right") ? ClickType.RIGHT : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        InventoryClickEvent click = new InventoryClickEvent(view, player, clicked, slot, type, null);
        server.getPluginManager().callEvent(click);
        ItemStack item = clicked.getItem(slot);
        int target = other.firstEmpty();
        int amount = item == null ? 0 : type == ClickType.RIGHT ? (item.getAmount() + 1) / 2 : item.getAmount();
        if (!click.isCancelled() && item != null && target >= 0 && !type.isShiftClick()) {
            // A plain or right click raises a second event for the slot the stack lands in, which
            // Bukkit does not; click then refers to it, so the cancel check below reads the second
            // event, not the first.
            click = new InventoryClickEvent(view, player, other, target, ClickType.LEFT, new ItemStack(item.getType(), amount));
            server.getPluginManager().callEvent(click);
        }
        if (click.isCancelled() || item == null || target < 0) {
            out.println("* click " + (click.isCancelled() ? "cancelled" : item == null ? "on an empty slot" : "found no room"));
            return;
        }
        if (amount == item.getAmount()) {
            clicked.setItem(slot, null);
        } else {
            item.setAmount(item.getAmount() - amount);
        }
        ItemStack moved = new ItemStack(item.getType(), amount);
        other.setItem(target, moved);
        out.println("* moved " + moved + " to " + (top ? "bottom" : "top") + " slot " + target);
    }

    private void placeholders(Player player, String text) {
        if (server.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            out.println("* PlaceholderAPI is not loaded");
            return;
        }
        out.println("* " + PlaceholderAPI.setPlaceholders(player, text));
    }

    private void pay(Player player, double amount) {
        RegisteredServiceProvider<Economy> economy = server.getServicesManager().getRegistration(Economy.class);
        if (economy == null) {
            out.println("* no economy: the server started without Vault");
            return;
        }
        economy.getProvider().depositPlayer(player, amount);
        out.println("* " + player.getName() + " has " + economy.getProvider().format(economy.getProvider().getBalance(player)));
    }
}
