import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match canvas with static state; positions are 16.16 fixed point on a pitch 96 wide and 160 long.
 */
class GameScreen extends FullCanvas implements Runnable {

    private static int displayCount;
    private static boolean altView;
    public static int gameMode;
    private static byte[] bytePattern = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };
    private static int animFrame;
    private static int animPhase;
    private static int[] goalScores = { 10, 10 };
    private static byte[] digitValues = new byte[10];
    public static boolean[] optionsEnabled = { false, false, false };
    /**
     * Ball slots: 0..2 x, y and height in 16.16; 3..5 motion, zeroed together to stop it; 6..8
     * saved position; 9..10 grid cell; 11 held flag.
     */
    private static int[] ballState;
    private static int lastX;
    private static int lastY;
    private static int[][] formationGrid;
    public static int[][] playerState;
    public static int[][][] playerStates;
    private static byte[][] tileBlocksC;
    private static int[][] lastZone;
    private static int[] lastTouched;
    private static byte[] eventFlags;
    private static int[] bucketAssigned;
    private static byte[] angleBuckets;
    private static int activeTeam;
    public static int[] bestScores;
    private static int ballOwner2;
    private static int fadeStep;
    private static int lastEvent;
    private static int activeMask;
    private static int screenState;
    public static int lastKey;
    public static int clockValue;
    private static int gameState;
    private static int delay;
    private static int nextPhaseA;
    private static int nextFlag;
    private static int idleTimer;
    private static int cooldown;
    private static int goalDiffTick;
    private static int[][] activeEntities;
    private static int ballHolder;
    private static int ballMaxSpeed;
    private static int cameraY;
    private static int bounceTimer;
    private static int chosenIndex;
    private static int chosenTeam;
    public static int difficulty;
    private static int frameCounter;
    private static int halfTime;
    private static int hudY;
    private static int goalFlag;
    private static int frameIndex;
    private static int matchLength;
    private static int ballFrame;
    private static int countdown;
    private static boolean gameOver;
    private static boolean aiEnabled;
    private static boolean canMove;
    private static int currentKey;
    private static int heat;
    private static int ballFree;
    private static int ballHeight;
    private static int gameTime;
    private static int passTargetIdx;
    private static int elapsedBlocks;
    private static int clockMs;
    public static int refreshCount;
    private static int awayScore;
    private static int homeScore;
    private static int matchMode;
    private static int currentTeam;
    private static int ballTimeout;
    public static boolean needRestart;
    public static boolean paused;
    public static boolean hasArrows;
    private static boolean paused2;
    private static int homeTeam;
    private static int actionTimer2;
    private static boolean flagT = false;
    private static int[] sinTable;
    private static Sound[] sounds;
    private static int lastSound;
    public static LeagueScreen controller;
    private static int aiMode;
    private static int candidateCount;
    private static int[] candidateDist = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static int[] candidateIdx = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    public static void setScreen(int screen) {
        currentKey = 0;
        screenState = screen;
        switch (screen) {
            case 0:
                // Truncated to int; differences taken in int arithmetic stay correct across the
                // wrap.
                delay = (int) System.currentTimeMillis();
                gameState = 0;
                break;
            case 1:
            case 4:
                idleTimer = 20;
                break;
            case 3:
                if (matchMode == 2) {
                    LeagueScreen.enterScreen(23, 0);
                } else if (matchMode == 3) {
                    LeagueScreen.enterScreen(24, 0);
                } else {
                    LeagueScreen.enterScreen(22, 0);
                }
                break;
            case 5:
            case 8:
                ballTimeout = 68;
                if (needRestart) {
                    activeMask = 0;
                    for (int i = 0; i < 17; i++) {
                        ballState[i] = 0;
                    }
                    // Centre spot (48, 80) in 16.16.
                    ballState[0] = 0x300000;
                    ballState[1] = 0x500000;
                    int objectCount;
                    switch (LeagueScreen.extraCounter) {
                        case 1:
                            objectCount = 5;
                            break;
                        case 2:
                            objectCount = 10;
                            break;
                        default:
                            objectCount = 3;
                            break;
                    }
                    if (optionsEnabled[0]) {
                        refreshCount = 10;
                    }
                    elapsedBlocks = 0;
                    int y;
                    int x;
                    if (hasArrows) {
                        y = 15;
                        x = 0;
                        activeTeam = 0;
                        flagT = false;
                    } else {
                        // XOR picks the starting team from the two toggles; x is the other team.
                        activeTeam = homeScore ^ currentTeam;
                        x = activeTeam ^ 1;
                        y = 0;
                    }
                    setupPlayer(playerState[0], 0, x);
                    setupPlayer(playerState[1], 1, x ^ 1);
                    applyActionType(playerState[0], y, true);
                    applyActionType(playerState[1], y, true);
                    if (hasArrows) {
                        gameOver = true;
                        aiEnabled = false;
                        canMove = false;

                        gameState = 21;
                        byte sx = 48;
                        if (difficulty == 2) {
                            sx = 72;
                        }
                        for (int row = 0; row < 4; row++) {
                            formationGrid[row][0] = (sx + 0) << 16;
                            // Rows at y 74, 62, 50 and 38.
                            formationGrid[row][1] = (80 - (row * 12) - 6) << 16;
                        }
                        frameCounter = (difficulty == 3) ? 1800 : 0;
                        halfTime = 31;
                        hudY = 0;
                        goalFlag = 1;
                        frameIndex = 0;
                        // difficulty must index bestScores.
                        matchLength = bestScores[difficulty];
                        ballFrame = 0;
                        countdown = 0;
                        ballFree = 1;
                        hasArrows = false;
                        // x 48, y 160 in 16.16.
                        lastX = 0x300000;
                        lastY = 0xa00000;
                    } else {
                        aiEnabled = true;
                        canMove = true;
                        if (screen == 8) {
                            delay = 0;
                            displayCount = 0;
                            for (int v = 0; v < 10; v++) {
                                digitValues[v] = -1;
                            }
                            goalScores[1] = 10;
                            goalScores[0] = 10;
                            altView = true;
                            gameState = 11;
                        } else {
                            gameMode = 1;
                            gameState = 1;
                            gameOver = false;
                        }
                    }
                    ballMaxSpeed = 0x40000000;
                    cameraY = 0;
                    ballHolder = -1;
                    cooldown = 1000;
                    goalDiffTick = -1;
                    homeTeam = -1;
                    actionTimer2 = 0;
                    fadeStep = 1;

                    heat = 0;
                    for (int i = 0; i < 11; i++) {
                        lastZone[0][i] = -1;
                        lastZone[1][i] = -1;
                        bucketAssigned[i] = -1;
                        lastTouched[i] = -1;
                    }
                    for (int i = 0; i < 8; i++) {
                        eventFlags[i] = 0;
                    }
                    for (int i = 0; i < 32; i++) {
                        angleBuckets[i] = 0;
                    }
                    for (int i = 0; i < 384; i++) {
                        tileBlocksC[0][i] = 0;
                        tileBlocksC[1][i] = 0;
                    }
                    needRestart = false;
                    paused = true;
                } else {
                    updatePlayerFrame(playerState[0], 0);
                    updatePlayerFrame(playerState[1], 1);
                }
                // Backdates the clock by the time already counted so it resumes; 5 blocks at
                // refreshCount 10 start it 50 ms earlier.
                clockMs = (int) System.currentTimeMillis() - (elapsedBlocks * refreshCount);
                break;
            case 6:
                clockValue = 6;
                lastKey = 3;
                // homeScore toggles each call, so awayScore grows on every second call, when it
                // goes from 1 back to 0.
                if (homeScore == 1) {
                    awayScore++;
                }
                homeScore ^= 1;
                needRestart = true;
                // Re-enters as screen 1, so idleTimer becomes 20 and currentKey is cleared.
                setScreen(1);
                break;
            case 7:
                lastKey = 2;
                clockValue = 7;
                setScreen(1);
                break;
        }
    }

    public static void playSound(int n) {
        // Play mode 0 mutes; null sounds are skipped, and lastSound records only a sound that
        // played.
        if (LeagueScreen.playMode == 0) {
            return;
        }
        if (sounds[n] != null) {
            sounds[n].play(1);
            lastSound = n;
        }
    }

    private static void handleShot(int closeLimit) {
        if (gameState == 21 && activeEntities[0][9] == 10) {
            return;
        }
        ballFree = 0;
        resetAction();
        resetMatchFlags();
        flagT = false;
        if (gameState == 21) {
            if (activeEntities[0][11] != 10) {
                activeEntities[0] = playerStates[0][10];
                applyAction(activeEntities[0], playerState[0], 0, 0, 12);
            }
            gameOver = false;
            countdown = 18;
        }
        int bx = (ballState[0] >> 16) - 48;
        // Ball within 7 units of the centre line x 48 and lower than 6 units (0x60000).
        if (closeLimit != 1 && bx > -7 && bx < 7 && ballState[2] < 0x60000) {
            if (gameState == 21) {
                ballState[3] = ballState[4] = ballState[5] = 0;
                ballFrame++;
            } else {
                switchPossession(closeLimit);
                if (altView) {
                    if (displayCount > 10) {
                        // Past ten entries the last two slots alternate by parity: displayCount 11
                        // uses slot 8, 12 uses slot 9. displayCount must be at least 1. Only the
                        // first result per slot is kept, -1 meaning unset; 1 is written on the
                        // switchPossession branch and 0 on the other.
                        if (digitValues[8 + ((displayCount - 1) & 1)] == -1) {
                            digitValues[8 + ((displayCount - 1) & 1)] = 1;
                        }
                    } else if (digitValues[displayCount - 1] == -1) {
                        digitValues[displayCount - 1] = 1;
                    }
                }
            }
        } else if (gameState != 21) {
            bounceTimer = closeLimit;
            // Saves ball x, y and height into slots 6..8; handleSetPiece copies them back.
            System.arraycopy(ballState, 0, ballState, 6, 3);
            delay = 30;
            gameState = 5;
            applyActionType(playerState[0], 4, false);
            applyActionType(playerState[1], 4, false);
            if (altView) {
                if (displayCount > 10) {
                    if (digitValues[8 + ((displayCount - 1) & 1)] == -1) {
                        digitValues[8 + ((displayCount - 1) & 1)] = 0;
                        playSound(2);
                    }
                } else if (digitValues[displayCount - 1] == -1) {
                    digitValues[displayCount - 1] = 0;
                    playSound(2);
                }
            } else {
                playSound(2);
            }
        }
    }

    private static void switchPossession(int variant) {
        int wasTeam = activeTeam;
        if (ballState[14] == 1) {
            wasTeam ^= 1;
        }
        int newTeam;
        if (variant == 2) {
            // 0x24000 moves the ball 2.25 units along y.
            ballState[1] -= 0x24000;
            newTeam = 1;
        } else {
            ballState[1] += 0x24000;
            newTeam = 0;
        }
        // playerState[0][6] also mirrors y elsewhere, so the team index follows it.
        newTeam ^= playerState[0][6];
        activeTeam = newTeam;
        ballState[3] = 0;
        ballState[4] = 0;
        ballState[5] = 0;
        playSound(2);
        // scores holds pairs indexed by team ^ 1: 0..1 here, 4..5 when the ball changed sides,
        // 6..7 in handleSetPiece, 8..9 in startAction.
        ++LeagueScreen.scores[newTeam ^ 1];
        if (wasTeam != newTeam) {
            ++LeagueScreen.scores[4 + (newTeam ^ 1)];
        }
        playerState[newTeam ^ 1][8]++;
        passTargetIdx = gameTime;
        if (altView) {
            delay = 36;
            gameState = 11;
            return;
        }
        ballTimeout = 68;
        int pt;
        if (wasTeam == newTeam) {
            gameState = 7;
            pt = 4;
        } else {
            gameState = 6;
            pt = 3;
        }
        delay = 36;
        applyActionType(playerState[newTeam ^ 1], pt, false);
        applyActionType(playerState[newTeam], 4, false);
    }

    private static void handleSetPiece(int flag) {
        ballState[3] = ballState[4] = ballState[5] = 0;
        if (!altView) {
            // Restores the position saved when the shot was resolved.
            System.arraycopy(ballState, 6, ballState, 0, 3);
        }
        int wasTeam = activeTeam;
        if (flag == 1) {
            if (altView) {
                delay = 18;
                gameState = 11;
            } else {
                activeTeam = wasTeam ^ 1;
                applyActionType(playerState[0], 7, false);
                applyActionType(playerState[1], 7, false);
                gameState = 14;
                if (ballState[8] > 0x30000) {
                    ballState[2] = 0x30000;
                }
            }
            return;
        }
        // flag 2 gives team 1, anything else team 0.
        int newTeam = (flag == 2) ? 1 : 0;
        newTeam ^= playerState[0][6];
        activeTeam = newTeam;
        int bx = (ballState[0] >> 16) - 48;
        int newTeam2;
        int by;
        int ah;
        if (newTeam == wasTeam) {
            playSound(2);
            activeTeam = newTeam ^ 1;
            // Corner kick at x 0 or 94, y 159; with flag 2, y mirrors to 1 and cell 28 to 4.
            bx = (bx < 0) ? 0 : 94;
            by = 159;
            newTeam2 = 12;
            ah = 28;
        } else {
            newTeam2 = 12;
            ah = 16;
            bx = 48;
            by = 153;
        }
        if (flag == 2) {
            by = 160 - by;
            ah = 32 - ah;
        }
        if (altView) {
            delay = 18;
            gameState = 11;
            return;
        }
        ballState[0] = (bx + 0) << 16;
        ballState[1] = (by + 0) << 16;
        ballState[2] = 0;
        ballState[9] = newTeam2;
        ballState[10] = ah;
        if (newTeam == wasTeam) {
            ++LeagueScreen.scores[6 + (newTeam ^ 1)];
            applyActionType(playerState[0], 9, false);
            applyActionType(playerState[1], 9, false);
            gameState = 16;
        } else {
            applyActionType(playerState[0], 8, false);
            applyActionType(playerState[1], 8, false);
            gameState = 15;
        }
    }

    private static void updateRunTargets(int s) {
        // Goal post x coordinates, ordered by the ball's half of the pitch
        int mgX1, mgX2;
        if (ballState[0] < 0x300000) {
            mgX1 = 43;
            mgX2 = 53;
        } else {
            mgX1 = 53;
            mgX2 = 43;
        }
        int dy;
        int ball;
        if (playerState[s][6] == 0) {
            dy = 160 - (ballState[1] >> 16);
        } else {
            dy = (ballState[1] >> 16) - 0;
        }
        int ball1 = mgX1 - (ballState[0] >> 16);
        int d1 = ball1 * ball1 + dy * dy;
        ball = mgX2 - (ballState[0] >> 16);
        int d2 = ball * ball + dy * dy;
        // Only when the ball is more than 10 units from the end line and both posts are within 64
        // units; this also keeps the squares small.
        if (dy > 10 && d1 < 64 * 64 && d2 < 64 * 64) {
            int k1 = isqrt(d1);
            int k2 = isqrt(d2);
            if (k1 <= 0 || k2 <= 0) {
                return;
            }
            if (playerState[s][6] == 1) {
                // Flipped only after the distances are computed, since squares ignore the sign.
                dy = -dy;
            }
            // Direction to each post scaled to length 10.
            int v1 = ball1 * 10 / k1;
            int v2 = dy * 10 / k1;
            int v3 = ball * 10 / k2;
            int v4 = dy * 10 / k2;
            v3 -= v1;
            v4 -= v2;
            int k3 = isqrt(v3 * v3 + v4 * v4);
            if (k3 <= 0) {
                return;
            }
            // Difference of the two directions rescaled to 3 units in 16.16: the four players sit
            // 3 units apart, starting 10 units from the ball towards the first post.
            v3 = (v3 * 3 << 16) / k3;
            v4 = (v4 * 3 << 16) / k3;
            v1 <<= 16;
            v1 += ballState[0];
            v2 <<= 16;
            v2 += ballState[1];
            // Spread four players along the line between the two posts
            for (int i = 0; i < 4; i++) {
                applyAction(playerStates[s][i + 7], playerState[s], v1, v2, 35);
                v1 += v3;
                v2 += v4;
            }
        }
    }

    private static void steerAroundBall(int[] en, int k) {
        int ng = en[0];
        int mg = en[1];
        int oy = 32 * 2;
        if (k == 1) {
            if (ballState[1] >> 16 < 80) {
                // Keeps y at least 30 while the ball is in the upper half, and at most 130
                // otherwise.
                if (mg < 0x1e0000) {
                    mg = 0x1e0000;
                }
            } else if (mg > 0x820000) {
                mg = 0x820000;
            }
        } else {
            // The turning direction flips once for the right half and once for the lower half, so
            // diagonally opposite quadrants turn the same way.
            if (ballState[0] >> 16 > 48) {
                oy = -oy;
            }
            if (ballState[1] >> 16 > 80) {
                oy = -oy;
            }
        }
        // Precedence makes this (ng - ballState[0]) >> 16, the offset in whole units taken after
        // subtracting the two 16.16 values.
        int n1 = ng - ballState[0] >> 16;
        int n2 = mg - ballState[1] >> 16;
        // Keep the position 24 units from the ball, rotating until it lies on the pitch
        if (n1 * n1 + n2 * n2 < 24 * 24) {
            int n3 = angleLookup(n1, n2);
            while (true) {
                ng = ballState[0] + (sinTable[n3] * 24);
                // Parsed as (n3 + 64) & 255: a quarter turn on the 256-step table, wrapping past
                // 255, so the same table gives the second axis.
                mg = ballState[1] + (sinTable[n3 + 64 & 255] * 24);
                if (ng > 0x040000 && ng < 0x600000 && mg > 0x080000 && mg < 0xa00000) {
                    break;
                }
                n3 += oy;
                if (n3 >= 256) {
                    n3 -= 256;
                }
                if (n3 < 0) {
                    n3 += 256;
                }
            }
        }
        en[0] = ng;
        en[1] = mg;
    }

    private static void startAction(int n1, int[] n2, int[] en) {
        resetMatchFlags();
        ++LeagueScreen.scores[8 + (n1 ^ 1)];
        resetAction();
        activeTeam = n1;
        int v1 = (en[0] >> 16) - 48;
        int v2 = (en[1] >> 16) - 0;
        if (playerState[n1][6] == 1) {
            v2 = 160 - v2;
        }
        playSound(2);
        ballState[2] = ballState[3] = ballState[4] = ballState[5] = 0;
        int v4;
        int v3;
        // Within 26 units of the end line and 24 of the centre line, after mirroring for side 1.
        if (v2 < 13 * 2 && v1 > -12 * 2 && v1 < 12 * 2) {
            delay = 18;
            // 0x2e0000 is x 46; y is 17 or 145, mirrored ends.
            ballState[0] = 0x2e0000;
            if (playerState[n1][6] == 0) {
                ballState[1] = 17 * 0x10000;
            } else {
                ballState[1] = 145 * 0x10000;
            }
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            animFrame = 1;
            animPhase = 0;
            ballState[2] = 0;
            v3 = 10;
            v4 = 12;
        } else {
            v3 = 17;
            v4 = 11;
        }
        // 224 of 256 random values pass, 87.5%.
        if (((nextRandom() & 255) < 224) && (n2[11] < 9 || n2[34] == 0)) {
            delay = 36;
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            ballHeight = n2[35];
            n2[34]++;
            nextPhaseA = v3;
            nextFlag = v4;
            if (n2[34] == 2) {
                chosenIndex = n2[11];
                chosenTeam = n1 ^ 1;
                v3 = 9;
                v4 = 13;
            } else {
                v3 = 8;
                v4 = 4;
            }
        }
        gameState = v3;
        // Ball grid cell, x/4 and y/5: the centre (48, 80) gives 96 >> 3 = 12 and (80 << 8) / 160
        // = 128, >> 3 = 16, the same cell handleSetPiece uses for the centre.
        ballState[9] = ((ballState[0] >> 16) - 0) * 192 / 96 >> 3;
        ballState[10] = ((ballState[1] >> 16) - 0 << 8) / 160 >> 3;
        applyActionType(playerState[0], v4, false);
        applyActionType(playerState[1], v4, false);
    }

    private static boolean tryTackle(int[] en, int n1) {
        if (en[33] != 0) {
            return true;
        }
        if (en[11] == 0) {
            int v1 = ballState[3] >> 16;
            int v2 = ballState[4] >> 16;
            int v3 = v1 * v1 + v2 * v2;
            // Parsed as (nextRandom() >> 8) & 255; 17 of 256 values pass, about 6.6%.
            if ((nextRandom() >> 8 & 255) <= 16) {
                return true;
            }
            // v3 is the squared speed in whole units; 0x28000 is a height of 2.5 units.
            if (v3 > 6 && ballState[2] > 0x28000 && (nextRandom() & 255) < 16) {
                activeTeam = n1;
                ballState[5] = 0x20000;
                ballState[14] = 1;
                return true;
            }
        }
        int n2 = 0;
        if (en[11] != 0 && en[8] != 0 && ballState[2] > 0x18000) {
            n2 = 1;
        }
        if (gameState == 21 && n2 == 0 && en[11] != 10 && difficulty != 3) {
            return true;
        }
        ballState[14] = 0;
        ballHeight = en[35];
        gameTime = en[11];
        goalDiffTick = -1;
        activeTeam = n1;
        // While ballState[11] is 1, resetAction finds the holder as activeEntities[activeTeam], so
        // activeTeam and that slot must be set along with this flag.
        ballState[11] = 1;
        ballState[12] = 0;
        ballState[5] = 0;
        ballState[4] = 0;
        ballState[3] = 0;
        en[13] = 1;
        activeEntities[n1] = en;
        resetMatchFlags();
        if (n2 != 0) {
            layoutFormations(en, n1, 3, true);
            applyAction(en, playerState[n1], 0, 0, 4);
            if (gameState == 21 && difficulty == 2) {
                flagT = true;
            }
            return true;
        }
        ballState[2] = 0;
        if (en[11] == 0) {
            if (gameState == 20 || gameState == 11) {
                ballState[0] = en[0];
                ballState[1] = en[1] - 0x30000;
            } else {
                int v4 = 16;
                if (playerState[n1][6] == 1) {
                    v4 = 32 - v4;
                }
                ballState[9] = 12;
                ballState[10] = v4;
                applyActionType(playerState[0], 10, false);
                applyActionType(playerState[1], 10, false);
                gameState = 13;
            }
        } else if (en[15] != 1) {
            applyAction(en, playerState[n1], 0, 0, 10);
        }
        return false;
    }

    private static void resetAction() {
        // Only acts while the ball is held; clears the holder's flag [13] and stops the ball.
        if (ballState[11] == 1) {
            int n1 = activeTeam;
            ballState[5] = ballState[4] = ballState[3] = 0;
            ballState[11] = 0;
            int[] obj = activeEntities[n1];
            obj[13] = 0;
            cooldown = 5;
            goalDiffTick = obj[5];
        }
    }

    private static void drawSprite(Graphics g, Image img, byte[] b, int i, int x, int y, boolean withY2) {
        // Frame records are 4 or 6 bytes, read unsigned: width, height, then the frame's offset in
        // the sheet.
        int idx = i * (withY2 ? 4 : 6);
        int w = b[idx + 0] & 0xff;
        int h = b[idx + 1] & 0xff;
        g.setClip(x, y, w, h);
        // Anchor 20 is TOP | LEFT; the clip leaves only the frame visible and stays set after
        // return.
        g.drawImage(img, x - (b[idx + 2] & 0xff), y - (b[idx + 3] & 0xff), 20);
    }

    private static void selectNearbyPlayers() {
        int pick;
        int count;
        aiMode = 1;
        ballHolder = 27;
        count = 1;
        // Slot 0 is a placeholder at distance 500 and always counted; found players fill slots
        // 1..10, so count stays at most 11 and fits the 12-slot arrays.
        candidateDist[0] = 500;
        int bx = ballState[0] >> 16;
        int by1;
        // The search point sits 10 units from the ball along y, its direction set by the sign of
        // playerStates[0][0][25].
        if (playerStates[0][0][25] > 0) {
            by1 = (ballState[1] >> 16) - 10;
        } else {
            by1 = (ballState[1] >> 16) + 10;
        }
        for (int i = 1; i < 11; i++) {
            if (playerStates[0][i][33] == 0) {
                if (!(playerStates[0][i][21] != 0)) {
                    int dx = (playerStates[0][i][0] >> 16) - bx;
                    int dy = (playerStates[0][i][1] >> 16) - by1;
                    pick = dx * dx + dy * dy;
                    // Squared distance under 40 units.
                    if (pick < 40 * 40) {
                        candidateIdx[count] = i;
                        candidateDist[count] = pick;
                        ++count;
                    }
                }
            }
        }
        candidateCount = count;
        // Sorts only when a player was found besides the placeholder.
        if (count != 1) {
            sortPairs(count, candidateDist, candidateIdx);
        }
    }
}
