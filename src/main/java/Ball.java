/*
 * Simulates and draws one ball in screen pixels, as a ground spot (posX, posY) plus a separate
 * height above it. hit, or serve which calls it, scatters a landing point around a target. It then
 * derives whole-pixel steps with carried remainders and a climb-then-fall height arc from a frame
 * count, and stores a landing point and a projected point past it. Each update call advances one
 * frame, bounces the ball when height goes below zero, flags out-of-bounds and net contacts, and
 * stops it at screen limits. render draws the landing marker, shadow and ball. setSpeed or serve
 * must run before hit, because hit divides by the frame count they set.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball {

    /**
     * posX/posY is the ball's spot on the ground and height its lift above it; render draws the
     * ball at posY - height and a shadowSize square shadow at the ground spot.
     */
    public int posX, posY, height, shadowSize = 3;

    /**
     * Whole pixels added each frame; dirX and dirY carry the sign, so stepX and stepY stay
     * non-negative. zAccel is the per-frame climb, and zStep is the per-frame fall before a bounce
     * and rise after it.
     */
    private int stepX, stepY, zStep, zAccel;
    /**
     * Leftover pixels of each division, added every frame to errX, errY and zErr and paid out as
     * whole pixels once they reach the divisor; a bounce zeroes them.
     */
    private int remainderX, remainderY, zRemainder;
    private int errX, errY, zErr;
    /**
     * Each is -1 or 1 while the ball moves; dirX and dirY drop to 0 once update stops the ball at
     * a screen edge or the net.
     */
    private int dirX, dirY, zDir;

    /**
     * inPlay false turns hit into a no-op; update clears it on a second bounce, a net hit, an
     * out-of-bounds landing or a screen edge.
     */
    public boolean netHit, bounced, outOfBounds, inPlay, darkLine;
    private int[] lastPos;
    private int flashFrames;

    private Image[] ballImages;
    private int[] trailPos;

    public static int baseSpeed     = 16;
    private static int spinFactor   = 3;
    private static int baseFlightFrames  = 23;
    private static int lobFactor    = 2;
    private static int dropHeight   = 24;
    private static int slowFactor   = 3;

    private int scatter;
    public int flightTime;
    private int frameCount;
    private int flightFrames;
    private int apexFrames;

    /**
     * landingPos is the scattered aim point of the last hit; projectedPos lies past it along the
     * flight direction, with y kept at 50 or more.
     */
    public int[] landingPos;
    public int[] projectedPos;

    private Random rng;
    public boolean isLob, isDrop, isSmash;
    private boolean lowBounce, nearNet;

    /**
     * Ceiling for the rise after a bounce: update turns the ball down once height reaches it, and
     * stops cut it to a third.
     */
    private int maxHeight  = 30;
    private int[] serveSpeed;
    boolean isServe;

    private int prevX, prevY;

    // Collision triangles
    private static int[][] leftCorner = CourtData.leftCorners;
    private static int[][] rightCorner = CourtData.rightCorners;

    /**
     * Puts the ball at a fixed start spot in play; if any image fails to load, ballImages is null
     * and every draw falls back to plain squares.
     */
    public Ball(int lobDepth, int spin) {
        posX = 55; posY = 80;
        height   = 65;
        netHit   = false;
        bounced  = false;
        outOfBounds = false;
        inPlay   = true;
        lastPos  = new int[2];
        landingPos    = new int[2];
        projectedPos  = new int[2];
        lastPos[0] = 0; lastPos[1] = 0;
        stepX = 0; stepY = 0;
        zAccel = 0;
        rng = new Random();

        trailPos  = new int[2];
        try {
            ballImages = new Image[2];
            ballImages[0] = Image.createImage("/ball1.png");
            ballImages[1] = Image.createImage("/ball_Final.png");
            Image.createImage("/balltrail.png");
        } catch (Exception e) {
            ballImages = null;
            System.out.println("Error in loading Ball Image");
        }
    }

    public final int[] getBounds() {
        // Without images the ball is the 4 x 4 square that render draws.
        if (ballImages == null) return new int[]{posX, posY - height, 4, 4};
        // The y is the drawn spot, posY - height, and the size is that of the second image, the
        // one render draws.
        return new int[]{posX, posY - height, ballImages[1].getWidth(), ballImages[1].getHeight()};
    }

    /**
     * Example: power 3 gives frameCount 23 - 6 = 17; control 2 gives scatter 16 - 6 = 10.
     * frameCount is the base of the flight time, the carry divisor, so it must stay positive.
     */
    public final void setSpeed(int power, int control) {
        frameCount   = baseFlightFrames;
        frameCount  -= power * lobFactor;
        scatter  = baseSpeed;
        scatter -= control * spinFactor;
    }

    /**
     * Returns at once when the ball is out of play. Otherwise the landing point, flight time,
     * projection and height arc are all rebuilt from the current position.
     */
    public final void hit(int[] target, boolean drop, boolean lob, boolean smash, boolean topspin) {
        if (!inPlay) return;

        int tx = target[0], ty = target[1];
        this.isLob   = lob;
        this.isDrop  = drop;
        this.isSmash = smash;
        lowBounce    = false;
        darkLine     = false;
        flashFrames  = 10;

        // isServe stays true until the first bounce, so serves also get this halving. Example:
        // control 2 gives scatter 10, serve cuts it to 8, and this halves it to 4.
        if (isServe) scatter >>= 1;

        int lx, ly;

        // Topspin scatter uses baseSpeed<<1 (32) instead of scatter, so control does not narrow
        // it; the side is picked by comparing the target with fixed net and ball-start
        // coordinates.
        if (topspin) {
            lx = (tx == CourtData.netPoints[0][0] || tx == CourtData.ballStarts[0][0])
                ? tx + (GameUtil.randomInt(baseSpeed<<1) + 1)
                : tx - (GameUtil.randomInt(baseSpeed<<1) - 1);
            ly = (ty == CourtData.netPoints[0][1] || ty == CourtData.netPoints[1][1])
                ? ty - (GameUtil.randomInt(baseSpeed<<1) - 1)
                : ty + (GameUtil.randomInt(baseSpeed<<1) + 1);
        } else if (smash) {
            if (0 == GameUtil.randomInt(2)) {
                lx = tx + (GameUtil.randomInt(scatter) + 1);
                ly = ty + (GameUtil.randomInt(scatter - 4) + 1);
            } else {
                lx = tx - (GameUtil.randomInt(scatter) - 1);
                ly = ty - (GameUtil.randomInt(scatter - 4) - 1);
            }
        } else if (lob) {
            if (0 == GameUtil.randomInt(2)) {
                lx = tx - (GameUtil.randomInt(scatter<<1) - 1);
                ly = ty - (GameUtil.randomInt(scatter) - 1);
            } else {
                lx = tx + (GameUtil.randomInt(scatter<<1) + 1);
                ly = ty + (GameUtil.randomInt(scatter) + 1);
            }
        } else if (drop) {
            if (0 == GameUtil.randomInt(2)) {
                lx = tx - (GameUtil.randomInt(scatter + (scatter>>1)) + 1);
                ly = ty + (GameUtil.randomInt(scatter + (scatter>>1)) + 1);
            } else {
                lx = tx + (GameUtil.randomInt(scatter + (scatter>>1)) + 1);
                ly = ty - (GameUtil.randomInt(scatter + (scatter>>1)) + 1);
            }
        } else {
            if (0 == GameUtil.randomInt(2)) {
                lx = tx + (GameUtil.randomInt(scatter) + 1);
                ly = ty + (GameUtil.randomInt(scatter) + 1);
            } else {
                lx = tx - (GameUtil.randomInt(scatter) - 1);
                ly = ty - (GameUtil.randomInt(scatter) - 1);
            }
        }

        // Drop keeps 3/4 of the frames, smash and lob get 5/4, topspin 2/3 and a serve 3/4.
        // Example: frameCount 17 gives 13 for a drop and 21 for a lob.
        flightTime = frameCount;

        if (drop)       flightTime -= flightTime >> 2;
        else if (isSmash) flightTime += flightTime >> 2;
        else if (lob)   flightTime  += flightTime >> 2;
        else if (topspin) flightTime -= flightTime / 3;
        else if (isServe) flightTime -= flightTime / 4;

        nearNet = false;
        // For landings above y 98, except smashes, a hitter above y 117 (lowerRowsRight[3][1])
        // gets half the frames, and one above y 124 gets two thirds and is marked nearNet.
        // Example: 17 frames from posY 110 become 9.
        if (!smash && 98 > ly) {
            if (posY < CourtData.lowerRowsRight[3][1]) {
                flightTime -= flightTime / 2;
            } else if (posY < 124) {
                nearNet = true;
                flightTime -= flightTime / 3;
            }
        }
        // The same shots as the low-bounce arc below, known here for the projection.
        lowBounce = !lob && !topspin && !isServe && !smash && 98 < ly && posY < CourtData.lowerRowsRight[3][1];

        // Example: dx 50 over 15 frames gives step 3, remainder 5. update adds the remainder to
        // errX and carries whole pixels once errX reaches the flight time, kept in flightFrames.
        flightFrames = flightTime;
        // flightTime must be non-zero here. Division truncates toward zero, so the absolute value
        // gives the whole step, and the sign goes to dirX and dirY.
        stepX = Math.abs((lx - posX) / flightTime);
        stepY = Math.abs((ly - posY) / flightTime);

        remainderX = Math.abs((lx - posX) % flightTime);
        remainderY = Math.abs((ly - posY) % flightTime);

        landingPos[0] = lx; landingPos[1] = ly;
        errX = 0; errY = 0;

        // An equal coordinate counts as direction 1; its step and remainder are 0, so the ball
        // does not move on that axis.
        dirX = lx < posX ? -1 : 1;
        dirY = ly < posY ? -1 : 1;

        int bx = lx, by = ly;
        int marginX = 0, marginY = 0;

        // The margin is a share of the per-frame step: 3/4 for lobs, 4/5 for plain shots, and
        // smaller shares for smashes. Example: plain stepX 3 gives marginX 3, and from posY 110
        // the factor 5 puts projectedPos[0] 15 pixels beyond lx.
        if (this.isLob) {
            marginX = this.stepX - (this.stepX >> 2);
            marginY = this.stepY - (this.stepY >> 2);
        } else if (this.isSmash) {
            if (!this.bounced) {
                marginX = this.stepX >> 1;
                marginY = this.stepY - (5 * this.stepY) / 6;
            } else {
                marginX = this.stepX >> 2;
                marginY = this.stepY >> 2;
            }
        } else {
            marginX = this.stepX - this.stepX / 5;
            marginY = this.stepY - this.stepY / 5;
        }

        int projFactor = 0;
        if (this.posY < 98) {
            if (this.isServe) projFactor = 25;
            else if (this.isSmash) projFactor = 15;
            else if (this.isLob) projFactor = 13;
            else projFactor = 10;
        } else {
            if (this.isServe) projFactor = 6;
            else if (this.nearNet || this.lowBounce) projFactor = 2;
            else if (this.isDrop) projFactor = 3;
            else projFactor = 5;
        }

        this.projectedPos[0] = bx + marginX * this.dirX * projFactor;
        this.projectedPos[1] = by + marginY * this.dirY * projFactor;

        if (isServe && projectedPos[1] < 51) projectedPos[1] = 51;
        else if (projectedPos[1] < 50) projectedPos[1] = 50;

        // A lob's arc is sized on 7 fewer frames, restored below; update spends those 7 frames
        // just before the fall on a hump that adds 3, 2, 1, 0, -1, -2, -3 and so ends level.
        if (lob) flightTime -= 7;

        if (lob) {
            apexFrames = (flightTime >> 1) + 1;
            maxHeight  = 45;
        } else if (topspin) {
            apexFrames = flightTime / 4;
            height     = 12;
            maxHeight  = 17;
        } else if (isServe) {
            apexFrames = flightTime / 3;
            maxHeight  = 35;
        } else if (smash) {
            apexFrames = flightTime / 4;
            maxHeight  = 20;
            height     = 14;
        } else if (!smash && 98 < ly && posY < CourtData.lowerRowsRight[3][1]) {
            apexFrames = flightTime / 2;
            maxHeight  = 17;
            lowBounce  = true;
        } else {
            apexFrames = flightTime / 3;
            maxHeight  = 22;
            height     = 15;
        }

        zDir = -1;

        // These extra frames move more of the flight into the falling phase; they are added before
        // zAccel and zStep are derived.
        if (isServe) apexFrames += 2;
        else if (topspin) apexFrames += 2;
        else if (smash)   apexFrames += 1;

        // Climb frames are flightTime - apexFrames, and both they and apexFrames must be positive
        // or the divisions throw. Example: 15 frames, apexFrames 5, height 15, maxHeight 22 gives
        // 7 / 10 = 0, remainder 7 > 5 so zAccel 1, then zStep (15 + 10) / 5 = 5: up to 25, down in
        // 5 frames.
        zAccel = (maxHeight - height) / (flightTime - apexFrames);
        if ((maxHeight - height) % (flightTime - apexFrames) > 5) zAccel++;

        zStep     = (height + zAccel * (flightTime - apexFrames)) / apexFrames;
        zRemainder= (height + zAccel * (flightTime - apexFrames)) % apexFrames;
        zErr      = 0;

        if (lob) flightTime += 7;

        bounced      = false;
        trailPos[0]  = posX;
        trailPos[1]  = posY - height;
    }

    /**
     * Resets the ball to the start spot and fresh flags, sets the frame count from rating and
     * power, and hits toward the target as a plain shot. It then stores a displayed speed as a
     * whole part and a two-digit part.
     */
    public final void serve(int serveRating, int control, int[] target, int[] start, int servePower) {
        posX   = start[0];
        posY   = start[1];
        height = 23;
        zAccel = 0;
        isServe = true;

        if (serveRating == 4) servePower = 100;

        netHit      = false;
        bounced     = false;
        outOfBounds = false;
        inPlay      = true;

        frameCount = dropHeight;
        // Example: serveRating 2, servePower 50 gives 24 - 1 - 3 = 20 frames.
        frameCount -= 1 + (servePower * (serveRating * slowFactor)) / 100;

        scatter  = baseSpeed;
        scatter -= control * spinFactor;
        scatter -= scatter >> 2;

        hit(target, false, false, false, false);

        int speedVal  = (serveRating * slowFactor);
        int frameCut = ((servePower * speedVal) / 100);
        // Example: rating 4 at power 100 gives frameCut 12 and speedWhole 155. speedHundredths
        // evaluates left to right as (80 % 12) * frameCut = 8 * 12 = 96.
        int speedWhole = 75 + ((80 * frameCut) / (4 * slowFactor));
        int speedHundredths = 80 % (4 * slowFactor) * frameCut;

        serveSpeed = new int[]{speedWhole, speedHundredths};

        // rng.nextInt() % 6 ranges from -5 to 5, since Java's remainder keeps the sign of the
        // dividend; at the top value 155 the speed only drops, by 0 to 3.
        if (serveSpeed[0] == 155) {
            serveSpeed[0] -= Math.abs(rng.nextInt() % 4);
        } else {
            serveSpeed[0] += rng.nextInt() % 6;
        }

        serveSpeed[1] += rng.nextInt() % 10;
        serveSpeed[1]  = Math.abs(serveSpeed[1]);

        // Forces the second part to two digits, except 0: a single digit is multiplied by 10 (3
        // becomes 30) and a three-digit value is divided by 10 (101 becomes 10).
        if (serveSpeed[1] / 10 == 0) {
            serveSpeed[1] = serveSpeed[1] * 10;
        } else if (serveSpeed[1] / 100 != 0) {
            serveSpeed[1] = serveSpeed[1] / 10;
        }
    }

    public final int[] getServeSpeed() {
        // null until serve has run once.
        return serveSpeed;
    }

    public final boolean update() {
        // The previous spot is kept because the bounce test checks where the ball was before this
        // frame's move.
        prevX = posX;
        prevY = posY;

        posX += stepX * dirX;
        posY += stepY * dirY;

        errX += remainderX;
        errY += remainderY;

        // Pays out the carried remainder. Example: 50 pixels over 15 frames is step 3, remainder
        // 5; errX reaches 15 every third frame, so 15 * 3 + 5 = 50 pixels in all.
        if (errX > flightFrames - 1) {
            posX += dirX * (errX / flightFrames);
            errX %= flightFrames;
        }
        if (errY > flightFrames - 1) {
            posY += dirY * (errY / flightFrames);
            errY %= flightFrames;
        }

        // flightTime counts down each frame: above apexFrames the ball climbs by zAccel or follows
        // the lob hump, and from apexFrames on this branch falls, bounces and rises.
        if (flightTime <= apexFrames) {
            height += zStep * zDir;
            zErr   += zRemainder;

            if (zErr > apexFrames - 1) {
                height += zDir * (zErr / apexFrames);
                zErr   %= apexFrames;
            }

            // A bounce reflects the negative height and zeroes the remainders, so only whole steps
            // continue. The landing is judged only on the first bounce.
            if (height < 0) {
                remainderY = 0;
                remainderX = 0;
                zRemainder = 0;
                zDir       = 1;
                height     = -height;

                int bx = prevX, by = prevY;

                if (!this.bounced) {
                    if (GameUtil.pointInTriangle(leftCorner, bx, by)) {
                        this.outOfBounds = true;
                        System.out.println("iBallx:" + bx + " iBally:" + by + " iBallZ:" + this.height);
                        System.out.println("X1:" + leftCorner[0][0] + " Y1:" + leftCorner[0][1]);
                        System.out.println("X2:" + leftCorner[1][0] + " Y2:" + leftCorner[1][1]);
                        System.out.println("X3:" + leftCorner[2][0] + " Y3:" + leftCorner[2][1]);
                        System.out.println("Colliding 40, 95");
                    } else if (GameUtil.pointInTriangle(rightCorner, bx, by)) {
                        this.outOfBounds = true;
                        System.out.println("iBallx:" + bx + " iBally:" + by);
                        System.out.println("X1:" + rightCorner[0][0] + " Y1:" + rightCorner[0][1]);
                        System.out.println("X2:" + rightCorner[1][0] + " Y2:" + rightCorner[1][1]);
                        System.out.println("X3:" + rightCorner[2][0] + " Y3:" + rightCorner[2][1]);
                        System.out.println("Colliding 36, 194");
                    } else if (bx < leftCorner[0][0]) {
                        this.outOfBounds = true;
                        System.out.println("Came OUT 1");
                    } else if (bx > rightCorner[0][0]) {
                        this.outOfBounds = true;
                        System.out.println("Came OUT 2");
                    } else if (by < leftCorner[0][1]) {
                        this.outOfBounds = true;
                        System.out.println("Came OUT 3 iBally:" + by);
                        System.out.println("Came OUT 3 iBallZ:" + this.height);
                    } else if (by > leftCorner[2][1]) {
                        this.outOfBounds = true;
                        System.out.println("Came OUT 4");
                    } else if (this.isServe && (by < 74 || by > 124)) {
                        this.outOfBounds = true;
                        System.out.println("Came OUT 5 iBallZ:" + this.height);
                        System.out.println("iBallY:" + this.posY + " iServeLineTop:" + 74 + " iServeLineBottom:" + 124);
                    }
                }

                // Damping depends on the shot. A stopped ball only keeps bouncing in place, and a
                // serve clears isServe here, so later bounces use the general branch. Example: a
                // plain first bounce turns stepX 5 into 4.
                if (dirX == 0 && dirY == 0) {
                    zStep    >>= 1;
                    maxHeight  /= 3;
                } else if (isLob) {
                    stepX    -= stepX >> 2;
                    stepY    -= stepY >> 2;
                    zStep   >>= 1;
                    maxHeight  = 25;
                } else if (isSmash) {
                    if (!bounced) {
                        stepX >>= 1;
                        stepY -= (2 * stepY) / 6;
                    } else {
                        stepX >>= 2;
                        stepY >>= 2;
                    }
                    zStep    -= (2 * zStep) / 3;
                    maxHeight >>= 2;
                } else if (isServe) {
                    stepX -= stepX / 4;
                    stepY -= stepY / 4;
                    maxHeight /= 3;
                    zStep >>= 2;
                    isServe = false;
                } else {
                    maxHeight >>= 1;
                    if (isDrop) zStep -= zStep / 4;
                    else        zStep -= zStep / 6;

                    if (bounced) {
                        stepX -= stepX / 4;
                        stepY -= stepY / 4;
                    } else {
                        stepX -= stepX / 5;
                        stepY -= stepY / 5;
                    }
                }

                // bounced is set after this test, so the first bounce only marks the ball and the
                // second takes it out of play.
                if (bounced) inPlay = false;
                bounced = true;
            } else if (height >= maxHeight) {
                zDir = -1;
            }
        } else if (isLob && flightTime <= apexFrames + 7) {
            height += 3 - ((apexFrames + 7) - flightTime);
        } else {
            height += zAccel;
        }

        flightTime--;

        // Past the left or right screen limit in its direction of travel, the ball stops moving,
        // turns down and ends play; the false return reports the stop.
        if ((dirX == 1 && posX > 160) || (dirX == -1 && posX < 25)) {
            dirX = 0; dirY = 0; zDir = -1; maxHeight /= 3;
            inPlay = false;
            return false;
        }

        // The same stop at the top and bottom limits, with posY clamped to the limit it crossed.
        if ((dirY == 1 && posY > 180) || (dirY == -1 && posY < 46)) {
            dirX = 0; dirY = 0; zDir = -1;
            if (posY < 46) posY = 46; else posY = 180;
            maxHeight /= 3;
            inPlay = false;
            return false;
        }

        // The net is the band of y 94 to 102 below height 11. It counts as a net hit only while in
        // play, and the ball is set back just outside the band on the side it came from and
        // stopped.
        if (posY > 93 && posY < 103 && height < 11) {
            if (inPlay) netHit = true;
            if (dirY > 0) posY = 93; else posY = 103;
            dirX = 0; dirY = 0; zDir = -1;
            maxHeight /= 3;
        }

        if (netHit || outOfBounds) inPlay = false;

        // Also false once both whole steps are zero, even if the ball is still in play.
        if (stepX == 0 && stepY == 0) return false;
        return true;
    }

    public final void drawBallAt(Graphics g, int x, int y) {
        // Anchor 3 is HCENTER | VCENTER, so the image is centred on x, y like the fallback square.
        if (ballImages == null) g.fillRect(x - 2, y - 2, 4, 4);
        else g.drawImage(ballImages[0], x, y, 3);
    }

    /**
     * The landing cross shows only before the first bounce and only for landings below y 98. It
     * has four 3-pixel arms around an empty centre, black when darkLine is set and red otherwise.
     */
    public final void render(Graphics g) {
        if (!bounced && landingPos[1] > 98) {
            if (darkLine) g.setColor(0x000000);
            else          g.setColor(0xFF0000);

            g.drawLine(landingPos[0]-3, landingPos[1], landingPos[0]-1, landingPos[1]);
            g.drawLine(landingPos[0]+3, landingPos[1], landingPos[0]+1, landingPos[1]);
            g.drawLine(landingPos[0], landingPos[1]-3, landingPos[0], landingPos[1]-1);
            g.drawLine(landingPos[0], landingPos[1]+3, landingPos[0], landingPos[1]+1);
        }

        g.setColor(70, 70, 70);
        g.fillRect(posX - (shadowSize >> 1), posY - (shadowSize >> 1), shadowSize, shadowSize);
        g.setColor(255, 255, 0);

        // flashFrames counts down here from the 10 that hit sets.
        if (flashFrames > 0) flashFrames--;

        // With no images, ballImages[1] throws a NullPointerException and the catch draws a square
        // instead, lifted only by a third of height.
        try {
            g.setColor(255, 255, 0);
            g.drawImage(ballImages[1], posX, posY - height, 3);
        } catch (Exception e) {
            g.setColor(255, 255, 0);
            g.fillRect(posX - 2, posY - 2 - height / 3, 4, 4);
        }

        // Records the spot just drawn, at the ball's height and not its ground spot.
        lastPos[0] = posX;
        lastPos[1] = posY - height;
    }
}
