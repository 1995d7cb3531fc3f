// The stand-in server, the start of the plugin: it does the host's part and no more. It makes the
// flat world "world", enables the Vault stand-in (with MemoryEconomy) and the Origins999 stand-in
// unless left out, loads the plugin as plugin.yml describes it, enables it, then reads one command
// a line and prints what happens. `stop` or the end of input disables the plugins.
//
//   mvn -q compile exec:java -Dserver.args="[folder] [--no-vault] [--no-origins]"
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.origins999.Origins999;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    private static final Set<String> HOSTILE = Set.of("zombie", "skeleton", "creeper", "spider", "witch", "monster");

    private final Server server;
    private final MemoryEconomy economy;
    private final Origins999 origins;
    private final CommandSender console;

    public StandInServer(File folder, boolean withVault, boolean withOrigins, PrintStream out) throws ReflectiveOperationException {
        server = new Server(out, new File(folder, "usercache.txt").toPath());
        Bukkit.setServer(server);
        server.createWorld("world");
        File plugins = new File(folder, "plugins");
        console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                server.print("[console] " + message);
            }

            @Override
            public boolean hasPermission(String node) {
                return true;
            }

            @Override
            public boolean isOp() {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        economy = withVault ? new MemoryEconomy() : null;
        if (withVault) {
            JavaPlugin vault = new JavaPlugin() { };
            vault.init(server, "Vault", new File(plugins, "Vault"));
            server.getServicesManager().register(Economy.class, economy);
            server.getPluginManager().enablePlugin(vault);
        }
        origins = withOrigins ? new Origins999() : null;
        if (withOrigins) {
            origins.init(server, "Origins999", new File(plugins, "Origins999"));
            server.getPluginManager().enablePlugin(origins);
        }
        loadPlugin(plugins);
    }

    /** Reads plugin.yml from the classpath as the host does: main class, commands and aliases, permission defaults. */
    @SuppressWarnings("unchecked")
    private void loadPlugin(File plugins) throws ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("plugin.yml cannot be read", e);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(plugins, name));
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            server.registerCommand(entry.getKey(), command);
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? List.of() : List.of(aliases)) {
                server.registerCommand(String.valueOf(alias), command);
            }
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : permissions.entrySet()) {
            Object value = entry.getValue() == null ? null : entry.getValue().get("default");
            server.setPermissionDefault(entry.getKey(), value == null ? "op" : String.valueOf(value));
        }
        server.getPluginManager().enablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(Arrays.asList(args));
        boolean vault = !options.remove("--no-vault");
        boolean origins = !options.remove("--no-origins");
        File folder = new File(options.isEmpty() ? "server" : options.get(0));
        StandInServer stand = new StandInServer(folder, vault, origins, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                stand.run(line);
            }
        }
        stand.stop();
    }

    public void stop() {
        server.getPluginManager().disablePlugins();
        server.print("stopped");
    }

    /** Runs one console line; a bad line is reported and nothing else happens. */
    public void run(String line) {
        String[] w = line.trim().split(" +");
        try {
            dispatch(line.stripLeading(), w);
        } catch (RuntimeException e) {
            server.print("error: " + e);
        }
    }

    private void dispatch(String line, String[] w) {
        if (w.length >= 2 && w[1].startsWith("/")) {
            CommandSender sender = w[0].equalsIgnoreCase("console") ? console : player(w[0]);
            String commandLine = line.substring(line.indexOf('/') + 1);
            String[] parts = commandLine.split(" +");
            PluginCommand command = server.getPluginCommand(parts[0]);
            if (command == null) {
                server.print("Unknown command: /" + parts[0]);
            } else {
                command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            }
            return;
        }
        switch (w[0].toLowerCase()) {
            case "join": {
                Player player = server.join(w[1]);
                call("join", new PlayerJoinEvent(player));
                return;
            }
            case "quit": {
                Player player = player(w[1]);
                // As on the real host, a leaving player's window closes before the quit event.
                player.closeInventory();
                call("quit", new PlayerQuitEvent(player));
                server.quit(player);
                return;
            }
            case "op":
                player(w[1]).setOp(true);
                server.print(w[1] + " is op");
                return;
            case "perm": {
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                player(w[1]).setPermission(w[2], value);
                server.print(w[1] + " " + w[2] + " = " + value);
                return;
            }
            case "money":
                economy().setBalance(player(w[1]), Double.parseDouble(w[2]));
                // then shows the new balance
            case "balance":
                server.print("balance " + w[1] + ": " + economy().format(economy().getBalance(player(w[1]))));
                return;
            case "origin":
                if (origins == null) {
                    throw new IllegalStateException("Origins999 is left out");
                }
                origins.choose(player(w[1]).getUniqueId(), w[2]);
                server.print(w[1] + " chose the origin " + w[2]);
                return;
            case "tp": {
                World world = server.createWorld(w.length > 5 ? w[5] : "world");
                player(w[1]).teleport(new Location(world, num(w[2]), num(w[3]), num(w[4])));
                return;
            }
            case "tab": {
                String commandLine = line.substring(line.indexOf('/') + 1);
                String label = commandLine.split(" ", 2)[0];
                String[] args = commandLine.contains(" ") ? commandLine.substring(label.length() + 1).split(" ", -1) : new String[] {""};
                PluginCommand command = server.getPluginCommand(label);
                server.print("tab: " + (command == null ? List.of() : command.tabComplete(player(w[1]), label, args)));
                return;
            }
            case "chat": {
                Player player = player(w[1]);
                String[] parts = line.split(" +", 3);
                String message = parts.length > 2 ? parts[2] : "";
                // Here the event runs on the console-reading thread, and an allowed message goes
                // out as the typed text to every online player; Bukkit fires this event
                // asynchronously and sends the event's own message, in its format, only to its
                // recipients.
                if (!call("chat", new AsyncPlayerChatEvent(player, message))) {
                    for (Player online : server.getOnlinePlayers()) {
                        online.sendMessage("<" + player.getName() + "> " + message);
                    }
                }
                return;
            }
            case "break": {
                Player player = player(w[1]);
                Block block = block(player.getWorld(), w, 2);
                // An allowed break only turns the block to air; Bukkit also drops the block's
                // items when the event keeps drops on.
                if (!call("break", new BlockBreakEvent(block, player))) {
                    block.setType(Material.AIR);
                }
                return;
            }
            case "place": {
                Player player = player(w[1]);
                World world = player.getWorld();
                Block block = new Block(world, (int) num(w[2]), (int) num(w[3]), (int) num(w[4]),
                        w.length > 5 ? Material.valueOf(w[5].toUpperCase()) : Material.STONE);
                // The block reaches the world only after the event allows it, while Bukkit places
                // the block first and restores the old state when the event is cancelled, so a
                // listener here sees the world without the new block.
                if (!call("place", new BlockPlaceEvent(block, player))) {
                    block.setType(block.getType());
                }
                return;
            }
            case "interact": {
                Player player = player(w[1]);
                Block block = block(player.getWorld(), w, 2);
                block.setType(Material.valueOf(w[5].toUpperCase()));
                call("interact", new PlayerInteractEvent(player, block));
                return;
            }
            case "ignite": {
                Block block = block(server.getWorld("world"), w, 1);
                if (!call("ignite", new BlockIgniteEvent(block, w.length > 4 ? player(w[4]) : null))) {
                    block.setType(Material.FIRE);
                }
                return;
            }
            case "spread": {
                Block block = block(server.getWorld("world"), w, 1);
                Block source = new Block(block.getLocation().getWorld(), (int) num(w[1]), (int) num(w[2]) + 1, (int) num(w[3]), Material.FIRE);
                if (!call("spread", new BlockSpreadEvent(block, source))) {
                    block.setType(Material.FIRE);
                }
                return;
            }
            case "explode":
                explode(server.getWorld("world"), (int) num(w[1]), (int) num(w[2]), (int) num(w[3]), (int) num(w[4]));
                return;
            case "spawn": {
                Entity entity = entity(w[1], new Location(server.getWorld("world"), num(w[2]), num(w[3]), num(w[4])));
                call("spawn " + w[1], new EntitySpawnEvent(entity));
                return;
            }
            case "attack": {
                Player attacker = player(w[1]);
                Player victim = server.getPlayer(w[2]);
                // The hit is only announced: no damage is dealt whether or not the event is
                // cancelled, unlike Bukkit, which applies an allowed hit. A name that is not an
                // online player makes a fresh entity at the attacker's spot each time, not an
                // existing one.
                call("attack", new EntityDamageByEntityEvent(attacker,
                        victim != null ? victim : entity(w[2], attacker.getLocation())));
                return;
            }
            case "shoot": {
                Player shooter = player(w[1]);
                call("shoot", new EntityDamageByEntityEvent(new Projectile(shooter), player(w[2])));
                return;
            }
            case "kill": {
                Player killer = player(w[1]);
                Player victim = server.getPlayer(w[2]);
                LivingEntity dead = victim != null ? victim : (LivingEntity) entity(w[2], killer.getLocation());
                dead.setKiller(killer);
                call("kill", victim != null ? new PlayerDeathEvent(victim) : new EntityDeathEvent(dead));
                dead.setKiller(null);
                return;
            }
            case "respawn": {
                Player player = player(w[1]);
                // The respawn point always starts as the first world's spawn, whereas Bukkit
                // starts from the player's bed or anchor spawn when one is set.
                PlayerRespawnEvent event = new PlayerRespawnEvent(player, server.getWorlds().get(0).getSpawnLocation());
                call("respawn", event);
                server.print("respawn " + player.getName() + " at " + event.getRespawnLocation());
                player.teleport(event.getRespawnLocation());
                return;
            }
            case "click":
                call("click", new InventoryClickEvent(view(w[1]), Integer.parseInt(w[2])));
                return;
            case "put":
                view(w[1]).getTopInventory().setItem(Integer.parseInt(w[2]),
                        new ItemStack(Material.valueOf(w[3].toUpperCase()), w.length > 4 ? Integer.parseInt(w[4]) : 1));
                server.print("put " + w[3] + " into slot " + w[2]);
                return;
            case "close":
                view(w[1]);
                player(w[1]).closeInventory();
                server.print("closed " + w[1] + "'s window");
                return;
            case "tick":
                server.tick(Long.parseLong(w[1]));
                server.print("tick " + server.getCurrentTick());
                return;
            default:
                server.print("Unknown console command: " + w[0]);
        }
    }

    /** Calls the event and prints whether it was cancelled; true when it was. */
    private boolean call(String what, Event event) {
        server.getPluginManager().callEvent(event);
        server.print(what + (event.isCancelled() ? " cancelled" : " allowed"));
        return event.isCancelled();
    }

    private void explode(World world, int x, int y, int z, int radius) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    // Blocks are picked by a plain sphere, e.g. radius 1 gives the centre and its
                    // six face neighbours when none is air; Bukkit's explosions choose blocks by
                    // rays weakened by block resistance, so the counts differ.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && block.getType() != Material.AIR) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(blocks);
        call("explode", event);
        for (Block block : event.blockList()) {
            block.setType(Material.AIR);
        }
        server.print("explode breaks " + event.blockList().size() + " blocks: " + event.blockList());
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private InventoryView view(String name) {
        InventoryView view = player(name).getOpenInventory();
        if (view == null) {
            throw new IllegalStateException(name + " has no window open");
        }
        return view;
    }

    private MemoryEconomy economy() {
        if (economy == null) {
            throw new IllegalStateException("Vault is left out");
        }
        return economy;
    }

    private static Entity entity(String type, Location location) {
        return HOSTILE.contains(type.toLowerCase()) ? new Monster(location) : new LivingEntity(UUID.randomUUID(), location);
    }

    private static Block block(World world, String[] w, int from) {
        return world.getBlockAt((int) Math.floor(num(w[from])), (int) Math.floor(num(w[from + 1])), (int) Math.floor(num(w[from + 2])));
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }
}
