import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends FullCanvas implements Runnable {

    private static Image enemyImage;
    private static Image playerImage;
    private static byte[] frameData;
    private static Image ballImage;
    private static byte[] markerFrames;
    private static Image markerImage;
    private static Image arrowImage;
    private static byte[] arrowsData;
    public static byte[] fontData;
    private static int displayCount;
    private static boolean altView;
    public static int gameMode;
    private static byte[] bytePattern = new byte[] {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int[] baseYs = new int[] {216, 232, 56, 68};
    private static int animFrame;
    private static int animPhase;
    private static int[] goalScores = new int[] {10, 10};
    private static short[] glyphIndex = new short[] {211, 194, 212, 195, 867, 27, 867, 28};
    private static byte[] digitValues = new byte[10];
    private static int[] ballState;
    private static int lastX;
    private static int lastY;
    private static int[][] formationGrid;
    public static int[][] playerState;
    public static int[][][] playerStates;
    private static int activeTeam;
    private static byte[] rowFlags;
    public static byte[] digitBuffer;
    public static int[] bestScores;
    private static int ballOwner;
    private static int focusIndex;
    private static int dragY;
    private static boolean ballHeld;
    private static int markerX;
    private static int markerY;
    private static int markerDir;
    private static int targetX;
    private static int scoreHome;
    private static int lastEvent;
    private static int cursorX2;
    private static int cursorY;
    private static int cursorDir;
    private static int activeMask;
    private static int screenState;
    private static int gameState;
    private static int delay;
    private static int nextPhaseA;
    private static int nextFlag;
    private static int[][] activeEntities;
    private static int cameraX;
    private static int cameraY;
    private static int cameraMode2;
    private static int bestScore;
    private static int ballOwner2;
    private static int bounceTimer;
    private static int chosenIndex;
    private static int chosenTeam;
    public static int difficulty;
    private static int frameCounter;
    private static int endTimer;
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
    private static int ballFree;
    private static int ballHeight;
    private static int passTargetIdx;
    private static int elapsedBlocks;
    private static int awayScore;
    private static int homeScore;
    private static int matchMode;
    private static int ballTimeout;
    public static boolean paused;
    public static int actionTimer;
    private static boolean paused2;
    private static boolean dashReadyB;
    private static int animTick;
    private static boolean gameOver2;
    private static int homeTeam;
    private static int actionTimer2;
    private static byte byteOffset;
    private static int jumpHeight;
    private static int decayRate;
    private static boolean markersHidden;
    private static boolean flagT = false;
    private static int lineCount;
    private static int menuCount;
    private static int[] sinTable;
    public static LeagueScreen controller;
    private static int[] kickFrames = new int[] {0, 1, 2, 1};

    public static void drawScene(Graphics graphics) {
        int[] player = null;
        int viewX = 0;
        int viewY = 0;

        // From state 12 on, the camera follows the ball. The exceptions are state 21, which
        // follows the runner, and team 0 steering homeTeam once actionTimer2 reaches 18.
        if (gameState >= 12) {
            int startX = ballState[0];
            int startY = ballState[1];
            cameraMode2 = 0;
            if (gameState == 18) {
                if (playerState[activeTeam][6] == 1) {
                    // The camera leads by 16 world units in state 18 and 6 otherwise. The sign
                    // follows slot 6 of the active team.
                    bestScore = 1048576;
                } else {
                    bestScore = -1048576;
                }
            } else {
                if (playerState[activeTeam][6] == 1) {
                    bestScore = 393216;
                } else {
                    bestScore = -393216;
                }
            }

            if (gameState == 21) {
                startX = activeEntities[0][0];
                startY = activeEntities[0][1];
            } else if (gameState >= 14 || gameState == 13) {
                if (gameState != 18 && gameState != 19 && activeTeam == 0 && homeTeam != -1 && actionTimer2 >= 18) {
                    startX = playerStates[0][homeTeam][0];
                    startY = playerStates[0][homeTeam][1];
                }
            }

            viewX = startX + cameraMode2;
            viewY = startY + bestScore;
        } else {
            viewX = ballState[6] + cameraMode2;
            viewY = ballState[7] + bestScore;
            player = playerStates[activeTeam][10];
            if (gameState == 5) {
                player = null;
                delay--;
                if (delay < 0) {
                    handleSetPiece(bounceTimer);
                }
            } else if (gameState == 1) {
                if (!paused) {
                    player = null;
                    viewX = ballState[0];
                    viewY = ballState[1];
                }

                if (currentKey != 0) {
                    drawAllPlayers(playerState[0]);
                    drawAllPlayers(playerState[1]);
                    int targetX = playerStates[activeTeam][10][0];
                    int targetY = playerStates[activeTeam][10][1];

                    cameraX = (targetX + targetY >> 14) + 64;
                    cameraY = (targetX - targetY >> 16) + 176;
                }

                // Once both teams report 11 in slot 5, play starts after 10 more frames.
                if (playerState[0][5] == 11 && playerState[1][5] == 11) {
                    delay = 10;
                    gameState = 2;
                }
            } else if (gameState == 2) {
                delay--;
                if (delay < 0) {
                    paused = false;
                    applyActionType(playerState[0], 2, false);
                    applyActionType(playerState[1], 2, false);
                    gameState = 12;
                    ballFree = 0;
                    playSound(2);
                }
            } else if (gameState == 6) {
                player = playerStates[activeTeam ^ 1][passTargetIdx];
                delay--;
                if (delay < 0) {
                    gameState = 7;
                }
            } else if (gameState == 7) {
                delay--;
                if (delay < 0) {
                    // Respots the ball at (48, 80) world units and clears its height and velocity.
                    ballState[0] = 3145728;
                    ballState[1] = 5242880;
                    ballState[2] = 0;
                    ballState[3] = 0;
                    ballState[4] = 0;
                    ballState[5] = 0;
                    if (awayScore > 1 && playerState[0][8] != playerState[1][8]) {
                        playSound(3);
                        currentKey = 0;
                        delay = 72;
                        applyActionType(playerState[0], 5, false);
                        applyActionType(playerState[1], 5, false);
                        gameState = 4;
                    } else {
                        applyActionType(playerState[0], 1, false);
                        applyActionType(playerState[1], 1, false);
                        gameState = 1;
                    }
                }
            } else if (gameState == 4) {
                delay--;
                // Waits 72 frames. A key press may skip ahead once 18 frames have passed (delay
                // below 54).
                if (delay < 0 || delay < 54 && currentKey != 0) {
                    // Only awayScore == 1, homeScore == 1 with level tallies falls through to the
                    // shoot-out set-up below. Every other case leaves through setScreen.
                    if (awayScore != 1 || homeScore != 1 || playerState[0][8] != playerState[1][8]) {
                        if (homeScore == 1 && (matchMode != 0 || matchMode == 0 && playerState[0][8] != playerState[1][8])
                                || awayScore > 1 && playerState[0][8] != playerState[1][8]) {
                            setScreen(7);
                        } else {
                            setScreen(6);
                        }

                        return;
                    }

                    // drawn match: set up the penalty shoot-out
                    gameMode = 1;
                    delay = 0;
                    displayCount = 0;
                    gameMode = 1;
                    for (int i = 0; i < 10; i++) {
                        digitValues[i] = -1;
                    }

                    altView = true;
                    goalScores[1] = 10;
                    goalScores[0] = 10;
                    gameState = 11;
                }
            } else if (gameState != 9 && gameState != 8) {
                if (gameState == 10) {
                    player = null;
                    delay--;
                    if (delay < 0) {
                        gameState = 18;
                    }
                } else if (gameState == 11) {
                    delay--;
                    if (delay < 0) {
                        activeTeam = displayCount & 1;
                        // Ends the shoot-out once it is decided. displayCount counts kicks taken,
                        // and activeTeam (its low bit) kicks next. In the first 10 kicks, the
                        // match ends when one side's lead in playerState[t][8] exceeds the other
                        // side's remaining kicks: (11 - displayCount) >> 1 for the side about to
                        // kick, (10 - displayCount) >> 1 for the other. For example, after 6 kicks
                        // team 0 has 2 left, so a 3-goal lead for team 1 ends it. After 10 kicks,
                        // it ends on any difference at an even count.
                        if (activeTeam == 0 && displayCount >= 10 && playerState[0][8] != playerState[1][8]
                                || displayCount < 10 && (playerState[activeTeam ^ 1][8] - playerState[activeTeam][8]
                                        > 10 - displayCount + 1 >> 1
                                        || playerState[activeTeam][8] - playerState[activeTeam ^ 1][8] > 10 - (displayCount + 1) + 1 >> 1)) {
                            currentKey = 0;
                            delay = 72;
                            gameState = 4;
                            setScreen(7);
                            return;
                        }

                        // The first two kicks use index 10, the starting value of goalScores.
                        // After that, each side steps down its own indices, wrapping from -1 to 10
                        // and skipping players whose slot 33 is nonzero. This relies on at least
                        // one such player having slot 33 at 0.
                        if (displayCount > 1) {
                            int playerIndex = goalScores[activeTeam];

                            while (true) {
                                playerIndex--;
                                if (playerIndex < 0) {
                                    playerIndex = 10;
                                }

                                if (playerStates[activeTeam][playerIndex][33] == 0) {
                                    break;
                                }
                            }

                            goalScores[activeTeam] = playerIndex;
                        }

                        displayCount++;
                        // From the eleventh kick, each new pair of kicks shifts the ten result
                        // slots left by two. This keeps the latest rounds, and -1 marks an empty
                        // slot.
                        if (displayCount > 10 && (displayCount & 1) == 1) {
                            System.arraycopy(digitValues, 2, digitValues, 0, 8);
                            digitValues[9] = -1;
                            digitValues[8] = -1;
                        }

                        ballFree = 1;
                        playerState[1][6] = activeTeam;
                        playerState[0][6] = activeTeam ^ 1;
                        // The shoot-out ball goes to (46, 145) world units.
                        ballState[0] = 3014656;
                        ballState[1] = 9502720;
                        animFrame = 1;
                        animPhase = 0;
                        ballState[2] = 0;
                        ballState[5] = 0;
                        ballState[4] = 0;
                        ballState[3] = 0;
                        applyActionType(playerState[0], 14, false);
                        applyActionType(playerState[1], 14, false);
                        playerStates[activeTeam][0][1] = 110;
                        gameState = 19;
                    }
                }
            } else {
                player = null;
                delay--;
                if (delay < 0) {
                    if (gameState == 9) {
                        // Slot 33 set to 1 removes the player from drawing and from the kicker
                        // rotation.
                        playerStates[chosenTeam][chosenIndex][33] = 1;
                    }

                    applyActionType(playerState[0], nextFlag, false);
                    applyActionType(playerState[1], nextFlag, false);
                    gameState = nextPhaseA;
                }
            }

            if (player != null) {
                viewX = player[0];
                viewY = player[1];
            }
        }

        if (gameState == 12) {
            // Adds one per frame spent in state 12 to the active team's counter.
            controller.scores[12 + activeTeam]++;
            gameOver = true;
        } else if (gameState != 11 && gameState != 20) {
            if (gameState != 21) {
                gameOver = false;
            }
        } else {
            gameOver = true;
        }

        if (altView) {
            // (3145728, 10158080) is (48, 155) world units. 327680 and 10289152 below are y = 5
            // and y = 157.
            viewX = 3145728;
            viewY = 10158080;
        } else if (gameState == 18) {
            viewX = 3145728;
            if (playerState[activeTeam][6] == 0) {
                viewY = 327680;
            } else {
                viewY = 10289152;
            }
        } else if (gameState == 21) {
            if (flagT) {
                viewX = ballState[0];
                viewY = ballState[1];
            } else if (difficulty == 3) {
                viewX = activeEntities[1][0] + ballState[0] >> 1;
                viewY = activeEntities[1][1] + ballState[1] >> 1;
            } else {
                viewX = activeEntities[0][0];
                viewY = activeEntities[0][1];
            }
        }

        if (gameState == 6) {
            viewX = ballState[0];
            viewY = ballState[1];
        }

        if (viewX < 0) {
            viewX = 0;
        }

        // isometric screen position of the camera target
        int worldX = viewX;
        int worldY = viewY;
        // The isometric projection used throughout: screen x is ((x + y) >> 14) + 64 and screen y
        // is ((x - y) >> 16) + 176, with x and y in 16.16 fixed point. For example, the kick-off
        // spot (3145728, 5242880) is (48, 80) in world units, so it maps to screen (576, 144).
        int isoX = (worldX + worldY >> 14) + 64;
        int isoY = (worldX - worldY >> 16) + 176;
        // 1073741824 (1 << 30) marks a camera that has no position yet. In that case it jumps
        // straight to the target instead of easing towards it.
        if (cameraX == 1073741824) {
            cameraX = isoX;
            cameraY = isoY;
        }

        // camera follows the target by at most 8 pixels per frame
        int dxCam = isoX - cameraX >> 2;
        int dyCam = isoY - cameraY >> 2;

        if (dxCam > 8) {
            dxCam = 8;
        }

        if (dyCam > 8) {
            dyCam = 8;
        }

        if (dxCam < -8) {
            dxCam = -8;
        }

        if (dyCam < -8) {
            dyCam = -8;
        }

        // The camera moves a quarter of the remaining distance each frame, capped at 8 pixels. A
        // gap of 100 pixels gives a step of 8, a gap of 20 gives 5. A negative gap rounds towards
        // minus infinity because of the arithmetic shift.
        int camX = cameraX += dxCam;
        int camY = cameraY += dyCam;
        // Shifting by 64 centres the 128x128 view on the target. The clamps below keep camX in
        // 48..975 and camY in 0..159.
        camX -= 64;
        camY -= 64;
        if (camX < 48) {
            camX = 48;
        }

        if (camX >= 976) {
            camX = 975;
        }

        if (camY < 0) {
            camY = 0;
        }

        if (camY >= 160) {
            camY = 159;
        }

        drawMapView(camX, camY, graphics);
        graphics.setColor(4491264);
        if (gameState == 21) {
            int prevX = lastX;
            int prevY = lastY;

            // When countdown reaches 1, the ball's velocity slots 3..5 are zeroed. Stage 1 waits
            // for exactly 1 before respotting the ball.
            if (countdown > 1) {
                countdown--;
                if (countdown == 1) {
                    ballState[3] = 0;
                    ballState[4] = 0;
                    ballState[5] = 0;
                }
            }

            int rel;
            int prevRel;
            int gy;
            int band;
            int baseDx;
            int side;
            int offY;
            int cdIdx;
            int hx;
            int hy;
            int spriteX;
            int spriteY;
            int frameIdx;
            if (difficulty == 3) {
                canMove = true;
                // In difficulty 3, frameCounter counts down instead of up, and stage 2 waits 10
                // frames before removing entity 1's mask bit (its slot 5) from activeMask.
                if (frameIndex == 0 && ballState[11] == 0 && activeEntities[1][9] == 4) {
                    frameIndex = 1;
                    applyAction(activeEntities[1], playerState[1], 0, 0, 20);
                }

                if (frameIndex == 1) {
                    frameCounter--;
                    if (frameCounter == 0 || activeEntities[1][9] == 10) {
                        delay = 54;
                        frameIndex = 2;
                        endTimer = 10;
                    }
                }

                if (frameIndex == 2) {
                    endTimer--;
                    if (endTimer == 0) {
                        applyAction(activeEntities[1], playerState[1], 0, 0, 4);
                        activeMask &= ~activeEntities[1][5];
                        activeEntities[1][16] = 30;
                        frameIndex = 3;
                    }
                }
            } else {
                if (frameIndex <= 1) {
                    baseDx = -393216;
                    side = 1;
                    offY = -262144;
                    cdIdx = hudY;
                    if ((hudY & 1) != 0) {
                        baseDx = -baseDx;
                        --side;
                    }

                    if (goalFlag < 0) {
                        offY = 0;
                        ++cdIdx;
                        side += 2;
                    }

                    hx = baseDx >> 1;
                    hy = offY >> 1;
                    spriteX = (formationGrid[cdIdx][0] + hx + (formationGrid[cdIdx][1] + hy) >> 14) + 64 - camX;
                    spriteY = (formationGrid[cdIdx][0] + hx - (formationGrid[cdIdx][1] + hy) >> 16) + 176 - camY;
                    // Picks one of four 4-byte arrowsData records: width, height and two drawing
                    // offsets. side is 0..3, so the record starts at 0, 4, 8 or 12. Markers use
                    // record 4 (bytes 16..19).
                    frameIdx = 3 - side << 2;
                    // The clip limits drawing to one frame's rectangle, so only that frame of the
                    // shared arrowImage shows.
                    graphics.setClip(
                            spriteX - (arrowsData[frameIdx + 0] >> 1),
                            spriteY - arrowsData[frameIdx + 1],
                            arrowsData[frameIdx + 0],
                            arrowsData[frameIdx + 1]
                    );
                    graphics.drawImage(
                            arrowImage,
                            spriteX - arrowsData[frameIdx + 2] - (arrowsData[frameIdx + 0] >> 1),
                            spriteY - arrowsData[frameIdx + 3] - arrowsData[frameIdx + 1],
                            20
                    );
                }

                // The timed run starts when the runner is within 6 world units (393216) past
                // marker 0's y, and stops at stage 2 when it is back beyond that line.
                if (frameIndex == 0 && prevY < formationGrid[0][1] + 393216) {
                    frameIndex = 1;
                }

                if (frameIndex == 1) {
                    ++frameCounter;
                    canMove = false;
                    aiEnabled = false;

                    if (hudY == 3 || hudY == 2 && goalFlag < 0) {
                        if (difficulty == 1) {
                            aiEnabled = true;
                        } else if (difficulty == 2) {
                            canMove = true;
                        }
                    }

                    if (hudY == -1 && difficulty != 0 && countdown == 1) {
                        countdown = 0;
                        flagT = false;
                        if (difficulty == 2) {
                            // 4456448 and 2883584 are x = 68 and x = 44 world units. y below is
                            // 80.
                            ballState[0] = 4456448;
                        } else {
                            ballState[0] = 2883584;
                        }

                        ballState[1] = 5242880;
                        ballState[2] = 0;
                        gameOver = true;
                        ballFree = 1;
                    }

                    // For difficulties 1 and 2, gate counting is ignored in two cases: heading
                    // forward to gate 0 while the runner's slot 9 is not 10, and heading back to
                    // gate 2 while it is 10.
                    if ((difficulty == 0 || hudY != 0 || goalFlag <= 0 || activeEntities[0][9] == 10)
                            && (difficulty == 0 || hudY != 2 || goalFlag >= 0 || activeEntities[0][9] != 10)) {
                        // did the runner cross the line of the first marker since the last frame?
                        rel = activeEntities[0][0] - formationGrid[0][0] >> 16;
                        prevRel = prevX - formationGrid[0][0] >> 16;
                        if (prevRel >= 0 && rel < 0 || prevRel < 0 && rel >= 0) {
                            // gy is the runner's distance past marker 0 in world units. Each gate
                            // band is 12 units wide, clamped to 3, and -1 means not yet past it.
                            // For example, gy = 30 gives band 2.
                            gy = -(prevY - formationGrid[0][1] >> 16);
                            if (gy < 0) {
                                band = -1;
                            } else {
                                band = gy / 12;
                            }

                            if (band > 3) {
                                band = 3;
                            }

                            // A crossing counts only at the expected gate (hudY), and only in the
                            // direction its parity demands. Even bands must be crossed from the
                            // negative side, odd bands from the positive side.
                            if (((band & 1) == 0 && prevRel < 0 || (band & 1) != 0 && prevRel >= 0) && band == hudY) {
                                if (hudY == 3 || hudY == -1) {
                                    // At either end (gate 3 or -1) the direction goalFlag flips,
                                    // so the run goes back through the gates.
                                    goalFlag = -goalFlag;
                                }

                                hudY += goalFlag;
                                if (difficulty == 0) {
                                    --halfTime;
                                }

                                if ((difficulty == 1 || difficulty == 2) && hudY == -1 && ballFrame == 4) {
                                    halfTime = 0;
                                }
                            }
                        }
                    }

                    if (halfTime == 0) {
                        frameIndex = 2;
                    }
                }

                if (frameIndex == 2) {
                    ++frameCounter;
                    if (prevY > formationGrid[0][1] + 393216) {
                        applyAction(activeEntities[0], playerState[0], 0, 0, 4);
                        delay = 54;
                        frameIndex = 3;
                    }
                }

                // Caps the timer at 8985 frames, which ends the run. That is 59900 once converted
                // for display.
                if (frameCounter > 8985) {
                    frameCounter = 8985;
                    applyAction(activeEntities[0], playerState[0], 0, 0, 4);
                    delay = 54;
                    frameIndex = 3;
                }

                for (cdIdx = 0; cdIdx < 4; cdIdx++) {
                    int offX = activeEntities[0][0] - formationGrid[cdIdx][0];
                    offY = activeEntities[0][1] - (formationGrid[cdIdx][1] - 4);
                    // keep the runner outside the marker's radius
                    if ((offX >> 8) * (offX >> 8) + (offY >> 8) * (offY >> 8) < 262144) {
                        prevRel = angleLookup(offX, offY);
                        // Puts the runner back on a circle of 512 in the >> 8 scale (2 world
                        // units) around the marker, along angleLookup's direction. Adding 64 of
                        // the 256 steps is a quarter turn, giving the second axis.
                        activeEntities[0][0] = formationGrid[cdIdx][0] + (512 * sinTable[prevRel & 255] >> 8);
                        activeEntities[0][1] = formationGrid[cdIdx][1] - 4 + (512 * sinTable[prevRel + 64 & 255] >> 8);
                    }

                    prevRel = (formationGrid[cdIdx][0] + formationGrid[cdIdx][1] >> 14) + 64 - camX;
                    gy = (formationGrid[cdIdx][0] - formationGrid[cdIdx][1] >> 16) + 176 - camY;
                    if (prevRel >= -3 && prevRel < 131 && gy >= 0 && gy < 137) {
                        band = gy >> 2;
                        // If the runner is lower on screen than the marker, the marker takes the
                        // slot before, so it is drawn behind the runner.
                        if ((activeEntities[0][0] - activeEntities[0][1] >> 16) + 176 - camY > gy) {
                            --band;
                        }

                        if (band < 0) {
                            band = 0;
                        }

                        while (rowFlags[band] >= 0) {
                            if (gy >= 64) {
                                --band;
                            } else {
                                ++band;
                            }
                        }

                        rowFlags[band] = (byte)(28 + cdIdx);
                    }
                }
            }

            if (frameIndex == 3) {
                --delay;
                if (delay == 0) {
                    // A lower frame count than matchLength is stored as the new best for this
                    // difficulty.
                    if (frameCounter < matchLength) {
                        bestScores[difficulty] = frameCounter;
                    }

                    setScreen(7);
                    return;
                }
            }

            lastX = activeEntities[0][0];
            lastY = activeEntities[0][1];
        }

        graphics.setClip(0, 0, 128, 128);
        int ballScreenX = (ballState[0] + ballState[1] >> 14) + 64 - camX;
        int ballScreenY = (ballState[0] - ballState[1] >> 16) - (ballState[2] >> 16) + 176 - camY;
        int rowB;
        // rowFlags holds depth-sorted draw slots; -1 marks a free slot
        if (ballScreenY >= 0 && ballScreenY < 133) {
            graphics.setColor(5609728);
            graphics.fillRect(ballScreenX - 2, ballScreenY, 5, 2);
            // Draw order uses 36 slots: a slot's index is screen y >> 2, and slots draw from low
            // to high, so lower sprites cover higher ones. ballState[15] shifts the ball's slot.
            rowB = (ballScreenY >> 2) + ballState[15];
            if (rowB < 0) {
                rowB = 0;
            }

            // When a slot is taken, items in the lower half (y >= 64) search upwards and items in
            // the upper half search downwards. This keeps the search inside the 36 slots as long
            // as a free one exists.
            while (rowFlags[rowB] >= 0) {
                if (ballScreenY >= 64) {
                    --rowB;
                } else {
                    ++rowB;
                }
            }

            rowFlags[rowB] = 22;
        }

        for (rowB = 0; rowB < 4; rowB++) {
            int sy4 = baseYs[rowB] - camY;
            if (sy4 >= 0 && sy4 < 172) {
                int rowC = sy4 >> 2;
                if (rowC < 0) {
                    rowC = 0;
                }

                while (rowFlags[rowC] >= 0) {
                    if (sy4 >= 64) {
                        --rowC;
                    } else {
                        ++rowC;
                    }
                }

                rowFlags[rowC] = (byte)(23 + rowB);
            }
        }

        boolean anyFlag = false;
        // Each bit of activeMask belongs to one player in loop order. Bit k is code 10 - (k >> 1),
        // team k & 1. rowB shifts once per player, even for players skipped by slot 33.
        rowB = activeMask;
        lastEvent = -1;
        markerDir = -1;
        cursorDir = -1;

        int code;
        int py;
        int edge;
        for (code = 10; code >= 0; --code) {
            for (py = 0; py < 2; ++py) {
                player = playerStates[py][code];
                if (player[33] == 0) {
                    if (player[8] != 0) {
                        if (player[9] != 39 && player[9] != 40) {
                            // Slot 8 counts down towards 0: by 20 per frame, or by decayRate for
                            // actions 39 and 40. It is later used as a sinTable index for the jump
                            // offset, so it must stay within the table.
                            player[8] -= 20;
                        } else {
                            player[8] -= decayRate;
                        }

                        if (player[8] < 0) {
                            player[8] = 0;
                        }
                    }

                    edge = player[9];
                    if (edge == 44 || edge == 45 || (rowB & 1) != 0) {
                        // Slot 6 is a phase in 0..15. Its >> 2 gives 0..3 for kickFrames {0, 1, 2,
                        // 1}.
                        player[6] = player[6] + 2 & 15;
                    }

                    if ((rowB & 1) != 0) {
                        // Post-decrement: the action reapplies when the value before decrementing
                        // was 0 or less.
                        if (player[4]-- <= 0) {
                            applyAction(player, playerState[py], 0, 0, player[10]);
                        }
                    }

                    if (player[21] > 0 && player[21]-- <= 0) {
                        applyAction(player, playerState[py], 0, 0, player[10]);
                    }

                    int px = (player[0] + player[1] >> 14) + 64 - camX;
                    int py2 = (player[0] - player[1] >> 16) + 176 - camY;
                    if (px >= -8 && px < 136 && py2 >= 0 && py2 < 144) {
                        graphics.setColor(5609728);
                        graphics.fillArc(px - 5, py2 - 1, 12, 3, 0, 360);
                        int rowIdx;
                        int rx;
                        int useMark;
                        int ry;
                        int markIdx;
                        if (py == 0 && player[13] != 0 && (dragY != -1 || ballOwner != -1)
                                && (gameState == 12 || gameState == 21)) {
                            rx = (player[0] >> 16) - 48;
                            ry = (player[1] >> 16) - 0;
                            useMark = 0;
                            markIdx = 0;
                            if (player[17] == 1) {
                                // For the side with slot 17 equal to 1, y is measured from the far
                                // end (160 - y) so the same test applies to both directions.
                                ry = 160 - ry;
                            }

                            if (ry < 60 && (rx < -30 || rx > 30) && dragY != -1) {
                                useMark = 1;
                                if (gameState == 21 && difficulty == 2 && !canMove) {
                                    useMark = 0;
                                }

                                graphics.setColor(255);
                                markIdx = dragY;
                            } else if (ballHeld) {
                                if (gameState == 21 && difficulty == 2) {
                                    paused2 = false;
                                    actionTimer = 5;
                                    dashReadyB = false;
                                }

                                if (gameState != 21) {
                                    useMark = 1;
                                }

                                graphics.setColor(16711680);
                                markIdx = ballOwner;
                            }

                            if (useMark != 0) {
                                // animated dot moving from the ball towards the marked player
                                graphics.setClip(0, 0, 128, 128);
                                rowIdx = angleLookup(
                                        playerStates[0][markIdx][0] - ballState[0] >> 16,
                                        playerStates[0][markIdx][1] - ballState[1] >> 16
                                );
                                --menuCount;
                                if (menuCount <= 0) {
                                    // The dot steps through 4 positions, one every 2 frames, at 0
                                    // to 6 times sinTable along the ball-to-player direction.
                                    lineCount = lineCount + 1 & 3;
                                    menuCount = 2;
                                }

                                rx = sinTable[rowIdx & 255] * (lineCount << 1) + ballState[0];
                                ry = sinTable[rowIdx + 64 & 255] * (lineCount << 1) + ballState[1];
                                graphics.fillArc((rx + ry >> 14) + 64 - camX, (rx - ry >> 16) + 176 - camY, 6, 3, 0, 360);
                            }
                        }

                        rowIdx = py2 >> 2;
                        if (rowIdx < 0) {
                            rowIdx = 0;
                        }

                        while (rowFlags[rowIdx] >= 0) {
                            if (py2 >= 64) {
                                --rowIdx;
                            } else {
                                ++rowIdx;
                            }
                        }

                        // Player entries are code << 1 | team, giving 0..21. 22 is the ball, 23 to
                        // 26 are the baseYs rows, and 28 and above are formationGrid markers.
                        rowFlags[rowIdx] = (byte)(code << 1 | py);
                    } else if (py == 0 && (code == focusIndex && focusIndex >= 0 || code == ballOwner && ballOwner >= 0 || ballOwner2 == code)) {
                        // off-screen player: clamp to the edge and remember which edge
                        edge = -1;
                        // Edge codes: 1 is left, 2 is right, 3 is top, 0 is bottom. They pick the
                        // arrow frame added to each indicator's base frame.
                        if (px < 0) {
                            px = 0;
                            edge = 1;
                        } else if (px > 123) {
                            px = 123;
                            edge = 2;
                        } else if (py2 < 0) {
                            py2 = 0;
                            edge = 3;
                        } else if (py2 > 123) {
                            py2 = 123;
                            edge = 0;
                        }

                        if (edge == 1 || edge == 2) {
                            if (py2 < 0) {
                                py2 = 0;
                            }

                            if (py2 > 118) {
                                py2 = 118;
                            }
                        }

                        // When one player matches several roles, focusIndex wins over ballOwner,
                        // and ballOwner wins over ballOwner2.
                        if (code == focusIndex) {
                            markerX = px;
                            markerY = py2;
                            markerDir = edge;
                        } else if (code == ballOwner) {
                            targetX = px;
                            scoreHome = py2;
                            lastEvent = edge;
                        } else if (code == ballOwner2) {
                            cursorX2 = px;
                            cursorY = py2;
                            cursorDir = edge;
                        }
                    }

                    if (player[13] != 0) {
                        anyFlag = true;
                    }
                }

                rowB >>= 1;
            }
        }

        if (ballState[11] == 1 && !anyFlag) {
            ballState[11] = 0;
        }

        if ((gameState == 18 || gameState == 19) && (activeTeam == 0 || activeTeam == 1 && gameMode == 2)) {
            py = (ballState[0] + ballState[1] >> 14) + 64 - camX;
            edge = (ballState[0] - ballState[1] >> 16) + 176 - camY;
            if (py > -20 && py < 148) {
                drawDirectionTriangles(graphics, camX, camY);
            }
        }

        // Each slot is reset to -1 as it is drawn, so next frame's placement starts from empty
        // slots. Reading it as & 255 turns -1 into 255.
        for (code = 0; code < 36; code++) {
            py = rowFlags[code] & 255;
            if (py != 255) {
                rowFlags[code] = -1;
                int ex;
                int ey;
                int ofs;
                int frame;
                int zone;
                int dx2;
                int dy2;
                if (py < 22) {
                    player = playerStates[py & 1][py >> 1];
                    ex = (player[0] + player[1] >> 14) + 64 - camX;
                    ey = (player[0] - player[1] >> 16) + 176 - camY;
                    if (player[8] > 0) {
                        if (player[9] != 39 && player[9] != 40) {
                            // Height above ground comes from sinTable at phase slot 8. Actions 39
                            // and 40 scale it by jumpHeight instead of the fixed >> 13. The sign
                            // is dropped so the sprite only rises.
                            ofs = sinTable[player[8]] >> 13;
                        } else {
                            ofs = sinTable[player[8]] * jumpHeight >> 16;
                        }

                        if (ofs < 0) {
                            ofs = -ofs;
                        }

                        ey -= ofs;
                    }

                    frame = player[16];
                    if (frame == 6) {
                        // Three 4-frame phase groups of slot 26 each add a frame. kickFrames then
                        // adds 0, 1, 2, 1 from the slot 6 phase.
                        frame = 6 + (player[26] * 3 >> 2) + kickFrames[player[6] >> 2];
                    } else if (frame == 30) {
                        frame = 30 + (player[26] >> 4);
                    } else if (frame == 32) {
                        frame = 32 + (player[26] >> 2);
                    } else if (frame == 4) {
                        frame = 4 + (player[26] >> 4);
                    } else if (frame == 0) {
                        if (player[8] <= 25) {
                            zone = 2;
                        } else if (player[8] <= 180) {
                            zone = 1;
                        } else {
                            zone = 0;
                        }

                        // bytePattern holds rows of three frames. The column is chosen by slot 8
                        // (above 180, 26..180, 25 or less) and the row by (slot 26 >> 3) +
                        // byteOffset.
                        frame = bytePattern[zone + ((player[26] >> 3) + byteOffset) * 3];
                    }

                    if ((py & 1) == 0) {
                        if (py >> 1 == ballOwner2) {
                            drawSprite(
                                    graphics,
                                    markerImage,
                                    markerFrames,
                                    9,
                                    ex - (markerFrames[16] >> 1),
                                    ey - (markerFrames[17] + frameData[6 * frame + 5] + 1),
                                    true
                            );
                        } else if (activeTeam == 0 && (homeTeam == py >> 1 || gameState == 12 && ballOwner == py >> 1)) {
                            drawSprite(
                                    graphics,
                                    markerImage,
                                    markerFrames,
                                    4,
                                    ex - (markerFrames[16] >> 1),
                                    ey - (markerFrames[17] + frameData[6 * frame + 5] + 1),
                                    true
                            );
                        } else if (activeTeam == 0 && gameState == 12 && focusIndex == py >> 1) {
                            drawSprite(
                                    graphics,
                                    markerImage,
                                    markerFrames,
                                    14,
                                    ex - (markerFrames[16] >> 1),
                                    ey - (markerFrames[17] + frameData[6 * frame + 5] + 1),
                                    true
                            );
                        }
                    }

                    // frameData holds 6 bytes per frame. Bytes 4 and 5 are the anchor offsets used
                    // to place the sprite's feet at (ex, ey).
                    dx2 = ex - frameData[frame * 6 + 4];
                    dy2 = ey - frameData[frame * 6 + 5];
                    if ((py & 1) == 0) {
                        drawSprite(graphics, enemyImage, frameData, frame, dx2, dy2, false);
                    } else {
                        drawSprite(graphics, playerImage, frameData, frame, dx2, dy2, false);
                    }
                } else if (py == 22) {
                    ex = ballScreenX - 2;
                    // The ball is raised by height >> 14, four times the >> 16 already applied to
                    // the shadow row.
                    ey = ballScreenY - (ballState[2] >> 14) - 2;
                    graphics.setClip(ex, ey, 5, 5);
                    graphics.drawImage(ballImage, ex, ey, 20);
                } else if (py >= 23 && py <= 27) {
                    zone = py - 23 << 1;
                    drawSpriteSet(graphics, glyphIndex[zone + 0] - camX, glyphIndex[zone + 1] - camY, zone >> 1);
                } else {
                    ex = (formationGrid[py - 28][0] + formationGrid[py - 28][1] >> 14) + 64 - camX;
                    ey = (formationGrid[py - 28][0] - formationGrid[py - 28][1] >> 16) + 176 - camY;
                    graphics.setClip(ex - (arrowsData[16] >> 1), ey - arrowsData[17], arrowsData[16], arrowsData[17]);
                    graphics.drawImage(arrowImage, ex - arrowsData[18] - (arrowsData[16] >> 1), ey - arrowsData[19] - arrowsData[17], 20);
                }
            }
        }

        graphics.setClip(0, 0, 128, 128);
        if (gameState == 21) {
            // frameCounter * 100 / 15 treats 15 frames as one displayed second, in hundredths. For
            // example, 45 frames show as 300.
            formatTime(frameCounter * 100 / 15, digitBuffer);
            // (delay & 15) < 8 blinks the text: 8 frames on, 8 frames off.
            if (frameIndex != 3 || (delay & 15) < 8) {
                // Anchor 20 is Graphics.TOP | LEFT. 24 is TOP | RIGHT and 17 is TOP | HCENTER.
                drawText(graphics, digitBuffer, 0, 4, 2, 4, 20);
            }

            if (frameIndex == 3 && frameCounter < matchLength) {
                if ((delay & 15) < 8) {
                    drawText(graphics, digitBuffer, 0, 4, 126, 4, 24);
                }
            } else {
                formatTime(matchLength * 100 / 15, digitBuffer);
                drawText(graphics, digitBuffer, 0, 4, 126, 4, 24);
            }

            if (difficulty == 1 || difficulty == 2) {
                digitBuffer[0] = 71;
                digitBuffer[1] = 58;
                digitBuffer[2] = (byte)(ballFrame + 48);
                digitBuffer[3] = 0;
                drawText(graphics, digitBuffer, 0, 4, 64, 4, 17);
            }
        } else {
            int timeLeft;
            if (awayScore == 0) {
                // timeLeft is elapsedBlocks plus 45 per homeScore step, or 15 once awayScore is
                // nonzero. For example, 12 + 1 * 45 = 57. Only values below 100 print as two
                // digits.
                timeLeft = elapsedBlocks + homeScore * 45;
            } else {
                timeLeft = elapsedBlocks + homeScore * 15;
            }

            if (screenState != 8 && !altView) {
                digitBuffer[0] = (byte)(timeLeft / 10 + 48);
                digitBuffer[1] = (byte)(timeLeft % 10 + 48);
                drawText(graphics, digitBuffer, 0, 2, 126 - fontData[268] * 2, 3, 20);
            }

            if (ballTimeout > 0 || altView) {
                // Slides the scoreboard in while ballTimeout is above 60 and out while it is below
                // 16. For example, ballTimeout 70 draws it 10 pixels higher.
                if (ballTimeout > 60) {
                    rowB = 60 - ballTimeout;
                } else if (ballTimeout < 16) {
                    rowB = ballTimeout - 16;
                } else {
                    rowB = 0;
                }

                drawScoreboard(graphics, 2, rowB + 3);
                --ballTimeout;
            }
        }

        if (!altView && screenState != 8 && gameState == 4) {
            controller.drawNameCard(graphics, homeScore, awayScore, elapsedBlocks);
        }

        gameOver2 = false;
        if (gameState >= 6 && gameState <= 9 || gameState >= 14 && gameState < 21 && !altView) {
            ++animTick;
            // The button is shown only from frame 10 to frame 35 of these states.
            if (animTick > 9 && animTick < 36) {
                gameOver2 = true;
                controller.drawButton(graphics, gameState, ballHeight);
            }
        } else {
            animTick = 0;
        }

        if (gameState != 21 && gameState != 4) {
            if (altView) {
                controller.drawTextLine(
                        graphics,
                        playerStates[1 - (displayCount & 1)][goalScores[1 - (displayCount & 1)]][35]
                );
            } else {
                controller.drawTextLine(graphics, activeEntities[0][35]);
            }
        }

        if ((activeTeam != 1 || activeTeam == 1 && (gameState == 20 || gameState == 19) && gameMode == 2)
                && (gameState == 12 || gameState == 18 || gameState == 19 || gameState == 21 && difficulty != 0)) {
            controller.drawProgress(graphics);
        }

        if (activeTeam == 0 && (gameState == 12 || gameState == 21) && !markersHidden) {
            if (lastEvent >= 0) {
                drawSprite(graphics, markerImage, markerFrames, 0 + lastEvent, targetX, scoreHome, true);
            }

            if (markerDir >= 0) {
                drawSprite(graphics, markerImage, markerFrames, 10 + markerDir, markerX, markerY, true);
            }

            lastEvent = markerDir - 1;
        }

        if (gameState == 12 || gameState == 21) {
            if (cursorDir >= 0) {
                drawSprite(graphics, markerImage, markerFrames, 5 + cursorDir, cursorX2, cursorY, true);
            }

            cursorDir = -1;
        }

    }
}
