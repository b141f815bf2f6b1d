/*
 * Checks the rules behind the end-to-end jobs by calling the mod's classes inside the test JVM.
 * Tests that need a client first call client, so each reads and writes its own folder under
 * target/rules. Tests of the store alone build a ProvinceStore directly and touch no files.
 */
package com.sydarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydarix.client.MapExporter;
import com.sydarix.client.ProvinceClient;
import com.sydarix.client.ProvinceEditor;
import com.sydarix.client.ProvinceSettings;
import com.sydarix.client.SerialCorner;
import com.sydarix.client.render.ProvinceMapOverlay;
import com.sydarix.core.AdminLevels;
import com.sydarix.core.BorderStyle;
import com.sydarix.core.NameFormat;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorShape;
import com.sydarix.data.ProvinceData;
import com.sydarix.edit.EditTool;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;

import xaero.map.WorldMapSession;

/** The rules the jobs rest on, through the mod's own classes in this JVM. */
class RulesTest {
    /**
     * Sets standin.gameDir before constructing the client, so the client built here resolves its
     * files under target/rules/<name>.
     */
    private static Minecraft client(String name) {
        System.setProperty("standin.gameDir", Path.of("target", "rules", name).toAbsolutePath().toString());
        return new Minecraft();
    }

    @Test
    void undoRollsBackDeleteRenameSaveAndCreateInTurn() {
        client("undo");
        Province made = ProvinceEditor.createAndSelect(-1, "甲", "Jia", "province", 0x4FA3FF);
        ProvinceEditor.setTool(EditTool.SELECT_RECT);
        // Pressing at (0, 0) and dragging to (10, 10) with the rectangle tool selects a 10 by 10
        // area, which commit then saves into the new province.
        ProvinceEditor.onPress(0, 0);
        ProvinceEditor.onDrag(10, 10);
        ProvinceEditor.onRelease();
        assertTrue(ProvinceEditor.commit());
        ProvinceEditor.rename(made.id(), "乙", "Yi", "county", 0xB02E26);
        ProvinceEditor.delete(made.id());

        // The four edits are undone one per call, newest first: delete, rename, saved shape,
        // create.
        assertTrue(ProvinceEditor.undo());
        assertEquals("乙", ProvinceEditor.store().byId(made.id()).nameZh(), "the delete is undone");
        ProvinceEditor.undo();
        Province renamedBack = ProvinceEditor.store().byId(made.id());
        assertEquals("甲", renamedBack.nameZh());
        assertEquals(0x4FA3FF, renamedBack.color());
        // Undoing the rename restores name and colour but keeps the shape committed before it.
        assertTrue(renamedBack.shape().measure() > 50);
        ProvinceEditor.undo();
        assertTrue(ProvinceEditor.store().byId(made.id()).shape().isEmpty(), "the save is undone");
        ProvinceEditor.undo();
        assertNull(ProvinceEditor.store().byId(made.id()), "the create is undone");
    }

    @Test
    void aButtonsMessageOutlivesTheClicksReleaseAndAStrokeEndsWithTheSessionLine() {
        client("status");
        ProvinceEditor.createAndSelect(-1, "丙", "Bing", "province", 0x4FA3FF);
        // Nothing has been drawn, so commit refuses, and its message must survive the mouse
        // release that follows the button click.
        assertFalse(ProvinceEditor.commit());
        ProvinceMapOverlay.onMouseReleased(0);
        assertEquals("还没有画出任何改动", ProvinceEditor.status());
        ProvinceEditor.setTool(EditTool.SELECT_RECT);
        ProvinceEditor.onPress(0, 0);
        ProvinceEditor.onDrag(10, 10);
        ProvinceMapOverlay.onMouseReleased(0);
        // A release after a drag replaces the message with the session line: 10 × 10 = 100
        // selected squares.
        assertEquals("丙省 · 选区 100 平方格", ProvinceEditor.status());
    }

    @Test
    void settingsLoadClampsEveryRangeAndFallsBackOnUnknownNames() throws Exception {
        client("settings");
        ProvinceSettings settings = ProvinceSettings.get();
        Files.createDirectories(settings.file().getParent());
        CompoundTag tag = new CompoundTag();
        tag.putInt("fillOpacity", 300);
        tag.putInt("borderWidth", 0);
        tag.putInt("shownTier", 9);
        tag.putInt("nameSlack", -40);
        tag.putInt("brushPixels", 1);
        tag.putInt("titleStay", 5);
        tag.putString("borderStyle", "zigzag");
        tag.putString("serialCorner", "MIDDLE");
        tag.putString("nameFormat", "klingon");
        tag.putString("collapsed", "3,x,-4,,12");
        NbtIo.writeCompressed(tag, settings.file());
        settings.load();

        // Opacity 300 clamps to 100 (alpha byte 255); width 0 rises to 1; tier 9 falls to 5; slack
        // -40 rises to the minimum; brush 1 rises to 2; stay 5 rises to 10. Unknown names fall
        // back to defaults. Of "3,x,-4,,12" only 3 and 12 survive: the non-number, the negative
        // and the empty entry are dropped.
        assertEquals(100, settings.fillOpacityPercent);
        assertEquals(255, settings.fillAlphaByte());
        assertEquals(1, settings.borderWidth);
        assertEquals(5, settings.shownTier);
        assertEquals(ProvinceSettings.NAME_SLACK_MIN, settings.nameSlack);
        assertEquals(2, settings.brushPixels);
        assertEquals(10, settings.titleStay);
        assertEquals(BorderStyle.OFF, settings.borderStyle);
        assertEquals(SerialCorner.TOP_RIGHT, settings.serialCorner);
        assertEquals(NameFormat.ZH_FULL, settings.nameFormat);
        assertEquals(java.util.Set.of(3, 12), settings.collapsed);
    }

    @Test
    void reorderMovesAmongSiblingsOnlyAndClampsTheIndex() {
        ProvinceStore store = new ProvinceStore();
        Province a = store.create(-1, null, "甲", "", "province", 0);
        Province b = store.create(-1, null, "乙", "", "province", 0);
        Province c = store.create(-1, null, "丙", "", "province", 0);
        Province child = store.create(a.id(), null, "丁", "", "county", 0);

        // Indexes outside the sibling list clamp: -5 puts 丙 first and 99 puts it last; a move to
        // its current index and an unknown id both return false, and 甲's child never enters the
        // top-level list.
        assertTrue(store.reorder(c.id(), -5));
        assertEquals(java.util.List.of(c, a, b), store.childrenOf(-1));
        assertTrue(store.reorder(c.id(), 99));
        assertEquals(java.util.List.of(a, b, c), store.childrenOf(-1));
        assertFalse(store.reorder(c.id(), 2), "already there");
        assertFalse(store.reorder(999, 0));
        assertEquals(java.util.List.of(child), store.childrenOf(a.id()));
    }

    @Test
    void namesJoinTheLevelWordByFormat() {
        Province named = new Province(1, -1, 1, "吉林", "Jilin", "province", 0);
        // ZH_FULL appends the level's Chinese word, EN_FULL the English word after a space; the
        // two ONLY formats leave the word off.
        assertEquals("吉林省", NameFormat.ZH_FULL.format(named));
        assertEquals("Jilin Province", NameFormat.EN_FULL.format(named));
        assertEquals("吉林", NameFormat.ZH_ONLY.format(named));
        assertEquals("Jilin", NameFormat.EN_ONLY.format(named));
        // The none level has no word, so an empty Chinese name formats to an empty string and the
        // English name gets no trailing space.
        Province bare = new Province(2, -1, 1, "", "Bare", AdminLevels.NONE_KEY, 0);
        assertEquals("", NameFormat.ZH_FULL.format(bare), "no name and no level word");
        assertEquals("Bare", NameFormat.EN_FULL.format(bare), "no stray space");
        Province unknown = new Province(3, -1, 1, "", "", "no_such_level", 0);
        assertEquals("省", NameFormat.ZH_FULL.format(unknown), "an unknown level falls back to province");
    }

    @Test
    void newLandIsClippedToItsParentAndOffTheWholeTierAndTiersStopAtFive() {
        ProvinceStore store = new ProvinceStore();
        Province east = store.create(-1, VectorShape.ofRect(0, 0, 100, 100), "东", "", "province", 0);
        Province west = store.create(-1, VectorShape.ofRect(100, 0, 200, 100), "西", "", "province", 0);
        Province eastCity = store.create(east.id(), VectorShape.ofRect(50, 0, 100, 100), "东城", "", "city", 0);
        Province westCity = store.create(west.id(), VectorShape.ofRect(50, 0, 150, 100), "西城", "", "city", 0);
        // 东城 lies inside 东 and keeps 50 × 100 = 5000; 西城's 50..150 is cut to 西's 100..150, again
        // 5000, which leaves (75, 50) outside; 重叠's -50..50 loses 0..50 to 东 and keeps 5000.
        assertEquals(5000, eastCity.shape().measure(), 1);
        assertEquals(5000, westCity.shape().measure(), 1, "inside its parent, off the other parent's child");
        assertFalse(westCity.shape().contains(75, 50));
        Province overlap = store.create(-1, VectorShape.ofRect(-50, 0, 50, 100), "重叠", "", "province", 0);
        assertEquals(5000, overlap.shape().measure(), 1, "off its top-level sibling");

        Province deep = eastCity;
        // 东城 is tier 2, so the loop adds tiers 3, 4 and 5, and a child under tier 5 must throw.
        for (int tier = 3; tier <= 5; tier++) {
            deep = store.create(deep.id(), null, "", "", "town", 0);
        }
        int parentId = deep.id();
        assertThrows(IllegalStateException.class, () -> store.create(parentId, null, "", "", "village", 0));
    }

    @Test
    void aChildClippedThenGrownPastTheIndexCellLimitIsNotFoundOnceDeleted() {
        ProvinceStore store = new ProvinceStore();
        Province parent = store.create(-1, VectorShape.ofRect(0, 0, 100, 100), "川", "", "province", 0);
        // A block near (17000, 17000) is joined to the parent and later to the child, so both
        // shapes reach from the origin out to 17100.
        store.applyDelta(parent, VectorShape.ofRect(17000, 17000, 17100, 17100), null);
        Province child = store.create(parent.id(), VectorShape.ofRect(0, 0, 100, 100), "蓉", "", "city", 0);
        store.applyDelta(parent, null, VectorShape.ofRect(50, 0, 100, 100));
        store.applyDelta(child, VectorShape.ofRect(17000, 17000, 17100, 17100), null);
        assertEquals(child, store.findAt(2, 25, 25));
        // Deleting the parent must remove the child from lookups on both tiers, however far its
        // shape reaches.
        store.delete(parent.id());
        assertNull(store.findAt(2, 25, 25));
        assertNull(store.findAt(1, 25, 25));
    }

    @Test
    void unreadableDataLoadsAsAnEmptyWorldAndIsNotOverwritten() throws Exception {
        Minecraft mc = client("broken");
        mc.joinWorld("Broken");
        Path file = mc.gameDirectory().resolve("saves/Broken/province/minecraft_overworld.nbt");
        Files.createDirectories(file.getParent());
        // The text is not compressed NBT, so reading fails; the store must load empty and save
        // must leave the file as it was.
        Files.writeString(file, "not nbt");
        ProvinceData data = new ProvinceData();
        data.checkWorld(mc);
        assertTrue(data.store().isEmpty());
        data.save();
        assertEquals("not nbt", Files.readString(file));
    }

    @Test
    void exportRefusesWithoutAMapAndWithoutExploredLand() {
        Minecraft mc = client("export");
        // With no world joined there is no map to export, so the exporter refuses before looking
        // at the camera.
        mc.leave();
        WorldMapSession.track(mc);
        assertEquals("地图还没准备好，稍后再试", MapExporter.export(mc, MapExporter.ExportMode.SCREEN).message());
        mc.joinWorld("Far");
        WorldMapSession.track(mc);
        // At (100000, 100000) nothing has been explored, so the export fails as EMPTY; a third
        // camera argument of 0 then gives the scale message.
        MapExporter.updateCamera(100_000, 100_000, 2, 2);
        assertEquals("导出失败：EMPTY", MapExporter.export(mc, MapExporter.ExportMode.SCREEN).message());
        MapExporter.updateCamera(0, 0, 0, 2);
        assertEquals("地图缩放异常，无法导出", MapExporter.export(mc, MapExporter.ExportMode.SCREEN).message());
    }
}
