/*
 * Handles a player's clicks while holding a wooden hoe. Each click is routed by the player's
 * SelectionData, which comes from SelectionManager. In selection mode, left and right clicks on
 * blocks set the two source corners. In relocation mode, a left click sets the target point and a
 * right click steps the rotation. Both modes share one per-player 500 ms cooldown, and clicks
 * inside it are cancelled without effect. After each change, the manager's particle outlines are
 * redrawn.
 */
package Relocation.listener;

import Relocation.Relocation;
import Relocation.manager.SelectionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class SelectionListener implements Listener {

    private final Relocation plugin;
    private final SelectionManager selectionManager;
    /**
     * Time of the last accepted click for each player UUID. Both modes share it, so a selection
     * click also throttles a relocation click made within 500 ms.
     */
    private final Map<UUID, Long> lastClickTime;
    private static final long COOLDOWN_MS = 500;

    public SelectionListener(Relocation plugin) {
        this.plugin = plugin;
        this.selectionManager = plugin.getSelectionManager();
        this.lastClickTime = new HashMap<>();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // 检查玩家是否手持木锄
        ItemStack item = player.getInventory().getItemInMainHand();
        // Interactions without the hoe return before getSelection, so they create no SelectionData
        // entry and are never cancelled.
        if (item.getType() != Material.WOODEN_HOE) return;

        // getSelection creates an empty entry if none exists, so data is never null. With both
        // mode flags false, neither branch below runs.
        SelectionManager.SelectionData data = selectionManager.getSelection(player);
        Block clickedBlock = event.getClickedBlock();

        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // 选区模式
        if (data.isInSelectionMode()) {
            // In selection mode, air clicks return here before the cooldown check, so they neither
            // count toward nor reset the cooldown.
            if (clickedBlock == null) return;

            // 添加冷却检查
            if (lastClickTime.containsKey(playerId)) {
                // Example: last accepted click at 1000 ms and now 1300 ms gives 300 < 500, so the
                // click is dropped. The timestamp is not updated, so the window always runs from
                // the last accepted click.
                long timeSinceLastClick = currentTime - lastClickTime.get(playerId);
                if (timeSinceLastClick < COOLDOWN_MS) {
                    // 在冷却期内,取消事件但不处理
                    event.setCancelled(true);
                    return;
                }
            }

            // 更新最后点击时间
            lastClickTime.put(playerId, currentTime);

            // Cancelling keeps the server from applying the hoe's normal interaction to the block
            // used as a corner.
            event.setCancelled(true);

            // 左键
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                data.setPos1(clickedBlock.getLocation());
                player.sendMessage("§a已选择第一个点: X=" + clickedBlock.getX() +
                        ", Y=" + clickedBlock.getY() +
                        ", Z=" + clickedBlock.getZ());
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);

                // The outline is drawn only once both corners exist; showSourceSelectionBorder
                // replaces any outline already running.
                if (data.hasBothPoints()) {
                    selectionManager.showSourceSelectionBorder(player, data);
                }
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                data.setPos2(clickedBlock.getLocation());
                player.sendMessage("§a已选择第二个点: X=" + clickedBlock.getX() +
                        ", Y=" + clickedBlock.getY() +
                        ", Z=" + clickedBlock.getZ());
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);

                if (data.hasBothPoints()) {
                    player.sendMessage("§e选区已完成! 输入 /r destination 进入目标点选择模式");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                    selectionManager.showSourceSelectionBorder(player, data);
                }
            }
        }

        // 搬迁模式
        else if (data.isInRelocationMode()) {
            // 同样添加冷却检查
            if (lastClickTime.containsKey(playerId)) {
                // Unlike selection mode, air clicks reach this check, so a right click into the
                // air also starts the cooldown.
                long timeSinceLastClick = currentTime - lastClickTime.get(playerId);
                if (timeSinceLastClick < COOLDOWN_MS) {
                    // 在冷却期内,取消事件但不处理
                    event.setCancelled(true);
                    return;
                }
            }

            // 更新最后点击时间
            lastClickTime.put(playerId, currentTime);

            event.setCancelled(true);

            // LEFT_CLICK_AIR matches neither branch, but it has already been cancelled and
            // recorded for the cooldown.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK && clickedBlock != null) {
                data.setTargetPoint(clickedBlock.getLocation());
                // Each new target restarts at rotation 0, so the preview first shows the region
                // unturned.
                data.setRotation(0);
                player.sendMessage("§a已选择目标位置: X=" + clickedBlock.getX() +
                        ", Y=" + clickedBlock.getY() +
                        ", Z=" + clickedBlock.getZ());
                player.sendMessage("§e木锄头右键可切换旋转角度(0°/90°/180°/270°)");
                player.sendMessage("§e输入 /r execute 查看信息并确认搬迁");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
                selectionManager.showTargetPreviewBorder(player, data);
            }
            // 右键
            else if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
                // This return happens after the cooldown timestamp was stored and the event
                // cancelled.
                if (!data.hasTargetPoint()) {
                    player.sendMessage("§c请先左键选择目标位置!");
                    return;
                }

                int currentRotation = data.getRotation();
                // Cycles 0 → 90 → 180 → 270 → 0. For example, 270 + 90 = 360 and 360 % 360 = 0.
                // These are the only angles rotatePoint turns.
                int newRotation = (currentRotation + 90) % 360;
                data.setRotation(newRotation);

                // The red preview is rebuilt immediately so it matches the new angle.
                selectionManager.showTargetPreviewBorder(player, data);

                player.sendMessage("§e当前旋转角度: " + newRotation + "度");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f, 1.0f);
            }
        }
    }
}
