// Stand-in for the Paper server (the Minecraft server itself is not rebuilt): it loads one
// plug-in from plugin.yml, lets players join, type commands and click blocks in one in-memory
// world, and runs the scheduler tick by tick. main reads those actions as lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Holds one in-memory world, the one plug-in loaded by load, the joined players and the command
 * labels, and turns each input line into a command, a click, a block change or scheduler ticks.
 */
public class StandInServer implements Server {

    private final File root;
    private final Consumer<String> out;
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    /**
     * Keyed by the lower-cased name, so lookups ignore case and a second join under the same name
     * in any case replaces the earlier Player, together with its permissions and pending
     * particles; insertion order sets the order in which tick reports players.
     */
    private final Map<String, Player> players = new LinkedHashMap<>();
    /**
     * Maps each lower-cased command name and alias to its PluginCommand, so several labels can
     * share one command; if a label occurs twice, the entry put last wins.
     */
    private final Map<String, PluginCommand> labels = new HashMap<>();
    /**
     * Set by load; stop calls onDisable on it, so load must have run first.
     */
    private JavaPlugin plugin;

    /**
     * The sender for console lines: it is op, holds every permission and prints with a [console]
     * prefix.
     */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept("[console] " + message);
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server working in the folder root, writing every line it prints to out. */
    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        // Registers this instance with the Bukkit class, so that plug-in code going through Bukkit
        // reaches this server.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        // Writes straight to the standard output descriptor in UTF-8 with autoflush, so every line
        // is encoded the same whatever the platform charset and appears as soon as it is printed.
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), stdout::println);
        // args[0] is the plug-in's jar or class folder; the server's own loader is the parent, so
        // the plug-in sees the same org.bukkit classes and the cast to JavaPlugin in load
        // succeeds.
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads lines until end of input or a line that is "stop" after trimming; onDisable runs
        // in both cases.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                stdout.println("Cannot run \"" + line + "\": " + e);
            }
        }
        server.stop();
    }

    /** Reads plugin.yml through loader, registers its commands and aliases, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((commandName, spec) -> {
            PluginCommand command = new PluginCommand();
            commands.put(commandName, command);
            labels.put(commandName.toLowerCase(), command);
            for (Object alias : (List<Object>) spec.getOrDefault("aliases", List.of())) {
                labels.put(alias.toString().toLowerCase(), command);
            }
        });
        Logger logger = Logger.getAnonymousLogger();
        // Records go only to the handler below and not also to the default console handler.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // INFO records print bare and other levels carry their level: a warning "x" from a
                // plug-in named Relocation prints "[Relocation] WARNING: x". Parameters in the
                // message are not filled in.
                out.accept("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The main class is loaded and initialised through the plug-in's loader and built with its
        // no-argument constructor.
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        // init has to come before onEnable, which may already call getServer, getCommand or
        // getDataFolder.
        plugin.init(this, new File(root, "plugins/" + name), logger, commands);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Carries out one line of the stand-in's input; the README lists them. */
    public void run(String line) {
        // Trimming first keeps leading blanks out of words[0]; an empty or blank line gives the
        // single word "", which the first case ignores.
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "":
                return;
            case "join":
                // "join Name op" creates an operator; any other third word, or none, creates a
                // plain player.
                players.put(words[1].toLowerCase(), new Player(words[1], words.length > 2 && words[2].equals("op"), world, out));
                return;
            case "perm":
                player(words[1]).permissions.add(words[2]);
                return;
            case "hold":
                player(words[1]).getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[2])));
                return;
            case "setblock":
                // Coordinates come from words 1 to 3 and the material from word 4; the optional
                // word 5 is a BlockFace name, and an unknown name makes valueOf throw.
                setBlock(blockAt(words, 1), Material.valueOf(words[4]), words.length > 5 ? BlockFace.valueOf(words[5]) : null);
                return;
            case "block":
                out.accept(describe(blockAt(words, 1)));
                return;
            case "console":
                // Everything from the first '/' on is the command, so "console /reload now" runs
                // "/reload now".
                dispatch(console, line.substring(line.indexOf('/')));
                return;
            case "tab":
                out.accept("[tab] " + tabComplete(player(words[1]), line.substring(line.indexOf('/'))));
                return;
            case "tick":
                // "tick" alone advances one tick and "tick 20" twenty; zero or a negative count
                // runs none.
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    tick();
                }
                return;
            case "wait":
                try {
                    Thread.sleep(Long.parseLong(words[1]));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared.
                    Thread.currentThread().interrupt();
                }
                return;
            // A first word that is not a keyword is taken as a player name.
            default:
        }
        Player player = getPlayerExact(words[0]);
        if (player != null && words.length > 1 && words[1].startsWith("/")) {
            dispatch(player, line.substring(line.indexOf('/')));
        } else if (player != null && words.length > 2 && words[1].matches("left|right")) {
            // The word "air" gives no block, so the click becomes LEFT_CLICK_AIR or
            // RIGHT_CLICK_AIR.
            Block block = words[2].equals("air") ? null : blockAt(words, 2);
            if (click(player, words[1].equals("left"), block).isCancelled()) {
                out.accept("[" + player.getName() + "] click cancelled by the plug-in");
            }
        } else {
            out.accept("Unknown line: " + line);
        }
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private Block blockAt(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /**
     * The facing is set on the block data and the data is written back with setBlockData, so the
     * change reaches the block whether or not getBlockData returns a copy. Directional is checked
     * before Rotatable, and a face is ignored for data that is neither.
     */
    private static void setBlock(Block block, Material material, BlockFace face) {
        block.setType(material, false);
        BlockData data = block.getBlockData();
        if (face != null && data instanceof Directional) {
            ((Directional) data).setFacing(face);
        } else if (face != null && data instanceof Rotatable) {
            ((Rotatable) data).setRotation(face);
        }
        block.setBlockData(data, false);
    }

    /**
     * Yields the block's location text followed by its material and, when the data has one, its
     * facing or rotation, as "facing NORTH".
     */
    private static String describe(Block block) {
        BlockData data = block.getBlockData();
        String text = block.getLocation() + " " + data.getMaterial();
        if (data instanceof Directional) {
            text += " facing " + ((Directional) data).getFacing();
        } else if (data instanceof Rotatable) {
            text += " rotation " + ((Rotatable) data).getRotation();
        }
        return text;
    }

    /** Splits "/label args" on spaces, as the server's command map does, and runs the executor. */
    private void dispatch(CommandSender sender, String typed) {
        // split(" ") drops trailing empty strings but keeps empty ones between doubled spaces, so
        // "/rel  a " yields label "rel" and arguments "" and "a". The label is looked up
        // lower-cased but passed to the executor as typed.
        String[] parts = typed.substring(1).split(" ");
        PluginCommand command = labels.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** As dispatch, but keeps a trailing empty argument and asks the tab completer. */
    private List<String> tabComplete(CommandSender sender, String typed) {
        // The limit of -1 keeps the trailing empty part: "/rel " gives arguments [""], which tells
        // the completer that a new argument has begun.
        String[] parts = typed.substring(1).split(" ", -1);
        PluginCommand command = labels.get(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PlayerInteractEvent click(Player player, boolean left, Block block) {
        // The action combines the hand and whether a block was hit, as in Paper, where clicks on
        // air carry no block.
        Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, block);
        // Handlers run before callEvent returns, so the cancelled flag the caller reads is final.
        pluginManager.callEvent(event);
        return event;
    }

    /** Runs the due tasks, then prints per player and colour the particles received in this tick. */
    private void tick() {
        // Tasks run first, so particles they spawn in this tick are part of this tick's report.
        scheduler.tick();
        for (Player player : players.values()) {
            // Dust particles are grouped by colour and all others by particle type, in order of
            // first appearance, so two dust spawns of one colour merge into a single line.
            Map<Object, List<Player.Spawned>> byColour = player.particles.stream().collect(Collectors.groupingBy(
                    s -> s.data() instanceof Particle.DustOptions ? ((Particle.DustOptions) s.data()).getColor() : s.particle(),
                    LinkedHashMap::new, Collectors.toList()));
            byColour.forEach((colour, spawned) -> {
                // Takes the minimum and maximum block coordinate on each axis: spawns at x 0.5 and
                // 3.2 give block x 0 and 3, printed "from (0, …) to (3, …)".
                List<IntSummaryStatistics> axes = Stream.<ToIntFunction<Location>>of(Location::getBlockX, Location::getBlockY, Location::getBlockZ)
                        .map(axis -> spawned.stream().mapToInt(s -> axis.applyAsInt(s.location())).summaryStatistics())
                        .collect(Collectors.toList());
                // The count printed is the sum of the counts, so spawns of 1 and 5 print x6.
                out.accept(String.format("[%s] particles %s x%d from (%d, %d, %d) to (%d, %d, %d)", player.getName(), colour,
                        spawned.stream().mapToInt(Player.Spawned::count).sum(),
                        axes.get(0).getMin(), axes.get(1).getMin(), axes.get(2).getMin(),
                        axes.get(0).getMax(), axes.get(1).getMax(), axes.get(2).getMax()));
            });
            // Cleared so the next tick reports only new spawns; particles spawned between ticks,
            // by a command for instance, are reported at the next tick.
            player.particles.clear();
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayerExact(String name) {
        // Lower-cases the name to match the keys that join stores.
        return players.get(name.toLowerCase());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns the map's live values, so players who join later show up in a collection
        // obtained earlier.
        return players.values();
    }
}
