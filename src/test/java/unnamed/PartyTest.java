/*
 * Tests party, item, shop and save commands through GameHost scripts and key presses. Members are
 * read from ScriptRunner.party as Unit objects by index, and cards through
 * ResourceManager.getCard. Saves are read straight from the record store "record", so a save can
 * be compared byte for byte with the save made after loading it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PartyTest {

    private static Unit member(ScriptRunner runner, int index) {
        return (Unit) runner.party.elementAt(index);
    }

    @Test
    public void partyCommands() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // After these commands only one member is left. aplayer,2 brings member 2 back from the
        // reserve with stat 3 still 20. After bdplayer has dropped it from the reserve, aplayer,2
        // makes a new member with stat 3 at 45.
        GameHost.run("aplayer,2/state,20,-2/baplayer,2/dplayer,2", 2);
        assertEquals(1, runner.party.size());
        GameHost.run("aplayer,2", 1);
        assertEquals("back from the reserve as it was", 20, member(runner, 1).getStat(3, 0));
        GameHost.run("baplayer,2/bdplayer,2/dplayer,2/aplayer,2", 1);
        assertEquals("dropped from the reserve: a new one", 45, member(runner, 1).getStat(3, 0));
        // slevel,1,3 gives the hero 3 in stat 0. magic adds 12 and 14, and remove,1,12 takes 12
        // out, leaving the expected slots.
        GameHost.run("state,-1,-1/slevel,1,3/magic,1,12/magic,1,14/remove,1,12", 1);
        Unit hero = member(runner, 0);
        assertEquals(3, hero.getStat(0, 0));
        assertArrayEquals("13 is the reward of level 2", new short[]{11, 13, 0, 14, 0, 0}, hero.slots);
        int attack = hero.getStat(6, 0);
        // Cards 21 and 22 together add 5 to stat 6 and set stats[51] to 1. Equipping card 21 also
        // takes it out of the inventory.
        GameHost.run("equip,21,1/equip,22,1", 1);
        assertEquals(attack + 5, hero.getStat(6, 0));
        assertEquals(1, hero.stats[51]);
        assertEquals(0, ResourceManager.getCard(21).count);
        GameHost.run("setitem,1,1,99/setitem,1,2,3,4", 3);
        assertEquals(99, ResourceManager.getCard(1).price);
        assertArrayEquals(new short[]{3, 4}, ResourceManager.getCard(1).bonuses);
        // Card 1's price goes back to 10, the price the shop test relies on, and setitem,1,2 with
        // no values is applied to its bonuses.
        GameHost.run("setitem,1,1,10/setitem,1,2", 3);
    }

    @Test
    public void shopSellsListedCardsForGoldAndRefusesWhenShort() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // The shop opens in state 2 selling cards 1 and 21, and money,1 waits until the shop
        // closes.
        GameHost.run("money,100/shop,0,1,21/money,1", 2);
        assertEquals(2, runner.stateIndex);
        GameHost.press(-5); // 止血草, 10
        GameHost.tick(GameConfig.messageDuration + 2);
        // 100 - 10 = 90. Buying card 21 then gives 90 - 80 = 10, and a third buy of 80 fails with
        // the short-money message.
        assertEquals(90, runner.gold);
        assertEquals(1, ResourceManager.getCard(1).count);
        GameHost.press(-2);
        GameHost.press(-5); // 铁剑, 80
        GameHost.tick(GameConfig.messageDuration + 2);
        assertEquals(10, runner.gold);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals("金钱不足", runner.messageBox.text);
        GameHost.tick(GameConfig.messageDuration + 2);
        assertEquals("the script waits", 10, runner.gold);
        // -7 leaves the shop for the map (state 4), and money,1 runs: 10 + 1 = 11.
        GameHost.press(-7);
        GameHost.tick(2);
        assertEquals(4, runner.stateIndex);
        assertEquals(11, runner.gold);
    }

    @Test
    public void shopBuysOwnedItemsForHalf() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // Selling the single card 21, priced 80, pays half, so gold goes from 0 to 40 and the sell
        // list is left empty.
        GameHost.run("item,21,1/shop,1", 2);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals(40, runner.gold);
        assertEquals(0, ResourceManager.getCard(21).count);
        assertEquals(0, runner.canvas.shopScreen.cards.size());
    }

    @Test
    public void menuSavesWhereTheSceneAllows() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // With cansave,0 the menu's first entry refuses to save. With saving allowed, a creature's
        // start tile (3, 3) still refuses, while (3, 4) saves.
        GameHost.run("cansave,0/lockmenu,1,1", 1);
        GameHost.press(-6);
        GameHost.tick(1);
        assertEquals(1, runner.stateIndex);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals("这里不能存档", runner.messageBox.text);
        GameHost.tick(GameConfig.messageDuration + 2);
        GameHost.run("cansave,1/msprite,0,3,3,0", 1);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals("on a creature's start tile", "这里不能存档", runner.messageBox.text);
        GameHost.tick(GameConfig.messageDuration + 2);
        GameHost.run("msprite,0,3,4,0", 1);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals("存档成功", runner.messageBox.text);
    }

    @Test
    public void aSaveIsReadBackExactly() throws Exception {
        ScriptRunner runner = GameHost.restart();
        runner.checkResult = 1;
        // With no player sprite yet, save writes nothing and sets checkResult from the preset 1 to
        // 0.
        GameHost.run("save,2", 1);
        assertEquals("no player sprite yet: nothing saved", 0, runner.checkResult);
        runner = GameHost.onMap();
        // Sets many kinds of state, saves it, and changes each part. Loading must then bring every
        // part back.
        GameHost.run("aplayer,2/baplayer,2/item,1,3/equip,21,1/setitem,2,1,77/money,123/var,mem[7]=42"
                + "/splayer,3/msprite,0,6,7,1/seffect,1,9,0/mask,1,1", 5);
        GameHost.run("save,2", 2);
        assertEquals(1, runner.checkResult);
        byte[] saved = record(2);
        GameHost.run("money,-50/var,mem[7]=0/dplayer,2/remove,1/setitem,2,1,1/mask,0/seffect,0,1/msprite,0,9,9,2", 5);
        GameHost.run("load,2", 5);
        assertEquals(1, runner.checkResult);
        assertEquals(123, runner.gold);
        assertEquals(42, runner.counters[7]);
        assertEquals(2, runner.party.size());
        assertEquals(3, ResourceManager.getCard(1).count);
        assertEquals(77, ResourceManager.getCard(2).price);
        Creature player = runner.canvas.mapScene.findCreature(0);
        assertEquals(6, player.tileX);
        assertEquals(7, player.tileY);
        assertEquals("sprite_3", player.sheetName);
        assertTrue(runner.canvas.mapScene.overlayOn);
        GameHost.run("save,2", 2);
        // Saving straight after the load must produce identical bytes, so the round trip loses or
        // alters nothing.
        assertArrayEquals("saved again, the same bytes", saved, record(2));
    }

    @Test
    public void linErJoinsOnceAndALoadedVillageLeavesHerOutWithItsSong() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // After trigger,4 and one fire press, the party has two members. Saving, stopping the
        // sound, moving the player and loading puts the player back on row 12, leaves creature 5
        // off the map and plays song 2.
        GameHost.run("trigger,4", 3);
        GameHost.press(-5);
        GameHost.tick(GameConfig.messageDuration + 3);
        assertEquals(2, runner.party.size());
        GameHost.run("save,2/stopsound/msprite,0,9,9,2/load,2", 5);
        assertEquals("loaded", 12, runner.canvas.mapScene.findCreature(0).tileY);
        assertEquals(null, runner.canvas.mapScene.findCreature(5));
        assertEquals(2, runner.canvas.audio.currentSong);
    }

    private static byte[] record(int slot) throws Exception {
        // The store is opened with createIfNecessary false, so a missing store makes this throw
        // instead of creating one.
        RecordStore store = RecordStore.openRecordStore("record", false);
        byte[] data = store.getRecord(slot);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void continueLoadsTheSavedGameOrSaysThereIsNone() throws Exception {
        try {
            // Deleting the store gives the no-save case. The exception is ignored because it means
            // no store existed yet.
            RecordStore.deleteRecordStore("record");
        } catch (Exception e) {
            // none yet
        }
        ScriptRunner runner = GameHost.restart();
        // Down then fire picks continue on the title. With no store the game stays in state 0 and
        // shows the no-save message.
        GameHost.press(-2);
        GameHost.press(-5); // continue
        GameHost.tick(3);
        assertEquals(0, runner.stateIndex);
        assertEquals("没有存档", runner.messageBox.text);

        runner = GameHost.onMap();
        // save with no slot writes the save that continue reads. After a restart, continue loads
        // it onto the map with gold 55 and the camera focused on the player.
        GameHost.run("money,55/save", 1);
        runner = GameHost.restart();
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.tick(3);
        assertEquals(4, runner.stateIndex);
        assertEquals(55, runner.gold);
        assertFalse(runner.messageBox.isIdle() && "没有存档".equals(runner.messageBox.text));
        assertSame(runner.canvas.mapScene.findCreature(0), runner.canvas.mapScene.focus);
    }
}
