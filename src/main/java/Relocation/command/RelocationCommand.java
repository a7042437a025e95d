/*
 * Runs the /relocation command and its tab completion for players only, after the plugin's
 * use-permission check. Each subcommand reads or changes the caller's record from
 * SelectionManager. "selection" and "destination" switch modes, "execute" first shows a summary
 * and arms a confirmation and then relocates on the second call, and "cancel" clears the record.
 * Admin subcommands edit, list or reload the whitelist through the plugin. Tab completion offers
 * the same split between everyday and admin subcommands.
 */
package Relocation.command;

import Relocation.Relocation;
import Relocation.manager.SelectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RelocationCommand implements CommandExecutor, TabCompleter {

    private final Relocation plugin;
    private final SelectionManager selectionManager;

    /**
     * The selection manager is captured once here, so the plugin must have created it before this
     * constructor runs.
     */
    public RelocationCommand(Relocation plugin) {
        this.plugin = plugin;
        this.selectionManager = plugin.getSelectionManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are accepted, because every subcommand works on the sender's own selection
        // record.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c该指令只能由玩家执行!");
            return true;
        }

        Player player = (Player) sender;

        // This gate runs before argument parsing, so a refused player cannot even see the help
        // text.
        if (!plugin.hasUsePermission(player)) {
            player.sendMessage("§c你没有使用该插件的权限!");
            player.sendMessage("§e请联系管理员添加你到白名单");
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // Lowercasing makes "/r Execute" match "execute"; the record is fetched before the switch
        // so every branch works on the same per-player object.
        String subCommand = args[0].toLowerCase();
        SelectionManager.SelectionData data = selectionManager.getSelection(player);

        switch (subCommand) {
            case "help":
                sendHelpMessage(player);
                break;

            case "selection":
                // Only the mode flag changes here; any points already stored are kept.
                data.setInSelectionMode(true);
                player.sendMessage("§a已进入选区模式!");
                player.sendMessage("§e手持木锄头左键选择第一个点,右键选择第二个点");
                break;

            case "destination":
                // The target-point mode needs a complete region first, so a single stored point is
                // refused.
                if (!data.hasBothPoints()) {
                    player.sendMessage("§c错误: 请先使用 /r selection 选择完整的待搬迁区域!");
                    return true;
                }
                data.setInRelocationMode(true);
                player.sendMessage("§a已进入目标点选择模式!");
                player.sendMessage("§e手持木锄头左键选择搬迁目标位置,右键切换旋转角度");
                break;

            case "execute":
                // Two-step flow: the first call with both points and a target prints the summary
                // and sets the flag, and the second call finds the flag set and relocates. The
                // armed branch does not re-check the points or the target.
                if (data.isAwaitingConfirmation()) {
                    player.sendMessage("§e正在执行搬迁操作...");
                    // A rotation of 0 is treated as no rotation and not printed.
                    if (data.getRotation() > 0) {
                        player.sendMessage("§e旋转角度: " + data.getRotation() + "度");
                    }
                    boolean success = selectionManager.performRelocation(player);
                    // Only success is reported here; nothing is printed when performRelocation
                    // returns false.
                    if (success) {
                        player.sendMessage("§a搬迁成功!");
                    }
                    break;
                }
                // Region completeness is checked before the target, so a player missing both is
                // told about the region first.
                if (!data.hasBothPoints()) {
                    player.sendMessage("§c错误: 你还没有选择完整的待搬迁区域!");
                    return true;
                }
                if (!data.hasTargetPoint()) {
                    player.sendMessage("§c错误: 你还没有选择搬迁目标位置!");
                    return true;
                }

                // 显示确认信息
                player.sendMessage("§e========== 搬迁确认 ==========");
                player.sendMessage("§e注意: 搬迁区域将会被完全替换");
                player.sendMessage("§e注意: 实体无法搬迁");
                player.sendMessage("§c注意: 容器及告示牌中的内容会被清除!");
                player.sendMessage("§c注意: 若旋转角度可能会导致某些方块连接出错");
                player.sendMessage("§e起点1: " + formatLocation(data.getPos1()));
                player.sendMessage("§e起点2: " + formatLocation(data.getPos2()));
                player.sendMessage("§e目标点: " + formatLocation(data.getTargetPoint()));
                if (data.getRotation() > 0) {
                    player.sendMessage("§e旋转角度: " + data.getRotation() + "度");
                }
                player.sendMessage("§e======== 该操作无法撤回 ========");
                player.sendMessage("§a再次输入 /r execute 确认执行搬迁");
                player.sendMessage("§c输入 /r cancel 取消操作");
                data.setAwaitingConfirmation(true);
                break;

            case "cancel":
                // The manager clears the whole record, which also drops a pending confirmation.
                selectionManager.clearSelection(player);
                player.sendMessage("§a已取消所有操作!");
                break;

            case "add":
                // A separate admin check is needed because the use-permission gate above also
                // admits default-mode and whitelisted players.
                if (!player.isOp() && !player.hasPermission("relocation.admin")) {
                    player.sendMessage("§c你没有权限使用该指令!");
                    return true;
                }

                if (args.length < 2) {
                    player.sendMessage("§c使用方法: /r add <玩家名>");
                    return true;
                }

                // The name is stored as typed and is not checked against known players, so offline
                // players can be added.
                String playerName = args[1];
                boolean success = plugin.addAllowedPlayer(playerName);

                if (success) {
                    player.sendMessage("§a已成功将玩家 " + playerName + " 添加到白名单!");
                    Player target = Bukkit.getPlayerExact(playerName);
                    // Only an online player whose name is the stored one, case included, gets a notice.
                    if (target != null && target.isOnline() && target.getName().equals(playerName)) {
                        target.sendMessage("§a你已被添加到搬迁插件白名单,现在可以使用了!");
                    }
                } else {
                    player.sendMessage("§c玩家 " + playerName + " 已经在白名单中了!");
                }
                break;

            case "remove":
                if (!player.isOp() && !player.hasPermission("relocation.admin")) {
                    player.sendMessage("§c你没有权限使用该指令!");
                    return true;
                }

                if (args.length < 2) {
                    player.sendMessage("§c使用方法: /r remove <玩家名>");
                    return true;
                }

                String removeName = args[1];
                // The match is case-sensitive, so removing "steve" does not remove a stored
                // "Steve".
                boolean removeSuccess = plugin.removeAllowedPlayer(removeName);

                if (removeSuccess) {
                    player.sendMessage("§a已成功将玩家 " + removeName + " 从白名单中移除!");
                } else {
                    player.sendMessage("§c玩家 " + removeName + " 不在白名单中!");
                }
                break;

            case "list":
                if (!player.isOp() && !player.hasPermission("relocation.admin")) {
                    player.sendMessage("§c你没有权限使用该指令!");
                    return true;
                }

                // The list is printed in stored order, one line per entry.
                List<String> allowedPlayers = plugin.getAllowedPlayers();
                player.sendMessage("§e========== 白名单列表 ==========");
                if (allowedPlayers.isEmpty()) {
                    player.sendMessage("§c白名单为空");
                } else {
                    for (String name : allowedPlayers) {
                        player.sendMessage("§a- " + name);
                    }
                }
                player.sendMessage("§e==============================");
                break;

            case "reload":
                if (!player.isOp() && !player.hasPermission("relocation.admin")) {
                    player.sendMessage("§c你没有权限使用该指令!");
                    return true;
                }

                // The file is read again from disk, and the mode line then reflects the freshly
                // loaded value.
                plugin.reloadPluginConfig();
                player.sendMessage("§a插件已成功重载!");
                player.sendMessage("§e当前模式: " + (plugin.isDefaultUseEnabled() ? "所有人可使用" : "仅白名单可使用"));
                break;

            default:
                player.sendMessage("§c未知指令! 输入 /r help 查看帮助");
                break;
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completing the first argument matches by case-insensitive prefix. Example: "re" gives
        // "remove" and "reload" for an admin and nothing for other players.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>(Arrays.asList("help", "selection", "destination", "execute", "cancel"));
            if (sender.isOp() || sender.hasPermission("relocation.admin")) {
                completions.addAll(Arrays.asList("add", "remove", "list", "reload"));
            }

            return completions.stream()
                    .filter(c -> c.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            if (sender.isOp() || sender.hasPermission("relocation.admin")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        // An empty list is returned instead of null, so the server adds no player-name
        // suggestions.
        return new ArrayList<>();
    }

    private void sendHelpMessage(Player player) {
        player.sendMessage("§e========== 搬迁插件帮助 ==========");
        player.sendMessage("§a/r help §f- 显示帮助信息");
        player.sendMessage("§a/r selection §f- 进入选区模式");
        player.sendMessage("§a/r destination §f- 进入目标点选择模式");
        player.sendMessage("§a/r execute §f- 确认搬迁");
        player.sendMessage("§a/r cancel §f- 取消所有操作");

        // The admin section follows the same operator-or-permission rule that guards the admin
        // subcommands.
        if (player.isOp() || player.hasPermission("relocation.admin")) {
            player.sendMessage("§e========== 管理员指令 ==========");
            player.sendMessage("§a/r add <玩家名> §f- 添加玩家到白名单");
            player.sendMessage("§a/r remove <玩家名> §f- 从白名单移除玩家");
            player.sendMessage("§a/r list §f- 查看白名单列表");
            player.sendMessage("§a/r reload §f- 重载插件配置文件");
        }

        player.sendMessage("§e==============================");
        player.sendMessage("§e提示: 选区等操作使用木锄头完成");
        player.sendMessage("§e提示: 目标点模式下木锄头右键可切换旋转角度");
        player.sendMessage("§e注意: 实体无法搬迁");
        player.sendMessage("§e注意: 容器及告示牌中的内容会被清除!");
    }

    /**
     * Block coordinates are floored, so an x of -0.5 shows as -1.
     */
    private String formatLocation(Location loc) {
        return String.format("X: %d, Y: %d, Z: %d",
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
}
