/*
 * Holds the state of one playable character and its run in static fields, and supplies the rules
 * that read that state: derived combat stats, monster scaling, inventory bookkeeping, crafting,
 * stage ranks and saving. reset() prepares a new game by clearing the progress, inventory and
 * character tables, then granting the starting skills and a full refill. Stat getters such as
 * getMaxHp recompute their result on every call from the level, the four equipped item ids and the
 * bonus arrays, and life and mana are clamped against those results. saveGame writes the fields in
 * a fixed order into one record of a per-slot RecordStore. loadGame and readSaveHeader read them
 * back in that same order.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import unnamed.Display2;
import unnamed.Random2;

public final class GameState {

    /**
     * Within this class, only reset and loadGame set this value and only saveGame writes it out;
     * reset sets it to 4.
     */
    static int element;
    /**
     * Holds seven shorts per skill id and is read through getSkillStat.
     */
    private static final short[] skillStats;
    /**
     * Each character row holds three shorts per learned skill: id, level and progress toward the
     * next level. A row of 6 therefore holds two skills, which is what reset grants through
     * addSkill.
     */
    private static short[][] skillSlots;
    /**
     * Counts the skills added to each skillSlots row; addSkill uses it to find the next free
     * triple.
     */
    private static byte[] slotCounts;
    private static int spiritCount;
    /**
     * Holds three inventories of (id, quantity) short pairs. Row 0 is equipment, where each piece
     * is its own entry with quantity 1. Rows 1 and 2 are resources and materials, both stacked by
     * id. Free pairs hold -1, and 200 shorts give 100 pairs per row.
     */
    private static short[][] itemList;
    /**
     * Counts the entries in the three itemList rows. Removals shift later pairs down so entries
     * stay packed at the front, which makes each count also the index of the first free pair.
     */
    private static short equipCount;
    private static short resourceCount;
    private static short stuffCount;
    /**
     * Gold also pays the crystal cost of recipes, through hasGold and spendGold.
     */
    static int gold;
    static boolean paused;
    /** Full game activated; PropShop keeps it outside the save slots. */
    static boolean activated;
    private static String[] typeNames;
    /**
     * Holds the position read from a save. loadGame fills these fields instead of moving the
     * actor, and reset sets them to zero.
     */
    static int savedPosX;
    static int savedPosY;
    static boolean hitLanded;
    /**
     * boosted doubles the level-based part of attack, spell power and defense. hasted makes every
     * hit roll return 2. shielded adds 9999 attack and makes hit rolls return 1, and switching it
     * on clears hasted.
     */
    private static boolean boosted;
    private static boolean hasted;
    private static boolean shielded;
    /**
     * addFury caps this value at 50 and reduceFury does nothing at 0 or below; setFury stores
     * whatever it is given.
     */
    private static int fury;
    /**
     * Each array has three per-character entries, but the save and load loops cover index 0 only.
     */
    private static int[] hp;
    private static int[] energy;
    private static int[] exp;
    private static int[] level;
    /**
     * These are reserve pools. When life or mana falls to half its maximum or less, damageHp and
     * spendEnergy refill it from here for as long as the reserve lasts.
     */
    private static int[] reserveHp;
    private static int[] reserveEnergy;
    /**
     * Holds permanent bonuses from consumed items, one row per character. The columns are life,
     * mana, attack, defense, crit, dodge and spell, and each is added straight into the matching
     * stat getter.
     */
    private static int[][] bonuses;
    /**
     * Each character has four equipment slots holding item ids, with -1 for an empty slot. The
     * per-column getters return 0 for a negative id, so an empty slot adds nothing.
     */
    static int[][] equipped;
    /**
     * Stores 11 shorts per item id, which gives 26 items from 286 cells. Columns 0 to 6 are life,
     * mana, attack, defense, crit, dodge and spell. Column 7 is the price, column 8 holds the flag
     * bits, and column 10 is equip type*100 + required level.
     */
    private static final short[] itemData;
    /**
     * Each ingredient is packed as id*1000 + count, so 4001 means one of item 4 and 2 means two of
     * item 0.
     */
    private static final int[][] recipeIngredients;
    /**
     * Holds the gold cost of each recipe, indexed the same way as recipeIngredients.
     */
    private static final int[] recipeCrystals;
    /**
     * Lists the possible results of each recipe; craftRecipe picks one at random when a row has
     * more than one.
     */
    private static final int[][] recipeResults;
    /**
     * reset sets every flag to 1. Indices 33 to 36 act as one-time hints: a hint is queued only
     * while its flag is 1, and the flag is then raised to 2.
     */
    static byte[] flags;
    /**
     * Each difficulty has one row of keys built by recordMade, and madeCounts gives how much of
     * each row is filled.
     */
    private static int[][] madeItems;
    private static int[] madeCounts;
    /**
     * Indexed by row*27 + col*3 + variant, as computed in markSeen and isSeen.
     */
    private static boolean[] discovered;
    /**
     * A value of -1 means no quest; getQuestName reads the odd-numbered entries of questLabels.
     */
    static int questIndex;
    private static byte[] counters;
    static int region;
    static int lastMapId;
    static int lastStageId;
    static int difficulty;
    static byte[] regionStates;
    /**
     * progress counts the cleared difficulties of each region, from 0 to 3. records keeps one
     * value per region and difficulty. recordProgress writes both.
     */
    static byte[] progress;
    static byte[][] records;
    /**
     * These hold the current stage results that the rank methods read; reset sets all three to -1.
     */
    static long playTime;
    static int bestCombo;
    static int damageTaken;
    /**
     * killCount counts up to 50 and then rolls over into killBatches. saveGame stores both
     * counters along with frameCount.
     */
    private static int killBatches;
    private static int frameCount;
    private static int killCount;
    /**
     * Base name of the record stores; the slot number is appended, giving one store per save slot.
     */
    static String saveName;
    /**
     * Holds header data for each save slot, filled by readSaveHeader or saveGame, so slots can be
     * listed without loading them.
     */
    static boolean[] saveExists;
    static int[] savedMonths;
    static int[] savedDays;
    static int[] savedHours;
    static int[] savedMinutes;
    static int[] savedRegions;

    static {
        // Only the cost and damage columns of skills 0 and 1 are filled; every other cell stays 0.
        short[] costs = new short[14];
        costs[0] = 30;
        costs[3] = 200;
        costs[7] = 20;
        costs[10] = 300;
        skillStats = costs;
        skillSlots = new short[3][6];
        slotCounts = new byte[3];
        itemList = new short[3][200];
        paused = false;
        // describeItem indexes these names by getEquipType(id) - 1.
        typeNames = new String[]{"\u82e5\u5bd2", "\u83ab\u513f", "\u96ea\u83b9"};
        String[] attrNames = {"\u751f\u547d", "\u6cd5\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f"};
        hitLanded = false;
        fury = 0;
        reserveEnergy = new int[3];
        hp = new int[3];
        energy = new int[3];
        exp = new int[3];
        reserveHp = new int[3];
        level = new int[3];
        bonuses = new int[3][7];
        equipped = new int[3][4];
        // Unset cells stay 0, which the getters read as no bonus. Column 10 (index id*11 + 10) is
        // left 0 for all 26 items, so every equip type and required level is 0. For example, item
        // 0 (cells 0 to 10) has attack 150, crit 2, price 500 and flags 132 = 128 + 4, which makes
        // it equipment.
        short[] itemValues = new short[286];
        itemValues[2] = 150;
        itemValues[4] = 2;
        itemValues[7] = 500;
        itemValues[8] = 132;
        itemValues[13] = 300;
        itemValues[15] = 4;
        itemValues[18] = 900;
        itemValues[19] = 136;
        itemValues[24] = 600;
        itemValues[26] = 8;
        itemValues[29] = 1800;
        itemValues[30] = 136;
        itemValues[31] = 1;
        itemValues[35] = 1200;
        itemValues[37] = 16;
        itemValues[40] = 3600;
        itemValues[41] = 136;
        itemValues[42] = 2;
        itemValues[46] = 2400;
        itemValues[48] = 32;
        itemValues[51] = 7200;
        itemValues[52] = 136;
        itemValues[53] = 3;
        itemValues[56] = 10;
        itemValues[61] = 150;
        itemValues[62] = 500;
        itemValues[63] = 260;
        itemValues[67] = 20;
        itemValues[72] = 300;
        itemValues[73] = 900;
        itemValues[74] = 264;
        itemValues[75] = 4;
        itemValues[78] = 40;
        itemValues[83] = 600;
        itemValues[84] = 1800;
        itemValues[85] = 264;
        itemValues[86] = 5;
        itemValues[89] = 80;
        itemValues[94] = 1200;
        itemValues[95] = 3600;
        itemValues[96] = 264;
        itemValues[97] = 6;
        itemValues[100] = 160;
        itemValues[105] = 2400;
        itemValues[106] = 7200;
        itemValues[107] = 264;
        itemValues[108] = 7;
        itemValues[110] = 200;
        itemValues[113] = 10;
        itemValues[117] = 500;
        itemValues[118] = 516;
        itemValues[121] = 400;
        itemValues[124] = 20;
        itemValues[128] = 900;
        itemValues[129] = 520;
        itemValues[130] = 8;
        itemValues[132] = 800;
        itemValues[135] = 40;
        itemValues[139] = 1800;
        itemValues[140] = 520;
        itemValues[141] = 9;
        itemValues[143] = 1600;
        itemValues[146] = 80;
        itemValues[150] = 3600;
        itemValues[151] = 520;
        itemValues[152] = 10;
        itemValues[154] = 3200;
        itemValues[157] = 160;
        itemValues[161] = 7200;
        itemValues[162] = 520;
        itemValues[163] = 11;
        itemValues[167] = 7200;
        itemValues[172] = 21600;
        itemValues[173] = 1032;
        itemValues[174] = 12;
        itemValues[180] = 96;
        itemValues[183] = 21600;
        itemValues[184] = 1024;
        itemValues[185] = 13;
        itemValues[193] = 7200;
        itemValues[194] = 21600;
        itemValues[195] = 1032;
        itemValues[196] = 14;
        itemValues[199] = 480;
        itemValues[205] = 21600;
        itemValues[206] = 1024;
        itemValues[207] = 15;
        itemValues[212] = 480;
        itemValues[216] = 21600;
        itemValues[217] = 1032;
        itemValues[218] = 16;
        itemValues[220] = 9600;
        itemValues[227] = 21600;
        itemValues[228] = 1024;
        itemValues[229] = 17;
        // Items 21 to 23 carry flags 66, which include bit 64, so they live in the materials row.
        // grantItem sends ids 21 to 23 there as well.
        itemValues[238] = 15000;
        itemValues[239] = 66;
        itemValues[249] = 15000;
        itemValues[250] = 66;
        itemValues[260] = 15000;
        itemValues[261] = 66;
        // Items 24 and 25 carry flags 22, which include bit 16 but not bit 32. They are therefore
        // stacked resources that restore 300 life and 50 mana rather than raising the maximum.
        itemValues[264] = 300;
        itemValues[271] = 100;
        itemValues[272] = 22;
        itemValues[276] = 50;
        itemValues[282] = 100;
        itemValues[283] = 22;
        itemData = itemValues;
        // Recipes 0 to 11 each take two copies of one item and yield a higher item: recipe 0 turns
        // two of item 0 and 50 gold into item 1. Recipes 12 to 14 combine one equipment piece with
        // one material and cost 12800.
        recipeIngredients = new int[][]{{2}, {1002}, {2002}, {3002}, {5002}, {6002}, {7002}, {8002}, {10002}, {11002}, {12002}, {13002},
                {4001, 21001}, {9001, 22001}, {14001, 23001}};
        recipeCrystals = new int[]{50, 200, 800, 3200, 50, 200, 800, 3200, 50, 200, 800, 3200, 12800, 12800, 12800};
        recipeResults = new int[][]{{1}, {2}, {3}, {4}, {6}, {7}, {8}, {9}, {11}, {12}, {13}, {14}, {15, 16}, {17, 18}, {19, 20}};
        // Holds 38 flags, and reset sets each one to 1.
        flags = new byte[38];
        madeItems = new int[3][33];
        madeCounts = new int[3];
        discovered = new boolean[210];
        questIndex = -1;
        counters = new byte[26];
        regionStates = new byte[7];
        progress = new byte[7];
        records = new byte[7][3];
        saveName = "TigerHero_QQ";
        saveExists = new boolean[3];
        savedMonths = new int[3];
        savedDays = new int[3];
        savedHours = new int[3];
        savedMinutes = new int[3];
        savedRegions = new int[3];
    }

    /**
     * The order matters: levels must be 1 and equipment cleared before the maximum life and mana
     * are computed, or the starting refill would use stale values. The game begins with skills 0
     * and 1 and with element 4.
     */
    static void reset() {
        gold = 0;
        savedPosX = 0;
        savedPosY = 0;
        spiritCount = 0;
        boosted = false;
        hasted = false;
        shielded = false;
        // With damageTaken at -1, getDamageRank returns 2, and with bestCombo at -1, getComboRank
        // returns 0, until a stage sets these values.
        playTime = -1L;
        bestCombo = -1;
        damageTaken = -1;
        killBatches = 0;
        frameCount = 0;
        killCount = 0;
        fury = 0;
        element = 4;
        // The item bonus rows must be zero before the maximum life and mana are computed at the
        // end of reset.
        fillInts(hp, 0);
        fillInts(energy, 0);
        fillInts(exp, 0);
        fillInts(reserveHp, 0);
        fillInts(reserveEnergy, 0);
        fillInts(bonuses[0], 0);
        fillInts(bonuses[1], 0);
        fillInts(bonuses[2], 0);
        // A value of -1 marks an empty equipment slot, skill triple or inventory pair.
        fillInts(equipped[0], -1);
        fillInts(equipped[1], -1);
        fillInts(equipped[2], -1);
        fillShorts(skillSlots[0], (short) -1);
        fillShorts(skillSlots[1], (short) -1);
        fillShorts(skillSlots[2], (short) -1);
        fillBytes(slotCounts, (byte) 0);
        // Each inventory row is cleared together with its count, so the packed-at-front rule keeps
        // holding.
        fillShorts(itemList[0], (short) -1);
        equipCount = 0;
        fillShorts(itemList[1], (short) -1);
        resourceCount = 0;
        fillShorts(itemList[2], (short) -1);
        stuffCount = 0;
        // Every region starts hidden (10).
        fillBytes(regionStates, (byte) 10);
        fillBytes(progress, (byte) 0);
        for (int i = 0; i < records.length; i++) {
            fillBytes(records[i], (byte) 0);
        }

        region = 0;
        difficulty = 0;
        // -1 stands for no previous map or stage.
        lastStageId = -1;
        lastMapId = -1;
        // Re-arms every one-time hint for the new game.
        fillBytes(flags, (byte) 1);
        fillInts(madeItems[0], -1);
        fillInts(madeItems[1], -1);
        fillInts(madeItems[2], -1);
        fillInts(madeCounts, 0);
        for (int j = 0; j < discovered.length; j++) {
            discovered[j] = false;
        }
        fillBytes(counters, (byte) 0);
        questIndex = -1;
        // At level 1 with nothing equipped and no bonuses, the two refills below give 510 life and
        // 102 mana.
        fillInts(level, 1);
        // These two calls fill the triples at positions 0 and 3 of row 0.
        addSkill(0, (short) 0);
        addSkill(0, (short) 1);
        healHp(0, getMaxHp(0));
        addEnergy(0, getMaxEnergy(0));
    }

    static void fillInts(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    private static void fillShorts(short[] arr, short value) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    private static void fillBytes(byte[] arr, byte value) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    static void clearStrings(String[] arr, String value) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
    }

    /**
     * Skill stats are 7 columns per skill id: column 0 is the mana cost and column 3 is the base
     * damage. Skill 0 costs 30 with damage 200, and skill 1 (index 7) costs 20 with damage 300. A
     * negative id yields 0.
     */
    private static int getSkillStat(int skillId, int column) {
        if (skillId < 0) {
            return 0;
        }
        return skillStats[skillId * 7 + column];
    }

    /**
     * Compares current mana with the cost of the skill at the given position in row 0. Equal mana
     * is enough, so 30 mana affords skill 0.
     */
    static boolean canAffordMana(int slot, int skill) {
        if (energy[0] >= getSkillStat(getSkillId(0, skill), 0)) {
            return true;
        }
        return false;
    }

    /**
     * Deducts the cost only when mana covers it. If mana is then at half the maximum or less, it
     * tops mana up from reserveEnergy. Example: with max 102 and mana 60, a cost of 30 leaves 30,
     * which is at most 51; a reserve of 100 covers the gap of 72, so mana returns to 102 and the
     * reserve drops to 28.
     */
    static void spendEnergy(int slot, int skill) {
        int cost = getSkillStat(getSkillId(0, skill), 0);
        int index = 0;
        if (energy[index] >= cost) {
            energy[index] -= cost;
            if (energy[index] <= getMaxEnergy(index) / 2) {
                if (reserveEnergy[index] > 0) {
                    // If the reserve can fill the whole gap, only the gap is taken; otherwise the
                    // whole reserve is poured in and emptied.
                    if (reserveEnergy[index] >= getMaxEnergy(index) - energy[index]) {
                        reserveEnergy[index] -= getMaxEnergy(index) - energy[index];
                        addEnergy(index, getMaxEnergy(index) - energy[index]);
                    } else {
                        addEnergy(index, reserveEnergy[index]);
                        reserveEnergy[index] = 0;
                    }
                }
            }
        }
    }

    /**
     * Writes the triple (id, level 1, progress 0) at short slotCounts[0]*3 of row 0, then advances
     * the count.
     */
    private static void addSkill(int slot, short skillId) {
        skillSlots[0][slotCounts[0] * 3] = skillId;
        skillSlots[0][slotCounts[0] * 3 + 1] = 1;
        skillSlots[0][slotCounts[0] * 3 + 2] = 0;
        slotCounts[0]++;
    }

    /**
     * Position index maps to short index*3. A negative slot gives -1, which getSkillStat turns
     * into 0.
     */
    private static short getSkillId(int slot, int index) {
        if (slot < 0) {
            return -1;
        }
        return skillSlots[slot][index * 3];
    }

    static short getSkillLevel(int slot, int index) {
        if (slot < 0) {
            return -1;
        }
        return skillSlots[slot][index * 3 + 1];
    }

    static short getSkillProgress(int slot, int index) {
        return skillSlots[0][index * 3 + 2];
    }

    /**
     * Adds one progress point to the skill at the given position in row 0. When progress reaches
     * getSkillMaxProgress (level*15), progress resets and the level rises. At level 1, the 15th
     * tick gives level 2 with progress 0.
     */
    static void tickSkill(int unused, int index, int unused2) {
        skillSlots[0][index * 3 + 2]++;
        if (skillSlots[0][index * 3 + 2] >= getSkillMaxProgress(0, index)) {
            if (skillSlots[0][index * 3 + 1] < 10) {
                // Only a level gain below the cap calls setTextReady(false).
                Display2.setTextReady(false);
            }
            skillSlots[0][index * 3 + 2] = 0;
            skillSlots[0][index * 3 + 1]++;
            // At the cap the level stays 10 and progress is set to full (150), so each later tick
            // takes this branch again and changes nothing.
            if (skillSlots[0][index * 3 + 1] >= 10) {
                skillSlots[0][index * 3 + 1] = 10;
                skillSlots[0][index * 3 + 2] = getSkillMaxProgress(0, index);
            }
        }
    }

    /**
     * Produces two lines: the mana cost from column 0 and the damage from getSkillDamage.
     */
    static String describeSkill(int slot, int index) {
        StringBuffer buffer = new StringBuffer();
        StringBuffer sb = new StringBuffer("消耗魔法：").append(getSkillStat(getSkillId(0, index), 0));
        buffer.append(sb.toString());
        buffer.append("\n");
        sb = new StringBuffer("法功伤害：").append(getSkillDamage(0, index));
        buffer.append(sb.toString());
        return buffer.toString();
    }

    /**
     * Multiplies base damage by the current level: skill 0 at level 3 gives 200*3 = 600.
     */
    static int getSkillDamage(int slot, int index) {
        short skillId = getSkillId(slot, index);
        return getSkillStat(skillId, 3) * getSkillLevel(slot, index);
    }

    static int getSpirit() {
        return spiritCount;
    }

    static void addSpirit(int unused) {
        spiritCount++;
    }

    /**
     * Takes one spirit only when at least one is held, so the count does not drop below 0 here.
     */
    static void useSpirit(int unused) {
        if (spiritCount >= 1) {
            spiritCount--;
        }
    }

    static boolean hasSpirit(int unused) {
        if (spiritCount >= 1) {
            return true;
        }
        return false;
    }

    /**
     * (level+1)*15 - 15 equals level*15, which is 15 at level 1 and 150 at level 10.
     */
    static short getSkillMaxProgress(int slot, int index) {
        return (short) ((getSkillLevel(slot, index) + 1) * 15 - 15);
    }

    /**
     * Pair i lives at shorts 2i and 2i+1; a negative index returns -1.
     */
    static short getItemId(int list, int index) {
        if (index < 0) {
            return -1;
        }
        return itemList[list][index << 1];
    }

    static short getItemQuantity(int list, int index) {
        if (index < 0) {
            return -1;
        }
        return itemList[list][(index << 1) + 1];
    }

    static int getItemTypeCount() {
        return equipCount;
    }

    static int getResourceTypeCount() {
        return resourceCount;
    }

    static int getStuffTypeCount() {
        return stuffCount;
    }

    /**
     * Appends a new equipment entry with quantity 1. The row has 100 pairs, and the test refuses
     * once 99 entries exist, because 99 + 1 >= 100.
     */
    private static void addItem(int itemId) {
        // 背包物品数量超过最大值
        if (equipCount + 1 >= itemList[0].length / 2) {// 100
            return;
        }

        itemList[0][equipCount << 1] = (short) itemId;
        itemList[0][(equipCount << 1) + 1] = 1;
        equipCount = (short) (equipCount + 1);
    }

    /**
     * Uses the same limit as addItem, but shifts every entry up one pair and places the new item
     * at pair 0. The count is raised before the loop starts, so the loop begins at the new last
     * index.
     */
    static void insertItemFront(int slot, int itemId) {
        if (equipCount + 1 >= itemList[0].length / 2) {
            return;
        }
        for (int i3 = ++equipCount - 1; i3 > 0; i3--) {
            itemList[0][i3 << 1] = itemList[0][i3 - 1 << 1];
            itemList[0][(i3 << 1) + 1] = itemList[0][(i3 - 1 << 1) + 1];
        }
        itemList[0][0] = (short) itemId;
        itemList[0][1] = 1;
    }

    /**
     * Searches the filled part of the resource row and returns the stack size, or 0 when the id is
     * absent.
     */
    private static int getResourceAmount(int resId) {
        for (int i = 0; i < resourceCount; i++) {
            if (itemList[1][i << 1] == resId) {
                return itemList[1][(i << 1) + 1];
            }
        }
        return 0;
    }

    /**
     * Adds to an existing stack, or else opens a new pair at the end. Only a newly opened stack of
     * id 24 or 25 can queue its hint, and only while flag 33 or 34 is still 1.
     */
    private static void addResource(int resId, int amount) {
        for (int i = 0; i < resourceCount; i++) {
            if (itemList[1][i << 1] == resId) {
                itemList[1][(i << 1) + 1] = (short) (itemList[1][(i << 1) + 1] + amount);
                return;
            }
        }

        if (resourceCount + 1 >= itemList[1].length) {
            return;
        }
        itemList[1][resourceCount << 1] = (short) resId;
        itemList[1][(resourceCount << 1) + 1] = (short) amount;
        resourceCount++;
        if (resId == 24 && flags[33] == 1) {
            flags[33]++;
            GameScreen.hud.queueMessage(GameText.hintTexts[19]);
            return;
        }
        if (resId == 25 && flags[34] == 1) {
            flags[34]++;
            GameScreen.hud.queueMessage(GameText.hintTexts[20]);
        }
    }

    /**
     * Subtracts amount from the matching stack; a negative amount empties it. When the stack
     * reaches 0, later pairs shift down, the old last pair is set to -1, the count drops and the
     * HUD scroll is reset because the list got shorter. A stack of 3 minus 1 keeps its entry with
     * 2.
     */
    private static void removeResource(int resId, int amount) {
        for (int i = 0; i < resourceCount; i++) {
            if (getItemId(1, i) == resId) {
                if (amount < 0) {
                    itemList[1][(i << 1) + 1] = 0;
                } else {
                    itemList[1][(i << 1) + 1] = (short) (itemList[1][(i << 1) + 1] - amount);
                }
                if (getItemQuantity(1, i) == 0) {
                    for (int j = i; j < resourceCount; j++) {
                        itemList[1][j << 1] = itemList[1][j + 1 << 1];
                        itemList[1][(j << 1) + 1] = itemList[1][(j + 1 << 1) + 1];
                    }
                    itemList[1][resourceCount << 1] = -1;
                    itemList[1][(resourceCount << 1) + 1] = -1;
                    resourceCount = (short) (resourceCount - 1);
                    GameScreen.hud.resetScroll();
                }
                return;
            }
        }
    }

    /**
     * Returns false with no change when the character is dead or owns none of the item. Otherwise
     * it applies the item's columns and removes one unit. Positive life or mana values with flag
     * bit 32 raise the stored maximum bonus; without that bit they heal. Positive attack, defense,
     * crit, dodge and spell values are added permanently. Item 24 heals 300 life, capped at the
     * maximum.
     */
    static boolean useItem(int unused, int itemId) {
        if (getHp(0) <= 0 || getResourceAmount(itemId) <= 0) {
            return false;
        }

        // 增加生命值
        if (getHpBonus(itemId) > 0) {
            if ((getFlags(itemId) & 32) != 0) {
                bonuses[0][0] += getHpBonus(itemId);
            } else {
                healHp(0, getHpBonus(itemId));
            }
        }
        // 增加生命百分比
        if (getHpBonus(itemId) < 0) {
            healHp(0, (getMaxHp(0) * getHpBonus(itemId)) / 100);
        }
        if (getEnergyBonus(itemId) > 0) {
            // 标志 32 表示提升上限
            if ((getFlags(itemId) & 32) != 0) {
                bonuses[0][1] += getEnergyBonus(itemId);
            } else {
                addEnergy(0, getEnergyBonus(itemId));
            }
        }
        if (getEnergyBonus(itemId) < 0) {// 增加法力百分比
            addEnergy(0, (getMaxEnergy(0) * getEnergyBonus(itemId)) / 100);
        }
        if (getAttackBonus(itemId) > 0) {// 增加攻击
            bonuses[0][2] += getAttackBonus(itemId);
        }
        if (getDefenseBonus(itemId) > 0) {// 增加防御
            bonuses[0][3] += getDefenseBonus(itemId);
        }
        if (getCritBonus(itemId) > 0) {// 增加暴击
            bonuses[0][4] += getCritBonus(itemId);
        }
        if (getDodgeBonus(itemId) > 0) {// 增加闪避
            bonuses[0][5] += getDodgeBonus(itemId);
        }
        if (getSpellBonus(itemId) > 0) {// 增加法功
            bonuses[0][6] += getSpellBonus(itemId);
        }
        removeResource((short) itemId, 1);
        return true;
    }

    /**
     * Looks up materials the same way getResourceAmount looks up resources, and returns 0 when the
     * id is absent.
     */
    private static int getStuffAmount(int stuffId) {
        for (int i = 0; i < stuffCount; i++) {
            if (itemList[2][i << 1] == stuffId) {
                return itemList[2][(i << 1) + 1];
            }
        }
        return 0;
    }

    /**
     * Stacks materials like addResource does, but without hints.
     */
    private static void addStuff(int stuffId, int amount) {
        for (int i = 0; i < stuffCount; i++) {
            if (itemList[2][i << 1] == stuffId) {
                itemList[2][(i << 1) + 1] = (short) (itemList[2][(i << 1) + 1] + amount);
                return;
            }
        }
        if (stuffCount + 1 >= itemList[2].length) {
            return;
        }
        itemList[2][stuffCount << 1] = (short) stuffId;
        itemList[2][(stuffCount << 1) + 1] = (short) amount;
        stuffCount++;
    }

    /**
     * Picks the container from the flag bits: 16 for resources, 64 for materials and any bit of
     * 1920 for equipment. Equipment is counted entry by entry because each piece is stored
     * separately. A negative or unknown id has flags 0 and gives 0.
     */
    static int getOwned(int id) {
        if (isResource(id)) {
            return getResourceAmount(id);
        }
        if (isStuff(id)) {
            return getStuffAmount(id);
        }
        if (isEquipment(id)) {
            int count = 0;
            for (int i = 0; i < equipCount; i++) {
                if (itemList[0][i << 1] == id) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Equipment is added one entry per unit through addItem, so adding 3 makes 3 entries, each
     * subject to the 99-entry limit.
     */
    static void addOwned(int id, int amount) {
        if (isResource(id)) {
            addResource(id, amount);
            return;
        }
        if (isStuff(id)) {
            addStuff(id, amount);
            return;
        }
        if (isEquipment(id)) {
            for (int i = 0; i < amount; i++) {
                addItem(id);
            }
            return;
        }
    }

    /**
     * Resources go through removeResource, and materials are reduced and compacted the same way.
     * For equipment, each unit removes the first entry with the id by shifting later pairs down,
     * then breaks to search again. Removing 2 of an id that has 3 entries leaves 1.
     */
    static void removeOwned(int id, int amount, int unused) {
        if (isResource(id)) {
            removeResource(id, amount);
            return;
        }
        if (isStuff(id)) {
            for (int i = 0; i < stuffCount; i++) {
                if (itemList[2][i << 1] == id) {
                    if (amount < 0) {
                        itemList[2][(i << 1) + 1] = 0;
                    } else {
                        itemList[2][(i << 1) + 1] = (short) (itemList[2][(i << 1) + 1] - amount);
                    }
                    if (itemList[2][(i << 1) + 1] == 0) {
                        for (int j = i; j < stuffCount; j++) {
                            itemList[2][j << 1] = itemList[2][j + 1 << 1];
                            itemList[2][(j << 1) + 1] = itemList[2][(j + 1 << 1) + 1];
                        }
                        itemList[2][stuffCount << 1] = -1;
                        itemList[2][(stuffCount << 1) + 1] = -1;
                        stuffCount--;
                    }
                    return;
                }
            }
            return;
        }
        if (isEquipment(id)) {
            for (int i = 0; i < amount; i++) {
                int itemId = -1;
                for (int j = 0; j < equipCount; j++) {
                    if (itemList[0][j << 1] == id) {
                        if (itemId < 0 || j == itemId) {
                            itemList[0][(j << 1) + 1] = 0;
                            if (itemList[0][(j << 1) + 1] == 0) {
                                for (int k = j; k < equipCount; k++) {
                                    itemList[0][k << 1] = itemList[0][k + 1 << 1];
                                    itemList[0][(k << 1) + 1] = itemList[0][(k + 1 << 1) + 1];
                                }
                                itemList[0][equipCount << 1] = -1;
                                itemList[0][(equipCount << 1) + 1] = -1;
                                equipCount = (short) (equipCount - 1);
                            }
                        }
                        break;
                    }
                }
            }
            return;
        }
    }

    static void addGold(int amount) {
        gold += amount;
    }

    /**
     * Callers test hasGold first, as craftRecipe does before spending.
     */
    static void spendGold(int amount) {
        gold -= amount;
    }

    static boolean hasGold(int amount) {
        if (gold >= amount) {
            return true;
        }
        return false;
    }

    static int getFury() {
        return fury;
    }

    static void setFury(int value) {
        fury = value;
    }

    /**
     * Adds first and then caps the result at 50, so 45 + 10 gives 50.
     */
    static void addFury(int amount) {
        if ((fury += amount) > 50) {
            fury = 50;
        }
    }

    /**
     * Lowers fury by one per call and does nothing at 0 or below.
     */
    static void reduceFury(int amount) {
        if (fury >= 1) {
            fury--;
        }
    }

    static boolean isFuryFull(int unused) {
        if (fury >= 50) {
            return true;
        }
        return false;
    }

    static void setBoosted(boolean value) {
        boosted = value;
    }

    static boolean isBoosted() {
        return boosted;
    }

    static void setHasted(boolean value) {
        hasted = value;
    }

    static boolean isHasted() {
        return hasted;
    }

    /**
     * Switching the shield on clears haste and queues the hint for flag 36 once; switching it off
     * changes nothing else.
     */
    static void setShielded(boolean value) {
        shielded = value;
        if (value) {
            if (flags[36] == 1) {
                GameScreen.hud.queueMessage(GameText.hintTexts[22]);
                flags[36]++;
            }
            hasted = false;
        }
    }

    static boolean isShielded() {
        return shielded;
    }

    /**
     * Equips the inventory entry at index into the slot if its equip type is 0 or 1 and the level
     * meets the requirement. A position below 0 gives id -1 and type -1, so the call returns
     * false. Any item already in the slot is appended back to the inventory first; because it goes
     * to the end, the index of the entry being equipped does not move. That entry is then cut out
     * by shifting later pairs down.
     */
    static boolean equipItem(int slot, int index) {
        short itemId = getItemId(0, index);
        if ((getEquipType(itemId) == 1 || getEquipType(itemId) == 0) && level[0] >= getRequiredLevel(itemId)) {
            // 卸下的装备放回背包
            if (equipped[0][slot] >= 0) {
                addOwned(equipped[0][slot], 1);
                equipped[0][slot] = -1;
            }

            equipped[0][slot] = itemId;
            for (int i = index; i < equipCount; i++) {
                itemList[0][i << 1] = itemList[0][i + 1 << 1];
                itemList[0][(i << 1) + 1] = itemList[0][(i + 1 << 1) + 1];
            }
            itemList[0][equipCount << 1] = -1;
            itemList[0][(equipCount << 1) + 1] = -1;
            equipCount = (short) (equipCount - 1);
            return true;
        }
        return false;
    }

    /**
     * Clamps the stored value before returning it, because the maximum can drop, for example after
     * a life-bearing item is unequipped.
     */
    static int getHp(int slot) {
        if (hp[slot] > getMaxHp(slot)) {
            hp[slot] = getMaxHp(slot);
        }
        return hp[slot];
    }

    static int getLevel(int unused) {
        return level[0];
    }

    /**
     * Caps the result at the current maximum, so 500 of 510 plus 300 gives 510.
     */
    static void healHp(int slot, int amount) {
        hp[slot] += amount;
        if (hp[slot] > getMaxHp(slot)) {
            hp[slot] = getMaxHp(slot);
        }
    }

    /**
     * Subtracts the damage, then refills from the reserve as far as it goes if life is at half the
     * maximum or less, and finally floors life at 0. Example: with max 510 and life 300, a hit of
     * 100 leaves 200, which is at most 255; a reserve of 50 is smaller than the gap of 310, so it
     * is poured in, giving 250 with the reserve at 0. Because the refill runs before the floor, a
     * large reserve can lift life from below zero.
     */
    static void damageHp(int slot, int amount) {
        hp[slot] -= amount;
        if (hp[slot] <= getMaxHp(slot) / 2 && reserveHp[slot] > 0) {
            if (reserveHp[slot] >= getMaxHp(slot) - hp[slot]) {
                reserveHp[slot] -= getMaxHp(slot) - hp[slot];
                healHp(slot, getMaxHp(slot) - hp[slot]);
            } else {
                healHp(slot, reserveHp[slot]);
                reserveHp[slot] = 0;
            }
        }
        if (hp[slot] < 0) {
            hp[slot] = 0;
        }
    }

    /**
     * Clamps the stored mana against the current maximum, for the same reason as getHp.
     */
    static int getEnergy(int unused) {
        if (energy[0] > getMaxEnergy(0)) {
            energy[0] = getMaxEnergy(0);
        }
        return energy[0];
    }

    static void addEnergy(int slot, int amount) {
        energy[slot] += amount;
        if (energy[slot] > getMaxEnergy(slot)) {
            energy[slot] = getMaxEnergy(slot);
        }
    }

    /**
     * Returns level*5 + 505, which is 510 at level 1 and 1000 at level 99. Other slots get 0.
     */
    private static int getLevelBonus(int slot) {
        int result = 0;
        switch (slot) {
            case 0:
                result = (level[slot] * 5) + 505;
                break;
        }
        return result;
    }

    static int getExp(int unused) {
        return exp[0];
    }

    /**
     * Returns level² + 100·level: 101 exp to go from level 1 to 2, and 204 from level 2 to 3.
     */
    static int getExpToNext(int slot) {
        return (level[slot] * level[slot]) + (100 * level[slot]);
    }

    /**
     * A dead character gains nothing. At level 99 exp is held at the requirement and no further
     * level-up happens.
     */
    static void addExp(int slot, int amount) {
        if (hp[0] <= 0) {
            return;
        }
        if (level[0] >= 99) {
            exp[0] = getExpToNext(0);
            return;
        }
        exp[0] += amount;
        levelUp(0);
    }

    /**
     * Recurses, so one large gain can cross several levels: 310 exp at level 1 becomes 209 at
     * level 2 and then 5 at level 3. The level rises before life and mana are refilled, so the
     * refill uses the new maximum. Each step also spawns the effect on actor 0.
     */
    private static void levelUp(int slot) {
        if (exp[slot] >= getExpToNext(slot)) {
            exp[slot] = exp[slot] - getExpToNext(slot);
            level[slot]++;
            hp[slot] = getMaxHp(slot);
            energy[slot] = getMaxEnergy(slot);

            Game.actors[0].spawnEffectEx(0, 7, 28, 5, false, 0, 0);// 升级特效
            levelUp(slot);
        }
    }

    /**
     * Sums the level base, the life column of the four equipped ids and the item bonus. At level 1
     * with item 20 (life 9600) equipped, the result is 510 + 9600 = 10110.
     */
    static int getMaxHp(int slot) {
        int sum = 0;
        int base = getLevelBonus(slot);// 角色等级加成
        int bonus0 = getHpBonus(equipped[slot][0]);
        int bonus1 = getHpBonus(equipped[slot][1]);
        int bonus2 = getHpBonus(equipped[slot][2]);
        int bonus3 = getHpBonus(equipped[slot][3]);
        int itemBonus = bonuses[slot][0];// 物品生命加成
        sum += base;
        sum += bonus0 + bonus1 + bonus2 + bonus3 + itemBonus;
        return sum;
    }

    /**
     * The base is level + 101, which is 102 at level 1, plus equipment mana and the item bonus.
     */
    static int getMaxEnergy(int slot) {
        int i = 0;
        switch (slot) {
            case 0:
                i = level[slot] + 101;
                break;
        }
        return 0 + i + getEnergyBonus(equipped[slot][0]) + getEnergyBonus(equipped[slot][1])
                + getEnergyBonus(equipped[slot][2]) + getEnergyBonus(equipped[slot][3]) + bonuses[slot][1];
    }

    /**
     * Only the level part (level*20 + 520) is doubled by boost. At level 1 with item 0 equipped,
     * attack is 540 + 150 = 690, or 1080 + 150 = 1230 when boosted. A shield adds 9999 on top.
     */
    static int getAttack(int slot) {
        int base = 0;
        switch (slot) {
            case 0:
                base = (level[slot] * 20) + 520;
                break;
        }
        int boostedBase = (boosted ? 2 : 1) * base;
        int bonus0 = getAttackBonus(equipped[slot][0]);
        int bonus1 = getAttackBonus(equipped[slot][1]);
        int bonus2 = getAttackBonus(equipped[slot][2]);
        int bonus3 = getAttackBonus(equipped[slot][3]);
        int itemBonus = bonuses[slot][2];
        int result = boostedBase + bonus0 + bonus1 + bonus2 + bonus3 + itemBonus;
        if (shielded) {
            result += 9999;
        }
        return result;
    }

    /**
     * Multiplies attack by the 1 or 2 from rollHitType.
     */
    static int getDamage(int slot) {
        int rate = rollHitType(0);
        return getAttack(0) * rate;
    }

    /**
     * The level part is level*20 + 1000 (1020 at level 1) and is doubled when boosted; equipment
     * and item bonuses are added unchanged.
     */
    static int getSpellPower(int slot) {
        int i = 0;
        switch (slot) {
            case 0:
                i = (level[slot] * 20) + 1000;
                break;
        }
        return 0 + ((boosted ? 2 : 1) * i) + getSpellBonus(equipped[slot][0])
                + getSpellBonus(equipped[slot][1]) + getSpellBonus(equipped[slot][2])
                + getSpellBonus(equipped[slot][3]) + bonuses[slot][6];
    }

    /**
     * Adds spell power to the skill damage before the roll multiplies the sum. At level 1 with
     * skill 0 at level 1, a normal roll gives (1020 + 200) * 1 = 1220.
     */
    static int getSpellDamage(int slot, int skillIndex) {
        return (getSpellPower(0) + getSkillDamage(0, skillIndex)) * rollHitType(0);
    }

    /**
     * The level part is level + 1 and is doubled when boosted.
     */
    static int getDefense(int slot) {
        int i = 0;
        switch (slot) {
            case 0:
                i = level[slot] + 1;
                break;
        }
        return 0 + ((boosted ? 2 : 1) * i) + getDefenseBonus(equipped[slot][0])
                + getDefenseBonus(equipped[slot][1]) + getDefenseBonus(equipped[slot][2])
                + getDefenseBonus(equipped[slot][3]) + bonuses[slot][3];
    }

    /**
     * Starts at 20, adds the crit columns and item bonus, and caps the result at 100.
     */
    static int getCritRate(int slot) {
        int i = 0;
        switch (slot) {
            case 0:
                i = 20;
                break;
        }
        int result = 0 + i + getCritBonus(equipped[slot][0]) + getCritBonus(equipped[slot][1])
                + getCritBonus(equipped[slot][2]) + getCritBonus(equipped[slot][3]) + bonuses[slot][4];
        if (result > 100) {
            result = 100;
        }
        return result;
    }

    /**
     * The shield check comes first, so with both buffs set the roll is 1. Otherwise a roll counts
     * as a crit when Random2.nextInt(100) is at most the crit rate.
     */
    private static int rollHitType(int slot) {
        if (shielded) {
            return 1;
        }
        if (hasted) {
            return 2;
        }
        return Random2.nextInt(100) <= getCritRate(slot) ? 2 : 1;
    }

    /**
     * A monster's starting life. For a boss it is 500*v*v - 7000, so v=5 gives 5500. Otherwise it
     * is v*(difficulty+1)*2000 - 100, so v=1 with difficulty 0 gives 1900.
     */
    static int getMonsterMaxHp(int value, boolean boss) {
        int result = 0;
        if (boss) {
            result = ((value * 500) * value) - 7000;
        } else {
            result = (value * (difficulty + 1)) * 2000 - 100;
        }

        return result;
    }

    /**
     * Kinds 44 and 45 scale with the player's maximum life instead of the monster value: at 510
     * life they hit for 153 and 25. Kind 39 halves whatever the normal or elite formula gives.
     */
    static int getMonsterAttack(Actor actor) {
        if (actor.kind == 44) {
            return (getMaxHp(0) * 30) / 100;
        }
        if (actor.kind == 45) {
            return (getMaxHp(0) * 5) / 100;
        }
        int value = actor.value;
        int i = 0;
        // A normal monster hits for v*(difficulty+1)*4+5, so v=10 with difficulty 0 gives 45.
        if (!actor.elite) {
            i = (value * (difficulty + 1) * 4) + 5;
        } else {
            // An elite monster starts at v*v/10+15+v, so v=10 gives 35. Difficulty 1 multiplies this
            // by 1.5 and difficulty 2 doubles it, then 70% is kept: difficulty 2 gives 70*7/10 = 49.
            i = (value * value / 10 + 15) + value;
            switch (difficulty) {
                case 1:
                    i = (i * 3) / 2;
                    break;
                case 2:
                    i <<= 1;
                    break;
            }
            i = (i * 7) / 10;
        }
        if (actor.kind == 39) {
            i /= 2;
        }
        return i;
    }

    /**
     * When isAttr is true the value is returned unchanged; otherwise it is multiplied by
     * difficulty + 1, so 100 at difficulty 2 gives 300.
     */
    static int scaleByDifficulty(int value, boolean isAttr) {
        int result = 0;
        if (isAttr) {
            result = value;
        } else {
            result = value * (difficulty + 1);
        }
        return result;
    }

    /**
     * Elite experience is v*7*(difficulty+1). Normal monsters get 10 less, so v=3 with difficulty 0
     * gives 21 or 11.
     */
    static int getMonsterExp(int value, boolean elite) {
        int result = 0;
        if (elite) {
            result = value * 7 * (difficulty + 1);
        } else {
            result = (value * (difficulty + 1) * 7) - 10;
        }
        return result;
    }

    /**
     * Rolls each drop independently through Random2.chance: a value-26 pickup whose amount comes
     * from getGrowth, value-24 and value-25 pickups of amount 1, a tier 0 or 1 soul, and possibly
     * a tier 3 soul for an ally. It then grants exp and counts the kill. A pickup whose spawn
     * returns a negative slot is skipped.
     */
    static void onMonsterDefeated(Actor actor) {
        if (Random2.chance(30)) {
            // The pickup starts at the vertical centre of the monster's bounds, with a random
            // horizontal speed shifted left by 8, the same scale as posX.
            int centerY = (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2;
            int slot = actor.spawnEffectEx(actor.actorId, 7, 28, 0, false, 0, centerY);
            if (slot >= 0) {
                Game.actors[slot].velX = Random2.signedRandom(5) << 8;
                Game.actors[slot].value = 26;
                Game.actors[slot].amount = getGrowth(Game.mapId / 100 - 1);
            }
        }
        if (Random2.chance(2)) {
            int centerY2 = (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2;
            int slot2 = actor.spawnEffectEx(actor.actorId, 7, 28, 2, false, 0, centerY2);
            if (slot2 >= 0) {
                Game.actors[slot2].velX = Random2.signedRandom(5) << 8;
                Game.actors[slot2].value = 24;
                Game.actors[slot2].amount = 1;
            }
        }
        if (Random2.chance(2)) {
            int centerY3 = (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2;
            int slot3 = actor.spawnEffectEx(actor.actorId, 7, 28, 2, false, 0, centerY3);
            if (slot3 >= 0) {
                Game.actors[slot3].velX = Random2.signedRandom(5) << 8;
                Game.actors[slot3].value = 25;
                Game.actors[slot3].amount = 1;
            }
        }
        // Tier 0 passes chance(40) and tier 1 passes chance(20); the quantity is
        // Random2.nextInt(5) + 1.
        int tier = Random2.nextInt(2);
        boolean createItem = false;
        int qty = 0;
        switch (tier) {
            case 0:
                createItem = Random2.chance(40);
                qty = Random2.nextInt(5) + 1;
                break;
            case 1:
                createItem = Random2.chance(20);
                qty = Random2.nextInt(5) + 1;
                break;
        }
        if (createItem) {
            // Converts the actor position by shifting right by 8, then adds the centre of the
            // bounds.
            int ix = (actor.posX >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
            int iy = (actor.posY >> 8) + (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2;
            GameScreen.hud.spawnSoul(tier, ix, iy, qty, 0);
        }
        // Scans actors between the story's two block ends for the first live, flagged camp-2 actor
        // of kind 10, 11, 21 or 22. Only that actor gets a tier 3 soul, sent from the monster's
        // position.
        if (Random2.chance(30)) {
            Actor[] actors = Game.actors;
            for (int i = GameScreen.story.firstBlockEnd; i < GameScreen.story.secondBlockEnd; i++) {
                Actor bot;
                // 具体生物ID
                if ((bot = actors[i]) != null && bot.flags[3] && bot.isAlive() && bot.camp == 2
                        && (bot.kind == 10 || bot.kind == 11 || bot.kind == 21 || bot.kind == 22)) {
                    int ix = (actor.posX >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
                    int iy = (actor.posY >> 8) + (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2;
                    GameScreen.hud.spawnSoul(3, ix, iy, 1, bot.actorId);
                    break;
                }
            }
        }
        addExp(0, getMonsterExp(actor.value, actor.elite));
        // Every 50 kills the counter wraps to 0 and killBatches rises by one.
        if (++killCount == 50) {
            killCount = 0;
            killBatches++;
        }
    }

    /**
     * Returns 5 for index 1 or below and doubles for each step above: index 2 gives 10 and index 3
     * gives 20. A mapId of 300 gives index 2, so the pickup amount is 10.
     */
    private static int getGrowth(int index) {
        if (index > 1) {
            return getGrowth(index - 1) << 1;
        }
        return 5;
    }

    /**
     * The id range picks the container: 0 to 20 go to equipment, 21 to 23 are materials, and
     * higher ids are resources. Negative ids are ignored.
     */
    static void grantItem(int id) {
        if (id < 0) {
            return;
        }
        if (id <= 20) {
            addItem(id);
        } else if (id <= 23) {
            addStuff(id, 1);
        } else {
            addResource(id, 1);
        }
    }

    /**
     * Names and about texts alternate in itemNames, at id*2 and id*2 + 1. A negative id is logged
     * and returns "".
     */
    static String getResName(int id) {
        if (id < 0) {
            System.out.println(new StringBuffer("getResName-ID=").append(id).toString());
            return "";
        }
        return GameText.itemNames[id << 1];
    }

    private static String getResAbout(int id) {
        if (id < 0) {
            System.out.println(new StringBuffer("getResAbout-ID=").append(id).toString());
            return "";
        }
        return GameText.itemNames[(id << 1) + 1];
    }

    /**
     * Divides the 286 cells by 11 to get 26 items.
     */
    static int getItemDataCount() {
        return itemData.length / 11;
    }

    private static int getHpBonus(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11];
    }

    private static int getEnergyBonus(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 1];
    }

    private static int getAttackBonus(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 2];
    }

    private static int getDefenseBonus(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 3];
    }

    private static int getCritBonus(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 4];
    }

    private static int getDodgeBonus(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 5];
    }

    private static int getSpellBonus(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 6];
    }

    static int getPrice(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 7];
    }

    /**
     * Returns a third of the price, rounded down, so 500 becomes 166.
     */
    static int getSellPrice(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 7] / 3;
    }

    /**
     * Flag bits read here: 16 marks a resource, 32 raises the maximum instead of restoring, 64
     * marks a material, and 128, 256, 512 and 1024 mark equipment.
     */
    static int getFlags(int id) {
        if (id < 0) {
            return 0;
        }
        return itemData[id * 11 + 8];
    }

    private static boolean isResource(int id) {
        if ((getFlags(id) & 16) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isStuff(int id) {
        if ((getFlags(id) & 64) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 1920 equals 128 + 256 + 512 + 1024. The equipment flags in the table (132, 136, 264, 520,
     * 1024, 1032) all share a bit with it.
     */
    private static boolean isEquipment(int id) {
        if ((getFlags(id) & 1920) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Column 10 / 100 is the type and column 10 % 100 is the level, so a value of 305 would mean
     * type 3, level 5. A negative id gives -1.
     */
    private static int getEquipType(int id) {
        if (id < 0) {
            return -1;
        }
        return itemData[id * 11 + 10] / 100;
    }

    private static int getRequiredLevel(int id) {
        if (id < 0) {
            return -1;
        }
        return itemData[id * 11 + 10] % 100;
    }

    /**
     * Adds one part per non-zero stat, each ending in a space, plus a newline when newline is set.
     * Negative life or mana values print as a percentage. If withAbout is set and the about text
     * is non-empty, that text is appended; otherwise the last character, the trailing space or
     * newline, is cut.
     */
    static String describeItem(int id, int unused, boolean withAbout, boolean newline) {
        if (id < 0) {
            return "无物品信息。";
        }
        StringBuffer buffer = new StringBuffer();
        if (getHpBonus(id) > 0) {
            if ((getFlags(id) & 32) != 0) {
                buffer.append(new StringBuffer("生命上限+").append(getHpBonus(id)).append(" ").toString());
            } else {
                buffer.append(new StringBuffer("生命+").append(getHpBonus(id)).append(" ").toString());
            }
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getHpBonus(id) < 0) {
            buffer.append(new StringBuffer("生命恢复").append(getHpBonus(id)).append("% ").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getEnergyBonus(id) > 0) {
            if ((getFlags(id) & 32) != 0) {
                buffer.append(new StringBuffer("法力上限+").append(getEnergyBonus(id)).append(" ").toString());
            } else {
                buffer.append(new StringBuffer("法力+").append(getEnergyBonus(id)).append(" ").toString());
            }
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getEnergyBonus(id) < 0) {
            buffer.append(new StringBuffer("法力恢复").append(getEnergyBonus(id)).append("% ").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getAttackBonus(id) > 0) {
            buffer.append(new StringBuffer("攻击+").append(getAttackBonus(id)).append(" ").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getSpellBonus(id) > 0) {
            buffer.append(new StringBuffer("法功+").append(getSpellBonus(id)).append(" ").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getDefenseBonus(id) > 0) {
            buffer.append(new StringBuffer("防御+").append(getDefenseBonus(id)).append(" ").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getCritBonus(id) > 0) {
            buffer.append(new StringBuffer("暴击+").append(getCritBonus(id)).append(" ").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getDodgeBonus(id) > 0) {
            buffer.append(new StringBuffer("闪避+").append(getDodgeBonus(id)).append(" ").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        // The type line appears only for a positive type, whose name sits at typeNames[type - 1].
        if (getEquipType(id) > 0) {
            buffer.append(new StringBuffer(String.valueOf(typeNames[getEquipType(id) - 1])).append("专用物品。").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (getRequiredLevel(id) > 0) {
            buffer.append(new StringBuffer("人物").append(getRequiredLevel(id)).append("级以上可以装备。").toString());
            if (newline) {
                buffer.append("\n");
            }
        }
        if (withAbout && !getResAbout(id).equals("")) {
            buffer.append(getResAbout(id));
        } else {
            buffer.delete(buffer.length() - 1, buffer.length());
        }
        return buffer.toString();
    }

    static int getRecipeCount() {
        return recipeIngredients.length;
    }

    static short getRecipeResult(int recipe) {
        return (short) recipeResults[recipe][0];
    }

    /**
     * Splits the packed value, so 4001 becomes id 4 and count 1.
     */
    private static short getIngredientId(int recipe, int index) {
        return (short) (recipeIngredients[recipe][index] / 1000);
    }

    private static short getIngredientCount(int recipe, int index) {
        return (short) (recipeIngredients[recipe][index] % 1000);
    }

    /**
     * Builds a header with the result name, one numbered line per ingredient showing owned/needed,
     * and a final line with the crystal cost.
     */
    static String describeRecipe(int recipe) {
        if (recipe < 0) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(new StringBuffer("<").append(getResName(getRecipeResult(recipe))).append(">\n所需材料：\n").toString());
        for (int i = 0; i < recipeIngredients[recipe].length; i++) {
            buffer.append(i + 1);
            buffer.append(".");
            buffer.append(getResName(getIngredientId(recipe, i)));
            buffer.append("（");
            buffer.append(getOwned(getIngredientId(recipe, i)));
            buffer.append("/");
            buffer.append(getIngredientCount(recipe, i));
            buffer.append("）\n");
        }
        buffer.append(new StringBuffer("所需水晶：").append(recipeCrystals[recipe]).toString());
        return buffer.toString();
    }

    /**
     * Lists each possible result through describeItem with its about text, joined by the "or"
     * word.
     */
    static String describeResults(int recipe) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < recipeResults[recipe].length; i++) {
            if (i > 0) {
                buffer.append("或 ");
            }
            buffer.append(describeItem(recipeResults[recipe][i], 0, true, false));
        }
        return buffer.toString();
    }

    /**
     * Counts passed checks: one per ingredient held in sufficient quantity, plus one for gold.
     * Nothing changes unless all length + 1 checks pass, so an ingredient of no known kind blocks
     * the recipe. For recipe 0, two item 0 entries but only 40 gold give 1 of 2 passes, and the
     * call returns false.
     */
    static boolean craftRecipe(int recipe) {
        int passed = 0;
        int length = recipeIngredients[recipe].length;
        for (int s = 0; s < length; s++) {
            if (isResource(getIngredientId(recipe, s))) {
                if (getResourceAmount(getIngredientId(recipe, s)) >= getIngredientCount(recipe, s)) {
                    passed++;
                    System.out.println("RES Creat OK");
                }

            } else if (isStuff(getIngredientId(recipe, s))) {
                if (getStuffAmount(getIngredientId(recipe, s)) >= getIngredientCount(recipe, s)) {
                    passed++;
                    System.out.println("STUFF Creat OK");
                }
            } else if (isEquipment(getIngredientId(recipe, s))) {
                int owned = 0;
                short s1 = 0;
                while (s1 < equipCount) {
                    if (getItemId(0, s1) == getIngredientId(recipe, s)) {
                        owned++;
                    }
                    s1++;
                }
                if (owned >= getIngredientCount(recipe, s)) {
                    passed++;
                    System.out.println("EQUIP Creat OK");
                }
            }
        }
        if (hasGold(recipeCrystals[recipe])) {
            passed++;
        }
        if (passed == length + 1) {
            // Ingredients are removed only after every check has passed, so a failed craft
            // consumes nothing.
            for (int s = 0; s < length; ++s) {
                removeOwned(getIngredientId(recipe, s), getIngredientCount(recipe, s), -1);
            }
            spendGold(recipeCrystals[recipe]);
            // Draws the result index with Random2.nextInt(count), so recipe 12 yields item 15 or
            // 16.
            int pick = Random2.nextInt(recipeResults[recipe].length);
            addOwned(recipeResults[recipe][pick], 1);
            return true;
        }
        return false;
    }

    /**
     * Made items are keyed as mapId*10000 + difficulty*1000 + id, so the same id counts separately per
     * map and difficulty. Each difficulty has room for 33 entries.
     */
    static void recordMade(int id) {
        // Example: mapId 301, difficulty 1 and id 5 give the key 3011005, stored at the next free
        // index of row 1.
        int made = (Game.mapId * 10000) + (difficulty * 1000) + id;
        madeItems[difficulty][madeCounts[difficulty]] = made;
        madeCounts[difficulty]++;
    }

    /**
     * Rebuilds the same key and scans only the filled part of the current difficulty's row.
     */
    static boolean hasMade(int id) {
        for (int i = 0; i < madeCounts[difficulty]; i++) {
            int made = (Game.mapId * 10000) + (difficulty * 1000) + id;
            if (madeItems[difficulty][i] == made) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids are row*100 + col with both counted from 1, so id 203 with variant 1 maps to 1*27 + 2*3
     * + 1 = 34.
     */
    static void markSeen(int id, int variant) {
        int col = (id % 100) - 1;// 0-8
        int row = (id / 100) - 1;
        discovered[(row * 27) + (col * 3) + variant] = true;
    }

    static boolean isSeen(int id, int variant) {
        int col = (id % 100) - 1;// 0-8
        int row = (id / 100) - 1;
        return discovered[(row * 27) + (col * 3) + variant];
    }

    static String getQuestName(int index) {
        return GameText.questLabels[(index << 1) + 1];
    }

    /**
     * Progress for the region only advances when the current difficulty is the next one due, and
     * never past 3. The first advance shows a one-time hint, tracked by flag 35.
     */
    static void recordProgress(int value) {
        // The record for the current region and difficulty is overwritten on every call, whatever
        // its previous value.
        records[region][difficulty] = (byte) value;
        if (progress[region] == difficulty && progress[region] < 3) {
            progress[region]++;
            if (flags[35] == 1) {
                GameScreen.hud.queueMessage(GameText.hintTexts[21]);
                flags[35]++;
            }
        }
    }

    static int getRecord() {
        return records[region][difficulty];
    }

    /**
     * Returns 2 for 1200 or less, 1 for up to 6000 and 0 above that.
     */
    static int getTimeRank() {
        if (playTime <= 1200L) {
            return 2;
        }
        if (playTime <= 6000L) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 2 for a best combo of 30 or more and 1 for 10 or more.
     */
    static int getComboRank() {
        if (bestCombo >= 30) {
            return 2;
        }
        if (bestCombo >= 10) {
            return 1;
        }
        return 0;
    }

    /**
     * The limits scale with the level base. At level 1 (510), 51 or less damage taken gives rank 2 and
     * 255 or less gives rank 1.
     */
    static int getDamageRank() {
        if (damageTaken <= (getLevelBonus(0) * 10) / 100) {
            return 2;
        }
        if (damageTaken <= (getLevelBonus(0) * 50) / 100) {
            return 1;
        }
        return 0;
    }

    /**
     * The three ranks sum to between 0 and 6: a sum of 5 or 6 gives 2 and 3 or 4 gives 1. For
     * example, 2 + 1 + 0 = 3 gives 1.
     */
    static int getOverallRank() {
        int rank;
        if ((rank = getTimeRank() + getComboRank() + getDamageRank()) > 4) {
            return 2;
        }
        if (rank > 2) {
            return 1;
        }
        return 0;
    }

    /**
     * Writes a fixed sequence: the five header ints, map id, region states, last map and stage,
     * difficulty, a 0 int, progress and records per region, and flags. Then come quest, gold,
     * actor 0 position, fury and spirit, the character 0 block, all item rows and their counts,
     * element, the made tables and the kill counters. loadGame reads exactly this sequence, so a
     * new field must go at the same point in both methods.
     */
    public static void saveGame(int slot) {
        ByteArrayOutputStream bytesOut = null;
        DataOutputStream dataOut = null;
        byte[] saveData = null;

        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(now);
            GameState.savedMonths[slot] = calendar.get(Calendar.MONTH) + 1;
            GameState.savedDays[slot] = calendar.get(Calendar.DATE);
            // HOUR runs from 0 to 11 and AM_PM is 0 or 1, so this gives a 24-hour value: 3 PM
            // becomes 3 + 12 = 15.
            GameState.savedHours[slot] = calendar.get(Calendar.HOUR) + (calendar.get(Calendar.AM_PM) * 12);
            GameState.savedMinutes[slot] = calendar.get(Calendar.MINUTE);
            GameState.savedRegions[slot] = GameState.region;

            // 保存日期和时间信息
            dataOut.writeInt(GameState.savedMonths[slot]);
            dataOut.writeInt(GameState.savedDays[slot]);
            dataOut.writeInt(GameState.savedHours[slot]);
            dataOut.writeInt(GameState.savedMinutes[slot]);
            dataOut.writeInt(GameState.region);
            dataOut.writeInt(Game.mapId);

            for (int i = 0; i < GameState.regionStates.length; i++) {
                dataOut.writeByte(GameState.regionStates[i]);
            }
            dataOut.writeInt(GameState.lastMapId);
            dataOut.writeInt(GameState.lastStageId);
            dataOut.writeInt(GameState.difficulty);
            // loadGame reads this int into Game.resumeState, so a save written here resumes with
            // 0.
            dataOut.writeInt(0);

            // 保存进度和记录
            for (int i = 0; i < GameState.progress.length; i++) {
                dataOut.writeByte(GameState.progress[i]);
                dataOut.writeByte(GameState.records[i][0]);
                dataOut.writeByte(GameState.records[i][1]);
                dataOut.writeByte(GameState.records[i][2]);
            }

            // 保存标志位
            for (int i = 0; i < GameState.flags.length; i++) {
                dataOut.writeByte(GameState.flags[i]);
            }
            dataOut.writeInt(GameState.questIndex);
            dataOut.writeInt(GameState.gold);
            // Stores the live actor position, which loadGame later places in savedPosX and
            // savedPosY.
            dataOut.writeInt(Game.actors[0].posX);
            dataOut.writeInt(Game.actors[0].posY);
            dataOut.writeInt(GameState.fury);
            dataOut.writeInt(GameState.spiritCount);

            // Only character 0's block is stored.
            for (int i = 0; i < 1; i++) {
                dataOut.writeInt(GameState.level[i]);
                dataOut.writeInt(GameState.hp[i]);
                dataOut.writeInt(GameState.energy[i]);
                dataOut.writeInt(GameState.exp[i]);
                dataOut.writeInt(GameState.reserveHp[i]);
                dataOut.writeInt(GameState.reserveEnergy[i]);
                for (int j = 0; j < GameState.bonuses[i].length; j++) {
                    dataOut.writeInt(GameState.bonuses[i][j]);
                }
                for (int j = 0; j < GameState.equipped[i].length; j++) {
                    dataOut.writeInt(GameState.equipped[i][j]);
                }
                for (int j = 0; j < GameState.skillSlots[i].length; j++) {
                    dataOut.writeShort(GameState.skillSlots[i][j]);
                }
                dataOut.writeByte(GameState.slotCounts[i]);
            }

            for (int i = 0; i < GameState.itemList.length; i++) {
                for (int j = 0; j < GameState.itemList[i].length; j++) {
                    dataOut.writeShort(GameState.itemList[i][j]);
                }
            }

            dataOut.writeShort(GameState.equipCount);
            dataOut.writeShort(GameState.resourceCount);
            dataOut.writeShort(GameState.stuffCount);
            dataOut.writeInt(GameState.element);

            for (int i = 0; i < 3; i++) {
                dataOut.writeInt(GameState.madeCounts[i]);
                for (int j = 0; j < GameState.madeItems[i].length; j++) {
                    dataOut.writeInt(GameState.madeItems[i][j]);
                }
            }
            dataOut.writeInt(GameState.killBatches);
            dataOut.writeInt(GameState.killCount);
            dataOut.writeInt(GameState.frameCount);

            // Any exception raised while building the bytes is caught here and ignored.
            saveData = bytesOut.toByteArray();
            bytesOut.close();
            dataOut.close();
        } catch (Exception e) {
        }

        try {
            // Each slot has its own store named saveName plus the slot number. The data lives in
            // record 1, replaced when present and added otherwise. saveExists is set only after
            // the store has been written, and PropShop.saveRecords runs in either case.
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveName)).append(slot).toString(), true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } else {
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            recordStore.closeRecordStore();
            GameState.saveExists[slot] = true;
        } catch (Exception e) {
        }
        PropShop.saveRecords();
    }

    /**
     * Reads only the first five ints of record 1 into the slot's header arrays. Because the store
     * is opened with create set, a slot that had no store gets an empty one, which reports no
     * records, so the method returns false. Any exception also leaves saveExists false.
     */
    public static boolean readSaveHeader(int slot) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveName)).append(slot).toString(), true);
            if (recordStore.getNumRecords() > 0) {
                byte[] saveData = recordStore.getRecord(1);
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(saveData);
                DataInputStream dataIn = new DataInputStream(bytesIn);
                GameState.savedMonths[slot] = dataIn.readInt();
                GameState.savedDays[slot] = dataIn.readInt();
                GameState.savedHours[slot] = dataIn.readInt();
                GameState.savedMinutes[slot] = dataIn.readInt();
                GameState.savedRegions[slot] = dataIn.readInt();

                GameState.saveExists[slot] = true;
                bytesIn.close();
                dataIn.close();
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer("isSave:").append(e.toString()).toString());
        }

        GameState.saveExists[slot] = false;
        return false;
    }

    /**
     * Loads PropShop's records first, since they are kept outside the slots. It then reads back
     * saveGame's layout field by field, skipping the four time ints. On an exception it logs the
     * error and returns false; fields read before the failure keep their new values.
     */
    public static boolean loadGame(int slot) {
        PropShop.loadRecords();
        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveName)).append(slot).toString(), true);
            if (recordStore.getNumRecords() > 0) {
                byte[] saveData = recordStore.getRecord(1);
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(saveData);
                DataInputStream dataIn = new DataInputStream(bytesIn);
                dataIn.readInt();
                dataIn.readInt();
                dataIn.readInt();
                dataIn.readInt();
                GameState.region = dataIn.readInt();
                Game.mapId = dataIn.readInt();

                for (int i = 0; i < GameState.regionStates.length; i++) {
                    GameState.regionStates[i] = dataIn.readByte();
                }
                GameState.lastMapId = dataIn.readInt();
                GameState.lastStageId = dataIn.readInt();
                GameState.difficulty = dataIn.readInt();
                Game.resumeState = dataIn.readInt();

                for (int i = 0; i < GameState.progress.length; i++) {
                    GameState.progress[i] = dataIn.readByte();
                    GameState.records[i][0] = dataIn.readByte();
                    GameState.records[i][1] = dataIn.readByte();
                    GameState.records[i][2] = dataIn.readByte();
                }

                for (int i = 0; i < GameState.flags.length; i++) {
                    GameState.flags[i] = dataIn.readByte();
                }
                GameState.questIndex = dataIn.readInt();
                GameState.gold = dataIn.readInt();
                // Only these fields receive the position; the actor itself is not moved here.
                GameState.savedPosX = dataIn.readInt();
                GameState.savedPosY = dataIn.readInt();
                GameState.fury = dataIn.readInt();
                GameState.spiritCount = dataIn.readInt();

                for (int i = 0; i < 1; i++) {
                    GameState.level[i] = dataIn.readInt();
                    GameState.hp[i] = dataIn.readInt();
                    GameState.energy[i] = dataIn.readInt();
                    GameState.exp[i] = dataIn.readInt();
                    GameState.reserveHp[i] = dataIn.readInt();
                    GameState.reserveEnergy[i] = dataIn.readInt();

                    for (int j = 0; j < GameState.bonuses[i].length; j++) {
                        GameState.bonuses[i][j] = dataIn.readInt();
                    }

                    for (int j = 0; j < GameState.equipped[i].length; j++) {
                        GameState.equipped[i][j] = dataIn.readInt();
                    }

                    for (int j = 0; j < GameState.skillSlots[i].length; j++) {
                        GameState.skillSlots[i][j] = dataIn.readShort();
                    }
                    GameState.slotCounts[i] = dataIn.readByte();
                }

                for (int i = 0; i < GameState.itemList.length; i++) {
                    for (int j = 0; j < GameState.itemList[i].length; j++) {
                        GameState.itemList[i][j] = dataIn.readShort();
                    }
                }

                GameState.equipCount = dataIn.readShort();
                GameState.resourceCount = dataIn.readShort();
                GameState.stuffCount = dataIn.readShort();
                GameState.element = dataIn.readInt();

                for (int i = 0; i < 3; i++) {
                    GameState.madeCounts[i] = dataIn.readInt();
                    for (int j = 0; j < GameState.madeItems[i].length; j++) {
                        GameState.madeItems[i][j] = dataIn.readInt();
                    }
                }

                GameState.killBatches = dataIn.readInt();
                GameState.killCount = dataIn.readInt();
                GameState.frameCount = dataIn.readInt();
                bytesIn.close();
                dataIn.close();
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer("save:").append(e.toString()).toString());
        }
        return false;
    }
}
