/*
 * Loads or creates config.yml in the plugin data folder and keeps it as the shared
 * FileConfiguration that the command handler reads through the access methods. Access rules
 * combine operator or "relocation.admin" status, the "default-use" switch and the name list under
 * "allowed-players", and list edits are written to disk at once. onEnable must build the
 * SelectionManager before the command handler, since the handler reads it from this plugin when
 * constructed. The listener registered here and the selection manager share this plugin instance.
 */
package Relocation;

import Relocation.command.RelocationCommand;
import Relocation.listener.SelectionListener;
import Relocation.manager.SelectionManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point; config stays null until onEnable calls loadConfig, so the getters below are
 * only usable after startup.
 */
public final class Relocation extends JavaPlugin {

    private SelectionManager selectionManager;
    private FileConfiguration config;
    private File configFile;

    @Override
    public void onEnable() {
        // Plugin startup logic

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // The file handle must be set before loadConfig, which both reads and writes through it.
        configFile = new File(getDataFolder(), "config.yml");
        loadConfig();

        // Created before RelocationCommand, whose constructor copies getSelectionManager();
        // swapping these lines would give the handler a null manager.
        selectionManager = new SelectionManager(this);

        getCommand("relocation").setExecutor(new RelocationCommand(this));
        getCommand("relocation").setTabCompleter(new RelocationCommand(this));

        getServer().getPluginManager().registerEvents(new SelectionListener(this), this);

        getLogger().info("搬迁插件 Relocation v1 已成功加载!");
        getLogger().info("核心版本: Paper 1.21.11");
        getLogger().info("当前模式: " + (isDefaultUseEnabled() ? "所有人可使用" : "仅白名单可使用"));
    }

    @Override
    public void onDisable() {
        // Plugin shutdown logic
        saveConfig();
        getLogger().info("搬迁插件 Relocation 已卸载!");
    }

    /**
     * A missing file is first written with commented defaults and then parsed, so both branches
     * end with config read from disk before defaults are attached.
     */
    public void loadConfig() {
        if (configFile.exists()) {
            config = YamlConfiguration.loadConfiguration(configFile);
            getLogger().info("已加载现有配置文件");
        } else {
            getLogger().info("未找到配置文件，正在创建默认配置...");
            createDefaultConfigWithComments();
            config = YamlConfiguration.loadConfiguration(configFile);
        }

        addMissingDefaults();
    }

    public void reloadPluginConfig() {
        loadConfig();
        getLogger().info("配置文件已重新加载");
    }

    /**
     * The YAML is written as raw text so that the explanatory comment lines appear in the file.
     */
    private void createDefaultConfigWithComments() {
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write("# 搬迁插件配置文件\n");
            writer.write("# Migration Plugin Configuration File\n");
            writer.write("# 是否允许所有玩家默认使用插件\n");
            writer.write("# Whether to allow all players to use plugins by default\n");
            writer.write("# true: 所有玩家都可以使用\n");
            writer.write("# true: All players can use\n");
            writer.write("# false: 只有管理员和白名单中的玩家可以使用\n");
            writer.write("# false: Only administrators and players on the whitelist can use\n");
            writer.write("default-use: true\n");
            writer.write("\n");
            writer.write("# 白名单玩家列表（仅在default-use为false时生效）\n");
            writer.write("# Whitelist player list (only effective when default-use is false)\n");
            writer.write("allowed-players: []\n");
            writer.flush();

            getLogger().info("默认配置文件创建成功!");
        } catch (IOException e) {
            getLogger().severe("无法创建默认配置文件: " + e.getMessage());
            config = new YamlConfiguration();
            addMissingDefaults();
        }
    }

    /**
     * Registered defaults answer reads of absent keys, and copyDefaults(true) makes them part of
     * the section so the next save writes them out.
     */
    private void addMissingDefaults() {
        config.addDefault("default-use", true);
        config.addDefault("allowed-players", new ArrayList<String>());
        config.options().copyDefaults(true);
    }

    /**
     * Failures are only logged, so callers such as addAllowedPlayer still report success when the
     * disk write fails.
     */
    public void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            getLogger().severe("无法保存配置文件: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Falls back to true if the key is absent or not a boolean.
     */
    public boolean isDefaultUseEnabled() {
        return config.getBoolean("default-use", true);
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * Checks run in order: operator or admin permission, then the open mode, then an exact,
     * case-sensitive name match. Example: with default-use false and a list of ["Steve"], a player
     * named "steve" is refused.
     */
    public boolean hasUsePermission(Player player) {
        // 管理员总是可以使用
        if (player.isOp() || player.hasPermission("relocation.admin")) {
            return true;
        }

        // 如果默认允许所有人使用，则都可以使用
        if (isDefaultUseEnabled()) {
            return true;
        }

        // 检查是否在白名单中
        List<String> allowedPlayers = config.getStringList("allowed-players");
        return allowedPlayers.contains(player.getName());
    }

    /**
     * A duplicate returns false without saving; otherwise the edited list is written back with set
     * and saved at once.
     */
    public boolean addAllowedPlayer(String playerName) {
        List<String> allowedPlayers = config.getStringList("allowed-players");

        if (allowedPlayers.contains(playerName)) {
            return false;
        }

        allowedPlayers.add(playerName);
        config.set("allowed-players", allowedPlayers);
        saveConfig();
        return true;
    }

    public boolean removeAllowedPlayer(String playerName) {
        List<String> allowedPlayers = config.getStringList("allowed-players");

        if (!allowedPlayers.contains(playerName)) {
            return false;
        }

        // List.remove(Object) drops only the first matching entry.
        allowedPlayers.remove(playerName);
        config.set("allowed-players", allowedPlayers);
        saveConfig();
        return true;
    }

    public List<String> getAllowedPlayers() {
        return config.getStringList("allowed-players");
    }

}
