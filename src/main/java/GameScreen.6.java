import com.nokia.mid.ui.FullCanvas;

class GameScreen extends FullCanvas implements Runnable {

	private static int displayCount;
	private static boolean directionFlag;
	public static int controlMode;
	private static byte[] positionTriples = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
	private static boolean forceSelect;
	private static int cpuKickChoice;
	private static int cpuKickSide;
	private static byte[] digitValues = new byte[10];
	// Ball: 0/1 position, 2 height, 3/4/5 speed, 9/10 fixed tile, 11 free flag, 13 team, 15 spin
	private static int[] ballState;
	public static int[][] teamStates;
	public static int[][][] playerStates;
	// Formation target X per ball column and target Y per ball row
	private static byte[][] _oppTerrain;
	private static byte[][] playerEntities;
	private static byte[] blockedDirections;
	private static int myTeamId;
	private static byte[] columnFlags;
	private static byte[] positionFlags;
	private static int setPieceTarget;
	private static int throwTargetNear;
	private static int throwTargetAlt;
	private static int throwTargetWide;
	private static boolean quickThrow;
	private static boolean quickThrowEnabled;
	private static int formationSlot;
	private static int auxState;
	private static int executeShift;
	private static int prevState;
	private static int counter;
	private static int idleTimer;
	private static int idleSelection;
	private static int[][] activePlayer;
	private static int selectCooldown;
	private static int goalDifferential;
	private static int highlightedPlayer;
	public static int drillStep;
	private static int auxCounter;
	private static boolean kickEnabled;
	private static boolean throwEnabled;
	private static int currentKey;
	private static int pressureBase;
	private static int outCheckActive;
	private static int lastKickerStat;
	private static int lastKickerSlot;
	private static int jumpFrameClock;
	private static int timeUnitsPerFrame;
	public static int refreshCount;
	private static int playerAge;
	public static int kickPower;
	public static int throwPower;
	private static boolean kickCharged;
	private static boolean kickReleased;
	private static boolean throwCharged;
	private static boolean throwReleased;
	private static boolean setPieceLocked;
	private static int targetCursor;
	private static int time1;
	private static byte diveSide;
	private static int recognizeTime;
	private static int force1;
	private static int splitOutcomeId;
	private static int interceptFrames;
	private static int animSpeed;
	private static int kickoffSide;
	private static int lastAction;
	private static boolean ballLoose;
	private static boolean ballKicked = false;
	private static int[] sinTable;
	private static int targetSlotIndex;
	private static int targetSlotCount;
	private static int[] targetSlots = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

	private static void update() {
		if (goalDifferential > 0) {
			goalDifferential--;
		}
		highlightedPlayer = -1;
		// ballLoose is read from the free flag before updateBall runs, so every branch below sees
		// this frame's starting ownership, even where updateBall changes it.
		ballLoose = ballState[11] == 0;
		updateBall();
		if (prevState != 12) {
			// Outside state 12 the clock origin keeps moving forward, so time spent in other
			// states is not counted; on returning to 12 the clock resumes from jumpFrameClock.
			timeUnitsPerFrame = (int) System.currentTimeMillis() - jumpFrameClock * refreshCount;
		}
		if (prevState >= 12) {
			if (prevState == 19 || prevState == 18) {
				updateSetPiece();
			}
			// Every 1000 frames idleSelection is cleared back to -1.
			if (idleTimer-- <= 0) {
				idleTimer = 1000;
				idleSelection = -1;
			}
			// Ball tile on the 24 x 32 grid
			int tileX;
			int tileY;
			if (prevState != 13 && prevState != 15 && prevState != 16) {
				// Fixed-point 16.16 position to tile: x pixels * 2 / 8, so x = 48 gives tile 12
				// and 0..95 maps to 0..23. y * 256 / 160 / 8 is y / 5, so y = 80 gives tile 16 and
				// 0..159 maps to 0..31.
				tileX = ((ballState[0] >> 16) - 0) * 192 / 96 >> 3;
				tileY = ((ballState[1] >> 16) - 0 << 8) / 160 >> 3;
			} else {
				tileX = ballState[9];
				tileY = ballState[10];
			}
			int checkResult = 0;
			// The y checks run after the x checks and overwrite checkResult, so a corner exit
			// reports 2 or 3 rather than 1.
			if (tileX < 0) {
				tileX = 0;
				checkResult = 1;
			}
			if (tileX > 23) {
				tileX = 23;
				checkResult = 1;
			}
			if (tileY < 0) {
				tileY = 0;
				checkResult = 2;
			}
			if (tileY > 31) {
				tileY = 31;
				checkResult = 3;
			}
			if (outCheckActive == 1) {
				if (checkResult != 0) {
					// In state 21 an exit past the bottom row is reported as a side exit.
					if (prevState == 21 && tileY == 31) {
						checkResult = 1;
					}
					handleShot(checkResult);
				}
			} else if (checkResult == 0 && prevState == 12) {
				outCheckActive = 1;
			}
			// Per-direction block bits for this tile; bit d is tested below with 1 << d for
			// direction d in 0..7.
			int blockStatus = columnFlags[tileX] | positionFlags[tileY];
			byte[] table2Row = _oppTerrain[tileX];
			byte[] table1Row = playerEntities[tileY];
			// Ball tile packed as (tileY << 8) + tileX. A slot is re-aimed only when its stored
			// player[7] differs, i.e. when the ball has moved to another tile.
			int subIndexY = (tileY << 8) + tileX;
			// Move one formation slot per frame towards its position for this ball tile
			if (prevState != 16 && prevState != 17 && prevState != 18 && prevState != 15 && prevState != 13 && prevState != 21 && !directionFlag) {
				// Each formation row holds 4 bytes per slot, and team 1 reads the byte after team
				// 0. Example: formationSlot 3 with myTeamId 1 reads bytes 14 and 15. Slot 0 is
				// never visited, because the counter wraps from 10 back to 1.
				int slotIndex = (formationSlot << 2) + (myTeamId << 1);
				for (int team = 0; team < 2; team++) {
					int[] player = playerStates[team][formationSlot];
					if (player[15] == 0 && player[7] != subIndexY) {
						player[7] = subIndexY;
						// & 0xff reads the table bytes as 0..255 before shifting them into 16.16
						// form.
						applyAction(player, teamStates[team], (table2Row[slotIndex] & 0xff) << 16, (table1Row[slotIndex] & 0xff) << 16, 5);
					}
					slotIndex++;
				}
				formationSlot++;
				if (formationSlot > 10) {
					formationSlot = 1;
				}
			}
			// Goalkeeper of the defending team
			if (prevState != 21) {
				int firstPlayer = ballState[13];
				// Only the defending keeper's plan is kept; the other keeper's keeper[19] is reset
				// every frame.
				playerStates[firstPlayer ^ 1][0][19] = 0;
				int[] keeper = playerStates[firstPlayer][0];
				if (keeper[9] == 40) {
					splitOutcomeId--;
					if (splitOutcomeId <= 0) {
						applyAction(keeper, teamStates[firstPlayer], 0, 0, 4);
						executeShift &= ~keeper[5];
					}
				}
				if (keeper[15] == 0) {
					if (prevState != 18 && prevState != 19) {
						int otherTeam = firstPlayer ^ 1;
						int caught = 0;
						if (activePlayer[otherTeam][13] == 1) {
							int dx = keeper[0] - activePlayer[otherTeam][0] >> 16;
							int dy = keeper[1] - activePlayer[otherTeam][1] >> 16;
							if (dx * dx + dy * dy < 9) {
								keeper[19] = 0;
								activePlayer[otherTeam][13] = 0;
								applyAction(activePlayer[otherTeam], teamStates[otherTeam], 0, 0, 4);
								tryTackle(keeper, firstPlayer);
								caught = 1;
							}
						}
						if (caught == 0) {
							int ownLineY = 48;
							int goalLineY;
							if (teamStates[firstPlayer][6] == 1) {
								goalLineY = 2;
							} else {
								goalLineY = 158;
							}
							if (ballLoose) {
								// keeper[19] is 0 before a decision, 1 while waiting to dive and 2
								// once the keeper is committed.
								if (keeper[19] == 0) {
									int framesToLine = ballState[4] * keeper[25];
									// The product of the ball's y speed and keeper[25] must be
									// negative, or the state must be 11 or 20, before a prediction
									// is made; otherwise the keeper is marked committed without
									// one.
									if (framesToLine < 0 || prevState == 11 || prevState == 20) {
										// Predict where the ball crosses the goal area and whether it can be reached
										int stepY = keeper[1] - (goalLineY << 16) + 3 >> 2;
										int predictedX = keeper[0];
										int predictedY = goalLineY << 16;
										for (int step = 0; step < 5; step++) {
											// When the ball's y speed >> 4 is zero, framesToLine
											// is set to 0 instead of dividing by zero.
											if (ballState[4] >> 4 != 0) {
												framesToLine = (predictedY - ballState[1]) / (ballState[4] >> 4);
											} else {
												framesToLine = 0;
											}
											predictedX = ballState[0] + (ballState[3] * framesToLine >> 4);
											// The predicted crossing x is clamped to 41..55 whole
											// units (3604480 = 55 << 16, 2686976 = 41 << 16).
											if (predictedX > 3604480) {
												predictedX = 3604480;
											}
											if (predictedX < 2686976) {
												predictedX = 2686976;
											}
											int dx = predictedX - keeper[0] >> 16;
											int dy = predictedY - keeper[1] >> 16;
											int distance = isqrt(dx * dx + dy * dy);
											if (step == 0) {
												kickoffSide = predictedX;
												lastAction = distance;
											}
											// Frames for the keeper to cover the distance.
											// Example: distance 10 with keeper[38] = 1024 gives
											// 20480 / 1024 = 20.
											int reachFrames = (distance << 11) / keeper[38];
											if (step == 0) {
												animSpeed = reachFrames;
											}
											if (reachFrames <= framesToLine) {
												break;
											}
											predictedY += stepY;
										}
										// Packed the same way as subIndexY: (y << 8) + x in whole
										// units.
										keeper[7] = (predictedY >> 16 << 8) + (predictedX >> 16);
										int flightTicks = framesToLine >> 4;
										// Ball height after flightTicks under a constant pull of
										// 12288 per tick squared: h + v*t - 12288*t*t/2. With t =
										// 4 the pull term is -98304. The result is floored at 0.
										int ballHeight = ballState[2] + ballState[5] * flightTicks + -12288 * flightTicks * flightTicks / 2;
										if (ballHeight < 0) {
											ballHeight = 0;
										}
										// && binds tighter than ||: the keeper commits when the
										// distance is 1 on a 50% roll, or when the flight lasts
										// more than 10 ticks. In both cases the ball must be no
										// higher than 3 << 16.
										if ((lastAction == 1 && (nextRandom() & 0xff) < 128 || flightTicks > 10) && ballHeight <= 196608) {
											applyAction(keeper, teamStates[firstPlayer], predictedX, predictedY, 5);
											keeper[19] = 2;
										} else {
											keeper[19] = 1;
										}
									} else {
										keeper[19] = 2;
									}
								} else if (keeper[19] == 1 && keeper[9] != 39 && keeper[9] != 40) {
									if (teamStates[firstPlayer][6] == 1) {
										goalLineY = 2;
									} else {
										goalLineY = 158;
									}
									if (ballState[4] >> 4 != 0) {
										interceptFrames = ((goalLineY << 16) - ballState[1]) / (ballState[4] >> 4);
									} else {
										interceptFrames = 0;
									}
									// Dives once the estimated reach time plus a 5-frame margin
									// exceeds the frames left before the ball reaches the line.
									if (ballState[4] * keeper[25] < 0 && animSpeed + 5 > interceptFrames) {
										if (keeper[0] - kickoffSide >> 16 < 20) {
											int gap;
											// diveSide is 0 when the predicted point lies at a
											// smaller x than the keeper, and 1 otherwise.
											if (kickoffSide - keeper[0] < 0) {
												gap = -(kickoffSide - keeper[0]);
												diveSide = 0;
											} else {
												gap = kickoffSide - keeper[0];
												diveSide = 1;
											}
											// kickoffSide 0 means no crossing point has been
											// stored, so no dive is started.
											if (gap >> 16 <= 20 && gap >> 16 >= 0 && kickoffSide != 0) {
												keeper[8] = 255;
												// Reaction delay: ball height + 4 when airborne, +6
												// more when rising faster than 2, capped at 14.
												// Example: height 5 rising at 3 gives 9 + 6 = 15,
												// capped to 14.
												recognizeTime = ballState[2] >> 16 > 0 ? (ballState[2] >> 16) + 4 : 0;
												if (ballState[5] >> 16 > 2) {
													recognizeTime += 6;
												}
												if (recognizeTime > 14) {
													recognizeTime = 14;
												}
												time1 = 0;
												splitOutcomeId = 18;
												applyAction(keeper, teamStates[firstPlayer], kickoffSide, keeper[1], 39);
												if (keeper[4] > 5) {
													// Example: keeper[4] = 10 gives 256 / 8 = 32, and
													// keeper[4] = 6 gives 64. Values of 5 or less use
													// 32, and this also keeps the divisor away from
													// zero.
													force1 = 256 / (keeper[4] - 2);
												} else {
													force1 = 32;
												}
												keeper[19] = 2;
											}
										} else {
											applyAction(keeper, teamStates[firstPlayer], kickoffSide, keeper[1], 5);
										}
									}
								}
								// Repositioning only happens while no dive (39) or dive recovery
								// (40) is running.
								if (ballState[4] * keeper[25] >= 0 && keeper[9] != 39 && keeper[9] != 40 && prevState != 20 && prevState != 11) {
									moveTowardBall(keeper, firstPlayer, ownLineY, goalLineY);
								}
							} else {
								keeper[20] = 0;
								keeper[19] = 0;
								moveTowardBall(keeper, firstPlayer, ownLineY, goalLineY);
							}
						}
					} else if (keeper[17] == 0) {
						keeper[26] = 16;
					} else {
						keeper[26] = 0;
					}
				}
			}
			// selectCooldown counts down every frame. Passes set it to -1, so the next select
			// press switches players at once.
			selectCooldown--;
			if (myTeamId != 0) {
				if ((currentKey & 0x10) != 0 || forceSelect) {
					if (selectCooldown < 0 || forceSelect) {
						selectPlayers();
					}
					if (prevState == 12) {
						// targetSlots is cycled from index 1 up to targetSlotCount inclusive.
						assignPlayerTarget(0, targetSlots[targetSlotIndex], 20);
						targetSlotIndex++;
						if (targetSlotIndex > targetSlotCount) {
							targetSlotIndex = 1;
						}
					}
				}
				// The select bit is consumed every frame whether or not it was used.
				currentKey &= ~0x10;
				forceSelect = false;
			}
			int ownerAngle = 0;
			int ownerSlot = -1;
			int dangerLevel = 1000;
			for (int team = 0; team < 2; team++) {
				int nextAction = -1;
				int[] player = activePlayer[team];
				switch (player[9]) {
					case 2:
						passBall(player, team, 128, player[28]);
						activePlayer[team] = playerStates[team][player[28]];
						nextAction = player[10];
						if (team == 1) {
							selectCooldown = -1;
						}
						break;
					case 9:
					case 41:
					case 42:
						if (player[13] == 1) {
							nextAction = 10;
							player[20] = 0;
							break;
						}
						if (!ballLoose) {
							nextAction = 4;
							player[20] = 0;
							break;
						}
						if (--player[20] < 0) {
							ballState[12] = 0;
							nextAction = 20;
							player[20] = 0;
							break;
						}
						if (team == 0) {
							highlightedPlayer = player[11];
							if ((currentKey & 0x10) != 0) {
								player[8] = 128;
								currentKey = 0;
							}
						}
						break;
					case 10:
						// Player holding the ball
						ballState[11] = 1;
						if (team == 0) {
							if ((currentKey & 0x20) != 0 && kickEnabled) {
								kickCharged = true;
								// Power grows 5 per held frame up to 70, so about 14 frames charge
								// a full kick. Releasing fires only if more than 5 was built up.
								kickPower += 5;
								if (kickPower > 70) {
									kickPower = 70;
								}
							} else if (kickPower > 5) {
								kickReleased = true;
							}
							if (prevState == 21 && (drillStep == 2 && throwTargetWide == -1 || drillStep == 3 && throwTargetNear == -1 && throwTargetAlt == -1)) {
								currentKey &= ~0x10;
							}
							if ((currentKey & 0x10) != 0 && throwEnabled) {
								throwCharged = true;
								throwPower += 5;
								if (throwPower > 70) {
									throwPower = 70;
								}
							} else if (throwPower > 5) {
								throwReleased = true;
							}
							// Targets are recomputed only while neither button is charging, so the
							// target chosen when charging began is kept until release.
							if (!kickCharged && !throwCharged) {
								throwTargetWide = -1;
								throwTargetAlt = -1;
								throwTargetNear = -1;
								quickThrow = false;
							}
							highlightedPlayer = player[11];
							moveByKeys(player, true);
							player[31]++;
							ownerSlot = player[11];
							dangerLevel = 0;
							if (!throwCharged && !kickCharged) {
								// Horizontal offset from the centre line at x 48. depth is
								// mirrored for teams with teamStates[team][6] == 1, so both sides
								// use one scale.
								int offsetX = (player[0] >> 16) - 48;
								int depth = (player[1] >> 16) - 0;
								if (teamStates[team][6] == 1) {
									depth = 160 - depth;
								}
								if (depth < 60 && (offsetX < -30 || offsetX > 30) && player[29] != -1) {
									throwTargetAlt = throwTargetWide = player[29];
									throwTargetNear = -1;
								} else {
									throwTargetNear = player[28];
									throwTargetAlt = player[27];
								}
								if ((depth < 60 && (offsetX >= -30 || offsetX <= 30) || depth > 60 && depth < 80) && throwTargetNear != -1 && quickThrowEnabled) {
									quickThrow = true;
								}
							}
							if (throwReleased && throwEnabled) {
								if (throwTargetNear == -1 && throwTargetAlt == -1 && throwTargetWide == -1) {
									// With no target, a throw becomes a kick along the facing
									// direction, but only after the ball has been held for more
									// than 4 frames. player[26] holds direction << 2, so << 3
									// gives direction * 32 as a sinTable angle.
									if (player[31] > 4 && prevState != 21) {
										kickInDirection(player, player[26] << 3, 128);
										nextAction = 20;
									}
								} else {
									// A short press prefers the near target over the alternate,
									// and a long press the reverse. A wide target always wins and
									// uses power -1.
									int power = 200;
									if (throwPower < 30) {
										if (team == 0 && prevState != 21 && quickThrow && throwTargetNear != -1) {
											int target = throwTargetNear;
											passBallTo(player, team, playerStates[team][target]);
											activePlayer[team] = playerStates[team][target];
										} else {
											int target;
											if (throwTargetWide != -1) {
												power = -1;
												target = throwTargetWide;
											} else if (throwTargetNear != -1) {
												target = throwTargetNear;
											} else {
												target = throwTargetAlt;
											}
											passBall(player, team, power, target);
											activePlayer[team] = playerStates[team][target];
										}
									} else {
										int target;
										if (throwTargetWide != -1) {
											power = -1;
											target = throwTargetWide;
										} else if (throwTargetAlt != -1) {
											target = throwTargetAlt;
										} else {
											target = throwTargetNear;
										}
										passBall(player, team, power, target);
										activePlayer[team] = playerStates[team][target];
									}
									nextAction = 4;
									if (prevState == 21) {
										executeShift &= ~player[5];
									}
								}
								currentKey &= ~0x10;
							} else if (kickEnabled && kickReleased) {
								kickBall(player, team, 3, false);
								ballKicked = true;
								forceSelect = true;
								if (prevState == 21) {
									nextAction = 12;
								} else {
									nextAction = 20;
								}
								if (prevState == 21) {
									executeShift &= ~player[5];
									// y is capped at 160 << 16 after a kick in state 21.
									if (player[1] > 10485760) {
										player[1] = 10485760;
									}
								}
								currentKey &= ~0x20;
							}
						} else {
							if (player[20] > 0) {
								player[20]--;
							}
							// The cap of 256 is applied only when stamina is below 100.
							int risk = pressureBase;
							if (blockStatus != 0) {
								risk += 100;
							}
							int stamina = player[18];
							if (stamina < 100) {
								risk += 100 - stamina;
								if (risk > 256) {
									risk = 256;
								}
							}
							// Example: risk 150 with player[36] = 10 gives 256 - 150 = 106.
							dangerLevel = 256 - risk * player[36] / 10;
							int formationIndex;
							if (team == 0) {
								formationIndex = (player[11] << 2) + 0;
							} else {
								formationIndex = (player[11] << 2) + 3;
							}
							int depth;
							if (player[17] == 0) {
								depth = (player[1] >> 16) - 0;
							} else {
								depth = 160 - (player[1] >> 16);
							}
							int offsetX;
							// Within 30 units of depth the player steers relative to the centre
							// line; further out, relative to its formation x.
							if (depth > 30) {
								offsetX = player[0] - ((table2Row[formationIndex] & 0xff) << 16) >> 16;
							} else {
								offsetX = (player[0] >> 16) - 48;
							}
							int preferredDir;
							if (player[17] == 0) {
								if (offsetX > -13 && offsetX < 13) {
									preferredDir = 4;
								} else if (offsetX < 0) {
									preferredDir = 3;
								} else {
									preferredDir = 5;
								}
							} else if (offsetX > -13 && offsetX < 13) {
								preferredDir = 0;
							} else if (offsetX < 0) {
								preferredDir = 1;
							} else {
								preferredDir = 7;
							}
							int absX = (player[0] >> 16) - 48;
							if (absX < 0) {
								absX = -absX;
							}
							player[31]++;
							if (player[31] > 1) {
								ownerSlot = player[11];
								if (absX < 24 && depth < 24 - player[32]) {
									if (kickBall(player, team, 3, false)) {
										nextAction = 4;
									}
								} else if (player[28] != -1 && player[31] > 20) {
									passBall(player, team, 188, player[28]);
									activePlayer[team] = playerStates[team][player[28]];
									nextAction = 4;
									selectCooldown = -1;
								} else if (stamina < 144 && player[20] == 0) {
									int currentDir = player[26] >> 2;
									int forwardDir;
									if (player[17] == 0) {
										forwardDir = 4;
									} else {
										forwardDir = 0;
									}
									// Current direction is blocked: pick the nearest free one
									if (blockedDirections[currentDir] != 0 || (blockStatus & 1 << currentDir) != 0) {
										int newDir;
										if (blockedDirections[preferredDir] == 0 && (blockStatus & 1 << preferredDir) == 0) {
											newDir = preferredDir;
										} else if (blockedDirections[forwardDir] == 0 && (blockStatus & 1 << forwardDir) == 0) {
											newDir = forwardDir;
										} else {
											int right1 = currentDir + 1 & 7;
											if (blockedDirections[right1] == 0 && (blockStatus & 1 << right1) == 0) {
												newDir = right1;
											} else {
												int left1 = currentDir - 1 & 7;
												if (blockedDirections[left1] == 0 && (blockStatus & 1 << left1) == 0) {
													newDir = left1;
												} else {
													int right2 = currentDir + 2 & 7;
													if (blockedDirections[right2] == 0 && (blockStatus & 1 << right2) == 0) {
														newDir = right2;
													} else {
														int left2 = currentDir - 2 & 7;
														if (blockedDirections[left2] == 0 && (blockStatus & 1 << left2) == 0) {
															newDir = left2;
														} else {
															newDir = currentDir + 4 & 7;
														}
													}
												}
											}
										}
										// 8-frame hold before the direction can change again.
										player[20] = 8;
										player[26] = newDir << 2;
										// Direction * 32 indexes a 256-entry sine table; + 64 is a
										// quarter turn and gives the cosine.
										int angle = newDir << 5;
										player[2] = sinTable[angle] * player[38] >> 7;
										player[3] = sinTable[angle + 64 & 0xff] * player[38] >> 7;
										player[22] = sinTable[angle] * 4;
										player[23] = sinTable[angle + 64 & 0xff] * 4;
									}
								} else if (player[26] >> 2 != preferredDir && blockedDirections[preferredDir] == 0 && (blockStatus & 1 << preferredDir) == 0 && player[20] == 0) {
									player[20] = 8;
									player[26] = preferredDir << 2;
									int angle = preferredDir << 5;
									player[2] = sinTable[angle & 0xff] * player[38] >> 7;
									player[3] = sinTable[angle + 64 & 0xff] * player[38] >> 7;
									player[22] = sinTable[angle & 0xff] * 4;
									player[23] = sinTable[angle + 64 & 0xff] * 4;
								}
							}
						}
						ownerAngle = player[26] << 3;
						break;
					case 12:
						{
							int[] opponent = activePlayer[team ^ 1];
							int dx = player[0] - opponent[0] >> 16;
							int dy = player[1] - opponent[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (team == 0) {
								highlightedPlayer = player[11];
								moveByKeys(player, false);
								// The human player is kept within -10..106 in x and -10..170 in y
								// (n << 16).
								if (player[0] < -655360) {
									player[0] = -655360;
								}
								if (player[0] > 6946816) {
									player[0] = 6946816;
								}
								if (player[1] < -655360) {
									player[1] = -655360;
								}
								if (player[1] > 11141120) {
									player[1] = 11141120;
								}
								if (prevState != 21) {
									if ((currentKey & 0x20) != 0) {
										nextAction = 33;
										currentKey &= ~0x20;
										break;
									}
									// distSq < 9 means within 3 units.
									if (distSq < 9 && opponent[13] == 1 && (nextRandom() & 0xff) < player[40]) {
										opponent[13] = 0;
										applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
										ballLoose = tryTackle(player, team);
									}
								}
								break;
							}
							if (player[25] > 0) {
								dy = -dy;
							}
							if (opponent[13] == 0) {
								nextAction = 20;
								break;
							}
							if (dy < 0) {
								nextAction = 21;
								break;
							}
							// The chase is re-aimed only beyond 12 units and when the opponent's
							// facing has changed; player[19] stores the facing last seen.
							if (distSq > 144 && player[19] != opponent[26]) {
								int targetX;
								int targetY;
								if ((executeShift & opponent[5]) != 0) {
									// Aims 16 frames of velocity ahead of the opponent.
									targetX = opponent[0] + (opponent[2] << 4);
									targetY = opponent[1] + (opponent[3] << 4);
								} else {
									targetX = opponent[0];
									targetY = opponent[1];
								}
								player[19] = opponent[26];
								runTo(player, targetX, targetY, team);
								break;
							}
							if (distSq < 9) {
								int skillGap = teamStates[team ^ 1][8] - teamStates[team][8];
								if (skillGap < 0) {
									skillGap = 0;
								}
								// Chance of (gap * 32 + 48) / 256; equal teams give 48 / 256.
								if ((nextRandom() & 0xff) < (skillGap << 5) + 48) {
									nextAction = 33;
									break;
								}
								opponent[13] = 0;
								applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
								ballLoose = tryTackle(player, team);
								forceSelect = true;
							}
							break;
						}
					case 13:
						{
							int[] opponent = activePlayer[team ^ 1];
							int dx = player[0] - opponent[0] >> 16;
							int dy = player[1] - opponent[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (player[25] > 0) {
								dy = -dy;
							}
							if (dy >= 0 && opponent[13] != 0) {
								if (distSq < 9) {
									opponent[13] = 0;
									applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
									ballLoose = tryTackle(player, team);
									forceSelect = true;
									break;
								}
								if (distSq > 144 && player[19] != opponent[26]) {
									nextAction = 12;
								}
								break;
							}
							nextAction = 4;
							break;
						}
					case 15:
						{
							int receiver = findReceiver(player, team, 0);
							if (receiver >= 0) {
								player[28] = receiver;
								player[6] = 0;
								passBall(player, team, 184, receiver);
								nextAction = 4;
								selectCooldown = -1;
								activePlayer[team] = playerStates[team][player[28]];
								prevState = 12;
								targetCursor = -1;
							}
							break;
						}
					case 17:
						{
							int receiver = findReceiver(player, team, 12);
							if (receiver >= 0) {
								setPieceTarget = receiver;
								targetCursor = -1;
								nextAction = 18;
							}
							break;
						}
					case 19:
						player[28] = setPieceTarget;
						passBall(player, team, 192, setPieceTarget);
						selectCooldown = -1;
						activePlayer[team] = playerStates[team][player[28]];
						nextAction = 4;
						prevState = 12;
						break;
					case 20:
						{
							int dx = player[0] - ballState[0] >> 16;
							int dy = player[1] - ballState[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (!ballLoose && prevState != 21) {
								if (player[25] > 0) {
									dy = -dy;
								}
								if (team == myTeamId) {
									nextAction = 4;
									break;
								}
								if (dy > 0) {
									nextAction = 12;
									break;
								}
								nextAction = 21;
								break;
							}
							if (distSq < 9 && prevState == 21) {
								activePlayer[0][13] = 0;
								ballLoose = tryTackle(player, team);
								applyAction(activePlayer[0], teamStates[0], 0, 0, 4);
								break;
							}
							// Re-aims at most every 8 frames, or sooner when the distance grows;
							// player[19] stores last frame's distSq here.
							if (player[20]-- <= 0 || distSq > player[19]) {
								// Targets the ball 4 frames of velocity ahead.
								runTo(player, ballState[0] + (ballState[3] << 2), ballState[1] + (ballState[4] << 2), team);
								player[20] = 8;
							}
							player[19] = distSq;
							break;
						}
					case 21:
						{
							int[] opponent = activePlayer[team ^ 1];
							int dx = player[0] - opponent[0] >> 16;
							int dy = player[1] - opponent[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (ballLoose) {
								nextAction = 20;
								break;
							}
							if (player[25] > 0) {
								dy = -dy;
							}
							if (team == myTeamId) {
								nextAction = 4;
							} else if (dy > 0) {
								nextAction = 12;
							} else {
								if (player[20]-- <= 0 || distSq > player[19]) {
									runTo(player, opponent[0], opponent[1], team);
									player[20] = 8;
								}
								if (distSq < 9) {
									int skillGap = teamStates[team ^ 1][8] - teamStates[team][8];
									if (skillGap < 0) {
										skillGap = 0;
									}
									int stealChance = (skillGap << 5) + 32;
									if ((executeShift & opponent[5]) == 0) {
										opponent[13] = 0;
										applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
										ballLoose = tryTackle(player, team);
										forceSelect = true;
									} else if ((nextRandom() & 0xff) < stealChance) {
										nextAction = 33;
									}
								}
							}
							player[19] = distSq;
							break;
						}
					case 26:
						{
							int receiver = findReceiver(player, team, 20);
							if (receiver >= 0) {
								int[] target = playerStates[team][receiver];
								int dx = player[0] - target[0] >> 16;
								int dy = player[1] - target[1] >> 16;
								if (dx * dx + dy * dy < 225) {
									player[28] = receiver;
									passBall(player, team, 192, receiver);
									selectCooldown = -1;
								} else {
									player[29] = receiver;
									passBall(player, team, -1, receiver);
								}
								activePlayer[team] = playerStates[team][receiver];
								nextAction = 4;
								prevState = 12;
								targetCursor = -1;
							}
							break;
						}
					case 28:
						{
							int receiver = findReceiver(player, team, 12);
							if (receiver >= 0) {
								setPieceTarget = receiver;
								targetCursor = -1;
								nextAction = 19;
							}
						}
						// falls through
					case 27:
						{
							// Keep the ball just in front of the player
							int angle = player[26] << 3;
							ballState[0] = player[0] + sinTable[angle] * 2;
							ballState[1] = player[1] + sinTable[angle + 64 & 0xff] * 2;
							ballState[2] = 0;
							break;
						}
					case 30:
						{
							int receiver = findReceiver(player, team, 20);
							if (receiver >= 0) {
								lastKickerStat = player[35];
								lastKickerSlot = player[11];
								int depth;
								if (player[17] == 0) {
									depth = (player[1] >> 16) - 0;
								} else {
									depth = 160 - (player[1] >> 16);
								}
								// The CPU shoots on a 196 / 256 roll inside depth 53. The side
								// value is -5 or 9.
								if (team == 1 && (nextRandom() & 0xff) < 196 && depth < 53) {
									kickBall(player, team, (nextRandom() & 1) * 14 - 5, false);
								} else {
									player[28] = receiver;
									passBall(player, team, 184, receiver);
									activePlayer[team] = playerStates[team][player[28]];
								}
								nextAction = 4;
								prevState = 12;
								targetCursor = -1;
								selectCooldown = -1;
							}
							break;
						}
					case 32:
						if (!setPieceLocked) {
							int ready = 0;
							if (team != 0 && (team != 1 || controlMode != 2)) {
								if (teamStates[0][5] + teamStates[1][5] >= 22) {
									ready = 1;
								}
							} else {
								if ((currentKey & 0x20) != 0) {
									kickPower += 5;
									if (kickPower > 70) {
										kickPower = 70;
									}
								} else if (kickPower > 5) {
									kickReleased = true;
									highlightedPlayer = player[11];
									ready = 1;
								}
								counter = 36;
							}
							if (directionFlag && team == 1 && counter-- <= 0) {
								ready = 1;
							}
							if (ready == 1) {
								lastKickerStat = player[35];
								lastKickerSlot = player[11];
								if (team == 1 && controlMode == 1) {
									// & 0xffff keeps the value non-negative before % 3.
									cpuKickChoice = (nextRandom() & 0xffff) % 3;
									cpuKickSide = nextRandom() & 1;
									// (r & 0x20) is 0 or 32, so power is 70 * 224 >> 8 = 61 or 70.
									kickPower = 70 * ((nextRandom() & 0x20) + 224) >> 8;
								}
								kickBall(player, team, 1, false);
								nextAction = 4;
								if (prevState == 19) {
									counter = 72;
									prevState = 20;
									break;
								}
								prevState = 12;
							}
						}
						break;
					case 33:
						{
							int dx = player[0] - ballState[0] >> 16;
							int dy = player[1] - ballState[1] >> 16;
							if (dx * dx + dy * dy < 6 && activePlayer[team ^ 1][13] == 1) {
								// Direct win on a roll of 233..255, a chance of 23 / 256;
								// otherwise contestBall decides.
								if ((nextRandom() & 0xff) > 232) {
									activePlayer[team ^ 1][13] = 0;
									applyAction(activePlayer[team ^ 1], teamStates[team ^ 1], 0, 0, 34);
									ballLoose = tryTackle(player, team);
									if (team == 1) {
										forceSelect = true;
									}
									break;
								}
								contestBall(myTeamId, player, activePlayer[team ^ 1]);
							}
							break;
						}
					case 37:
						if (player[20]-- < 0) {
							ballState[12] = 0;
							activePlayer[0] = playerStates[0][10];
							applyAction(activePlayer[0], teamStates[team], 0, 0, 12);
							nextAction = 4;
							break;
						}
						if (team == 0) {
							highlightedPlayer = player[11];
							if ((currentKey & 0x10) != 0) {
								player[8] = 128;
								currentKey = 0;
							}
						}
						break;
					default:
						break;
				}
				if (nextAction != -1) {
					applyAction(player, teamStates[team], 0, 0, nextAction);
				}
			}
			int[] controlled = activePlayer[myTeamId];
			if (controlled[13] == 1) {
				// Spin is +2 for facing values 5..15, -2 otherwise, and 0 when the controlled
				// player does not hold the ball.
				if (controlled[26] > 4 && controlled[26] < 16) {
					ballState[15] = 2;
				} else {
					ballState[15] = -2;
				}
			} else {
				ballState[15] = 0;
			}
			assignRoles(ownerSlot, ownerAngle, dangerLevel);
			// End of the half once the match clock runs out
			if (prevState == 12) {
				// Minutes shown are elapsed milliseconds / refreshCount from the origin kept at
				// the top of this method.
				jumpFrameClock = ((int) System.currentTimeMillis() - timeUnitsPerFrame) / refreshCount;
				int halfLength;
				if (playerAge == 0) {
					halfLength = 45;
				} else {
					halfLength = 15;
				}
				if (jumpFrameClock >= halfLength) {
					jumpFrameClock = halfLength;
					playSound(3);
					currentKey = 0;
					resetMatchFlags();
					counter = 72;
					applyActionType(teamStates[0], 5, false);
					applyActionType(teamStates[1], 5, false);
					prevState = 4;
				}
			}
			if (prevState == 20) {
				counter--;
				if (counter < 0) {
					if (displayCount >= 1) {
						// Counts 1..9 fill entries 0..8 that are still -1; otherwise entries 8 and
						// 9 alternate by parity.
						if (displayCount < 10 && digitValues[displayCount - 1] == -1) {
							digitValues[displayCount - 1] = 0;
							playSound(2);
						} else if (digitValues[8 + (displayCount - 1 & 1)] == -1) {
							digitValues[8 + (displayCount - 1 & 1)] = 0;
							playSound(2);
						}
					}
					counter = 36;
					prevState = 11;
				}
			}
		}
		// Players move every frame, even in states below 12.
		updatePlayers();
	}
}
