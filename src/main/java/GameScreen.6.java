import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int g_crcTable[];
    public static int g_crc;
    public static int g_bufferIndex;
    public static int g_chunkCount;
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] g_inflateBuffer = new byte[0x1000];
    public static byte[] g_dataBuffer = new byte[0x4A43];
    public static byte[] g_imageBuffer = new byte[0x4A43];
    public static int g_currentScene;
    public static int g_paintColor;
    public static int g_currentFontId = -1;
    public static boolean g_paused;
    public static boolean g_gameOver;
    public static int g_offsetX;
    public static int g_offsetY;
    public static short g_indexTable[];
    public static int g_chunkOffsets[];
    public static boolean g_gameInitialized;
    public static boolean g_dirty;
    public static String g_strings[] = new String[0x60];
    public static int g_keyQueue[] = new int[0x14];
    public static boolean g_keyPressedFlag;
    public static Graphics g_screenGraphics;
    public static boolean g_fullscreen = false;
    public static int g_lifeCounts[] = new int[5];
    public static int g_bonusTimes[] = new int[5];
    public static int g_cellStates[] = new int[0x8C];
    public static int g_scrollX;
    public static String g_nameBuffer;
    public static int g_cursorBlink;
    public static String g_particleLabel;
    public static Unit g_units[];
    public static int g_laneHeads[];
    public static int g_lastLaunchTick;
    public static boolean g_launchLeft;
    public static int g_focusUnit;
    public static int g_moveDirection;
    public static int g_laneSpeeds[];
    public static int g_boardHeight;
    public static int g_iconFrames;
    public static int g_iconBase;
    public static int g_spawnCount;
    public static short g_levelParams[];
    public static int g_blockCount;
    public static int g_blockStart;
    public static int g_frameCount;
    public static int g_frameBase;
    public static int g_pathCount;
    public static int g_pathBase;
    public static int g_difficulty2;
    public static int g_missCount2;
    public static int g_cameraX;
    public static int g_phaseStart;
    public static int g_phaseMid;
    public static int g_limit;
    public static boolean g_needsRedraw;
    public static int g_pathPoints[];
    public static int g_nowTime;
    public static int g_pathLength;
    public static int g_phaseType;
    public static int g_laneIndex;
    public static int g_phaseSpeed;
    public static byte g_levelData[];
    public static boolean g_blockedFlag;
    public static int g_gameTime;
    public static int g_frameDelta;

    // Moves the unit from (x, y) towards (tx, ty) by speed; returns the distance left over once the target is reached.
    private static int moveTowards(int unit, int x, int y, int tx, int ty, int speed)
    {
        int delta = 0;
        int ddy = ty - y;
        int ddx = tx - x;
        // The exact distance is only computed for diagonal moves; an axis-aligned move uses the
        // nonzero component.
        int dist = ddx != 0 ? (ddy != 0 ? distance(x, y, tx, ty) : ddx) : ddy;
        if(dist < 0)
            dist = -dist;
        int nx;
        int ny;
        if(dist == 0 || speed > dist)
        {
            nx = tx;
            ny = ty;
            delta = speed - dist;
        } else
        if(ddx == 0)
        {
            nx = tx;
            ny = y + (ddy > 0 ? speed : -speed);
        } else
        if(ddy == 0)
        {
            nx = x + (ddx > 0 ? speed : -speed);
            ny = ty;
        } else
        {
            int i;
            int j;
            // This branch has dist >= speed > 32768, so dist >> 10 is at least 32 and never zero;
            // shifting both by 10 keeps ddx * k within int range. E.g. speed 65536 becomes k = 64.
            if(speed > 32768)
            {
                // scale both down to keep the products within int range
                dist >>= 10;
                int k = speed;
                k >>= 10;
                j = (ddx * k) / dist;
                i = (ddy * k) / dist;
            } else
            {
                j = (ddx * speed) / dist;
                i = (ddy * speed) / dist;
            }
            nx = x + j;
            ny = y + i;
            // Rounding can push one axis past the target, so each axis is clamped to it
            // separately.
            if(tx > x && nx > tx)
                nx = tx;
            if(tx < x && nx < tx)
                nx = tx;
            if(ty > y && ny > ty)
                ny = ty;
            if(ty < y && ny < ty)
                ny = ty;
            // When a clamp changed the step, the unused part of speed is returned, never below 0.
            if(ny != y + i || nx != x + j)
            {
                delta = speed - distance(x, y, nx, ny);
                if(delta < 0)
                    delta = 0;
            }
        }
        g_units[unit].posX = nx;
        g_units[unit].posY = ny;
        return delta;
    }

    private static boolean canStep(int unit, int direction)
    {
        int ptr = g_pathBase;
        int idx = g_units[unit].pathIndex;
        // A unit needs a following path point, so only indices 0 to g_pathLength - 3 can step.
        if(idx < 0 || idx >= g_pathLength - 2)
            return false;
        if(inHazardRange(idx))
            return false;
        for(int i = 0; i < g_pathCount; i++)
        {
            int begin = g_levelData[ptr++] & 0xff;
            int end = g_levelData[ptr++] & 0xff;
            if(idx >= begin && idx < end)
                return false;
            // Just before a range starts, stepping is refused toward or close to that range's
            // start x, on the side where the range runs.
            if(idx == begin - 1)
            {
                int x1 = g_pathPoints[begin << 1];
                int x2 = g_pathPoints[end << 1];
                if(x1 > x2)
                {
if(direction <= x1 || g_units[unit].posX <= x1 + 13653 && (direction <= g_units[unit].posX || g_units[unit].kind == 7))
return false;
}
            if(x1 < x2 && (direction >= x1 || g_units[unit].posX >= x1 - 13653 && (direction >= g_units[unit].posX || g_units[unit].kind == 7)))
return false;
}
}

return true;
}

private static boolean isFree(int unit)
{
    return !inRangeList(g_units[unit].pathIndex);
}

private static boolean inRangeList(int position)
{
int ptr = g_pathBase;
// Indices outside 0 to g_pathLength - 3 count as inside a range, so isFree is false for them.
if(position < 0 || position >= g_pathLength - 2)
    return true;
if(inHazardRange(position))
    return true;
for(int i = 0; i < g_pathCount; i++)
{
    int start = g_levelData[ptr++] & 0xff;
    int stop = g_levelData[ptr++] & 0xff;
    if(position >= start && position < stop)
        return true;
}

return false;
}

private static boolean inHazardRange(int index)
{
int ptr = g_frameBase;
for(int i = 0; i < g_frameCount; i++)
{
// Ranges are pairs of unsigned bytes, start inclusive and end exclusive, so indices stop at 255.
int start = g_levelData[ptr++] & 0xff;
int end = g_levelData[ptr++] & 0xff;
if(index >= start && index < end)
return true;
}

return false;
}

private static boolean isOnHazard(int unit)
{
return inHazardRange(g_units[unit].pathIndex);
}

private static boolean isInBlock(int unit)
{
int ptr = g_blockStart;
for(int i = 0; i < g_blockCount; i++)
{
int start = g_levelData[ptr++] & 0xff;
int end = g_levelData[ptr++] & 0xff;
if(g_units[unit].pathIndex >= start && g_units[unit].pathIndex < end)
return true;
}

return false;
}

private static void drawUnits()
{
for(int banker = 0; banker < 120; banker++)
{
if(g_units[banker].mode == 6 && !isOnHazard(banker))
{
// Positions carry 16 fraction bits scaled by 24; e.g. posX 65536 with camera 0 draws at x = 24.
int x = ((g_units[banker].posX * 24) >> 16) - ((g_cameraX * 24) >> 16);
int y = ((g_units[banker].posY * 24) >> 16) - 56;
if(x < -5 || x > 181 || y < -5 || y > 213)
continue;
if((g_units[banker].sprite - 24) % 3 == 1)
{
// Kinds 0 to 6 select spark type 26 + 3 * kind, e.g. kind 2 gives 32; other kinds use 41.
int type = 41;
if(g_units[banker].kind <= 6)
    type = 26 + 3 * g_units[banker].kind;
    drawSparks(x, y, type, 3);
}
    drawFrame(g_units[banker].sprite, x, y, 3, 0);
}
}

if(g_gameTime > g_limit)
    g_needsRedraw = false;
    for(int lane = 0; lane < 3; lane++)
    {
int unit = g_laneHeads[lane];
// Lanes are lists linked through nextUnit; a negative index or a unit with no path index ends the
// walk.
while(unit >= 0 && g_units[unit].pathIndex >= 0)
{
if(!isOnHazard(unit))
{
int x = ((g_units[unit].posX * 24) >> 16) - ((g_cameraX * 24) >> 16);
int y = ((g_units[unit].posY * 24) >> 16) - 56;
if(x >= -5 && x <= 181 && y >= -5 && y <= 213)
{
    drawFrame(g_units[unit].sprite, x, y, 3, 0);
    drawSprite(unit, x, y);
}
    }
    unit = g_units[unit].nextUnit;
}

}

for(int lane = 0; lane < 3; lane++)
{
int unit = g_laneHeads[lane];
while(unit >= 0 && g_units[unit].pathIndex >= 0)
{
// Moving units inside a range list are drawn here with their frame only, after every other unit.
if(g_units[unit].mode >= 1 && g_units[unit].mode < 3 && inRangeList(g_units[unit].pathIndex))
{
int x = ((g_units[unit].posX * 24) >> 16) - ((g_cameraX * 24) >> 16);
int y = ((g_units[unit].posY * 24) >> 16) - 56;
    drawFrame(g_units[unit].sprite, x, y, 3, 0);
    }
    unit = g_units[unit].nextUnit;
}

}

}

/**
 * Draws the units inside block ranges, then the moving units outside the range list with their
 * direction sprite.
 */
private static void drawUnitsAlt()
{
for(int banker = 0; banker < 120; banker++)
{
if(g_units[banker].mode == 6 && isInBlock(banker))
{
int x = ((g_units[banker].posX * 24) >> 16) - ((g_cameraX * 24) >> 16);
int y = ((g_units[banker].posY * 24) >> 16) - 56;
if(x < -5 || x > 181 || y < -5 || y > 213)
continue;
if((g_units[banker].sprite - 24) % 3 == 1)
{
int type = 41;
if(g_units[banker].kind <= 6)
    type = 26 + 3 * g_units[banker].kind;
    drawSparks(x, y, type, 3);
}
    drawFrame(g_units[banker].sprite, x, y, 3, 0);
}
}

for(int lane = 0; lane < 3; lane++)
{
int unit = g_laneHeads[lane];
while(unit >= 0 && g_units[unit].pathIndex >= 0)
{
if(isInBlock(unit))
{
int x = ((g_units[unit].posX * 24) >> 16) - ((g_cameraX * 24) >> 16);
int y = ((g_units[unit].posY * 24) >> 16) - 56;
if(x >= -5 && x <= 181 && y >= -5 && y <= 213)
{
    drawFrame(g_units[unit].sprite, x, y, 3, 0);
    drawSprite(unit, x, y);
}
    }
    unit = g_units[unit].nextUnit;
}

}

for(int lane = 0; lane < 3; lane++)
{
int unit = g_laneHeads[lane];
while(unit >= 0 && g_units[unit].pathIndex >= 0)
{
if(g_units[unit].mode >= 1 && g_units[unit].mode < 3 && !inRangeList(g_units[unit].pathIndex))
{
int x = ((g_units[unit].posX * 24) >> 16) - ((g_cameraX * 24) >> 16);
int y = ((g_units[unit].posY * 24) >> 16) - 56;
    drawFrame(g_units[unit].sprite, x, y, 3, 0);
    drawSprite(unit, x, y);
    }
    unit = g_units[unit].nextUnit;
}

}

}

// Picks the animation frame and mirroring from the direction of the unit's current path segment.
private static void drawSprite(int unit, int x, int y)
{
int kind = g_units[unit].kind;
// Only kinds 0 to 6 have direction sprites.
if(kind < 0 || kind > 6)
return;
int mirror = 0;
int frame = 248;
int x1 = g_pathPoints[g_units[unit].pathIndex << 1];
int y1 = g_pathPoints[(g_units[unit].pathIndex << 1) + 1];
// Reads points pathIndex and pathIndex + 1, so pathIndex must stay below g_pathLength - 1.
int x2 = g_pathPoints[g_units[unit].pathIndex + 1 << 1];
int y2 = g_pathPoints[(g_units[unit].pathIndex + 1 << 1) + 1];
// Time runs in cycles of 0xa79d mapped to frames 0 to 14; e.g. an elapsed time of 21454 gives t =
// 7.
int t = absValue(g_units[unit].timeStamp - g_units[unit].timeOffset) % 0xa79d;
t = (t * 15) / 0xa79d;
int angle;
if(g_units[unit].mode >= 1 && g_units[unit].mode < 3 && g_moveDirection != -1)
    angle = g_moveDirection;
else
    angle = computeAimAngle(x2 - x1, y1 - y2);
// Only multiples of 15 from 0 to 360 pick a frame; other angles keep frame 248 unmirrored.
switch(angle)
{
case 0:
case 360:
// Straight directions use 8 frames; t above 7 plays the sequence back under a mirror code.
if(t <= 7)
    frame = 11 + t;
else
{
mirror = 4;
frame = 25 - t;
}
break;

case 15:
mirror = 1;
frame = 256 + (14 - t);
break;

case 30:
mirror = 1;
frame = 271 + (14 - t);
break;

case 45:
mirror = 1;
frame = 286 + (14 - t);
break;

case 60:
mirror = 5;
frame = 271 + t;
break;

case 75:
mirror = 5;
frame = 256 + t;
break;

case 90:
if(14 - t <= 7)
frame = 248 + (14 - t);
else
{
mirror = 5;
frame = 262 - (14 - t);
}
break;

case 105:
mirror = 2;
frame = 256 + t;
break;

case 120:
mirror = 2;
frame = 271 + t;
break;

case 135:
mirror = 2;
frame = 286 + t;
break;

case 150:
mirror = 6;
frame = 271 + (14 - t);
break;

case 165:
mirror = 6;
frame = 256 + (14 - t);
break;

case 180:
if(14 - t <= 7)
frame = 11 + (14 - t);
else
{
mirror = 4;
frame = 25 - (14 - t);
}
break;

case 195:
mirror = 3;
frame = 256 + (14 - t);
break;

case 210:
mirror = 3;
frame = 271 + (14 - t);
break;

case 225:
mirror = 3;
frame = 286 + (14 - t);
break;

case 240:
mirror = 4;
frame = 271 + t;
break;

case 255:
mirror = 4;
frame = 256 + t;
break;

case 270:
if(t <= 7)
frame = 248 + t;
else
{
mirror = 5;
frame = 262 - t;
}
break;

case 285:
frame = 256 + t;
break;

case 300:
frame = 271 + t;
break;

case 315:
frame = 286 + t;
break;

case 330:
mirror = 7;
frame = 271 + (14 - t);
break;

case 345:
mirror = 7;
frame = 256 + (14 - t);
break;

default:
break;
}
drawFrame(frame, x, y, 3, mirror);
}

/**
 * Returns the unit's position counted from the lane head, or -1 if the lane does not hold it.
 */
private static int indexInLane(int lane, int target)
{
int index = 0;
for(int i = g_laneHeads[lane]; i >= 0;)
{
if(target == i)
    return index;
    index++;
    i = g_units[i].nextUnit;
}

return -1;
}

private static int computeBonus(int lane, int unit, int parent)
{
int earlyPhase = g_phaseStart;
int midPhase = g_phaseMid;
int head = g_laneHeads[lane];
if(head < 0)
return 0;
boolean atFront = unit == head || parent < 0 || g_units[parent].linked;
int bonus = 0;
// Without difficulty 2 the unit keeps its own speed.
if(g_difficulty2 != 2)
return g_units[unit].speed;
if(g_gameTime < g_laneIndex && g_phaseType == 1)
{
if(atFront && unit == findUnitAt(lane))
    bonus = (g_units[unit].speed * 3 + g_phaseSpeed) >> 2;
    } else
    if(g_units[unit].kind == 7)
    {
        int timestamp = g_units[unit].timeStamp;
        // Target speed eases linearly through three phases; needs g_phaseStart nonzero and the
        // phase bounds distinct, or the division fails.
        if(timestamp < earlyPhase)
        timestamp = g_iconFrames + (g_boardHeight - g_iconFrames) * (earlyPhase - timestamp) / earlyPhase;
        else
        if(timestamp < midPhase)
        timestamp = g_iconBase + (g_iconFrames - g_iconBase) * (midPhase - timestamp) / (midPhase - earlyPhase);
        else
        timestamp = g_spawnCount + (g_iconBase - g_spawnCount) * (g_nowTime - timestamp) / (g_nowTime - midPhase);
        if(g_gameTime < g_laneIndex)
        if(g_phaseType == 3)
        timestamp >>= 2;
        else
        timestamp = g_phaseSpeed;
        bonus = (g_units[unit].speed * 3 + timestamp) >> 2;
        } else
        if(atFront && parent >= 0)
        {
        // A same-kind parent at least 13653 ahead pulls the unit back by twice g_iconFrames, e.g.
        // -100 for 50.
        if((g_units[parent].kind == 7 || sameKind(g_units[parent].kind, g_units[unit].kind)) && g_units[parent].mode != 6 && g_units[unit].mode != 6 && g_units[unit].timeStamp - g_units[parent].timeStamp >= 13653)
    {
        if(g_units[parent].kind == 7)
            bonus = -(g_iconFrames << 1);
        else
        {
        bonus = -(g_iconFrames << 1);
        if(g_missCount2 > 1)
            bonus = (bonus * 3) >> 1;
        }
        }
        } else
        {
            bonus = g_units[head].speed;
        }
        // Result is clamped to the range -2 * g_boardHeight to g_boardHeight, e.g. -200 to 100 for
        // 100.
        if(bonus > g_boardHeight)
        bonus = g_boardHeight;
        if(bonus < -2 * g_boardHeight)
        bonus = -2 * g_boardHeight;
        return bonus;
    }

    private static int currentSpeed()
    {
        int elapsed = g_gameTime - g_lastLaunchTick;
        if(elapsed >= 250)
        return 27306;
        else
        return g_laneSpeeds[(elapsed << 3) / 250];
    }

    private static boolean isMoving(int unit)
    {
        boolean result = false;
        if(g_units[unit].mode >= 1 && g_units[unit].mode < 3)
        result = true;
        return result;
    }

    // Advances every unit of the lane along the track and joins linked groups that have caught up.
    private static int advanceLane(int lane, int delta)
    {
        int prev = -1;
        int head = g_laneHeads[lane];
        if(head < 0)
        return 0;
        int offset = g_units[head].pathIndex;
        int x = g_units[head].posX;
        int y = g_units[head].posY;
        int baseSpeed = g_units[head].speed;
        int timestamp = g_units[head].timeStamp;
        int steps = 0;
        // offset is the path point being aimed at; moving forward aims one point past the head.
        if(delta >= 0)
        offset++;
        int index = head;

        while(index >= 0)
        {
        int next = g_units[index].nextUnit;
        if(isMoving(index))
        {
        if(g_focusUnit < 0)
        g_units[index].mode = 3;
        if(!g_units[prev].linked)
        {
        int j = currentSpeed();
        delta = j << 1;
        }
        } else
        {
            offset = walkTrack(index, offset, x, y, delta);
            timestamp += delta;
            // walkTrack returns -1 once the track end is reached.
            if(offset == -1)
            {
                if(g_difficulty2 != 4 && delta >= 0)
                {
                if(g_difficulty2 != 3)
                g_blockedFlag = true;
                if(index == head)
                {
                // The head is parked on the last usable point and the lane is emptied.
                g_units[index].posX = g_pathPoints[g_pathLength - 2 << 1];
                g_units[index].posY = g_pathPoints[(g_pathLength - 2 << 1) + 1];
                g_units[index].pathIndex = g_pathLength - 2;
                removeHead(lane);
                g_laneHeads[lane] = -1;
                } else
                {
                // A later unit cuts the chain after itself instead.
                g_units[index].nextUnit = -1;
                g_units[index].queued = false;
                }
                if(index == g_focusUnit)
                {
                g_focusUnit = -1;
                }
                return timestamp;
                }
                return timestamp;
                }
                x = g_units[index].posX;
                y = g_units[index].posY;
                if(delta < 0)
                offset = g_units[index].pathIndex + 1;
                delta = 27306;
                g_units[index].timeStamp = timestamp;
                }
                g_units[index].speed = baseSpeed;
                if(index == g_focusUnit)
{
if(g_launchLeft)
    moveTowardTarget(next);
    else
                    moveTowardTarget(prev);
                }
                if(next < 0)
                break;
                if(g_units[index].linked)
                {
                int waitTime = 0;
                int anchor = index;
                int follower = next;
                if(isMoving(index))
                {
                waitTime = currentSpeed();
                anchor = prev;
                } else
                if(isMoving(next))
                {
                waitTime = currentSpeed();
                follower = g_units[next].nextUnit;
                }
                baseSpeed = computeBonus(lane, follower, index);
                delta = g_frameDelta * baseSpeed;
                x = g_units[follower].posX;
                y = g_units[follower].posY;
                timestamp = g_units[follower].timeStamp;
                if(delta < 0)
                offset = g_units[follower].pathIndex;
                else
                offset = g_units[follower].pathIndex + 1;
                // A follower can merge once it would come within the spacing of the anchor after
                // this frame's move: twice the launch speed while a unit is in flight, otherwise
                // 27306.
                boolean canCollide = waitTime > 0 ? g_units[follower].timeStamp + delta - g_units[anchor].timeStamp <= waitTime << 1 : g_units[follower].timeStamp + delta - g_units[anchor].timeStamp <= 27306;
                if(canCollide)
                {
                g_units[index].linked = false;
                if(waitTime == 0 && sameKind(g_units[anchor].kind, g_units[follower].kind))
                g_units[anchor].mode = 7;
                int blockLength = 0;
                for(int cursor = follower; cursor >= 0; cursor = g_units[cursor].nextUnit)
                {
                blockLength++;
                if(g_units[cursor].linked)
                break;
                }

                // Speed weighted by group size: anchor side counts 1 + steps units, follower side
                // blockLength. E.g. speed 300 over 3 units and -100 over 2 units gives (900 - 200)
                // / 5 = 140.
                int mergedSpeed = (g_units[anchor].speed * (1 + steps) + g_units[follower].speed * blockLength) / (1 + steps + blockLength);
                int compareDelta = g_frameDelta * baseSpeed;
                if(waitTime == 0)
        {
        // Only a backward merged speed keeps a negative delta, which re-walks the anchor group
        // from its link head below.
        delta = mergedSpeed >= 0 ? 0 : (g_units[follower].timeStamp + compareDelta - g_units[anchor].timeStamp) - 27306;
        } else
        {
        delta = mergedSpeed >= 0 ? 0 : (g_units[follower].timeStamp + compareDelta - g_units[anchor].timeStamp) - (waitTime << 1);
        }
        if(delta >= 0)
        {
        int anchorIndex = findLaneLink(lane, anchor);
        g_units[anchorIndex].speed = mergedSpeed;
        x = g_units[anchor].posX;
        y = g_units[anchor].posY;
        delta = waitTime > 0 ? waitTime << 1 : 27306;
        offset = g_units[anchor].pathIndex;
        if(delta >= 0)
        offset++;
        timestamp = g_units[anchor].timeStamp;
        } else
        {
        baseSpeed = mergedSpeed;
        int targetIndex = findLaneLink(lane, anchor);
        x = g_units[targetIndex].posX;
        y = g_units[targetIndex].posY;
        timestamp = g_units[targetIndex].timeStamp;
        if(delta < 0)
        offset = g_units[targetIndex].pathIndex;
        else
        offset = g_units[targetIndex].pathIndex + 1;
        index = targetIndex;
        steps = indexInLane(lane, targetIndex);
        // Restarts from the link head without touching prev, so steps is reset to that unit's
        // position in the lane.
        continue;
        }
        }
        }
                steps++;
                prev = index;
                index = next;
    }

    return timestamp;
}

}
