import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// Match-play logic: player actions and steering, shots and passes, team loading and match setup.
class GameScreen extends FullCanvas implements Runnable {

    private static byte[] resourceData;
    private static boolean matchEnded;
    // Four bytes per action; the last one is a bitmask of side effects.
    private static byte[] ACTION_DATA;
    private static byte[] TRIPLE_TABLE = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int animFrame;
    private static int animHeight;
    private static int[] PENALTY_AI = {248, 0, 12, 0, 30};
    public static boolean[] gameFlags = {false, false, false};
    private static int[] ballPosZ;
    public static int[][] teamData;
    public static int[][][] playerPositions;
    private static int activeTeam;
    private static int auxCounter;
    private static boolean passQueued;
    private static boolean sprintHeld;
    private static int activeMask;
    private static int gameState;
    private static int kickCooldown;
    private static int lastKickerBit;
    private static int[][] activeEntities;
    private static int passReceiver;
    private static int currentKey;
    private static int elapsedBlocks;
    private static int matchTicks;
    private static int matchClock;
    private static int matchMode;
    private static int matchVariant;
    private static int homeKit;
    private static int awayKit;
    public static int kickPower;
    public static int passPower;
    private static boolean dribbleHeld;
    private static boolean shotHeld;
    private static boolean lobQueued;
    private static boolean passHeld;
    private static int auxValue;
    private static int[] SIN_TABLE;
    // Two kit colour letters per team.
    private static String KIT_COLORS = "LBYBGWWRBWWGLWGWBWBWGWRWWBBWRWWB";
    public static LeagueScreen controller;

    private static void applyAction (int player[], int team[], int targetX, int targetY, int actionId) {
        // Players with player[33] set never take a new action.
        if (player[33] != 0) return;
        int role;
        // Team 0 never runs actions 20 or 21; they become action 12.
        if (team[0] == 0 && (actionId == 20 || actionId == 21)) {
            actionId = 12;
        }
        if (actionId == -1)  actionId = 4;
        int offset = actionId * 4;
        role = player[11];
        player[9] = actionId;
        player[16] = (int) ACTION_DATA [offset+0] ;
        player[15] = (int) ACTION_DATA [offset+1] ;
        player[10] = (int) ACTION_DATA [offset+2] ;
        player[21] = 0 ;
        player[6] = 0 ;
        byte bt = ACTION_DATA [offset+3] ;
        if ((bt & 0x01) != 0) {
            steerToward(player, targetX, targetY, role);
        }
        if ((bt & 0x02) != 0) {
            activeMask &= ~player[5];
        }
        if ((bt & 0x04) != 0) {
            team[5]++;
        }
        if ((bt & 0x08) != 0) {
            // 3145728 is 48<<16, the pitch centre line that the shot code also uses, so each half
            // faces its own side.
            if (player[0] < 3145728) {
                player[26]  = 8;
            } else {
                player[26]  = 24;
            }
        }
        if ((bt & 0x10) != 0) {
            if (player[17] == 0) {
                player[26]  = 16;
            } else {
                player[26]  = 0;
            }
        }
        if ((bt & 0x20) != 0) {
            // Arithmetic shift rounds down, so difficulty 0 gives 14, difficulty 1 gives 18, and
            // difficulty 2 gives 18-(-5) = 23.
            player[ 21 ] = 18 - ((1 - LeagueScreen.difficulty) * 18 >> 2);
        }
        if ((bt & 0x40) != 0) {
            player[ 20 ] = elapsedBlocks;
        }
        if (actionId == 4) {
            int dx = (ballPosZ[0] - player[ 0 ]) >> 16;
            int dy = (ballPosZ[1] - player[ 1 ]) >> 16;
            int r;
            if (dx*dx + dy*dy < 9) {
                if (player[ 17 ] == 0) {
                    r = 4;
                } else {
                    r = 0;
                }
            } else {
                // Octants 3..6 face direction 16 and the rest face 0. Within 3 units the team's
                // attacking side decides instead.
                int a = (angleLookup(dx, dy) + 16) & 0xe0;
                a >>= 5;
                if (a > 2  &&  a <= 6) {
                    r = 4;
                } else {
                    r = 0;
                }
            }
            player[ 26 ] = r << 2;
        }
        if (actionId == 1) {
            if (team[ 0 ] == activeTeam && player[ 11 ] == 9) {
                steerToward(player,
                          team[ 9 + role * 2 + 0 ],
                          team[ 9 + role * 2 + 1 ] + (4 * player[ 25 ] << 16),
                              team[ 0 ]);
            } else {
                steerToward(player,
                          team[ 9 + role * 2 + 0 ],
                          team[ 9 + role * 2 + 1 ],
                              team[ 0 ]);
            }
        }
        if (actionId == 18) {
            steerToward(player,
                      ballPosZ[0],
                      ballPosZ[1],
                          team[ 0 ]);
        }
        if (actionId == 37) {
            player[ 20 ] = 36;
            player[ 26 ] = 16;
        }
        if (actionId == 9) {
            player[ 20 ] = 27;
        }
        if (actionId == 10) {
            player[ 20 ] = 0;
            player[ 31 ] = 0;
            player[ 4  ] = 10000;

            player[ 28 ] = -1;
            player[ 27 ] = -1;
            player[ 29 ] = -1;

            player[ 13 ] = 1;
            player[ 2 ] = 0;

            kickPower = 5;
            shotHeld = false;
            passPower = 5;
            passHeld = false;
            lobQueued = false;
            dribbleHeld = false;
            passQueued = false;
            sprintHeld = false;

            if ( team[ 0 ] == 0) {
                currentKey &= ~0x10;
                player[16] = 30;
                activeMask &= ~player[ 5 ];
                player[ 3 ] = 0;
            } else {
                // Gives 0..9.
                player[ 32 ] = ( nextRandom() & 0xff ) % 10;
                player[ 3 ] = (player[ 25 ] * player[ 38 ]) << 9;
                activeMask |= player[ 5 ];
            }
            player[ 22 ] = 0;
            player[ 23 ] = (player[ 25 ] * 3) << 16;
            if (player[ 17 ] == 0) {
                player[ 26  ] = 16;
            } else {
                player[ 26  ] = 0;
            }
        }
        if (actionId == 12) {
            if ( team[ 0 ] == 0) {
                int aa = 10000;
                player[ 4 ] = aa;
                if ((activeMask & player[ 5 ]) == 0) {
                    currentKey &= ~0x10;
                    player[16] = 30;
                    activeMask &= ~player[ 5 ];
                    player[ 2 ] = 0;
                    player[ 3 ] = 0;
                    if (player[ 17 ] == 0) {
                        player[ 26  ] = 16;
                    } else {
                        player[ 26  ] = 0;
                    }
                }
            } else {
                int opponent[] = activeEntities[team[ 0 ] ^ 1];
                int aimX;
                int aimY;
                if ((activeMask & opponent[ 5 ] ) != 0) {
                    // Aims 16 ticks ahead of a moving opponent, that is one whose bit is in
                    // activeMask.
                    aimX  = opponent[ 0 ] + (opponent[ 2 ] << 4);
                    aimY  = opponent[ 1 ] + (opponent[ 3 ] << 4);
                } else {
                    aimX  = opponent[ 0 ];
                    aimY  = opponent[ 1 ];
                }
                player[ 19  ] = opponent[ 26 ];
                steerToward(player, aimX, aimY, team[ 0 ]);
            }
        }
        if (actionId == 20 || actionId == 21 || actionId == 42) {
            int a, b;
            if (actionId == 20 || actionId == 42) {
                if (ballPosZ[11] == 0) {
                    // Aims 4 ticks ahead of a loose ball, and at the ball itself while it is held.
                    a = ballPosZ[0] + (ballPosZ[3] << 2);
                    b = ballPosZ[1] + (ballPosZ[4] << 2);
                } else {
                    a = ballPosZ[0];
                    b = ballPosZ[1];
                }
            } else {
                int[] opponent = activeEntities[team[0] ^ 1];
                if ((activeMask &  opponent[5]) != 0) {
                    a = opponent[0] + (opponent[2] << 4);
                    b = opponent[1] + (opponent[3] << 4);
                } else {
                    a = opponent[0];
                    b = opponent[1];
                }
            }
            steerToward(player, a, b, team[0]);
            player[4] = 100;
            player[ 19 ] = 40000;
            player[ 20 ] = 8;
        }
        if (actionId == 33) {
            activeMask |=player[ 5 ];
            int ky = player[ 26  ] << 3;
            // Uses the facing as the direction at half the scale steerToward uses (>>8 instead of
            // >>7).
            player[ 2 ] = (SIN_TABLE[ky] * player[38]) >> 8;
            player[ 3 ] = (SIN_TABLE[(ky + 64) & 0xff] * player[38]) >> 8;
            player[ 4 ] = 13;
        }
        if (actionId == 15) {

            ballPosZ[ 11  ] = 1;
            ballPosZ[ 0  ] = player[ 0 ];
            ballPosZ[ 1  ] = player[ 1 ];
            // Sets the ball height to 4.5 units in 16.16.
            ballPosZ[ 2  ] = 294912;

            player[ 13  ] = 1;
        }
        // Runs the steer at 1.5 times speed, then restores the speed. Both speed and reciprocal
        // are rewritten because steerToward reads the reciprocal. For example, speed 100 becomes
        // 150 with reciprocal 218, then goes back to 100 and 327.
        if (actionId == 41) {
            int val = player[38];
            player[38] = (player[38] * 3) >> 1;
            player[39] = (player[39] = 32768 / player[38]);
            steerToward(player, targetX, targetY, player[11]);
            player[38] = val;
            player[39] = (player[39] = 32768 / player[38]);
        }
    }

    private static void setPosition(int player[], int newX, int newY) {
        player[ 0 ] = newX;
        player[ 1 ] = newY;
    }

    private static void steerToward(int player[], int targetX, int targetY, int team) {
        int entity[] = player;
        if (player[33] == 0) {
            int currentX = entity[ 0 ];
            int currentY = entity[ 1 ];
            int deltaX = (targetX - currentX) >> 16;
            int deltaY = (targetY - currentY) >> 16;
            int distance = isqrt(deltaX * deltaX + deltaY * deltaY);
            int angleIndex = angleLookup(deltaX, deltaY);
            // This is ticks to arrive, distance*128/speed. For example, distance 50 at speed 128
            // gives 50.
            entity[4] = (distance * entity[39]) >> 8;

            entity[2] = (SIN_TABLE[angleIndex] * entity[38] >> 7);
            entity[3] = (SIN_TABLE[(angleIndex + 64) & 0xff] * entity[38] >> 7);

            int randomValue = nextRandom() & 3;
            // The random value is one of 0, 4, 8 or 12.
            entity[6] = randomValue << 2;

            // Rounds the angle to the nearest of eight directions, stored as 0, 4, ... 28.
            // Shifting it left by 3 gives the angle back.
            int newFacing = ((angleIndex + 16) & 0xe0) >> 3;
            entity[ 26  ] = newFacing ;
            activeMask |= entity[5];
        }
    }


    /**
     * Clears vertical speed and the held flag. Callers set ballPosZ[5] only after this call, or
     * their lift would be wiped.
     */
    private static void setVelocity(int player[], int angle, int power) {
        ballPosZ[ 3  ] = (SIN_TABLE[angle] * power) >> 7;
        ballPosZ[ 4  ] = (SIN_TABLE[(angle + 64) & 0xff] * power) >> 7;
        ballPosZ[ 5  ] = 0;
        kickCooldown = 5;
        lastKickerBit = player[5];
        player[13] = 0;
        ballPosZ[ 11  ] = 0;
        resetMatchFlags();
    }

    private static boolean updateDefender(int player[], int side, int spread, boolean aimed) {
        int savedPower = kickPower;
        kickPower = 5;
        shotHeld = false;

        boolean penalty = gameState == 18 || gameState == 19;

        boolean lob;
        if (!penalty && !aimed && (side != 1 || (nextRandom() & 1) != 1)) {
            lob = savedPower < 30;
        } else {
            lob = false;
        }

        int d;
        boolean wide;
        int distance;
        if (penalty) {
            // Adding 128 turns the aim half round when teamData[..][6] is 1. Masking with 0xff
            // keeps it a valid angle. animFrame indexes the five table entries.
            int aim = PENALTY_AI[animFrame] + 128 * teamData[activeTeam ^ 1][6];
            if ((nextRandom() & 0xff) < 128 && savedPower > 52) {
                aim += (animFrame - 1) * ( savedPower >> 2 );
            }
            d = aim & 0xff;
            wide = false;
            distance = 0;
        } else {
            int dx = ( 48 - (player[ 0 ] >> 16));
            if (dx > 0) {
                dx = dx + spread;
            } else dx = dx - spread;

            int pos2;
            if (player[ 17 ] == 0) {
                pos2 = ( - ((player[ 1 ] >> 16)));
            } else {
                pos2 = ( 160 - ((player[ 1 ] >> 16)));
            }
            distance = isqrt(pos2 * pos2 + dx * dx);
            // A shot from more than 100 units off the goal line counts as wide. It gets half
            // power, extra lift and no shot stat.
            wide = pos2 < -100 || pos2 > 100;
            d = angleLookup(dx, pos2);
            int diff = (d - (player[26] << 3));
            if (diff < 0) diff = -diff;
            // Folds the difference into 0..128 so the turn is measured the short way round.
            if (diff > 128) diff = 256 - diff;
            // This reads as (!aimed && diff > 64) || wide. An unaimed shot more than a quarter
            // turn off the facing goes straight along the facing, and a wide shot always does.
            if (!aimed && diff > 64 || wide) {
                d = player[26] << 3;
            }
        }

        if (wide) {
            savedPower = 0;
        } else {
            LeagueScreen.matchStats[2 + side]++;
        }

        if (penalty) {
            // Scales the kick by savedPower/70. For example, player[37] 170 with power 35 gives
            // (170*32768>>16)+1 = 86. The +1 keeps a zero power moving.
            setVelocity(player, d, ( (player[ 37 ] * ((savedPower << 16 ) / 70)) >> 16 ) + 1);
        } else if (wide) {
            setVelocity(player, d, player[37] >> 1);
        } else {
            setVelocity(player, d, player[37]);
        }

        if (ballPosZ[2] < 131072) ballPosZ[ 5  ] = 69632;

        if (penalty) {
            if ( animHeight != 0) ballPosZ[ 5  ] = 86016 + (savedPower << 8);
            if ((nextRandom() & 0xff) < 168) {
                if (savedPower > 52 ) {
                    // Unparenthesised, so this adds (8192 + savedPower) << 3.
                    ballPosZ[ 5  ] += 8192 + savedPower << 3;
                }
            }
        } else if (lob || wide){
            int kx = ((distance << 14) / (distance << 6 >> 4) + 768) * 12288 >> 9;
            if (wide) kx = (kx * 3 ) >> 1;
            ballPosZ[ 5  ] = kx + (kx >> 4);
        }

        ballPosZ[ 12  ] = 0;
        return true;
    }

    // Passes ahead of the receiver, leading him towards the goal he attacks.
    private static boolean passAhead(int[] player, int side, int[] receiver) {
        int fromX = player[0];
        int fromY = player[1];
        int toX = receiver[0];
        int toY = receiver[1];
        // The lead is largest at midfield and zero at either goal line. At y 80 it is
        // isqrt(6400)>>2 = 20, and at y 0 or 160 it is 0.
        int lead = isqrt(6400 - ((ballPosZ[1] >> 16) - 80) * ((ballPosZ[1] >> 16) - 80)) >> 2;
        int goalY = player[17] == 0 ? 0 : 160;
        int goalAngle = angleLookup(48 - (receiver[0] >> 16), goalY - (receiver[1] >> 16));
        int leadX = lead * SIN_TABLE[goalAngle];
        int leadY = lead * SIN_TABLE[goalAngle + 64 & 0xff];
        int angle = angleLookup(leadX + toX - fromX >> 16, leadY + toY - fromY >> 16);
        int dirX = SIN_TABLE[angle & 0xff];
        int dirY = SIN_TABLE[angle + 64 & 0xff];
        int along = (toX - fromX + leadX >> 16) * dirX + (toY - fromY + leadY >> 16) * dirY;
        applyAction(receiver, teamData[side], dirX * ((along >> 16) + 2) + fromX, dirY * ((along >> 16) + 2) + fromY, 41);
        int receiverTime = receiver[4];
        // Keeps the divisor at least 5 ticks below.
        if (receiverTime < 5) {
            receiverTime = 5;
        }
        receiver[20] = 50;
        int power = (along / (receiverTime << 16) * 8 + 15 & 0xff) + ((along >> 1) * (along >> 17) * 3 >> 1 >> 16);
        int maxPower = player[37] * 7 >> 2;
        if (power > maxPower) {
            power = maxPower;
        }
        // The floor is applied after the cap, so 150 wins even when maxPower is lower. With
        // player[37] 170, maxPower is 297.
        if (power < 150) {
            power = 150;
        }
        setVelocity(player, angle, power);
        ballPosZ[12] = 1;
        return true;
    }

    // A negative power picks the power from the distance to the receiver.
    private static void passToPlayer(int[] player, int side, int power, int target) {
        int savedPower = kickPower;
        passPower = 5;
        passQueued = false;
        lobQueued = false;
        passHeld = false;
        boolean autoPower = power < 0;
        // Only when team 1 is active is the queued receiver dropped.
        if (activeTeam == 1) {
            passReceiver = -1;
        }
        int[] receiver = playerPositions[side][target];
        int dx = receiver[0] - ballPosZ[0] >> 16;
        int dy = receiver[1] - ballPosZ[1] >> 16;
        int angle = angleLookup(dx, dy);
        int distSq = dx * dx + dy * dy;
        int lift = 0;
        int reserved = 0;
        // Passes within 20 units with an explicit power stay on the ground with no lift.
        if (distSq > 400 || autoPower) {
            int dist = isqrt(distSq);
            if (autoPower) {
                // With automatic power the power is four times the distance, so the flight is
                // about 4096 whatever the range. For dist 20: power 80, flight 4096+768 = 4864,
                // lift 4864*12288>>9 = 116736, and the ball goes out at power 160. Power is capped
                // at 150 from dist 38.
                power = dist << 6 >> 4;
                if (power < 4) {
                    power = 4;
                }
                if (power > 150) {
                    power = 150;
                }
            }
            int flight = (dist << 14) / power;
            if (autoPower) {
                flight += 768;
                power <<= 1;
            }
            lift = flight * 12288 >> 9;
        }
        setVelocity(player, angle, power);
        ballPosZ[5] = lift;
        int action;
        // An automatic pass in state 21 gives the receiver action 37. Every other pass gives
        // action 9.
        if (gameState == 21 && autoPower) {
            action = 37;
        } else {
            action = 9;
        }
        applyAction(receiver, teamData[side], 0, 0, action);
        ballPosZ[12] = 1;
    }

    // Team records are 307 bytes: two header bytes, then 20 bytes per player from offset 7.
    public static void loadTeam(byte[] data, int teamIndex, byte[] lineup, int side, boolean balance) {
        int offset = teamIndex * 307;
        teamData[side][1] = data[offset + 0];
        teamData[side][2] = data[offset + 1];
        int handicap;
        if (side == 0) {
            // The handicap is subtracted from the stats. By difficulty 0,1,2 it is -12, 0, 20, so
            // lower difficulty strengthens side 0.
            handicap = (LeagueScreen.difficulty - 1) * 12;
            if (LeagueScreen.difficulty == 2) {
                handicap += 8;
            }
        } else {
            if (balance) {
                // Shifts the side 1 rating by the gap in teamData[..][8] and clamps it to 0..10.
                int diff = teamData[1][8] - teamData[0][8];
                teamData[1][2] += diff;
                if (teamData[1][2] < 0) {
                    teamData[1][2] = 0;
                }
                if (teamData[1][2] > 10) {
                    teamData[1][2] = 10;
                }
            }
            handicap = 0;
        }
        offset += 7;
        for (int i = 0; i < 11; i++) {
            int[] player = playerPositions[side][i];
            int slot;
            if (lineup == null) {
                slot = i;
            } else {
                // The lineup maps field position i to a record slot. Without one, records are
                // taken in order.
                slot = lineup[i];
            }
            int base = offset + slot * 20;
            if (side == 0) {
                player[34] = LeagueScreen.playerStatus[slot];
                if (player[34] == 2) {
                    // Status 2 sets player[33], and applyAction and steerToward then ignore this
                    // player.
                    player[33] = 1;
                } else {
                    player[33] = 0;
                }
            }
            player[41] = slot;
            // The first 16 bytes of each record are the name. Bytes 16..18 hold the stat nibbles.
            System.arraycopy(data, base, LeagueScreen.playerNames[11 * side + i], 0, 16);
            int baseSpeed;
            if (i == 0) {
                baseSpeed = 100;
            } else {
                baseSpeed = 128;
            }
            player[35] = 11 * side + i;
            // The nibble adds 0..192 through (n<<7)/10. For example, nibble 10 with no handicap
            // gives 170+128 = 298.
            player[37] = 170 - handicap + ((data[base + 16] & 0xf) << 7) / 10;
            player[36] = data[base + 16] >> 4 & 0xf;
            // The shift applies to the whole sum, so the stat halves together with the base and
            // the handicap: a keeper with nibble 10 and no handicap gets (100+32)>>1 = 66, and an
            // outfielder gets (128+32)>>1 = 80.
            player[38] = baseSpeed - handicap + ((data[base + 17] & 0xf) << 5) / 10 >> 1;
            if (side == 1 && gameFlags[1]) {
                player[38] = 1;
            }
            // The reciprocal is a division by the speed, so the speed must stay nonzero. Forcing
            // the speed to 1 gives 32768 here.
            player[39] = 32768 / player[38];
            player[40] = 64 + ((data[base + 18] >> 4 & 0xf) << 7) / 10;
        }
    }

    public static void setupMatch(int mode, int homeTeam, int awayTeam, int variant) {
        matchMode = mode;
        matchClock = 0;
        matchTicks = 0;
        matchVariant = variant;
        matchEnded = false;
        int homeKitIndex = homeTeam << 1;
        int awayKitIndex = awayTeam << 1;
        // Switch to the second kit when both teams would wear the same colour.
        if (KIT_COLORS.charAt(homeKitIndex) == KIT_COLORS.charAt(awayKitIndex)) {
            awayKitIndex ^= 1;
        }
        // If the away team's second kit still clashes, the home team changes instead.
        if (KIT_COLORS.charAt(homeKitIndex) == KIT_COLORS.charAt(awayKitIndex)) {
            homeKitIndex ^= 1;
        }
        homeKit = homeKitIndex;
        awayKit = awayKitIndex;
        int homeOffset = homeTeam * 307;
        int awayOffset = awayTeam * 307;
        teamData[0][8] = 0;
        teamData[1][8] = 0;
    }

    // Copies one patch into the image bytes before decoding them.
    private static Image createPatchedImage(byte[] buffer, byte[] patches, int length, int index) {
        // The header gives the destination offset in bytes 0..1 and the patch size in bytes 4..5,
        // little-endian. Patches follow from byte 8. The buffer is changed in place, so the next
        // call overwrites the same region.
        int patchSize = patches[4] & 0xff | (patches[5] & 0xff) << 8;
        System.arraycopy(patches, 8 + patchSize * index, buffer, patches[0] & 0xff | (patches[1] & 0xff) << 8, patchSize);
        return Image.createImage(buffer, 0, length);
    }

    public static void initExtraTeam(int value) {
        teamData[2][1] = value;
        teamData[2][6] = 0;
        resetTeam(teamData[2], 0, false, true);
    }
}
