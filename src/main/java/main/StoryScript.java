/*
 * Runs the game's scripted story sequences and builds each map's script data. runScript is called
 * per frame on the command table held in Game.storyCommands. It executes one group of records at a
 * time: it starts new commands, polls waiting ones, and moves to the next group only when every
 * record in the group reaches state 99. loadStory and setScript install a table, while
 * requestStory followed by flushPending defers a load to a later point. beginCutscene and
 * endCutscene drive actor slot 3 and guard it with a checkpoint token. loadScriptData joins a
 * fixed preamble, two per-map resource arrays and the built-in trigger table into Game.mapScript
 * and records where each block starts.
 */
package main;

import unnamed.Display2;
import unnamed.Painter;
import unnamed.Random2;
import unnamed.ResourceLoader;
import unnamed.UiMetrics;
import unnamed.TileMap;

/**
 * Instance state covers pending story requests, the cutscene token and block boundaries; the
 * running story's commands and index live in static fields of Game.
 */
public final class StoryScript {
    /**
     * Story id saved by requestStory; it is read only while hasPending is true.
     */
    int pendingStory = 0;
    boolean hasPending = false;
    boolean inCutscene = false;
    /**
     * Starts at 2 and is reset to 0 each time beginCutscene starts a cutscene.
     */
    int phase = 2;
    /**
     * Copied from the resumeSteps argument of beginCutscene.
     */
    int resumeTarget = 0;
    /**
     * Checkpoint id of the cutscene in progress, or -1 when none; endCutscene compares its
     * argument against it.
     */
    private int cutsceneToken = -1;
    /**
     * Record index in Game.mapScript where the monster block starts, which is also the end of the
     * preamble plus the map script.
     */
    int firstBlockEnd;
    /**
     * Record index in Game.mapScript where the built-in trigger records from scriptTable start.
     */
    int secondBlockEnd;
    boolean paused = false;
    boolean skipRequested = false;
    // Story trigger actors (kind 59) per map, indexed by [mapId / 100 - 1][mapId % 100 - 1];
    // records of 11 shorts each.
    private short[][][] scriptTable = {
            {{59, 0, 284, 11, 2, 11, 1, 455, 271, 0, 100, 59, 0, 284, 15, 2, 18, 1, 455, 271, 0, 100, 59, 0, 284, 17, 2, 21, 1, 455, 271, 0, 100, 59, 0, 284, 24, 2, 31, 1, 455, 271, 0, 100, 59, 0, 284, 25, 1, 32, 1, 455, 271, 0, 100}},
            {{59, 0, 284, 26, 1, 1, 1, 29, 559, 0, 100, 59, 0, 284, 1, 1, 2, 1, 1265, 511, 0, 100}, {59, 0, 284, 2, 1, 3, 1, 826, 495, 0, 100, 59, 0, 284, 3, 1, 4, 1, 1512, 207, 0, 100}, {59, 0, 284, 4, 1, 5, 1, 31, 255, 0, 100, 59, 0, 284, 5, 1, 6, 1, 549, 255, 0, 100, 59, 0, 284, 7, 1, 7, 1, 1586, 415, 0, 100}, {59, 0, 284, 8, 1, 8, 2, 1730, 383, 0, 100}, new short[0], {59, 0, 284, 10, 1, 9, 1, 30, 351, 0, 100}, new short[0]},
            {{59, 0, 284, 12, 1, 12, 1, 26, 415, 0, 100}, new short[0], {59, 0, 284, 32, 1, 36, 1, 31, 383, 0, 100, 59, 0, 284, 32, 2, 37, 1, 31, 383, 2, 100}, new short[0], new short[0], new short[0], {59, 0, 284, 13, 1, 14, 1, 34, 383, 0, 100}, new short[0]},
            {new short[0], new short[0], new short[0], new short[0], new short[0], {59, 0, 284, 14, 1, 16, 1, 571, 351, 0, 100}, new short[0]},
            {new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {59, 0, 284, 16, 1, 19, 1, 30, 415, 0, 100}, new short[0]},
            {new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {59, 0, 284, 18, 1, 22, 1, 28, 415, 0, 100}, new short[0]},
            {new short[0], new short[0], new short[0], {59, 0, 284, 37, 1, 37, 1, 32, 383, 2, 100}, new short[0], new short[0], new short[0], {59, 0, 284, 19, 1, 24, 1, 30, 383, 0, 100, 59, 0, 284, 20, 2, 26, 1, 30, 383, 2, 100}, new short[0], new short[0]},
    };

    public StoryScript() {
    }

    /**
     * A failed table load leaves the running story untouched. Even when the player has
     * no health and no lives left, the story is still marked running; only the player's action
     * setup is skipped.
     */
    static void loadStory(int storyId) {
        // The resource path is built from the id, so storyId 7 reads "/story_data/s7.bin".
        short[][] commands = ResourceLoader.loadTable("/story_data/s" + storyId + ".bin");
        if (commands == null) return;
        Game.storyCommands = commands;
        // Resetting the index makes runScript start from the table's first group.
        Game.storyIndex = 0;
        Game.storyRunning = true;

        Actor player;
        // Slot 0 of Game.actors is the player.
        if ((player = Game.actors[0]).hp == 0 && player.lives == 0) return;
        // Airborne (zone 1) the player is also frozen. Otherwise only the action is reset.
        if (player.zone == 1) {
            player.setAnim(0, 4);
            player.frozen = true;
        } else {
            player.setAnim(0, 0);
        }
    }

    /**
     * Replaces the running story with the given commands from their first record; null stops it.
     */
    static void setScript(short[][] commands) {
        Game.storyCommands = commands;
        Game.storyIndex = 0;
        Game.storyRunning = commands != null;
    }

    final void flushPending() {
        if (hasPending) {
            // Clears the request even when loadStory found no table, so a failed load is dropped
            // rather than retried.
            loadStory(pendingStory);
            hasPending = false;
        }
    }

    final void requestStory(int storyId) {
        // A later call overwrites an earlier pending id, so several requests before flushPending
        // load only the last.
        hasPending = true;
        pendingStory = storyId;
    }

    // Each command record: [0] opcode, [1..5] arguments, [6] commands in the group, [7] state (0 new, 1 running, 99 done).
    final void runScript() {
        // Nothing runs until loadStory or setScript has installed a table.
        if (!Game.storyRunning) return;
        // Only the first record of the group supplies the count; storyIndex 4 with [6] = 3 runs
        // records 4, 5 and 6 together.
        short count = Game.storyCommands[Game.storyIndex][6];
        // Stays 1 only if every record in the group was already at 99 when it reached the poll; a
        // record finished by the poll in this frame still clears it, so the group advances one
        // frame later.
        int done = 1;
        for (int i = Game.storyIndex; i < Game.storyIndex + count; ++i) {
            // Only state 0 records run their start action. Opcodes that return without setting a
            // state stay at 0 and are started again next frame.
            if (Game.storyCommands[i][7] == 0) {
                switch (Game.storyCommands[i][0]) {
                    case 1: {
                        // Opens the text popup with no text, then takes the dialog style from [2].
                        showText(null);
                        Game.dialogStyle = Game.storyCommands[i][2];
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 2: {
                        // [1] is the target map and [2] the entry portal; a map id of 0 or less
                        // ends the stage instead.
                        openGate(Game.storyCommands[i][1], Game.storyCommands[i][2]);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 3: {
                        // [1] indexes GameText.musicPaths, [2] == 0 is passed as the second
                        // argument and [3] as the third.
                        GameScreen.music.playIfSoundOn(GameText.musicPaths[Game.storyCommands[i][1]], Game.storyCommands[i][2] == 0, Game.storyCommands[i][3]);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 4: {
                        GameScreen.music.stop();
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 5: {
                        GameScreen.startDialog(Game.storyCommands[i][1], Game.storyCommands[i][2]);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 6: {
                        // Actor [1] gets motion [2] with kind [4]; [3] == 0 asks for the
                        // left-facing flag.
                        setActorAction(Game.storyCommands[i][1], Game.storyCommands[i][2], Game.storyCommands[i][3] == 0, Game.storyCommands[i][4], i);
                        // With [5] == 1 the actor is also frozen and its timer zeroed.
                        if (Game.storyCommands[i][5] == 1) {
                            Game.actors[Game.storyCommands[i][1]].frozen = true;
                            Game.actors[Game.storyCommands[i][1]].timer = 0;
                        }
                        // Cases 6, 7, 8, 31 and 30 leave their state at 1, and this method never
                        // moves them to 99. The command index is stored on the actor, or on
                        // the HUD for case 30, so the group stays open until that state is changed
                        // elsewhere.
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 7: {
                        // A positive [3] names a reference actor as its index plus one. That
                        // actor's pixel X plus offset [4] overwrites the target in [2]; for
                        // example posX 25600 is 100 px, and with [4] = -16 the target becomes 84.
                        if (Game.storyCommands[i][3] > 0) {
                            int value = Game.actors[Game.storyCommands[i][3] - 1].posX >> 8;
                            Game.storyCommands[i][2] = (short) (value + Game.storyCommands[i][4]);
                        }
                        short actorId = Game.storyCommands[i][1];
                        short targetX = Game.storyCommands[i][2];
                        // An absent or inactive actor gets no walk, but the record is still set to
                        // state 1.
                        if (Game.actors[actorId] != null && Game.actors[actorId].flags[3]) {
                            Game.storyRunning = true;
                            Game.actors[actorId].targetX = targetX;
                            Game.actors[actorId].scriptCommand = i;
                            // Positions are fixed point with 8 fraction bits, so >> 8 gives
                            // pixels. When the actor already stands on the target X, no walk
                            // action is started.
                            if (Game.actors[actorId].posX >> 8 < targetX) {
                                setActorAction(actorId, 1, false, -1, i);
                                setActorFacing(actorId, false);
                            } else if (Game.actors[actorId].posX >> 8 > targetX) {
                                setActorAction(actorId, 1, false, -1, i);
                                setActorFacing(actorId, true);
                            }
                        }
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 8: {
                        // Same reference-actor rule as case 7, applied to Y.
                        if (Game.storyCommands[i][3] > 0) {
                            int value = Game.actors[Game.storyCommands[i][3] - 1].posY >> 8;
                            Game.storyCommands[i][2] = (short) (value + Game.storyCommands[i][4]);
                        }
                        short actorId = Game.storyCommands[i][1];
                        short targetY = Game.storyCommands[i][2];
                        if (Game.actors[actorId] != null && Game.actors[actorId].flags[3]) {
                            Game.storyRunning = true;
                            Game.actors[actorId].scriptCommand = i;
                            // Below the target uses motion 5 and above it motion 4, both set
                            // through setAnim with kind 0.
                            if (Game.actors[actorId].posY >> 8 < targetY) {
                                setActorAction(actorId, 5, false, 0, i);
                            } else if (Game.actors[actorId].posY >> 8 > targetY) {
                                setActorAction(actorId, 4, false, 0, i);
                            }
                        }
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 9: {
                        // Passes true as the left argument only when [2] is 1.
                        setActorFacing(Game.storyCommands[i][1], Game.storyCommands[i][2] == 1);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 10: {
                        // Only [2] == 1 activates. flags[3] is the flag that every actor command
                        // here checks before acting.
                        boolean active = Game.storyCommands[i][2] == 1;
                        short actorId = Game.storyCommands[i][1];
                        if (Game.actors[actorId] != null) {
                            Game.actors[actorId].flags[3] = active;
                        }
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 11: {
                        short actorId = Game.storyCommands[i][1];
                        if (Game.actors[actorId] != null) {
                            // With flags[3] cleared, later commands aimed at this actor skip it.
                            Game.actors[actorId].flags[2] = false;
                            Game.actors[actorId].flags[3] = false;
                        }
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 12: {
                        // [1] selects the transition. 0 fades out with sub-state 0 and 1 fades in
                        // with sub-state 2. 2 and 3 end the transition, turn rendering back on and
                        // record sub-state 3 or 6.
                        switch (Game.storyCommands[i][1]) {
                            case 0: {
                                Painter.startFadeOut();
                                GameScreen.lastSubState = 0;
                                Game.storyCommands[i][7] = 99;
                                break;
                            }
                            case 1: {
                                Painter.startFadeIn();
                                GameScreen.lastSubState = 2;
                                Game.storyCommands[i][7] = 99;
                                break;
                            }
                            case 2: {
                                GameScreen.lastSubState = 3;
                                Painter.endTransition();
                                cMIDlet.screen.setRendering(true);
                                Game.storyCommands[i][7] = 99;
                                break;
                            }
                            case 3: {
                                GameScreen.lastSubState = 6;
                                Painter.endTransition();
                                cMIDlet.screen.setRendering(true);
                                Game.storyCommands[i][7] = 99;
                                break;
                            }
                        }
                        break;
                    }
                    case 13: {
                        short stageId = Game.storyCommands[i][1];
                        // A stage id of 0 or less does nothing, but the record still completes.
                        if (stageId > 0) {
                            cMIDlet.screen.enterSubScene(stageId);
                        }
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 14: {
                        // Writes [1] directly as the game state.
                        Game.state = Game.storyCommands[i][1];
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 15: {
                        // A positive [5] copies the fixed-point position of actor [5] - 1.
                        // Otherwise [2] and [3] are pixels shifted into fixed point, so 120
                        // becomes 30720.
                        if (Game.storyCommands[i][5] > 0) {
                            short actorId = Game.storyCommands[i][1];
                            int sourceId = Game.storyCommands[i][5] - 1;
                            if (Game.actors[actorId] != null && Game.actors[actorId].flags[3]) {
                                Game.actors[actorId].posX = Game.actors[sourceId].posX;
                                Game.actors[actorId].posY = Game.actors[sourceId].posY;
                            }
                        } else {
                            short actorId = Game.storyCommands[i][1];
                            short posX = Game.storyCommands[i][2];
                            short posY = Game.storyCommands[i][3];
                            if (Game.actors[actorId] != null && Game.actors[actorId].flags[3]) {
                                Game.actors[actorId].posX = posX << 8;
                                Game.actors[actorId].posY = posY << 8;
                            }
                        }
                        // A positive [4] also passes the moved actor to CollisionChecker.place
                        // with true.
                        if (Game.storyCommands[i][4] > 0) {
                            CollisionChecker.place(true, Game.actors[Game.storyCommands[i][1]]);
                        }
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 16: {
                        Game.storyFlag = true;
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 17: {
                        Game.actors[0].spawnTimedEffect(0, 4, 29, 0);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 18: {
                        Game.actors[0].timer = 0;
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 19: {
                        // The actor is solid when [2] is 0 and not solid for any other value.
                        Game.actors[Game.storyCommands[i][1]].solid = Game.storyCommands[i][2] == 0;
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 20: {
                        GameState.addFury(50);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 21: {
                        // Starts a camera move to [1], [2] with [3] == 0 as the flag; the poll
                        // below finishes the record once Game.cameraMoving is false.
                        CollisionChecker.moveCamera(Game.storyCommands[i][1], Game.storyCommands[i][2], Game.storyCommands[i][3] == 0);
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 22: {
                        CollisionChecker.restoreCamera();
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 23: {
                        // While the trigger test fails the state stays 0, so the command is re-run
                        // each frame until checkTrigger returns true.
                        if (!CollisionChecker.checkTrigger(Game.storyCommands[i][1])) break;
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 24: {
                        // Same polling by re-running as case 23, here until checkAll returns true.
                        if (!CollisionChecker.checkAll()) break;
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 25: {
                        GameScreen.hud.closeMessage();
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 26: {
                        GameScreen.hud.openDetail(Game.storyCommands[i][1]);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 27: {
                        // [2] is cast to byte before it is stored at index [1].
                        GameState.flags[Game.storyCommands[i][1]] = (byte) Game.storyCommands[i][2];
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 28: {
                        SpriteTable.setEntry(Game.storyCommands[i][1], Game.storyCommands[i][2]);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 29: {
                        String message = GameText.hintTexts[Game.storyCommands[i][1]];
                        GameScreen.hud.queueMessage(message);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 30: {
                        // The arguments go in reverse record order: [2] first, then [1].
                        GameScreen.hud.showKeyHints(Game.storyCommands[i][2], Game.storyCommands[i][1]);
                        // The HUD keeps this record index while the record stays at state 1.
                        GameScreen.hud.activeTask = i;
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 31: {
                        short actorId = Game.storyCommands[i][1];
                        short action = Game.storyCommands[i][2];
                        short time = Game.storyCommands[i][3];
                        if (Game.actors[actorId] != null && Game.actors[actorId].flags[3]) {
                            // Stores [3] as the wait time, [2] as the action and this record's
                            // index on the actor.
                            Game.actors[actorId].waitTime = time;
                            Game.actors[actorId].waitAction = action;
                            Game.actors[actorId].scriptCommand = i;
                        }
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 32: {
                        boolean calmState = Game.storyCommands[i][2] == 1;
                        Game.actors[Game.storyCommands[i][1]].calm = calmState;
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 33: {
                        int actionId = Game.storyCommands[i][1];
                        // [1] indexes the mask table. This table is built again in the poll below,
                        // and the two copies must stay identical.
                        int[] keyMasks = new int[] {
                                0, 32768, 65536, 1028, 2304, 4112, 8256, 0x4020, 1, 2, 4, 8, 16, 32, 64, 128, 0x100, 512, 0x40000,
                                0x80000, 49184
                        };
                        GameScreen.setInputMask(keyMasks[actionId]);
                        // Action 0 has mask 0, which no key can match, so it completes at once;
                        // any other action waits in the poll for a matching key.
                        if (Game.storyCommands[i][1] == 0) {
                            Game.storyCommands[i][7] = 99;
                            break;
                        }
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 34: {
                        Painter.startFadeOut();
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 35: {
                        // Timer record: [1] is the limit and [2] the counter advanced by the poll.
                        Game.storyCommands[i][7] = 1;
                        break;
                    }
                    case 36: {
                        // [3] == -1 clears the target; any other value sets it from [1] and [2].
                        if (Game.storyCommands[i][3] == -1) {
                            CollisionChecker.clearTarget();
                        } else {
                            CollisionChecker.setTarget(Game.storyCommands[i][1], Game.storyCommands[i][2]);
                        }
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 37: {
                        GameState.questIndex = Game.storyCommands[i][1];
                        // A negative index only records the quest and shows no message.
                        if (GameState.questIndex >= 0) {
                            GameScreen.hud.queueMessage(
                                    "\u4efb\u52a1\u63d0\u793a\uff1a" + GameState.getQuestName(GameState.questIndex)
                            );
                        }
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 38: {
                        GameState.lastMapId = Game.storyCommands[i][1];
                        // A hidden region (10) is set to 9, newly opened. Other values, and a
                        // negative id, are left unchanged.
                        if (GameState.lastMapId >= 0 && GameState.regionStates[GameState.lastMapId] == 10) {
                            GameState.regionStates[GameState.lastMapId] = 9;
                        }
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 39: {
                        GameState.lastStageId = Game.storyCommands[i][1];
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    case 40: {
                        // Rendering is on only when [1] is 1.
                        cMIDlet.screen.setRendering(Game.storyCommands[i][1] == 1);
                        Game.storyCommands[i][7] = 99;
                        break;
                    }
                    default: {
                        // An unknown opcode prints a message and leaves its state at 0, so it is
                        // tried again next frame and its group does not advance.
                        System.out.println("Script: err");
                    }
                }
            }
            // Finished records skip the poll and leave done untouched.
            if (Game.storyCommands[i][7] >= 99) continue;
            // Only opcodes 21, 22, 33 and 35 are polled here; other records at state 1 wait until
            // their state is changed elsewhere.
            switch (Game.storyCommands[i][0]) {
                case 21: {
                    // If the camera has already stopped by the first poll, the record completes in
                    // the same frame it started.
                    if (!Game.cameraMoving) {
                        Game.storyCommands[i][7] = 99;
                    }
                    break;
                }
                case 22: {
                    if (!Game.cameraMoving) {
                        Game.storyCommands[i][7] = 99;
                    }
                    break;
                }
                case 33: {
                    int actionId = Game.storyCommands[i][1];
                    int[] keyMasks = new int[] {
                            0, 32768, 65536, 1028, 2304, 4112, 8256, 0x4020, 1, 2, 4, 8, 16, 32, 64, 128, 0x100, 512, 0x40000,
                            0x80000, 49184
                    };
                    // The mask is looked up by the same [1] index used when the record started.
                    int mask = keyMasks[actionId];
                    String[] keyNames = new String[] {
                            "", "\u5de6\u8f6f\u952e", "\u53f3\u8f6f\u952e", "\u65b9\u5411\u952e\u4e0a\u62162\u952e", "\u65b9\u5411\u952e\u4e0b\u62168\u952e", "\u65b9\u5411\u952e\u5de6\u62164\u952e", "\u65b9\u5411\u952e\u53f3\u62166\u952e", "\u786e\u5b9a\u952e\u62165\u952e", "0\u952e", "1\u952e", "2\u952e", "3\u952e", "4\u952e", "5\u952e", "6\u952e", "7\u952e", "8\u952e", "9\u952e", "*\u952e", "#\u952e", "\u5de6\u8f6f\u952e\u6216\u786e\u5b9a\u952e\u62165\u952e"
                    };
                    // A press of only other keys queues a message naming the expected key from
                    // keyNames; a frame with no key pressed shows nothing.
                    if (Game.keysPressed != 0 && (Game.keysPressed & mask) == 0) {
                        GameScreen.hud.queueMessage("\u64cd\u4f5c\u6709\u8bef\uff0c\u8bf7\u70b9\u51fb" + keyNames[actionId]);
                    }
                    // Any overlap between the pressed keys and the mask completes the record.
                    if ((Game.keysPressed & mask) != 0) {
                        Game.storyCommands[i][7] = 99;
                    }
                    break;
                }
                case 35: {
                    // The counter is compared before it is incremented. With [1] = 3 and [2] = 0
                    // the record completes on its fourth poll, counting the start frame.
                    if (Game.storyCommands[i][2]++ >= Game.storyCommands[i][1]) {
                        Game.storyCommands[i][7] = 99;
                    }
                    break;
                }
            }
            done = 0;
        }
        // Because of &&, storyIndex moves only when done is set. With 10 records, a group at index
        // 7 with count 3 reaches 10, so the table is released and the story stops; otherwise the
        // next group runs next frame.
        if (done != 0 && (Game.storyIndex += count) >= Game.storyCommands.length) {
            Game.storyCommands = null;
            Game.storyIndex = 0;
            Game.storyRunning = false;
            System.gc();
        }
    }

    static void showText(String text) {
        // Width in characters is the 240-pixel line divided by the character width, minus one; a
        // width of 12 gives 19.
        Display2.popupLines = Display2.wrapText(text, 240 / UiMetrics.charWidth - 1);
        // State 16 is what case 1 sets along with the dialog style.
        Game.state = 16;
    }

    static void openGate(int mapID, int portalID) {
        // A map id of 0 or less ends the stage and leaves the map and portal fields unchanged.
        if (mapID <= 0) {
            cMIDlet.screen.endStage();
            return;
        }
        Game.entryPortal = portalID;
        Game.mapId = mapID;
        // Requests a tile map reload and sets state 2, so the change of map itself happens outside
        // this call.
        TileMap.needsReload = true;
        Game.state = 2;
        System.out.println("Gate:" + Game.mapId);
    }

    /**
     * A non-negative kind goes through setAnim, and a negative one through setAction.
     * facingLeft can only set flags[0]; it never clears it.
     */
    private static void setActorAction(int actorId, int motionState, boolean facingLeft, int kind, int commandIndex) {
        // Absent or inactive actors are ignored and keep their earlier scriptCommand.
        if (Game.actors[actorId] != null && Game.actors[actorId].flags[3]) {
            if (kind >= 0) {
                Game.actors[actorId].setAnim(kind, motionState);
            } else {
                Game.actors[actorId].setAction(motionState, true);
            }
            if (facingLeft) {
                Game.actors[actorId].flags[0] = true;
            }
            Game.actors[actorId].scriptCommand = commandIndex;
        }
    }

    private static void setActorFacing(int actorId, boolean left) {
        // Uses the same absent/inactive guard as setActorAction.
        if (Game.actors[actorId] != null && Game.actors[actorId].flags[3]) {
            Game.actors[actorId].setFacing(left);
        }
    }

    /**
     * Copies the target into actor slot 3, sets its animation, then arms the cutscene state with
     * phase 0 and the given token.
     */
    final void beginCutscene(Actor target, int motionState, int resumeSteps, int checkpointId) {
        // Ignored while a story runs or another cutscene is active, so a new cutscene never
        // replaces one in progress.
        if (Game.storyRunning || inCutscene) return;
        Game.actors[3].actorId = target.actorId;
        Game.actors[3].flags[0] = false;
        Game.actors[3].flags[1] = false;
        Game.actors[3].flags[2] = target.flags[2];
        Game.actors[3].flags[3] = target.flags[3];
        Game.actors[3].posX = target.posX;
        // getBounds(false)[1] is in pixels and is shifted into fixed point before it is added to
        // the target's Y.
        Game.actors[3].posY = target.posY + (target.getBounds(false)[1] << 8);
        // A negative motionState passes its absolute value to Random2.nextInt, so the motion is
        // chosen at random.
        if (motionState < 0) {
            Game.actors[3].setAnim(5, Random2.nextInt(Math.abs(motionState)));
        } else {
            Game.actors[3].setAnim(5, motionState);
        }
        Game.actors[3].setFrame(0);
        phase = 0;
        resumeTarget = resumeSteps;
        cutsceneToken = checkpointId;
        inCutscene = true;
        GameScreen.setFrameWait(0);
    }

    final void endCutscene(int checkpointId) {
        // A non-negative id must match the token; with token 5, endCutscene(3) is ignored, while
        // endCutscene(-1) ends any cutscene.
        if (cutsceneToken != checkpointId && checkpointId >= 0) return;
        // Clearing flags[3] deactivates slot 3, so script commands aimed at it skip it.
        Game.actors[3].flags[3] = false;
        inCutscene = false;
        cutsceneToken = -1;
    }

    final void loadScriptData(int mapId) {
        // Fixed preamble of 22 records of 11 shorts (242 shorts), always placed first in
        // Game.mapScript.
        short[] preamble = new short[] {
                0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 100,
                9, 0, 20, 0, 0, 0, 0, 0, 0, 0, 99,
                2, 0, 20, 0, 0, 0, 0, 0, 0, 0, 98,
                5, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
                29, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
                0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
                4, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
                1, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                7, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                8, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                8, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                8, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                28, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                3, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                37, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                6, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                44, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                45, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                64, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                65, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                66, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
                8, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105
        };
        // A null result from either load is treated below as length 0.
        short[] script = ResourceLoader.loadShorts("/s_date/script" + mapId + ".bin");
        short[] monsters = ResourceLoader.loadShorts("/m_s_date/m_script" + mapId + ".bin");
        // Debug dump of the monster records, one line per Game.recordLength values.
        System.out.println("-----------------------------------");
        if (monsters != null) {
            for (int i = 0; i < monsters.length; ++i) {
                if (i % Game.recordLength == 0 && i != 0) {
                    System.out.print("\n");
                }
                System.out.print(monsters[i] + ",");
            }
        }
        System.out.println("\n-----------------------------------");
        int scriptLen = 0;
        int monsterLen = 0;
        int storyLen = 0;
        if (script != null) {
            scriptLen = script.length;
        }
        if (monsters != null) {
            monsterLen = monsters.length;
        }
        // mapId 203 selects scriptTable[1][2]. mapId / 100 must be 1 to 7 and mapId % 100 must
        // fall within that row, or the lookup throws.
        storyLen = scriptTable[mapId / 100 - 1][mapId % 100 - 1].length;
        // Boundaries are in records, so if Game.recordLength is 11, a 110-short map script gives
        // (242 + 110) / 11 = 32.
        firstBlockEnd = (preamble.length + scriptLen) / Game.recordLength;
        secondBlockEnd = (preamble.length + scriptLen + monsterLen) / Game.recordLength;
        // Layout is preamble, then map script, then monster script, then built-in trigger records,
        // each block following the last with no gaps.
        Game.mapScript = new short[preamble.length + scriptLen + monsterLen + storyLen];
        System.arraycopy(preamble, 0, Game.mapScript, 0, preamble.length);
        if (scriptLen > 0) {
            System.arraycopy(script, 0, Game.mapScript, preamble.length, scriptLen);
        }
        if (monsterLen > 0) {
            System.arraycopy(monsters, 0, Game.mapScript, preamble.length + scriptLen, monsterLen);
        }
        if (storyLen > 0) {
            System.arraycopy(scriptTable[mapId / 100 - 1][mapId % 100 - 1], 0, Game.mapScript, preamble.length + scriptLen + monsterLen, storyLen);
        }
        // The checker is sized to the total number of shorts and reset, so it must run after
        // Game.mapScript is fully built.
        CollisionChecker.allocate(Game.mapScript.length);
        CollisionChecker.reset();
    }
}
