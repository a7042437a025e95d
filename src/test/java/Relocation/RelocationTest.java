/*
 * Drives the Relocation plugin end to end through StandInServer text lines and checks the chat,
 * particle and block lines that come back. start optionally writes config.yml, loads the plugin,
 * then has alice join holding a wooden hoe and admin join as op. run clears the shared out buffer
 * before feeding its lines, so each assertion sees only what those lines printed. select builds a
 * three-block region and clicks its corners with the waits the click timer needs. start must run
 * first in each test, since it creates server.
 */
package Relocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each test loads Relocation into the stand-in server, as a real server loads the jar, and drives
 * it with the stand-in's input lines: players join, type commands and click blocks.
 */
class RelocationTest {

    /**
     * JUnit gives each test method a fresh directory, so a config.yml written by one test is never
     * read by another.
     */
    @TempDir
    Path root;

    /**
     * Filled through the out::add callback given to the server. start does not clear it, so the
     * startup log lines are still there for the first assertions.
     */
    private final List<String> out = new ArrayList<>();
    private StandInServer server;

    /**
     * The tests expect the plugin's data folder, and so its config.yml, to be plugins/Relocation
     * under root.
     */
    private Path config() {
        return root.resolve("plugins/Relocation/config.yml");
    }

    /** Starts the server; a non-null text is written to config.yml first. */
    private void start(String configText) throws Exception {
        // With null no file exists, so the plugin takes its create-default path; otherwise the
        // text is in place before load calls onEnable.
        if (configText != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), configText);
        }
        server = new StandInServer(root.toFile(), out::add);
        server.load(Relocation.class.getClassLoader());
        // admin joins as op and so passes hasUsePermission's first check in every test; alice's
        // hoe is what the click tests need.
        for (String line : List.of("join alice", "hold alice WOODEN_HOE", "join admin op")) {
            server.run(line);
        }
    }

    /** Runs the lines and returns what they printed. */
    private List<String> run(String... lines) {
        out.clear();
        for (String line : lines) {
            server.run(line);
        }
        // A copy, because the next run clears out.
        return new ArrayList<>(out);
    }

    /** alice selects (0, 64, 0)..(1, 64, 1): a furnace facing EAST at (1, 64, 0), a sign at (0, 64, 1). */
    private void select() {
        // The corners (0, 64, 0) and (1, 64, 1) give a 2 by 1 by 2 region. Each wait 510 passes
        // the 500 ms window in which a second click is ignored.
        run("setblock 0 64 0 STONE", "setblock 1 64 0 FURNACE EAST", "setblock 0 64 1 OAK_SIGN NORTH_EAST",
                "alice /r selection", "alice left 0 64 0", "wait 510", "alice right 1 64 1", "wait 510");
    }

    private long count(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    void enableWritesCommentedDefaultsAndDisableSaves() throws Exception {
        start(null);
        String text = Files.readString(config());
        assertTrue(text.startsWith("# 搬迁插件配置文件\n"));
        assertTrue(text.contains("default-use: true\n") && text.contains("allowed-players: []\n"));
        assertTrue(out.contains("[Relocation] 当前模式: 所有人可使用"));

        // The file is deleted after the add has saved it, so "- bob" can only come from the save
        // in onDisable, which writes the list held in memory.
        run("admin /r add bob");
        Files.delete(config());
        server.stop();
        assertTrue(Files.readString(config()).contains("- bob"));
    }

    @Test
    void missingKeyGetsItsDefaultAndIsWrittenOnSave() throws Exception {
        // Only default-use is given; addMissingDefaults supplies allowed-players as an empty list.
        start("default-use: false\n");
        assertTrue(out.contains("[Relocation] 当前模式: 仅白名单可使用"));
        assertTrue(run("admin /r list").contains("[admin] §c白名单为空"));
        server.stop();
        String text = Files.readString(config());
        // copyDefaults makes the save on stop write the key the file lacked.
        assertTrue(text.contains("default-use: false") && text.contains("allowed-players: []"));
    }

    @Test
    void onlyAdminsAndAllowedPlayersUseThePlugin() throws Exception {
        start("default-use: false\nallowed-players: [carol]\n");
        // The console gets only the players-only refusal, with no permission message.
        assertEquals(List.of("[console] §c该指令只能由玩家执行!"), run("console /r help"));
        assertEquals(List.of("[alice] §c你没有使用该插件的权限!", "[alice] §e请联系管理员添加你到白名单"),
                run("alice /r selection"));
        // The whitelist match is case-sensitive against the player's name.
        run("join Carol");
        assertTrue(run("Carol /r selection").contains("[Carol] §c你没有使用该插件的权限!"));
        // dave holds relocation.admin without op, which covers the other half of the admin check.
        run("join carol", "join dave", "perm dave relocation.admin");
        assertTrue(run("carol /r selection").contains("[carol] §a已进入选区模式!"));
        assertTrue(run("dave /r selection").contains("[dave] §a已进入选区模式!"));
        // The whitelist does not grant the admin subcommands.
        assertEquals(List.of("[carol] §c你没有权限使用该指令!"), run("carol /r list"));
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() throws Exception {
        start(null);
        List<String> help = run("alice /r");
        // A bare /r gives the same help as help, and the subcommand is matched regardless of case.
        assertEquals(help, run("alice /R HELP"));
        assertEquals(0, count(help, "管理员指令"));
        // /relocation works as well as /r.
        assertEquals(1, count(run("admin /relocation help"), "管理员指令"));
        assertEquals(List.of("[alice] §c未知指令! 输入 /r help 查看帮助"), run("alice /r move"));
    }

    @Test
    void hoeClicksSetTheCornersAndDrawTheSourceBorder() throws Exception {
        start(null);
        run("alice /r selection");
        List<String> first = run("alice left 0 64 0");
        assertTrue(first.contains("[alice] §a已选择第一个点: X=0, Y=64, Z=0"));
        assertTrue(first.contains("[alice] click cancelled by the plug-in"));
        // A second click within 500 ms is cancelled and ignored.
        assertEquals(List.of("[alice] click cancelled by the plug-in"), run("alice right 2 65 1"));
        // The corners need not be ordered or share a height: (0, 64, 0) and (2, 65, 1) make a 3 by
        // 2 by 2 box.
        List<String> second = run("wait 510", "alice right 2 65 1");
        assertTrue(second.contains("[alice] §e选区已完成! 输入 /r destination 进入目标点选择模式"));
        List<String> ticks = run("tick 20");
        assertEquals(2, count(ticks, "[alice] particles AQUA x"));
        // The border runs from the low corner to the high corner plus one on each axis: 2 + 1 = 3,
        // 65 + 1 = 66, 1 + 1 = 2.
        assertTrue(ticks.contains("[alice] particles AQUA x80 from (0, 64, 0) to (3, 66, 2)"));
        // admin has no selection, so no particles are sent to admin.
        assertEquals(0, count(run("admin /r help", "tick 20"), "[admin] particles"));
    }

    @Test
    void clicksWithoutTheHoeOrOutsideAModeDoNothing() throws Exception {
        start(null);
        // Holding the hoe is not enough outside selection mode.
        assertEquals(List.of(), run("alice left 0 64 0"));
        run("alice /r selection", "hold alice STONE");
        // In selection mode a click with any item but the hoe also prints nothing.
        assertEquals(List.of(), run("alice left 0 64 0"));
        // A click on air in selection mode is neither handled nor timed, so a block click follows at once.
        run("hold alice WOODEN_HOE");
        assertEquals(List.of(), run("alice left air"));
        assertTrue(run("alice left 0 64 0").contains("[alice] §a已选择第一个点: X=0, Y=64, Z=0"));
    }

    @Test
    void destinationPicksTargetAndTurnsTheRotation() throws Exception {
        start(null);
        // destination needs both corners first.
        assertTrue(run("alice /r destination").contains("[alice] §c错误: 请先使用 /r selection 选择完整的待搬迁区域!"));
        select();
        run("alice /r destination");
        // Turning before a target exists is refused.
        assertTrue(run("alice right air").contains("[alice] §c请先左键选择目标位置!"));
        List<String> target = run("wait 510", "alice left 10 64 10", "tick");
        assertTrue(target.contains("[alice] §a已选择目标位置: X=10, Y=64, Z=10"));
        // The preview covers the target plus the region size: 10 + 2 = 12 on x and z, 64 + 1 = 65
        // on y.
        assertTrue(target.contains("[alice] particles RED x64 from (10, 64, 10) to (12, 65, 12)"));
        // A right click on a block turns the preview like one on air; four turns of 90 degrees
        // bring it back to 0.
        List<String> turns = run("wait 510", "alice right air", "tick", "wait 510", "alice right 0 0 0",
                "wait 510", "alice right air", "wait 510", "alice right air");
        assertTrue(turns.contains("[alice] §e当前旋转角度: 90度"));
        // At 90 degrees the 2 by 2 footprint is shifted one block toward negative x, from 10..12
        // to 9..11.
        assertTrue(turns.contains("[alice] particles RED x64 from (9, 64, 10) to (11, 65, 12)"));
        assertTrue(turns.contains("[alice] §e当前旋转角度: 180度") && turns.contains("[alice] §e当前旋转角度: 270度"));
        assertTrue(turns.contains("[alice] §e当前旋转角度: 0度"));
        // A new target resets the rotation.
        run("wait 510", "alice right air", "wait 510", "alice left 10 64 10");
        assertFalse(run("alice /r execute").stream().anyMatch(line -> line.startsWith("[alice] §e旋转角度")));
    }

    @Test
    void executeMovesTheBlocksTurnedByTheRotation() throws Exception {
        start(null);
        select();
        // One turn, to 90 degrees, before executing.
        run("alice /r destination", "alice left 10 64 10", "wait 510", "alice right air");
        List<String> confirm = run("alice /r execute");
        assertTrue(confirm.contains("[alice] §e起点1: X: 0, Y: 64, Z: 0"));
        assertTrue(confirm.contains("[alice] §e目标点: X: 10, Y: 64, Z: 10"));
        // The first execute only confirms; the blocks are still in place.
        assertEquals("(1, 64, 0) FURNACE facing EAST", run("block 1 64 0").get(0));

        List<String> done = run("alice /r execute");
        assertTrue(done.contains("[alice] §a搬迁成功!"));
        // A quarter turn maps the offset (dx, dz) to (-dz, dx): (1, 0) goes to (0, 1) and (0, 1)
        // goes to (-1, 0). The furnace turns from EAST to SOUTH and the sign from NORTH_EAST to
        // SOUTH_EAST, and every source block becomes AIR.
        assertEquals(List.of("(0, 64, 0) AIR", "(1, 64, 0) AIR", "(0, 64, 1) AIR", "(10, 64, 10) STONE",
                        "(10, 64, 11) FURNACE facing SOUTH", "(9, 64, 10) OAK_SIGN rotation SOUTH_EAST"),
                run("block 0 64 0", "block 1 64 0", "block 0 64 1", "block 10 64 10", "block 10 64 11", "block 9 64 10"));
        assertEquals(0, count(run("tick 20"), "particles"));
        // After a move the selection is gone, so a third execute is refused.
        assertTrue(run("alice /r execute").contains("[alice] §c错误: 你还没有选择完整的待搬迁区域!"));
    }

    @Test
    void executeIsRefusedWithoutTargetAndReadsOverlappingBlocksBeforeMoving() throws Exception {
        start(null);
        select();
        assertEquals(List.of("[alice] §c错误: 你还没有选择搬迁目标位置!"), run("alice /r execute"));
        run("alice /r destination", "alice left 1 64 0", "alice /r execute", "alice /r execute");
        // The target (1, 64, 0) overlaps the source. If blocks were written while still being
        // read, the stone copied to (1, 64, 0) would replace the furnace before the furnace was
        // read; instead the furnace ends up at (2, 64, 0).
        assertEquals(List.of("(0, 64, 0) AIR", "(1, 64, 0) STONE", "(2, 64, 0) FURNACE facing EAST"),
                run("block 0 64 0", "block 1 64 0", "block 2 64 0"));
    }

    @Test
    void cancelClearsTheSelectionAndStopsTheBorders() throws Exception {
        start(null);
        select();
        run("alice /r destination", "alice left 10 64 10");
        assertEquals(List.of("[alice] §a已取消所有操作!"), run("alice /r cancel"));
        assertEquals(0, count(run("tick 20"), "particles"));
        assertTrue(run("alice /r destination").contains("[alice] §c错误: 请先使用 /r selection 选择完整的待搬迁区域!"));
    }

    @Test
    void whitelistCommandsEditAndSaveTheList() throws Exception {
        start("default-use: false\n");
        assertEquals(List.of("[admin] §c使用方法: /r add <玩家名>"), run("admin /r add"));
        assertEquals(List.of("[admin] §c使用方法: /r remove <玩家名>"), run("admin /r remove"));
        // Adding an online player also tells that player.
        assertEquals(List.of("[admin] §a已成功将玩家 alice 添加到白名单!", "[alice] §a你已被添加到搬迁插件白名单,现在可以使用了!"),
                run("admin /r add alice"));
        assertTrue(Files.readString(config()).contains("- alice"));
        assertTrue(run("alice /r selection").contains("[alice] §a已进入选区模式!"));
        assertEquals(List.of("[admin] §c玩家 alice 已经在白名单中了!"), run("admin /r add alice"));
        // A name that is not online is still added, and no one else is told.
        assertEquals(List.of("[admin] §a已成功将玩家 Ghost 添加到白名单!"), run("admin /r add Ghost"));
        assertTrue(run("admin /r list").containsAll(List.of("[admin] §a- alice", "[admin] §a- Ghost")));
        assertEquals(List.of("[admin] §a已成功将玩家 alice 从白名单中移除!"), run("admin /r remove alice"));
        // Removal is saved at once as well.
        assertFalse(Files.readString(config()).contains("alice"));
        assertEquals(List.of("[admin] §c玩家 alice 不在白名单中!"), run("admin /r remove alice"));
        // Once removed, alice is refused at the permission check before the admin-only check is
        // reached.
        assertTrue(run("alice /r list").contains("[alice] §c你没有使用该插件的权限!"));
    }

    @Test
    void reloadRereadsTheFile() throws Exception {
        start(null);
        // The file is changed without the plugin knowing; only reload makes it read the file
        // again.
        Files.writeString(config(), "default-use: false\n", StandardCharsets.UTF_8);
        List<String> reload = run("admin /r reload");
        assertTrue(reload.contains("[Relocation] 配置文件已重新加载"));
        assertTrue(reload.contains("[admin] §e当前模式: 仅白名单可使用"));
        assertTrue(run("alice /r help").contains("[alice] §c你没有使用该插件的权限!"));
    }

    @Test
    void tabCompletesByPrefixAndRole() throws Exception {
        start(null);
        // Prefixes match regardless of case.
        assertEquals(List.of("[tab] [selection]"), run("tab alice /r S"));
        assertEquals(List.of("[tab] [help, selection, destination, execute, cancel]"), run("tab alice /r "));
        // Admins also get the admin subcommands that match the prefix.
        assertEquals(List.of("[tab] [remove, reload]"), run("tab admin /r re"));
        assertEquals(List.of("[tab] [alice, admin]"), run("tab admin /r add a"));
        // The whitelist is empty here, yet admin is offered, so remove completes from online
        // players and not from the list.
        assertEquals(List.of("[tab] [admin]"), run("tab admin /r remove ad"));
        // A non-admin gets no name suggestions for add.
        assertEquals(List.of("[tab] []"), run("tab alice /r add "));
    }
}
