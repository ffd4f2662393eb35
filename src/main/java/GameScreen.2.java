import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends FullCanvas
implements Runnable
{
  private static Image digitImage;
  private static Image goalbitsImage;
  private static byte[] goalbitsData;
  private static int displayCount;
  private static boolean altView;
  private static int[] playerFrames;
  private static byte[] bytePattern = {
    30, 0, 5, 30,
    2, 4, 31, 1, 
    4, 31, 3, 5
  };
  private static byte digitValues[] = new byte[0xa];
  public static boolean optionsEnabled[] = { false, false,
                                            false };
  private static int ballState[];
  private static int lastX;
  private static int lastY;
  public static int playerState[][];
  public static int playerStates[][][];
  private static byte frameDataA[][];
  private static byte frameDataB[][];
  private static int activeTeam;
  public static byte digitBuffer[];
  private static int ballOwner2;
  private static int dragX;
  private static int dragY;
  private static boolean ballHeld;
  private static boolean ballLoose;
  private static int screenState;
  private static int activeEntities[][];
  private static int chosenIndex;
  private static int chosenTeam;
  public static int difficulty;
  private static int passTargetIdx;
  private static int currentTeam;
  public static int cameraMode;
  public static int actionTimer;
  private static boolean ballControl;
  private static boolean dashReadyA;
  private static boolean paused2;
  private static boolean dashReadyB;
  private static int actionTimer2;
  private static int sinTable[];
  private static byte angleTable[];
  public static LeagueScreen controller;
  private static int PROBS[] = {
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
    1, 1
  };

  /**
   * goalbitsData holds 4-byte groups of source x, y, width and height. Each piece is drawn by
   * clipping to its target rectangle and shifting the whole sheet so that piece lands there.
   * Anchor 20 is TOP | LEFT. k 0 to 3 picks a layout and any other k draws nothing. The clip is
   * left set to the last piece.
   */
  private static void drawSpriteSet(Graphics graphics, int i, int j, int k)
  {
    byte abyte0[] = goalbitsData;
    if(k == 0)
    {
      graphics.setClip(i, j, abyte0[10] + 1, abyte0[11]);
      graphics.drawImage(goalbitsImage, i - abyte0[8] + 1, j - abyte0[9], 20);
      graphics.setClip(i + 17, j - 2, abyte0[6], abyte0[7]);
      graphics.drawImage(goalbitsImage, i - abyte0[4] + 17, j - abyte0[5] - 2, 20);
      graphics.setClip(i + 18, j - 3, abyte0[6], abyte0[7]);
      graphics.drawImage(goalbitsImage, i - abyte0[4] + 18, j - abyte0[5] - 3, 20);
    } else
    if(k == 1)
    {
      for(int l = 0; l < 4; l++)
      {
        graphics.setClip(i + l * 15, j + l * 4 + 2, abyte0[2], abyte0[3]);
        graphics.drawImage(goalbitsImage, i - abyte0[0] + l * 15, j - abyte0[1] + l * 4 + 2, 20);
      }

      for(int i1 = 0; i1 < 4; i1++)
      {
        graphics.setClip(i + i1 * 15, j + i1 * 4 - 4, abyte0[14], abyte0[15]);
        graphics.drawImage(goalbitsImage, i - abyte0[12] + i1 * 15, j - abyte0[13] + i1 * 4 - 4, 20);
      }

      graphics.setClip(i + 60, j + 14, abyte0[10] + 1, abyte0[11]);
      graphics.drawImage(goalbitsImage, i - abyte0[8] + 1 + 60, j - abyte0[9] + 14, 20);
      graphics.setClip(i + 16 + 60, j - 2 + 14, abyte0[6], abyte0[7]);
      graphics.drawImage(goalbitsImage, i - abyte0[4] + 16 + 60, j - abyte0[5] - 2 + 14, 20);
      graphics.setClip(i + 15 + 60, j - 1 + 14, abyte0[6], abyte0[7]);
      graphics.drawImage(goalbitsImage, i - abyte0[4] + 15 + 60, j - abyte0[5] - 1 + 14, 20);
    } else
    if(k == 2)
    {
      graphics.setClip(i, j, abyte0[10] + 1, abyte0[11]);
      graphics.drawImage(goalbitsImage, i - abyte0[8] + 1, j - abyte0[9], 20);
      graphics.setClip(i + 15, j - 2, abyte0[6], abyte0[7]);
      graphics.drawImage(goalbitsImage, i - abyte0[4] + 15, j - abyte0[5] - 2, 20);
      for(int j1 = 0; j1 < 4; j1++)
      {
        graphics.setClip(i + j1 * 15 + 16, j + j1 * 4 - 2, abyte0[2], abyte0[3]);
        graphics.drawImage(goalbitsImage, i - abyte0[0] + j1 * 15 + 16, j - abyte0[1] + j1 * 4 - 2, 20);
      }

    } else
    if(k == 3)
    {
      graphics.setClip(i + 60, j + 14, abyte0[10] + 1, abyte0[11]);
      graphics.drawImage(goalbitsImage, i - abyte0[8] + 1 + 60, j - abyte0[9] + 14, 20);
      graphics.setClip(i + 15 + 60, j - 2 + 14, abyte0[6], abyte0[7]);
      graphics.drawImage(goalbitsImage, i - abyte0[4] + 15 + 60, j - abyte0[5] - 2 + 14, 20);
      for(int k1 = 0; k1 < 4; k1++)
      {
        graphics.setClip(i + k1 * 15, j + k1 * 4 - 5, abyte0[14], abyte0[15]);
        graphics.drawImage(goalbitsImage, i - abyte0[12] + k1 * 15, j - abyte0[13] + k1 * 4 - 5, 20);
      }

    }
  }

  // Angle of the vector (i, j) from a table indexed by octant and slope
  private static int angleLookup(int i, int j)
  {
    // Bit 256 marks a negative x and bit 128 a negative y. Once 64 is added for a swapped pair, k
    // selects one of eight 64-entry octant blocks.
    int k = 0;
    if(i < 0)
    {
      k |= 256;
      i = -i;
    }
    if(j < 0)
    {
      k |= 128;
      j = -j;
    }
    int i1;
    // Equal magnitudes, including (0, 0), read entries 512 + k/64. Since the swap bit is never set
    // here, that is 512, 514, 516 or 518, so angleTable needs at least 519 entries.
    if(i == j)
      i1 = angleTable[(k >> 6) + 512] & 0xff;
    else
    {
      // Swapping keeps i <= j, so (i << 6) / j stays in 0..64 and equals 64 only when i == j. For
      // example, (1, 2) reads offset 32 of its block.
      if(j < i)
      {
        k |= 64;
        int j1 = i;
        i = j;
        j = j1;
      }
      if(j == 0)
        i1 = angleTable[k] & 0xff;
      else
        i1 = angleTable[k + ((i << 6) / j)] & 0xff;
    }
    return i1;
  }

  // Integer square root by Newton iteration; non-positive input yields 1
  private static int isqrt(int i)
  {
    if(i <= 0)
      return 1;
    int j = i;
    int k;
    // The loop stops once the estimate no longer drops, which gives the floor root. For example,
    // 10 goes 10, 5, 3, 3 and returns 3.
    do
    {
      k = j;
      j = (k + i / k) >> 1;
    } while(j < k && j > 0);
    return j;
  }

  /**
   * In the alternate view team 0 is always shown first. Otherwise the current team leads.
   */
  private static void drawScoreboard(Graphics graphics, int i, int j)
  {
    int k;
    int l;
    if(altView || screenState == 8)
    {
      k = 0;
      l = 1;
      graphics.setColor(7851008);
      graphics.fillRect(3, 2, 104, 28);
      graphics.setColor(0);
      graphics.fillRect(3, 16, 104, 1);
    } else
    {
      k = currentTeam;
      l = currentTeam ^ 1;
    }
    int i1 = playerState[k][8];
    int j1 = playerState[l][8];
    // Layout of the 13 characters: 0-2 first code, 4-5 first score, 7-8 second score, 10-12 second
    // code. The rest are spaces.
    for(int k1 = 13; k1-- > 0;)
      digitBuffer[k1] = 32;

    for(int l1 = 3; l1-- > 0;)
    {
      digitBuffer[l1] = controller.codes[k][l1 + 1];
      digitBuffer[l1 + 10] = controller.codes[l][l1 + 1];
    }

    // Scores become ASCII digits. A one-digit first score leaves slot 4 blank.
    digitBuffer[5] = (byte)(i1 % 10 + 48);
    if(i1 >= 10)
      digitBuffer[4] = (byte)(i1 / 10 + 48);
    // A one-digit second score sits at 7 in the compact line and at 8 in the alternate view, where
    // slots 7 and 8 are drawn as one right-aligned pair.
    int j2 = 7;
    if(j1 >= 10)
    {
      digitBuffer[7] = (byte)(j1 / 10 + 48);
      j2 = 8;
    }
    else if(altView || screenState == 8)
      j2 = 8;
    digitBuffer[j2] = (byte)(j1 % 10 + 48);
    // This writes index 20 or 21, so digitBuffer must hold at least 22 bytes.
    digitBuffer[j2 + 13] = 0;
    if(altView || screenState == 8)
    {
      drawText(graphics, digitBuffer, 0, 3, 5, 6, 20);
      drawText(graphics, digitBuffer, 10, 3, 5, 21, 20);
      drawText(graphics, digitBuffer, 4, 2, 30, 6, 20);
      drawText(graphics, digitBuffer, 7, 2, 30, 21, 20);
      if(displayCount > 0)
      {
        for(int k2 = 0; k2 < 0xa; k2++)
        {
          if(digitValues[k2] < 0)
            continue;
          // Digits are laid out in 5 columns of 2 rows. A value v shifts the strip left by 9v to
          // show its cell. Entry 3 lands at (56, 19). Negative entries are not drawn.
          graphics.setClip(45 + (k2 >> 1) * 11, 4 + (k2 & 1) * 15, 9, 9);
          graphics.drawImage(digitImage, (45 + (k2 >> 1) * 11) - digitValues[k2] * 9, 4 + (k2 & 1) * 15, 20);
        }

      }
    } else
    {
      drawText(graphics, digitBuffer, 0, 13, i, j, 20);
    }
  }

  /**
   * digitBuffer is reused as scratch here. unpackFormBytes must fill slots 0-10 before they are
   * copied into each player's slot 14.
   */
  private static void setupPlayer(int ai[], int i, int j)
  {
    ai[0] = i;
    ai[6] = j;
    ai[4] = 0;
    ai[3] = 0;
    buildSpriteLayers(ai, frameDataA, frameDataB);
    unpackFormBytes(ai[1], digitBuffer);
    for(int k = 11; k-- > 0;)
    {
      initEntityState(playerStates[i][k], ai, k);
      playerStates[i][k][14] = digitBuffer[k];
    }

  }

  private static void updatePlayerFrame(int ai[], int i)
  {
    buildSpriteLayers(ai, frameDataA, frameDataB);
    unpackFormBytes(ai[1], digitBuffer);
    for(int j = 11; j-- > 0;)
      playerStates[i][j][14] = digitBuffer[j];

  }

  /**
   * Searches for the player whose slot-14 value is j + 1 or j - 1, depending on whether the ball
   * is in this side's half. Failing that it takes the one holding j, then falls back to player 9.
   * Players with slot 33 set are skipped, and the last match wins.
   */
  private static int findPlayerSlot(int i, int j)
  {
    // Positions are 16.16 fixed point, so 0x300000 is x = 48.
    int k = (ballState[0] < 0x300000) && (playerState[i][6] == 1) || (ballState[0] > 0x300000) && (playerState[i][6] == 0) ? j + 1 : j - 1;
    int l = -1;
    int i1 = -1;
    for(int j1 = 0; j1 < 11; j1++)
    {
      if(playerStates[i][j1][33] != 0)
        continue;
      if(playerStates[i][j1][14] == k)
        l = j1;
      if(playerStates[i][j1][14] != j)
        continue;
      i1 = j1;
    }

    if(l == -1)
      l = i1;
    if(l == -1)
      l = 9;
    return l;
  }

  /**
   * Each player has four target bytes per frame row, picked by activeTeam * 2 + team. Player 0 is
   * never steered.
   */
  private static void stepTeamFrame(int ai[][], int ai1[])
  {
    int i = 0;
    if(ai1[4] == 12)
      i = 1;
    int j = ai1[0];
    int k = (activeTeam << 1) + j;
    byte abyte0[] = frameDataA[ballState[9]];
    byte abyte1[] = frameDataB[ballState[10]];
    for(int l = 0; l < 11; l++)
    {
      // The unsigned byte becomes a 16.16 coordinate, so 200 becomes 0xC80000.
      playerFrames[0] = (abyte0[(l << 2) + k] & 0xff) << 16;
      playerFrames[1] = (abyte1[(l << 2) + k] & 0xff) << 16;
      if(l != 0 && (activeTeam != j || i == 1))
        steerAroundBall(playerFrames, i);
      applyAction(ai[l], ai1, playerFrames[0], playerFrames[1], 5);
    }

  }

  private static void applyActionType(int ai[], int i, boolean flag)
  {
    ai[4] = i;
    int j = ai[0];
    int ai1[][] = playerStates[j];
    int k = 0;
    int l = 11;
    while(l-- > 0)
      if(ai1[l][33] != 0)
        k++;

    // Slot 5 counts the players flagged in slot 33.
    ai[5] = k;
    switch(i)
    {
      case 0:
        resetMatchFlags();
        layoutSpritesStaggered(ai);
        for(int i2 = 0; i2 < 11; i2++)
          if(ai1[i2][33] == 0)
          {
            applyAction(ai1[i2], ai, 0, 0, 0);
            setPosition(ai1[i2], ai[9 + i2 * 2 + 0], ai[9 + i2 * 2 + 1]);
          }

        layoutSpritesFlat(ai);
        // l is reused as the team index after the count loop.
        l = ai[0];
        for(int k2 = 0; k2 < 11; k2++)
          if(ai1[k2][33] == 0)
            steerToward(ai1[k2], ai[9 + k2 * 2 + 0], ai[9 + k2 * 2 + 1], k2);

        layoutFormations(ai, activeTeam, true, false);
        activeEntities[l] = ai1[10];
        break;

      case 2:
        resetMatchFlags();
        for(int j1 = 0; j1 < 11; j1++)
          applyAction(ai1[j1], ai, 0, 0, 4);

        if(activeTeam == j)
        {
          applyAction(ai1[9], ai, 0, 0, 9);
          applyAction(ai1[10], ai, 0, 0, 2);
          ai1[10][28] = 9;
          ai1[10][27] = 9;
          if(activeTeam == 0)
          {
            dragX = 9;
            ballOwner2 = 9;
          }
        }
        activeEntities[j] = ai1[10];
        break;

      case 4:
        for(int k1 = flag ? 0 : 1; k1 < 11; k1++)
          applyAction(ai1[k1], ai, 0, 0, 4);

        break;

      case 8:
        int i1 = (activeTeam << 1) + j;
        layoutFormations(ai, activeTeam, false, false);
        for(int k2 = 1; k2 < 11; k2++)
          applyAction(ai1[k2], ai, ai[9 + k2 * 2 + 0], ai[9 + k2 * 2 + 1], 5);

        if(activeTeam == j)
        {
          actionTimer2 = 0;
          int l2 = ai1[0][25];
          // Slot 25 is +1 or -1, so the target is 4 units (1 << 18) off the ball along y.
          int k3 = (ballState[1] - (l2 << 18));
          applyAction(ai1[0], ai, ballState[0], k3, 16);
          activeEntities[j] = ai1[0];
        }
        break;

      case 10:
        int j2 = (activeTeam << 1) + j;
        layoutFormations(ai, activeTeam, false, false);
        for(int l2 = 1; l2 < 11; l2++)
          applyAction(ai1[l2], ai, ai[9 + l2 * 2 + 0], ai[9 + l2 * 2 + 1], 5);

        if(activeTeam == j)
        {
          int id = 10;
          // The y target is 10 or 150, mirrored by side.
          if(ai[6] == 0)
          {
            id = 160 - id;
          }
          int l3 = 3145728;
          actionTimer2 = 0;
          applyAction(ai1[0], ai, l3, id << 16, 27);
          activeEntities[j] = ai1[0];
        }
        break;

      case 7:
        stepTeamFrame(ai1, ai);
        if(activeTeam == j)
        {
          int l3 = findPlayerSlot(j, 5);
          int i4;
          // The target is 2 units past the ball toward the nearer touchline.
          if(ballState[0] < 0x300000)
            i4 = -131072;
          else
            i4 = 131072;
          actionTimer2 = 0;
          applyAction(ai1[l3], ai, ballState[0] + i4, ballState[1], 14);
          activeEntities[j] = ai1[l3];
        }
        break;

      case 12:
        stepTeamFrame(ai1, ai);
        if(activeTeam == j)
        {
          int j3 = findPlayerSlot(j, 9);
          int j4 = -131072;
          if(ai[6] == 0)
            j4 = -j4;
          applyAction(ai1[j3], ai, ballState[0], ballState[1] + j4, 31);
          activeEntities[j] = ai1[j3];
        }
        break;

      case 11:
        stepTeamFrame(ai1, ai);
        if(activeTeam != j)
        {
          updateRunTargets(j);
        } else
        {
          int k3 = findPlayerSlot(j, 5);
          actionTimer2 = 0;
          applyAction(ai1[k3], ai, ballState[0], ballState[1], 29);
          activeEntities[j] = ai1[k3];
        }
        break;

      case 9:
        stepTeamFrame(ai1, ai);
        if(activeTeam == j)
        {
          int k3 = findPlayerSlot(j, 5);
          actionTimer2 = 0;
          int k4 = ballState[0];
          if(k4 < 0x300000)
            k4 -= 131072;
          else
            k4 += 131072;
          applyAction(ai1[k3], ai, k4, ballState[1], 25);
          activeEntities[j] = ai1[k3];
        }
        break;

      case 5:
        layoutSpritesStaggered(ai);
        for(int l3 = 0; l3 < 11; l3++)
          applyAction(ai1[l3], ai, ai[9 + l3 * 2 + 0], ai[9 + l3 * 2 + 1], 24);

        break;

      case 3:
      {
        int l4 = passTargetIdx;
        // Values 129 to 255 keep the player's own position. The rest aim near a corner.
        int i5 = nextRandom() & 0xff;
        int j5;
        int k5;
        if(i5 > 128)
        {
          j5 = ai1[l4][0] >> 16;
          k5 = ai1[l4][1] >> 16;
        } else
        {
          // 0..128 maps to 0..24, so i5 = 128 gives l5 = 24 and x = 25 or 71.
          int l5 = (i5 * 48) >> 8;
          if(ai1[l4][0] < 0x300000)
            j5 = 1 + l5;
          else
            j5 = 95 - l5;
          k5 = 1;
          if(ai[6] == 1)
            k5 = 160 - k5;
        }
        j5 += 0;
        k5 += 0;
        j5 <<= 16;
        k5 <<= 16;
        applyAction(ai1[l4], ai, j5, k5, 5);
        // Subtracting the index staggers slot 4 for each player.
        ai1[l4][4] -= l4;
        for(int i6 = 5; i6 < 11; i6++)
          if(ai1[i6][33] == 0)
          {
            applyAction(ai1[i6], ai, j5, k5, 5);
            ai1[i6][4] -= i6;
          }

        break;
      }

      case 15:
        for(int j6 = 0; j6 < 11; j6++)
        {
          applyAction(ai1[j6], ai, 0, 0, 4);
          // -6553600 is -100 in 16.16, which puts everyone off the pitch before the chosen few are
          // placed.
          setPosition(ai1[j6], -6553600, -6553600);
        }

        if(j == 0)
          if(difficulty == 3)
          {
            // players 6..10 placed in a circle around the centre spot
            for(int k6 = 6, i5 = 0; k6 < 11; k6++, i5 += 51)
            {
              applyAction(ai1[k6], ai, 0, 0, 4);
              // Steps of 51 give five points spread around a 256-step circle. Adding 64 turns sine
              // into cosine.
              setPosition(ai1[k6], 0x300000 + sinTable[i5] * 20, 0x500000 + sinTable[(i5 + 64) & 0xff] * 22);
            }

            tryTackle(ai1[10], 0);
            applyAction(ai1[10], ai, 0, 0, 10);
          } else
          {
            // The lone player stands at x = 42, or at x = 66 when difficulty is 2.
            int j6 = difficulty != 2 ? 48 : 72;
            applyAction(ai1[10], ai, 0, 0, 10);
            setPosition(ai1[10], (0 + j6 - 6) << 16, 0x500000);
            if(difficulty == 2)
            {
              applyAction(ai1[9], ai, 0, 0, 4);
              setPosition(ai1[9], 0x300000, 0x1a0000);
            }
          }
        else
        if(difficulty == 3)
        {
          applyAction(ai1[10], ai, 0, 0, 4);
          setPosition(ai1[10], 0x300000, 0x500000);
        }
        activeEntities[j] = ai1[10];
        lastX = ai1[10][0];
        lastY = ai1[10][1];
        break;

      case 14:
        initPlayerSprites(ai1, ai);
        if(activeTeam == j)
        {
          int k6 = findPlayerSlot(j, 9);
          int ai3[] = ai1[k6];
          initEntityState(ai3, ai, k6);
          // This places the player at (48, 120) before the move is issued.
          ai3[0] = 0x300000;
          ai3[1] = 0x780000;
          applyAction(ai3, ai, ballState[0], ballState[1] - 3, 31);
          activeEntities[j] = ai3;
        }
        break;

      case 1:
        layoutFormations(ai, activeTeam, true, false);
        int i7 = 11;
        for(int k7 = 0; k7 < i7; k7++)
          if(ai1[k7][33] == 0)
            applyAction(ai1[k7], ai, 0, 0, 1);

        activeEntities[j] = ai1[10];
        break;

      case 13:
        for(int l6 = 10; l6 >= 0; l6--)
          applyAction(ai1[l6], ai, 0, 0, 4);

        if(chosenTeam == j)
          applyAction(ai1[chosenIndex], ai, -1310720, 0x500000, 5);
        break;

      default:
        break;
    }
  }

  private static void drawAllPlayers(int ai[])
  {
    layoutFormations(ai, activeTeam, true, false);
    int i = ai[0];
    for(int j = 0; j < 11; j++)
    {
      if(playerStates[i][j][33] != 0)
        continue;
      // Player 9 of the active team is set 4 units further along its side's direction.
      if(i == activeTeam && j == 9)
        setPosition(playerStates[i][j], ai[9 + j * 2 + 0], ai[9 + j * 2 + 1] + (4 * playerStates[i][j][25] << 16));
      else
        setPosition(playerStates[i][j], ai[9 + j * 2 + 0], ai[9 + j * 2 + 1]);
      applyAction(playerStates[i][j], ai, 0, 0, 4);
    }

    // All 11 are counted here regardless of slot 33.
    ai[5] = 11;
  }

  private static void initEntityState(int ai[], int ai1[], int i)
  {
    // Slot 33 is not cleared, so the exclusion flag survives a reset.
    for(int j = 0; j < 33; j++)
      ai[j] = 0;

    ai[11] = i;
    ai[17] = ai1[6];
    // The shift is (10 - i) * 2 + team, giving a unique bit per player and team. Player 10 of team
    // 0 gets bit 0 and player 0 of team 1 gets bit 21.
    ai[5] = 1 << ((10 - i) << 1) + ai1[0];
    if(ai[17] == 1)
      ai[25] = 1;
    else
      ai[25] = -1;
  }

  /**
   * -1 marks no player.
   */
  private static void resetMatchFlags()
  {
    ballControl = false;
    paused2 = false;
    ballHeld = false;
    ballLoose = false;
    dragX = -1;
    ballOwner2 = -1;
    dragY = -1;
    cameraMode = 5;
    ballControl = false;
    paused2 = false;
    actionTimer = 5;
    dashReadyB = false;
    dashReadyA = false;
  }


}
