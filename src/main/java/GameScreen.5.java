import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Full-canvas match engine: ball physics, player steering and AI role
 * assignment for a football game.
 */
class GameScreen extends FullCanvas implements Runnable {

    public static LeagueScreen controller;

    private static Image ballImage;
    private static byte[] bytePattern = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int animFrame;
    private static int animPhase;
    private static byte[] digitValues = new byte[10];
    /**
     * Indexes 0 to 2 are x, y and height in 16.16 fixed point. Indexes 3 to 5 are their per-tick
     * speeds.
     */
    private static int[] ballState;
    public static int[][] playerState;
    public static int[][][] playerStates;
    private static byte[][] tileBlocksC;
    private static int[][] lastZone;
    private static int[] lastTouched;
    private static byte[] weightCounts;
    private static int[] bucketAssigned;
    private static byte[] angleBuckets;
    private static int activeTeam;
    private static boolean ballLoose;
    private static int activeMask;
    private static int gameState;
    private static int goalDiffTick;
    private static int[][] activeEntities;
    private static int dirCode;
    private static int lastKey;
    private static int ballOwner;
    public static int difficulty;
    private static boolean gameOver;
    private static int currentKey;
    private static int heat;
    private static byte[] weights = {50, 50, 30, 10, 10, 10, 30, 50};
    private static boolean paused2;
    private static boolean gameOver2;
    private static int homeTeam;
    private static int actionTimer2;
    private static int jumpHeight;
    private static boolean flagN;
    private static int[] sinTable;
    /**
     * Indexed by the four direction key bits. Single keys and diagonals give 0 to 7, and any other
     * combination also gives 0.
     */
    private static byte[] directionMap = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};

    // Insertion sort of keys (with their paired values), leaving index 0 untouched.
    private static void sortPairs(int count, int[] keys, int[] values) {
        for (int i = 2; i < count; i++) {
            int kTmp = keys[i];
            int vTmp = values[i];
            int j = i - 1;
            while (j > 0 && keys[j] > kTmp) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }
            keys[j + 1] = kTmp;
            values[j + 1] = vTmp;
        }
    }

    private static void chooseTarget(int team, int player, int mode) {
        actionTimer2 = actionTimer2 + 1;

        // The first 17 calls give no receiver. The nearest teammate is picked once, on the 18th
        // call, and only direction keys change it afterwards.
        if (actionTimer2 < 18) {
            homeTeam = -1;
            return;
        }

        if (actionTimer2 == 18) {
            int px = playerStates[team][player][0];
            // For team 1, about three times in four, the search measures from x = 48 pixels
            // (3145728 is 48 << 16) instead of from the passer.
            if ((team == 1) && ((nextRandom() & 255) > 64)) {
                px = 3145728;
            }
            int py = playerStates[team][player][1];
            int bestIdx = 0;
            int bestDist = Integer.MAX_VALUE;
            // Stays 0 when no teammate is eligible.
            for (int i = 1; i < 11; i++) {
                if ((i != player) && (playerStates[team][i][33] == 0)) {
                    int ddx = (playerStates[team][i][0] - px) >> 16;
                    int ddy = (playerStates[team][i][1] - py) >> 16;
                    int d2 = (ddx * ddx) + (ddy * ddy);
                    if (d2 < bestDist) {
                        bestDist = d2;
                        bestIdx = i;
                    }
                }
            }
            homeTeam = bestIdx;
            return;
        }

        if ((mode & 15) == 0) {
            return;
        }

        int cur = homeTeam;
        int recvX = playerStates[team][cur][0] >> 16;
        int recvY = playerStates[team][cur][1] >> 16;
        int coordXPrimary = 1;
        int coordYPrimary = 1;
        int axis = 0;

        // Only exact single-bit modes change the divisors. On the chosen axis, offsets are divided
        // by ±4, so the ahead test needs at least 4 pixels in the key's direction, and the other
        // axis weighs 16 times more in the score.
        if (mode == 1) {
            coordXPrimary = -4;
        }
        if (mode == 2) {
            coordXPrimary = 4;
        }
        if (mode == 4) {
            coordYPrimary = 4;
            axis = 1;
        }
        if (mode == 8) {
            coordYPrimary = -4;
            axis = 1;
        }

        int bestIdx = -1;
        int bestScore = 2147483647;
        for (int k = 1; k < 11; k++) {
            if ((k != player) && (k != cur) && (playerStates[team][k][33] == 0)) {
                int relPrimary = (((playerStates[team][k][0] >> 16) - recvX) / coordXPrimary);
                int relSecondary = (((playerStates[team][k][1] >> 16) - recvY) / coordYPrimary);
                int ahead = (axis == 0) ? relPrimary : relSecondary;
                if (ahead > 0) {
                    int score = (relPrimary * relPrimary) + (relSecondary * relSecondary);
                    if (score < bestScore) {
                        bestIdx = k;
                        bestScore = score;
                    }
                }
            }
        }
        if (bestIdx != -1) {
            homeTeam = bestIdx;
        }
    }

    private static int findPassReceiver(int[] player, int target, int skill) {
        int result = -1;
        if (gameOver2) return result;

        if (target == 0) {
            ballOwner = player[11];
            chooseTarget(0, ballOwner, currentKey);
            if ((currentKey & 16) != 0) {
                // Bit 16 is the pass key. It returns the receiver, and the key state is cleared
                // afterwards, so one press is used once.
                result = homeTeam;
            }
            currentKey = 0;
        } else {
            chooseTarget(1, player[11], 0);
            // The AI passes only when the two [5] values together reach the skill threshold.
            if ((playerState[0][5] + playerState[1][5]) >= skill) {
                result = homeTeam;
            }
        }
        return result;
    }

    private static void assignPlayerTarget(int side, int pid, int aiState) {
        if (gameState == 21) return;

        // The player being replaced gets action 4 only if its [21] is 0. A pid of -1 changes
        // nothing.
        if ((pid != -1) && (activeEntities[side][11] != pid)) {
            if (activeEntities[side][21] == 0) {
                applyAction(activeEntities[side], playerState[side], 0, 0, 4);
            }
            activeEntities[side] = playerStates[side][pid];
        }
        if (pid != -1) {
            int st = activeEntities[side][9];
            if ((st != 12) && (st != 13) && (st != 20) && (st != 21)) {
                applyAction(activeEntities[side], playerState[side], 0, 0, aiState);
            }
        }
    }

    private static void steerPlayer(int[] player, boolean isBall) {
        if ((currentKey & 15) == 0) return;
        // While dirCode is positive, holding the same key that caused a one-step turn is ignored.
        if ((dirCode > 0) && (lastKey == (currentKey & 15))) return;

        int dir = directionMap[currentKey & 15];
        // player[26] holds the direction times 4, see line 216, so this gives 0 to 7.
        int dirCur = player[26] >> 2;
        if ((activeMask & player[5]) != 0) {
            int diff = dir - dirCur;
            // Only the 1/7 pair is wrapped across direction 0. A two-step (quarter-turn) request
            // turns one step toward it.
            if ((dir == 1) && (dirCur == 7)) {
                diff = 2;
            }
            if ((dir == 7) && (dirCur == 1)) {
                diff = -2;
            }
            int absDiff = diff;
            if (absDiff < 0) {
                absDiff = -absDiff;
            }
            // A half-turn request is taken one step at a time.
            if (absDiff == 2) {
                int stepDir = ((diff > 0) ? (dirCur + 1) : (dirCur - 1));
                dir = stepDir & 7;
                dirCode = 3;
                lastKey = currentKey & 15;
            }
        }

        player[4] = 10000;

        if (((activeMask & player[5]) == 0) || (dir != dirCur)) {
            if ((gameState != 21) || (difficulty != 3)) {
                player[16] = 6;
                activeMask |= player[5];
            }
            // 8 directions spread over the 256-entry sine table. Adding 64 is a quarter turn,
            // giving the cosine.
            int angBig = dir << 5;
            player[26] = angBig >> 3;
            player[2] = ((sinTable[angBig] * player[38]) >> 7);
            player[3] = ((sinTable[(angBig + 64) & 255] * player[38]) >> 7);

            if (isBall) {
                // By now line 213 has normally set the player's bit, so the factor is 4. It stays
                // 3 only when gameState 21 with difficulty 3 skipped that line for a player who
                // wasn't moving.
                int speed = ((activeMask & player[5]) == 0) ? 3 : 4;
                player[22] = sinTable[angBig] * speed;
                player[23] = sinTable[(angBig + 64) & 255] * speed;
            }
        }
    }

    private static void moveTowardBall(int[] player, int side, int gx, int gy) {
        if (player[20] > 0) {
            player[20]--;
            return;
        }

        int dx = (ballState[0] >> 16) - gx;
        int dy = (ballState[1] >> 16) - gy;
        int distSq = (dx * dx) + (dy * dy);

        if ((distSq >= 324) && (gameState != 16)) {
            int gatingY = dy;
            if (gatingY < 0) {
                gatingY = -gatingY;
            }
            gatingY -= 15;
            // The sideways offset shrinks as the ball gets further away in y. |dy| up to 15 gives
            // 64 (full offset), |dy| 40 gives 39, and |dy| 79 or more gives 0.
            int gate = 64 - gatingY;
            if (gate < 0) {
                gate = 0;
            }
            if (gate > 64) {
                gate = 64;
            }

            int angIdx = angleLookup(dx, dy);
            // Bit 23 keeps this angle-based code apart from the direct (y << 8) + x codes at line
            // 272. player[7] only changes, and an action is only issued, when the code differs
            // from the last one.
            int code = 8388608 | (angIdx << 8);
            if (player[7] != code) {
                player[7] = code;
                int px = (sinTable[angIdx] << 3) + (gx << 16);
                int py = ((sinTable[(angIdx + 64) & 255] << 3) * gate >> 6) + (gy << 16);
                applyAction(player, playerState[side], px, py, 5);
                // Rounds the 256-step angle to the nearest of 8 directions, stored times 4. For
                // example, angIdx 50 gives (66 & 224) >> 3 = 8, which is direction 2.
                player[26] = ((angIdx + 16) & 224) >> 3;
            }
        } else {
            int tgtX;
            int tgtY;
            if (gameState == 16) {
                tgtX = 48;
                tgtY = (playerState[side][6] == 1) ? 2 : 158;
                player[20] = 6;
            } else {
                tgtX = ballState[0] >> 16;
                tgtY = ballState[1] >> 16;
            }
            int code2 = (tgtY << 8) + tgtX;
            if (player[7] != code2) {
                player[7] = code2;
                applyAction(player, playerState[side], tgtX << 16, tgtY << 16, 5);
            }
        }
    }

    private static void updateBall() {
        if (ballState[11] == 0) {
            int prevY = (ballState[1] >> 16) - 0;
            int prevZ = ballState[2];

            ballState[5] -= 12288;
            ballState[0] += ballState[3];
            ballState[1] += ballState[4];
            ballState[2] += ballState[5];

            if (ballState[2] <= 0) {
                ballState[2] = 0;
                // Bounce keeps 11/16 of the speed. For example, -98304 becomes 67584.
                ballState[5] = -((ballState[5] * 11) >> 4);
            }

            if (ballState[2] == 0) {
                // Rolling friction keeps 60/64 of planar speed each tick the ball is on the
                // ground, the bounce tick included.
                ballState[3] = (ballState[3] * 60) >> 6;
                ballState[4] = (ballState[4] * 60) >> 6;
            }

            int cx = (ballState[0] >> 16) - 48;
            int cy = (ballState[1] >> 16) - 0;

            boolean crossed = (((cy < 0) && (prevY >= 0)) || ((cy >= 160) && (prevY < 160))) && (ballState[2] < 393216);
            // Only |cx| of 7 or 8 pixels counts, a narrow band either side of the goal centre at x
            // = 48.
            boolean inBand = ((cx <= -7) && (cx > -9)) || ((cx < 9) && (cx >= 7));
            if (crossed && inBand) {
                // 10420224 is 159 << 16, so the ball is put back on the last row inside the pitch.
                // Both planar speeds drop to 3/4, and y also reverses.
                ballState[1] = (cy < 0) ? 0 : 10420224;
                ballState[3] = (ballState[3] * 3) >> 2;
                ballState[4] = -((ballState[4] * 3) >> 2);
            }

            // Ball coming down through a height of 6 pixels within 5 pixels behind either goal
            // line and |cx| <= 9 is set back to height 6 with its vertical speed reversed at 3/4.
            if ((((cy < 0) && (cy >= -5)) || ((cy >= 160) && (cy <= 165))) && (cx >= -9) && (cx <= 9) && (prevZ >= 393216) && (ballState[2] < 393216)) {
                ballState[2] = 393216;
                ballState[5] = -((ballState[5] * 3) >> 2);
            }
        }

        // 5242880 is 80 << 16, half of the 160-pixel pitch length. This runs even while
        // ballState[11] holds the ball out of free flight.
        if (ballState[1] > 5242880) {
            ballState[13] = playerState[0][6];
        } else {
            ballState[13] = playerState[0][6] ^ 1;
        }
    }

    private static void readInputBits() {
        if ((currentKey & 1) == 1) {
            animFrame -= 1;
        }
        if ((currentKey & 2) == 2) {
            animFrame += 1;
        }
        if (animFrame < 0) {
            animFrame = 0;
        }
        if (animFrame > 2) {
            animFrame = 2;
        }

        if ((currentKey & 4) != 0) {
            animPhase += 1;
        }
        if ((currentKey & 8) != 0) {
            animPhase -= 1;
        }
        if (animPhase < 0) {
            animPhase = 0;
        }
        if (animPhase > 1) {
            animPhase = 1;
        }

        // Clears the four direction bits and keeps bit 16 and higher, so later readers in the same
        // tick see no direction.
        currentKey &= -16;
    }

    private static void assignRoles(int mode, int dirBall, int spread) {
        int bestA = -1;
        int bestB = -1;
        int bestR = -1;

        int distA = 40000;
        int distB = 40000;
        int distRecv = 40000;
        int distClose = 40000;

        int ball0 = ballState[0];
        int ball1 = ballState[1];
        int bestScore = 0;
        int bestScoreFar = 0;

        if (mode >= 0) {
            activeEntities[activeTeam][28] = -1;
            activeEntities[activeTeam][27] = -1;
        }

        for (int i = 10; i >= 1; i--) {
            for (int t = 0; t < 2; t++) {
                int[] p = playerStates[t][i];
                if (p[33] != 0) continue;

                if (p[9] == 36) {
                    applyAction(p, playerState[t], 0, 0, 4);
                }

                int px = p[0];
                int py = p[1];

                int prevCell = lastZone[t][i];
                if (prevCell >= 0) {
                    // The old cell is decremented before the new one is incremented, so each count
                    // stays equal to the number of this team's players standing in that cell. A
                    // cell of -1 means the player was at a negative coordinate and is counted
                    // nowhere.
                    tileBlocksC[t][prevCell] = (byte) (tileBlocksC[t][prevCell] - 1);
                }

                int newCell = -1;
                if ((px >= 0) && (py >= 0)) {
                    int cellX = px >> 19;
                    int cellY = py >> 19;
                    // Cells are 8 pixels square (>> 19), 16 per row. For example, x 50 and y 100
                    // pixels give cell 12 * 16 + 6 = 198. Indexes above 383 are folded into 383.
                    newCell = (cellY << 4) + cellX;
                    if (newCell >= 384) {
                        newCell = 383;
                    }
                    tileBlocksC[t][newCell] = (byte) (tileBlocksC[t][newCell] + 1);
                }
                lastZone[t][i] = newCell;

                int dx = (px - ball0) >> 16;
                int dy = (py - ball1) >> 16;
                int dist2 = (dx * dx) + (dy * dy);

                if (t == activeTeam) {
                    if (mode >= 0) {
                        if (activeEntities[t][11] != i) {
                            int nearEdge = (p[17] == 0) ? ((p[1] >> 16) - 0) : (160 - (p[1] >> 16));
                            if (nearEdge < 35) {
                                int midX = (p[0] >> 16) - 48;
                                if (midX < 0) {
                                    midX = -midX;
                                }
                                if (midX < 35) {
                                    activeEntities[t][29] = i;
                                }
                            }

                            int quality = 10;
                            if ((dy * p[25]) > 0) {
                                quality += 100;
                            }

                            int ang = angleLookup(dx, dy);
                            // Folded so da runs 0 to 128. 64 is a right angle to dirBall.
                            int da = ang - dirBall;
                            if (da < 0) {
                                da = -da;
                            }
                            if (da > 128) {
                                da = 256 - da;
                            }

                            if ((da <= 64) || (dist2 < 225)) {
                                // 32 buckets of 8 angle steps, rounded to the nearest. A bucket
                                // counts as free when no opponent within 30 pixels sits in it or
                                // either neighbour.
                                int bucket = ((ang + 4) >> 3) & 31;
                                int score = 128 - da;

                                if (t == 0) {
                                    boolean free = (angleBuckets[bucket] == 0) && (angleBuckets[(bucket + 1) & 31] == 0) && (angleBuckets[(bucket - 1) & 31] == 0);
                                    if (free) {
                                        score += 20;
                                    }

                                    if (dist2 < 1600) {
                                        if (score > bestScore) {
                                            bestScore = score;
                                            activeEntities[t][28] = i;
                                            ballLoose = (da <= 64);
                                        }
                                    } else if (score > bestScoreFar) {
                                        if ((p[0] > 0) && (p[1] > 0)) {
                                            bestScoreFar = score;
                                            activeEntities[t][27] = i;
                                        }
                                    }
                                } else {
                                    int zx = ((p[0] >> 16) - 4) >> 3;
                                    int zy = ((p[1] >> 16) - 4) >> 3;
                                    if ((zx >= 0) && (zy >= 0)) {
                                        int zi = ((zy << 4) + zx);
                                        int other = t ^ 1;
                                        // 4 minus the opponents counted in the 2x2 block of
                                        // 8-pixel cells around this player. zi + 17 reaches one
                                        // row and one column past zi.
                                        int block = 4 - ((tileBlocksC[other][zi] + tileBlocksC[other][zi + 1] + tileBlocksC[other][zi + 16] + tileBlocksC[other][zi + 17]));
                                        if ((block << 6) > spread) {
                                            boolean free = (angleBuckets[bucket] == 0) && (angleBuckets[(bucket + 1) & 31] == 0) && (angleBuckets[(bucket - 1) & 31] == 0);
                                            if (free) {
                                                if (bucket < 2500) {
                                                    if (score > bestScore) {
                                                        bestScore = score;
                                                        activeEntities[t][28] = i;
                                                    }
                                                } else if (score > bestScoreFar) {
                                                    bestScoreFar = score;
                                                    activeEntities[t][27] = i;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (i != 0) {
                            if ((p[21] == 0) && (dist2 < distClose)) {
                                distClose = dist2;
                                bestR = i;
                            }
                        }
                    }
                } else {
                    if (dist2 < distRecv) {
                        distRecv = dist2;
                    }
                    if (i != 0) {
                        if (p[21] == 0) {
                            if ((dy * p[25]) < 0) {
                                if (dist2 < distA) {
                                    distA = dist2;
                                    bestA = i;
                                }
                            } else {
                                if (dist2 < distB) {
                                    distB = dist2;
                                    bestB = i;
                                }
                            }
                        }
                    }

                    int prevTarget = lastTouched[i];
                    if (prevTarget >= 0) {
                        lastTouched[i] = -1;
                        heat -= weights[prevTarget];
                        weightCounts[prevTarget] = (byte) (weightCounts[prevTarget] - 1);
                    }

                    int prevBucket = bucketAssigned[i];
                    if (prevBucket >= 0) {
                        bucketAssigned[i] = -1;
                        angleBuckets[prevBucket] = (byte) (angleBuckets[prevBucket] - 1);
                    }

                    if (dist2 < 900) {
                        // Opponents within 30 pixels fill the angle buckets, and within 12 pixels
                        // the heat sectors. Each one's previous contribution is removed first, so
                        // the totals never count a player twice.
                        int bucket2 = ((angleLookup(dx, dy) + 4) >> 3) & 31;
                        angleBuckets[bucket2] = (byte) (angleBuckets[bucket2] + 1);
                        bucketAssigned[i] = bucket2;
                        if (dist2 < 144) {
                            // Sector from dx in 4-pixel steps, wrapped to 0 to 7. For example, dx
                            // -5 gives sector 7 and dx 10 gives sector 3.
                            int sector = (dx + 2) >> 2;
                            int idx = sector & 7;
                            heat += weights[idx];
                            weightCounts[idx] = (byte) (weightCounts[idx] + 1);
                            lastTouched[i] = idx;
                        }
                    }
                }
            }
        }

        if (gameState == 12) {
            int push;
            int target;
            if (flagN) {
                push = 20;
                target = (distA < distB) ? bestA : bestB;
                if (ballState[12] == 0) {
                    assignPlayerTarget(activeTeam, bestR, push);
                }
            } else {
                int y1 = (activeEntities[activeTeam][17] == 0) ? (activeEntities[activeTeam][1] >> 16) : (160 - (activeEntities[activeTeam][1] >> 16));
                target = -1;
                push = 12;
                if (y1 < 40) {
                    target = bestA;
                }
                if (target == -1) {
                    // Values are squared distances, so this means bestB is under about half as far
                    // as bestA. The chosen target may be -1, and then nothing is assigned.
                    if (distB < (distA >> 2)) {
                        push = 21;
                        target = bestB;
                    } else {
                        push = 12;
                        target = bestA;
                    }
                }
            }

            if (activeTeam == 0) {
                assignPlayerTarget(activeTeam ^ 1, target, push);
            }
        }

        // 40000 (200 pixels squared) when no opponent was eligible.
        activeEntities[activeTeam][18] = distRecv;
    }

    private static void updatePlayers() {
        int ballX = ballState[0];
        int ballY = ballState[1];

        if ((gameState == 21) && ((activeMask & activeEntities[0][5]) != 0)) {
            int nx = activeEntities[0][0] + activeEntities[0][2];
            int ny = activeEntities[0][1] + activeEntities[0][3];
            nx >>= 16;
            ny >>= 16;
            // In gameState 21, a move that would leave the 96 x 160 pitch stops the player, sets
            // [16] to 30 and clears its moving bit.
            if ((nx < 0) || (nx > 96) || (ny < 0) || (ny > 160)) {
                activeEntities[0][16] = 30;
                activeMask &= ~activeEntities[0][5];
            }
        }

        int maskBits = activeMask;
        // Bit order follows this loop: player i of team t is bit (10 - i) * 2 + t, so bit 0 is
        // player 10 of team 0. Every player shifts maskBits once, the skipped ones included, so
        // the bits stay lined up with each player's [5].
        for (int i = 10; i >= 0; i--) {
            for (int t = 0; t < 2; t++) {
                int[] p = playerStates[t][i];

                if (p[33] != 0) {
                    int px = p[0] >> 16;
                    int py = p[1] >> 16;
                    if ((px < -50) || (px > 146) || (py < -50) || (py > 210)) {
                        maskBits >>= 1;
                        continue;
                    }
                }

                boolean moving = (maskBits & 1) != 0;
                if (moving) {
                    p[0] += p[2];
                    p[1] += p[3];
                }

                if (p[9] == 10) {
                    // While dribbling (state 10), the ball is held on the ground half a step of
                    // [22]/[23] ahead of the player.
                    ballState[0] = p[0] + (p[22] >> 1);
                    ballState[1] = p[1] + (p[23] >> 1);
                    ballState[2] = 0;
                }

                if (flagN) {
                    int rx = (p[0] - ballX) >> 8;
                    int ry = (p[1] - ballY) >> 8;
                    // Units are 1/256 pixel, so the window is 1.5 pixels each way.
                    if ((rx >= -384) && (rx <= 384) && (ry >= -384) && (ry < 384)) {
                        int hiNear;
                        int loNear;
                        if (p[11] == 0) {
                            // Reach height is 3 pixels (196608) plus the jump term, masked to 30
                            // bits.
                            hiNear = (196608 + (jumpHeight * sinTable[p[8]])) & 1073741823;
                            loNear = ((jumpHeight - 3) <= 0) ? 0 : ((jumpHeight - 3) * sinTable[p[8]]);
                            loNear &= 1073741823;
                            if (loNear < 0) {
                                loNear = -loNear;
                            }
                        } else {
                            hiNear = 196608 + (sinTable[p[8]] << 1);
                            loNear = 0;
                        }

                        if (gameOver && (p[5] != goalDiffTick) && (ballState[2] <= hiNear)) {
                            if (p[21] == 0) {
                                if (p[11] == 0) {
                                    if (ballState[2] >= loNear) {
                                        if ((p[9] != 39) && (p[9] != 40)) {
                                            applyAction(p, playerState[t], 0, 0, 4);
                                        }
                                        if (activeTeam != t) {
                                            // Catches by the non-active team are counted in score
                                            // slot 4 + (t ^ 1).
                                            controller.scores[4 + (t ^ 1)] += 1;
                                        }
                                        p[19] = 0;
                                        tryTackle(p, t);
                                        if ((gameState == 20) || (gameState == 11)) {
                                            handleShot(1);
                                        }
                                        ballState[3] = ballState[4] = ballState[5] = 0;
                                    }
                                } else {
                                    flagN = tryTackle(p, t);
                                }
                            }
                        }
                    }
                }

                maskBits >>= 1;
            }
        }
    }
}
