/**
 * Runs one side of a match: it owns eleven Player objects, a grid of 30 support spots, a per-team
 * state machine, and the passing and shooting searches its players rely on. handleEvent runs exit
 * work for the current state, entry work for the new state, and then records the new state. update
 * runs once per tick: it finds the outfielder nearest the ball, moves between states, ticks the
 * players and hands the ball to someone when nobody is acting. A linked opponent Team is read for
 * marking, pass lanes, shots and restarts, and setBallHolder and clearControl also change it, so
 * opponent must be assigned before any of these run. Much of the remaining state lives in the
 * static Engine2 and the Engine match.
 */
public final class Team
{

    /**
     * Starts with no holder, no opponent and a cleared call; callPlayer(null) also stamps
     * calledTick with the current Engine2.tick. side is assigned first because createPlayers and
     * createSpots both branch on it.
     */
    Team(int teamSide)
    {
        side = teamSide;
        goals = 0;
        rotationIndex = 0;
        supportMask = 0;
        delayedAction = -1;
        strength = 8500;
        opponent = null;
        passTarget = null;
        // Going through callPlayer instead of assigning the field directly also records calledTick
        // for the 80-tick expiry in update.
        callPlayer(null);
        ballHolder = null;
        nearestToBall = null;
        holderNearBall = false;
        holderRecent = true;
        nearestDistance = 0;
        selected = null;
        anchor = new Point();
        // Each new Player receives this Team, its index and its row of playerPositions, which is
        // chosen by side.
        createPlayers();
        bestSpot = -1;
        // Both arguments are ignored; createSpots builds a fixed 5 by 6 grid either way.
        createSpots(13, 6);
        spotTimer = Engine2.timerAfter(20);
        attackSetting = 5;
        defenceSetting = 5;
        tempoSetting = 5;
        styleSetting = 0;
    }

    /**
     * Calls setTactics again with the stored packed value so the unpacked settings and tempo are
     * current before each of the eleven players runs applyTactics.
     */
    final void refresh()
    {
        setTactics(tactics);
        for(int i = 0; i < 11; i++)
            players[i].applyTactics();

    }

    // The tactics value packs several four-bit settings
    final void setTactics(int packedTactics)
    {
        // Bits 0-3 give style, 8-11 defence, 16-19 attack and 20-23 tempo. For example, 0x00530207
        // gives style 7, defence 2, attack 3 and tempo 5, and bits 4-7 and 12-15 are not read.
        tactics = packedTactics;
        styleSetting = tactics & 0xf;
        defenceSetting = tactics >> 8 & 0xf;
        attackSetting = tactics >> 16 & 0xf;
        tempoSetting = tactics >> 20 & 0xf;
        // The 0..10 tempo setting is passed through mapRange onto 70..95.
        tempo = Engine2.mapRange(tempoSetting, 0, 10, 70, 95);
    }

    /**
     * Lays out 30 points in column-major order, so spot index = column * 6 + row. Rows give y =
     * (75 + row * 44) << 6, which is 4800 for row 0 and 18880 for row 5. Side 0 columns run x =
     * 4800 up to 16320, and the other side runs 39616 down to 28096. Because 75 + 619 = 694, a
     * column's x values on the two sides always add up to 694 << 6 = 44416.
     */
    private void createSpots(int i, int j)
    {
        spotCount = 30;
        spots = new Point[spotCount];
        spotScores = new int[spotCount];
        int spotIndex = 0;
        for(int column = 0; column < 5; column++)
        {
            for(int row = 0; row < 6; row++)
            {
                spots[spotIndex] = new Point();
                spots[spotIndex].y = (75 + row * 44) << 6;
                if(side == 0)
                    spots[spotIndex].x = (75 + column * 45) << 6;
                else
                    spots[spotIndex].x = (619 - column * 45) << 6;
                spotIndex++;
            }

        }

    }

    /**
     * While spotTimer has not expired and a best spot exists, a copy of the cached spot is
     * returned. Otherwise every spot is rescored and the array element itself is returned. Each
     * score starts at 64 and can gain 256 for a clear pass from the holder, 256 for a findShot
     * success and up to 128 for a point ahead of passTarget. Because every score is at least 64,
     * bestSpot is set after the loop, and on a tie the lowest index wins.
     */
    final Point chooseSpot()
    {
        if(!Engine2.timerExpired(spotTimer, 20) && bestSpot != -1)
            return new Point(spots[bestSpot].x, spots[bestSpot].y);
        spotTimer = Engine2.timerAfter(20);
        bestSpot = -1;
        int bestScore = Integer.MIN_VALUE;
        for(int j = 0; j < spotCount; j++)
        {
            spotScores[j] = 64;
            if(ballHolder != null && isPassClear(ballHolder.position, spots[j], null, ballHolder.kickPower))
                spotScores[j] += 256;
            // findShot picks a random aim on each try, so this bonus can differ between rescorings
            // of the same spot. When nobody holds the ball, 384 is used as the kick power.
            if(findShot(spots[j], ballHolder != null ? ballHolder.kickPower : 384, new Point(0, 0)))
                spotScores[j] += 256;
            if(passTarget != null)
            {
                Point point = new Point(spots[j]);
                point.subtract(passTarget.position);
                // deviation is how far the spot's distance from passTarget is from 12800. A spot
                // exactly 12800 away gives deviation 0 and the full 128 bonus, and a spot 6400 or
                // 19200 away gives roughly half.
                int deviation = Engine2.abs(12800 - passTarget.position.distance(spots[j]));
                // The dot product with the attack direction limits the bonus to spots on the
                // attacking side of passTarget.
                if(Engine2.attackDirection(side).dot(point) > 0 && deviation < 12800)
                    spotScores[j] += Engine2.fixMul(128, Engine2.fixDiv(12800 - deviation, 12800));
            }
            if(spotScores[j] > bestScore)
            {
                bestScore = spotScores[j];
                bestSpot = j;
            }
        }

        return spots[bestSpot];
    }

    /**
     * Gives the cached best spot without checking the timer, and rescores only when no spot has
     * been chosen yet.
     */
    final Point currentSpot()
    {
        if(bestSpot != -1)
            return spots[bestSpot];
        else
            return chooseSpot();
    }

    /**
     * The home team gives true and the other team false, and Engine2.sidesSwapped inverts both
     * answers.
     */
    final boolean isAttacking()
    {
        boolean attacking = this == Engine2.homeTeam;
        if(Engine2.sidesSwapped())
            attacking = !attacking;
        return attacking;
    }

    /**
     * The team for which isAttacking is true has the initiative when match.currentSide equals
     * match.controlSide, and any other team has it when they differ.
     */
    final boolean hasInitiative()
    {
        Match match = Engine.instance.match;
        if(isAttacking())
            return match.currentSide == match.controlSide;
        return match.currentSide != match.controlSide;
    }

    /**
     * Only active outfielders in mode 2 that do not hold the ball take part, ranked by squared
     * distance to currentSpot. The first call to currentSpot may score the grid, and later calls
     * reuse the result. Returns null when no player qualifies.
     */
    final Player closestToSpot()
    {
        int closestDistance = Integer.MAX_VALUE;
        Player closest = null;
        for(int j = 1; j < 11; j++)
        {
            int distance;
            if(players[j].isActive() && players[j].mode == 2 && players[j] != ballHolder && (distance = players[j].position.distanceSquared(currentSpot())) < closestDistance)
            {
                closestDistance = distance;
                closest = players[j];
            }
        }

        return closest;
    }

    final Player findPassTarget(Player passer, Point bestLead, int kickPower, int minPassDistance, boolean forwardOnly, boolean ignoreOpponents)
    {
        // minPassDistance is a distance, so it is squared to compare against distanceSquared.
        int minPassDistanceSquared = Engine2.fixMul(minPassDistance, minPassDistance);
        // bestScore rises only when a receiver also gets a lead point. A high-scoring receiver
        // without a usable lead therefore does not shut out lower-scoring ones. bestLead is
        // written only for an accepted receiver, so when null is returned it keeps its old value.
        int bestScore = -100000;
        Player bestReceiver = null;
        for(int k = 1; k < 11; k++)
        {
            int score;
            // Receivers within minPassDistance of the passer, or, when forwardOnly is set, no
            // nearer goal than the passer, are skipped; a receiver also needs a passScore above the
            // best so far, so the result is the highest scoring receiver that has a usable lead
            // point.
            if(!players[k].isActive() || players[k] == passer || passer.position.distanceSquared(players[k].position) <= minPassDistanceSquared || forwardOnly && players[k].goalDistance() >= passer.goalDistance() || (score = players[k].passScore(passer)) <= bestScore)
                continue;
            Point lead = new Point();
            Player target = players[k];
            boolean found;
            int time;
            // A negative flight time means the ball cannot get to the receiver, so found stays
            // false and the receiver is skipped.
            if((time = Engine2.flightTime(Engine2.ballPosition, target.position, kickPower, ignoreOpponents)) < 0)
            {
                found = false;
            } else
            {
                // Radius the receiver can cover while the ball travels
                int radius = Engine2.fixMul(Engine2.fixMul(time, target.speed), Engine2.timeScale);
                // candidates[0] is the receiver's own position, and slots 1 and 2 are filled with
                // tangent points only when the ball lies outside the reachable circle.
                int count = 3;
                candidates[0] = target.position;
                Point from = target.position;
                Point ball = Engine2.ballPosition;
                // Vector from the receiver to the ball, used to build the tangent points.
                Point diff = new Point(ball.x - from.x, ball.y - from.y);
                int lengthSquared = diff.lengthSquared();
                int radiusSquared = Engine2.fixMul(radius, radius);
                boolean tangents;
                // When the ball is already inside the radius no tangent exists, and only the
                // receiver's own spot is tried.
                if(lengthSquared <= radiusSquared)
                {
                    tangents = false;
                } else
                {
                    // Finds the points where lines from the ball touch the circle of the given
                    // radius around the receiver: from + (r / |d|²)(r·d ± root·perp(d)), with root
                    // = sqrt(|d|² − r²). In plain arithmetic, d = (5, 0) and r = 3 give root 4 and
                    // scale 3/25. The left point is then from + (1.8, 2.4), which is 3 from the
                    // receiver and at a right angle to the line from the ball.
                    int root = Engine2.sqrt(Engine2.abs(lengthSquared - radiusSquared));
                    int scale = Engine2.fixDiv(radius, lengthSquared);
                    leftTangent.x = from.x + Engine2.fixMul(scale, Engine2.fixMul(radius, diff.x) - Engine2.fixMul(root, diff.y));
                    leftTangent.y = from.y + Engine2.fixMul(scale, Engine2.fixMul(radius, diff.y) + Engine2.fixMul(root, diff.x));
                    rightTangent.x = from.x + Engine2.fixMul(scale, Engine2.fixMul(radius, diff.x) + Engine2.fixMul(root, diff.y));
                    rightTangent.y = from.y + Engine2.fixMul(scale, Engine2.fixMul(radius, diff.y) - Engine2.fixMul(root, diff.x));
                    tangents = true;
                }
                if(tangents)
                {
                    candidates[1] = leftTangent;
                    candidates[2] = rightTangent;
                } else
                {
                    count = 1;
                }
                // The smallest x distance to the opponent goal centre wins among candidates that
                // pass both tests.
                int best = Integer.MAX_VALUE;
                found = false;
                // Among the receiver's spot and the two tangent points, the one nearest the
                // opponent goal line in x that is reachable and, unless ignoreOpponents is set, clear of
                // opponents is taken as the lead point.
                for(int l = 0; l < count; l++)
                {
                    int d;
                    // The clearance test is skipped when ignoreOpponents is set, the same flag passed to
                    // flightTime.
                    if((d = Engine2.abs(candidates[l].x - Engine2.goalCentre(opponent.side).x)) < best && Engine2.isReachable(candidates[l]) && (ignoreOpponents || isPassClear(Engine2.ballPosition, candidates[l], target, kickPower)))
                    {
                        best = d;
                        lead.set(candidates[l].x, candidates[l].y);
                        found = true;
                    }
                }

            }
            if(found)
            {
                bestScore = score;
                bestReceiver = players[k];
                // The lead is copied into the caller's Point, so later changes to lead or the
                // scratch tangents do not reach it.
                bestLead.set(lead);
            }
        }

        return bestReceiver;
    }

    /**
     * Scans outfielders 1 to 10 in index order and gives null when none qualify. The separation
     * and marking limits are fixed numbers, not tied to kick power.
     */
    final Player findForwardOption(Player passer, boolean flag)
    {
        for(int i = 1; i < 11; i++)
        {
            // Returns the first match in index order, not the best: a player more than 327 away,
            // nearer goal than the passer and not marked within 78400.
            if(players[i].isActive() && passer.position.separation(players[i].position) > 327 && players[i].goalDistance() < passer.goalDistance() && !players[i].isMarkedWithin(78400))
                return players[i];
        }

        return null;
    }

    /**
     * Returns false as soon as one active opponent, keeper included, is judged to block the lane
     * from from to to. Each opponent is moved into a frame whose x runs along the pass and whose y
     * runs across it, with the origin at from. Opponents with negative x are behind the passer and
     * are ignored.
     */
    final boolean isPassClear(Point from, Point to, Player receiver, int kickPower)
    {
        for(int j = 0; j < 11; j++)
        {
            Player opponentPlayer;
            if(!(opponentPlayer = opponent.players[j]).isActive())
                continue;
            // The pass direction is rebuilt for each opponent, but it depends only on from and to.
            Point direction = (new Point(to.x - from.x, to.y - from.y)).normalized();
            Point local = new Point();
            int position[] = {
                opponentPlayer.position.x, opponentPlayer.position.y
            };
            int axis[] = {
                direction.x, direction.y
            };
            int normal[] = {
                -direction.y, direction.x
            };
            int origin[] = {
                from.x, from.y
            };
            int result[] = new int[2];
            // Opponent position in the frame of the pass line
            Engine2.toLocalFrame(result, position, axis, normal, origin);
            local.set(result[0], result[1]);
            boolean clear;
            if(local.x >= 0)
            {
                // An opponent farther from from than the target cannot cut the ball out before it
                // arrives. Such an opponent counts only when a receiver is named and the opponent
                // is no farther from the target than that receiver.
                if(from.distanceSquared(to) < from.distanceSquared(opponentPlayer.position))
                {
                    if(receiver == null)
                        clear = true;
                    else
                        clear = to.distanceSquared(opponentPlayer.position) > to.distanceSquared(receiver.position);
                } else
                {
                    Point along = new Point(local.x, 0);
                    // Only the along-line distance local.x sets the flight time, and opponents are
                    // not considered in this inner timing.
                    int time = Engine2.flightTime(new Point(0, 0), along, kickPower, false);
                    int reach = Engine2.fixMul(opponentPlayer.speed, time);
                    // A fixed 960 is added to what the opponent can run, so even a standing
                    // opponent blocks a lane passing within 960 of it.
                    reach += 960;
                    clear = Engine2.abs(local.y) >= reach;
                }
            } else
            {
                clear = true;
            }
            if(!clear)
                return false;
        }

        return true;
    }

    /**
     * Sets aim x to the opponent goal centre and picks y by a random roll against the opponent
     * keeper's y. The post values are moved 64 inside each post.
     */
    final void aimAtGoal(Point aim, boolean onTargetOnly)
    {
        aim.set(Engine2.goalCentre(opponent.side));
        int lowPost = Engine2.goalPostLow(opponent.side).y + 64;
        int highPost = Engine2.goalPostHigh(opponent.side).y - 64;
        // opponent.players[0] is read as the keeper here.
        int keeperY = opponent.players[0].position.y;
        int roll;
        if(onTargetOnly)
            roll = Engine2.random(0, 700);
        else
            roll = Engine2.random(0, 1000);
        // Rolls split into 35% near the low post, 35% near the high post, 15% and 15% outside the
        // keeper's span; with onTargetOnly set the roll only reaches 700, so only the two post-side
        // choices occur.
        if(roll < 350)
            aim.y = lowPost + Engine2.random(0, (keeperY - lowPost) / 32);
        else
        if(roll < 700)
            aim.y = highPost - Engine2.random(0, (highPost - keeperY) / 32);
        else
        if(roll < 850)
            aim.y = Engine2.random(lowPost * 2 - keeperY, lowPost);
        else
            aim.y = Engine2.random(highPost, highPost * 2 - keeperY);
        // When this test passes, the roll's y is discarded and aim.y becomes one post. With
        // strength at its initial 8500, it passes whenever random(0, 10000) comes out below 8500,
        // even if aimForPost is false.
        if(aimForPost() || strength > Engine2.random(0, 10000))
        {
            if(keeperY > 12000)
                aim.y = lowPost;
            else
                aim.y = highPost;
        }
    }

    /**
     * Keeps drawing random aims until one has positive shotQuality and a lane clear of opponents
     * from from, with at most five tries. Since a quality of 0 or less is always below 250, the
     * loop condition reduces to a non-positive quality or a blocked lane. A quality of 0 or less
     * together with a clear lane still forces another try.
     */
    final boolean findShot(Point from, int kickPower, Point aim)
    {
        int tries = 5;
        int quality;
        do
        {
            // tries is tested before it is decremented, so aimAtGoal is called at most five times
            // and the sixth pass returns false.
            if(tries-- == 0)
                return false;
            // aim is overwritten with the chosen aim point even when the method returns false.
            aimAtGoal(aim, false);
        } while((quality = Engine2.shotQuality(from, aim, Engine2.fixDiv(kickPower, 64), Engine2.phase > 0 ? -1 : -8)) <= 0 && quality < 250 || !isPassClear(from, aim, null, kickPower));
        return true;
    }

    /**
     * Covers all eleven, keeper included, and skips any player in mode 4 or 1.
     */
    final void releasePlayers()
    {
        for(int i = 0; i < 11; i++)
            if(players[i].mode != 4 && players[i].mode != 1)
                players[i].release();

    }

    /**
     * Player i takes column i of playerPositions[side] and playerRoles[i]. Both tables hold 14
     * entries, and this loop reads the first 11.
     */
    private void createPlayers()
    {
        players = new Player[11];
        for(int i = 0; i < 11; i++)
            players[i] = new Player(this, i, playerPositions[side][i], playerRoles[i]);

    }

    /**
     * Active players not in mode 1 whose action is 1 or 7 drop their target. Those that are not
     * moving are also put into mode 0 so they can be assigned again.
     */
    private void restartRunners()
    {
        for(int i = 0; i < 11; i++)
        {
            Player player;
            if((player = players[i]).isActive() && player.mode != 1 && (player.action == 1 || player.action == 7))
            {
                player.clearTarget();
                if(!player.isMoving())
                    player.setMode(0);
            }
        }

    }

    /**
     * Side 0 tests the left penalty area, and any other side value tests the right one.
     */
    final boolean isInPenaltyArea(Point point)
    {
        if(side == 0)
        {
            if(!Engine2.inLeftPenaltyArea(point))
                return false;
        } else
        if(!Engine2.inRightPenaltyArea(point))
            return false;
        return true;
    }

    /**
     * Needs players[0] inside this side's penalty area and each active outfielder within 640 of
     * its homePosition, using plain distance rather than squared distance.
     */
    private boolean inPosition()
    {
        if(!isInPenaltyArea(players[0].position))
            return false;
        for(int i = 1; i < 11; i++)
        {
            if(players[i].isActive() && players[i].homePosition.distance(players[i].position) > 640)
                return false;
        }

        return true;
    }

    /**
     * Acts only when random(0, 1000) is 100 or less, and then passes only if the lane to the
     * receiver is clear and the holder is not in mode 1. ballHolder is dereferenced, so a holder
     * must exist.
     */
    final void maybePass(Player receiver)
    {
        if(Engine2.random(0, 1000) > 100)
            return;
        if(isPassClear(ballHolder.position, receiver.position, receiver, ballHolder.kickPower) && ballHolder.mode != 1)
            ballHolder.passTo(receiver);
    }

    /**
     * Tests all eleven opponents, keeper included, against a squared radius of fixMul(4480, 4480).
     * The int argument is not read.
     */
    public final boolean opponentNear(Point point, int i)
    {
        int radiusSquared = Engine2.fixMul(4480, 4480);
        for(int k = 0; k < 11; k++)
        {
            Player opponentPlayer;
            if((opponentPlayer = opponent.players[k]).isActive() && point.distanceSquared(opponentPlayer.position) < radiusSquared)
                return true;
        }

        return false;
    }

    /**
     * Bit k of supportMask stands for player index k, and updateSupport sets bits for indices 1 to
     * 10.
     */
    public final boolean isSupporting(Player player)
    {
        return (supportMask & 1 << player.index) != 0;
    }

    public final void clearSupport()
    {
        supportMask = 0;
    }

    /**
     * Rebuilds the mask from zero. Outfielder k is marked when its goalDistance is below both the
     * smallest chaseDistance among active opposing outfielders and the ball's x distance from
     * Engine2.goalCentre(side).
     */
    public final void updateSupport()
    {
        // When no opposing outfielder is active this is Integer.MAX_VALUE, and only the ball test
        // then limits who is marked.
        int opponentDistance = minOpponentDistance();
        int ballDistance = Engine2.abs(Engine2.ballPosition.x - Engine2.goalCentre(side).x);
        supportMask = 0;
        for(int k = 1; k < 11; k++)
        {
            int playerDistance;
            if(players[k].isActive() && (playerDistance = players[k].goalDistance()) < opponentDistance && playerDistance < ballDistance)
                supportMask |= 1 << k;
        }

    }

    /**
     * Both holder flags are set to true even when holder is null. The opponent loses its holder so
     * that two teams do not both record one through this method.
     */
    final void setBallHolder(Player holder)
    {
        ballHolder = holder;
        holderNearBall = true;
        holderRecent = true;
        opponent.ballHolder = null;
        // A stopped game resumes as soon as a holder that is not in mode 1 takes the ball.
        if(Engine2.isStopped() && holder != null && holder.mode != 1)
            Engine2.setStopped(false);
    }

    /**
     * holderNearBall turns false in updateHolder once the ball is more than 56 from the holder,
     * because 56² = 3136. From then on this returns null until setBallHolder runs again.
     */
    final Player activeHolder()
    {
        if(holderNearBall)
            return ballHolder;
        else
            return null;
    }

    /**
     * holderRecent turns false once Engine2.tick passes holdUntil, which markHoldTime sets 40
     * ticks ahead.
     */
    final Player recentHolder()
    {
        if(holderRecent)
            return ballHolder;
        else
            return null;
    }

    public final void callPlayer(Player player)
    {
        // calledTick lets update drop the call after 80 ticks.
        calledPlayer = player;
        calledTick = Engine2.tick;
    }

    /**
     * The holder flags are left as they are, but with ballHolder null both activeHolder and
     * recentHolder give null. Opponents on action 2, 4, 5 or 6 are put back on action 1.
     */
    public final void clearControl()
    {
        callPlayer(null);
        ballHolder = null;
        passTarget = null;
        for(int i = 0; i < 11; i++)
        {
            Player opponentPlayer;
            switch((opponentPlayer = opponent.players[i]).action)
            {
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                opponentPlayer.setAction(1, 0, null);
                break;
            }
        }

    }

    public final Player getCalledPlayer()
    {
        return calledPlayer;
    }

    final boolean hasCarrier()
    {
        return ballHolder != null;
    }

    /**
     * The first switch is exit work for the state being left, and it runs even when newState
     * equals state. Case 10 calls this method again for state 2, and the outer call then writes
     * state 10 over the result. Case 7 returns before the final assignments, so state and
     * stateParam keep their earlier values after a state 7 entry.
     */
    final void handleEvent(int newState, int eventParam, Object obj)
    {
        switch(state)
        {
        default:
            break;

        case 1: // '\001'
            Engine2.clearKickoff();
            break;

        case 2: // '\002'
            passTarget = null;
            break;

        case 9: // '\t'
            for(int k = 1; k < 11; k++)
                players[k].setAction(1, 0, null);

            break;
        }
        switch(newState)
        {
        default:
            break;

        case 1: // '\001'
            // Clears the holder through setBallHolder, so the opponent's holder is cleared as
            // well.
            setBallHolder(null);
            passTarget = null;
            Engine2.stopBall();
            nearestToBall = null;
            releasePlayers();
            // The keeper is released even when in mode 1 or 4, which releasePlayers skips.
            players[0].release();
            break;

        case 2: // '\002'
        case 3: // '\003'
            // assignRuns passes true only for state 2 and, elsewhere, 13, so states 2 and 3 differ
            // only in that flag.
            assignRuns(newState);
            restartRunners();
            break;

        case 4: // '\004'
        {
            Engine2.stopBall();
            Point spot;
            // eventParam chooses the restart spot and, below, how the support spots are mirrored.
            Engine2.placeBall(spot = Engine2.restartSpot(eventParam));
            for(int k = 1; k < 11; k++)
                players[k].setAction(37, 0, null);

            Player taker;
            // findPlayerByRole gives null for a team the user does not control, so the fallback is
            // the first active outfielder counted from the back.
            if((taker = findPlayerByRole(ballOnNearSide() ? 3 : 4)) == null)
                taker = players[getPlayerSlot(0, false)];
            taker.setAction(34, 0, spot);
            // attackSetting 0..10 is mapped onto 3..4 supporters. A slot that turns out to be the
            // taker is skipped rather than replaced, so one fewer supporter is placed then.
            int supporters = Engine2.mapRange(attackSetting, 0, 10, 3, 4);
            for(int k = 0; k < supporters; k++)
            {
                int slot;
                if((slot = getPlayerSlot(k, false)) == taker.index)
                    continue;
                Player supporter = players[slot];
                Point target = new Point();
                // throwInSpots holds (y, x) pairs. For k = 1 the pair at indices 2 and 3 gives y =
                // 70, x = 5. Values are mirrored in table units before toPitch converts them.
                target.x = throwInSpots[(k << 1) + 1];
                target.y = throwInSpots[k << 1];
                mirror(target, eventParam);
                Engine2.toPitch(target);
                supporter.setAction(36, eventParam, target);
            }

            Engine2.setRestartTeam(this);
            updateSupport();
            break;
        }

        case 5: // '\005'
            for(int k = 1; k < 11; k++)
                players[k].setAction(39, 5, null);

            // The wall is built only within 1200 of this team's own goal centre. The kicker is
            // taken from obj, which must then be a Player.
            if(ballNearGoal())
            {
                int count = 0;
                int zone = Engine2.ballZone();
                // Zones are mirrored as 11 - zone for side 1. Zones outside 0..5 leave count at 0
                // and build no wall.
                if(side == 1)
                    zone = 11 - zone;
                switch(zone)
                {
                case 0: // '\0'
                    count = 3;
                    break;

                case 1: // '\001'
                    count = 5;
                    break;

                case 2: // '\002'
                    count = 3;
                    break;

                case 3: // '\003'
                    count = 2;
                    break;

                case 4: // '\004'
                    count = 4;
                    break;

                case 5: // '\005'
                    count = 2;
                    break;
                }
                // direction is the unit vector from the kicker toward this team's goal. The wall
                // centre is 1920 along it, and players are spread along the perpendicular across.
                Point direction = new Point();
                Point wallCentre = new Point();
                direction.set(Engine2.goalCentre(side));
                direction.subtract(((Player)obj).position);
                direction.normalize();
                Point across = new Point(-direction.y, direction.x);
                wallCentre.set(direction);
                wallCentre.multiply(1920);
                wallCentre.add(((Player)obj).position);
                // Spacing is 192, centred on the wall centre. A count of 3 starts at -192 and
                // gives offsets -192, 0 and 192.
                int offset = -((count - 1) * 192) / 2;
                Point spot = new Point();
                for(int k = 0; k < count; k++)
                {
                    // Wall members are taken from the fourth active outfielder counted from the
                    // back onward. A spot that is not in play leaves the player where it stands,
                    // but the player still faces the ball.
                    Player wallPlayer = players[getPlayerSlot(k + 3, false)];
                    spot.set(across);
                    spot.multiply(offset);
                    spot.add(wallCentre);
                    offset += 192;
                    if(Engine2.isInPlay(spot))
                        wallPlayer.position.set(spot);
                    wallPlayer.faceTowards(Engine2.ballPosition);
                }

            }
            updateSupport();
            break;

        case 6: // '\006'
        {
            for(int k = 1; k < 11; k++)
                players[k].setAction(39, 5, null);

            // The nearest outfielder is placed on the ball, then moved 2560 against the attack
            // direction in x and 1280 in y toward the 12000 line.
            Player nearestPlayer;
            (nearestPlayer = findNearestPlayer(Engine2.ballPosition.x, Engine2.ballPosition.y, null)).position.set(Engine2.ballPosition);
            nearestPlayer.position.x -= Engine2.fixMul(Engine2.attackDirections[side].x, 2560);
            nearestPlayer.position.y += 1280 * (nearestPlayer.position.y < 12000 ? 1 : -1);
            updateSupport();
            break;
        }

        case 7: // '\007'
        {
            Engine2.stopBall();
            Engine2.setRestartTeam(this);
            for(int k = 1; k < 11; k++)
                players[k].setAction(39, 10, null);

            // nearestToBall is given action 8 aimed at the second nearest player, who is moved to
            // the ball with a 2560 offset in both x and y.
            nearestToBall = findNearestPlayer(Engine2.ballPosition.x, Engine2.ballPosition.y, null);
            Player secondNearest;
            (secondNearest = findNearestPlayer(Engine2.ballPosition.x, Engine2.ballPosition.y, nearestToBall)).position.set(Engine2.ballPosition);
            secondNearest.position.x -= Engine2.fixMul(Engine2.attackDirections[side].x, 2560);
            secondNearest.position.y += 2560 * (secondNearest.position.y < 12000 ? 1 : -1);
            nearestToBall.setAction(8, 0, secondNearest);
            updateSupport();
            // Returning here skips the state and stateParam assignments at the end.
            return;
        }

        case 8: // '\b'
            for(int k = 1; k < 11; k++)
                players[k].setAction(37, 0, null);

            for(int k = 0; k < 4; k++)
            {
                // The first four active outfielders counted from the front go to the freeKickSpots
                // pairs, which are read as (y, x) like the throw-in table and mirrored by
                // eventParam.
                int slot = getPlayerSlotOrder(k);
                Player freeKickPlayer = players[slot];
                Point target = new Point();
                target.x = freeKickSpots[(k << 1) + 1];
                target.y = freeKickSpots[k << 1];
                mirror(target, eventParam);
                Engine2.toPitch(target);
                freeKickPlayer.setAction(35, eventParam, target);
            }

            players[0].setAction(35, 0, null);
            updateSupport();
            break;

        case 9: // '\t'
            for(int k = 1; k < 11; k++)
                players[k].setAction(11, 0, null);

            // The final stateParam = eventParam replaces this 0, so update's ten-tick count starts
            // from eventParam. The calls from update pass 0.
            stateParam = 0;
            break;

        case 10: // '\n'
        {
            Engine2.stopBall();
            Engine2.setRestartTeam(this);
            // The nested call runs state 2's entry work and sets state to 2, and the outer call
            // sets state to 10 at the end. obj must be the Player that gets action 18.
            handleEvent(2, 0, null);
            Player eventPlayer = (Player)obj;
            for(int k = 1; k < 11; k++)
                if(players[k] != eventPlayer)
                    players[k].setAction(39, 10, null);

            eventPlayer.setAction(18, 0, null);
            updateSupport();
            break;
        }

        case 11: // '\013'
            // update counts this down and raises event 7 on reaching zero.
            stateTimer = 60;
            for(int k = 1; k < 11; k++)
                players[k].setAction(32, 0, null);

            break;

        case 12: // '\f'
            // update calls Engine2.finishState once this reaches zero or below. This case sets the
            // keeper's action too.
            stateTimer = 20;
            for(int k = 0; k < 11; k++)
                players[k].setAction(33, 0, null);

            break;

        case 13: // '\r'
        {
            assignRuns(newState);
            restartRunners();
            int first = getPlayerSlot(0, false);
            int second = getPlayerSlot(1, false);
            // The second active outfielder from the back becomes passTarget and gets action 30
            // with the first's index. The first gets action 31 with the second's index.
            passTarget = players[second];
            players[second].setAction(30, first, null);
            players[first].setAction(31, second, null);
            updateSupport();
            break;
        }

        case 20: // '\024'
        {
            int index;
            // Adds 11 until the index is not negative. For example, rotationIndex 3 and
            // rotationOffset 9 give 10 - 12 = -2, which becomes 9. With wrap set, getPlayerSlot
            // keeps counting active outfielders past the end.
            for(index = 10 - (rotationIndex + rotationOffset); index < 0; index += 11);
            int taker = getPlayerSlot(index, true);
            players[taker].setAction(12, 0, null);
            for(int k = 0; k < 11; k++)
                if(k != taker)
                    players[k].setAction(13, 0, null);

            break;
        }

        case 21: // '\025'
            players[0].setAction(27, 0, null);
            for(int k = 1; k < 11; k++)
                players[k].setAction(13, 0, null);

            break;

        case 22: // '\026'
        {
            Engine2.stopBall();
            Player designatedPlayer;
            int slot;
            // A role-5 player is used only on the user's team, and it can be players[0], whose
            // action 19 would then be replaced by 22 just below. Otherwise the active outfielder
            // with the highest stats[3] above 0 is used, with slot 1 as the default.
            if((designatedPlayer = findPlayerByRole(5)) != null)
            {
                slot = designatedPlayer.index;
            } else
            {
                slot = 1;
                byte best = 0;
                for(int k = 1; k < 11; k++)
                {
                    byte value;
                    if(players[k].isActive() && (value = players[k].info.stats[3]) > best)
                    {
                        slot = k;
                        best = value;
                    }
                }

            }
            players[slot].setAction(19, 0, null);
            players[0].setAction(22, 0, null);
            players[0].setMode(1);
            for(int k = 1; k < 11; k++)
                if(k != slot)
                    players[k].setAction(20, 0, null);

            break;
        }

        case 23: // '\027'
            players[0].setAction(27, 0, null);
            for(int k = 1; k < 11; k++)
                players[k].setAction(20, 0, null);

            break;

        case 24: // '\030'
            // Players are reset only when coming from a different state. Re-entering state 24
            // keeps stateTimer and actions and only refreshes support.
            if(state != 24)
            {
                stateTimer = 0;
                for(int k = 1; k < 11; k++)
                    players[k].setAction(1, 0, null);

                players[0].setAction(1, 0, null);
            }
            updateSupport();
            break;

        case 100: // 'd'
        {
            // Player k starts at y = 22720 + 320k and walks to y = 5140 + 1600k. Side 0 uses start
            // x 22848 and home x 24448, and side 1 uses 21568 and 19968. update leaves this state
            // once every active player is near its destination.
            Point home = new Point();
            Point start = new Point();
            home.x = 22208;
            home.y = 5140;
            start.x = 22208;
            start.y = 22720;
            home.x += 2240 * (side == 1 ? -1 : 1);
            start.x += 640 * (side == 1 ? -1 : 1);
            for(int k = 0; k < 11; k++)
            {
                players[k].position.set(start);
                players[k].moveTo(home);
                players[k].setAction(10, 0, null);
                home.y += 1600;
                start.y += 320;
            }

            break;
        }

        case 101: // 'e'
            players[0].setAction(21, 0, null);
            for(int k = 1; k < 11; k++)
                if(players[k].isActive())
                {
                    players[k].resetState();
                    players[k].clearTarget();
                    players[k].setAction(10, 0, null);
                }

            break;

        case 102: // 'f'
            for(int k = 0; k < 11; k++)
                if(players[k].isActive())
                {
                    players[k].resetState();
                    players[k].clearMotion();
                    // Players are placed directly at homePosition and put in mode 1. update then
                    // moves to state 1 with a small random chance each tick.
                    players[k].destination.set(players[k].homePosition);
                    players[k].position.set(players[k].homePosition);
                    players[k].setMode(1);
                }

            break;
        }
        // Assigned only after both switches, so entry code such as case 24's state check still
        // sees the state being left.
        state = newState;
        stateParam = eventParam;
    }

    /**
     * Counts from the back without wrapping, and gives -1 when activeIndex is not reached.
     */
    final int getPlayerSlot(int activeIndex)
    {
        return getPlayerSlot(activeIndex, false);
    }

    // Counts active outfield players from the back; with wrap set the count continues past the end
    private int getPlayerSlot(int activeIndex, boolean wrap)
    {
        // activeCount keeps rising across passes when wrap is set. With only 10, 9 and 8 active,
        // index 2 gives 8 and index 4 gives 9 on the second pass.
        int activeCount = 0;
        do
        {
            for(int k = 10; k > 0; k--)
                if(players[k].isActive())
                {
                    if(activeIndex == activeCount)
                        return k;
                    activeCount++;
                }

        } while(wrap);
        return -1;
    }

    /**
     * Counts active outfielders from the front, index 1 upward, without wrapping, and gives -1
     * when activeIndex is not reached.
     */
    private int getPlayerSlotOrder(int activeIndex)
    {
        int activeCount = 0;
        for(int k = 1; k < 11; k++)
            if(players[k].isActive())
            {
                if(activeIndex == activeCount)
                    return k;
                activeCount++;
            }

        return -1;
    }

    /**
     * Works only for the team Engine.instance.match.userTeam returns, and gives null for the
     * other. All eleven players are searched, so the keeper can match roleIds[roleIndex].
     */
    private Player findPlayerByRole(int roleIndex)
    {
        if(Engine.instance.match.userTeam() != this)
            return null;
        byte role = Engine.instance.match.roleIds[roleIndex];
        for(int j = 0; j < 11; j++)
        {
            if(players[j].isActive() && role == players[j].info.id)
                return players[j];
        }

        return null;
    }

    public final boolean ballNearGoal()
    {
        // 0x15f900 is 1,440,000, which is 1200 squared, so this tests for the ball within 1200 of
        // Engine2.goalCentre(side).
        return Engine2.ballPosition.distanceSquared(Engine2.goalCentre(side)) < 0x15f900;
    }

    private boolean ballOnNearSide()
    {
        // The half that counts as near depends on which side of x 22208 this team's goal lies. A
        // ball exactly at y 12000 is near for neither.
        if(Engine2.goalCentre(side).x < 22208)
            return Engine2.ballPosition.y < 12000;
        return Engine2.ballPosition.y > 12000;
    }

    final Player pickTaker()
    {
        Player taker;
        // Falls back to the first active outfielder from the front when no role-1 or role-2 player
        // fits.
        if((taker = findPlayerByRole(ballOnNearSide() ? 1 : 2)) == null)
            taker = players[getPlayerSlotOrder(0)];
        return taker;
    }

    final void update()
    {
        // delayedAction and delayedActionTimer are static, so each Team's update works on the same
        // counter, and any positive value skips all the rest of update. The timer starts at 0, so
        // the first call ends the wait with delayedAction at -1 from the constructor, which
        // matches no case.
        if(delayedActionTimer > 0)
        {
            delayedActionTimer--;
            return;
        }
        if(delayedActionTimer == 0)
        {
            delayedActionTimer = -1;
            switch(delayedAction)
            {
            case 1: // '\001'
                Engine2.setBall(players[0].position.x, players[0].position.y);
                players[0].setAction(24, 0, null);
                break;
            }
        }
        // Each active outfielder's squared ball distance is stored on the player. With no active
        // outfielder, nearestToBall keeps its previous value.
        nearestDistance = Integer.MAX_VALUE;
        for(int i = 1; i < 11; i++)
        {
            Player candidate;
            if((candidate = players[i]).isActive())
            {
                int ballDistanceSquared = candidate.position.distanceSquared(Engine2.ballPosition);
                candidate.ballDistanceSq = ballDistanceSquared;
                if(ballDistanceSquared < nearestDistance)
                {
                    nearestDistance = ballDistanceSquared;
                    nearestToBall = candidate;
                }
            }
        }

        switch(state)
        {
        default:
            break;

        case 1: // '\001'
            if(inPosition() && opponent.inPosition())
            {
                handleEvent(9, 0, null);
                opponent.handleEvent(9, 0, null);
            }
            break;

        // With a carrier, the support spot and runs are refreshed. Without one, the team drops to
        // state 3.
        case 2: // '\002'
        case 10: // '\n'
            if(!hasCarrier())
            {
                handleEvent(3, 0, null);
                break;
            }
            chooseSpot();
            refreshRuns(2);
            break;

        case 3: // '\003'
            if(hasCarrier())
                handleEvent(2, 0, null);
            // Runs even when the line above has just switched to state 2.
            refreshRuns(3);
            break;

        case 5: // '\005'
            for(int k = 1; k < 11; k++)
            {
                Player runner;
                if((runner = players[k]).isActive() && !runner.isBusy())
                {
                    runner.updateRun();
                    runner.updateMovement();
                }
            }

            if(Engine2.restartTimer == 0)
                handleEvent(3, 0, null);
            // Returning here skips the player ticks, the idle check and the expiry of the called
            // player for this tick.
            return;

        case 6: // '\006'
        case 8: // '\b'
            if(Engine2.restartTimer == 0)
            {
                for(int l = 1; l < 11; l++)
                    players[l].setAction(1, 0, null);

                handleEvent(3, 0, null);
                Engine2.restartFlag = 0;
            }
            break;

        case 7: // '\007'
            handleEvent(2, 0, null);
            break;

        case 9: // '\t'
            // stateParam counts ticks from entry. After ten, the team goes to state 3 if
            // restartTimer is 0, or to 13 if it is the taking team.
            if(++stateParam >= 10)
            {
                if(Engine2.restartTimer == 0)
                {
                    handleEvent(3, 0, null);
                    break;
                }
                if(Engine2.isTakingTeam(this))
                    handleEvent(13, 0, null);
            }
            break;

        case 11: // '\013'
            // Reaches zero 60 ticks after entry and then raises event 7 with this team.
            if(--stateTimer == 0)
            {
                Engine2.triggerEvent(7, side, this);
                break;
            }
            if(stateTimer == 20) { }
            break;

        case 12: // '\f'
            if(--stateTimer <= 0)
                Engine2.finishState();
            break;

        case 24: // '\030'
            // For the side given in stateParam, the tenth tick with the ball out of play raises
            // event 5, because the counter rises only while that is true. Other teams return to
            // state 3 once play is no longer stopped.
            if(side == stateParam)
            {
                if(!Engine2.isInPlay(Engine2.ballPosition) && ++stateTimer == 10)
                    Engine2.triggerEvent(5, side, null);
                break;
            }
            if(!Engine2.isStopped())
                handleEvent(3, 0, null);
            break;

        case 100: // 'd'
        {
            boolean arrived = true;
            // Uses squared distance against 640 here, whereas inPosition compares plain distance
            // with 640.
            for(int i1 = 0; i1 < 11; i1++)
                if(players[i1].isActive() && players[i1].position.distanceSquared(players[i1].destination) > 640)
                {
                    arrived = false;
                    break;
                }

            if(arrived)
                handleEvent(101, 0, null);
            break;
        }

        case 101: // 'e'
            if(inPosition())
            {
                handleEvent(1, 0, null);
                players[0].setAction(22, 0, null);
            }
            break;

        case 102: // 'f'
            if(Engine2.random(0, 100) < 2)
                handleEvent(1, 0, null);
            break;
        }
        // While any substitution is pending, only players on action 15 or 16 tick, and everyone
        // else stays where they are.
        if(Engine2.pendingSubstitutions != 0)
        {
            for(int j1 = 0; j1 < 11; j1++)
            {
                Player substitutionPlayer;
                if((substitutionPlayer = players[j1]).action == 15 || substitutionPlayer.action == 16)
                    substitutionPlayer.tick();
            }

        } else
        {
            for(int k1 = 0; k1 < 11; k1++)
                players[k1].tick();

        }
        boolean restarting;
        switch(state)
        {
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 7: // '\007'
        case 10: // '\n'
        case 13: // '\r'
            restarting = true;
            break;

        default:
            restarting = false;
            break;
        }
        // In these states, if no active outfielder has an action other than 1, the nearest to the
        // ball is sent with action 2. A random outfielder 1 to 10 is used when none was found.
        if(restarting)
        {
            boolean allIdle = true;
            for(int l1 = 1; l1 < 11; l1++)
            {
                Player outfielder;
                if((outfielder = players[l1]).isActive() && outfielder.action != 1)
                {
                    allIdle = false;
                    break;
                }
            }

            // Nobody is doing anything, so someone goes for the ball
            if(allIdle)
                if(nearestToBall == null)
                    players[Engine2.random(1, 10)].setAction(2, 0, null);
                else
                    nearestToBall.setAction(2, 0, null);
        }
        // A called player still waiting more than 80 ticks after callPlayer is given action 2 and
        // the call is cleared.
        if(Engine2.tick > calledTick + 80 && calledPlayer != null)
        {
            calledPlayer.setAction(2, 0, null);
            callPlayer(null);
        }
    }

    /**
     * Calls think on all eleven players, keeper included. This is separate from the tick calls
     * made in update.
     */
    final void updatePlayers()
    {
        for(int i = 0; i < 11; i++)
            players[i].think();

    }

    final Player findNearestPlayer(int x, int y)
    {
        return findNearestPlayer(x, y, null);
    }

    final Player findNearestPlayer(int x, int y, Player excluded)
    {
        return findNearestPlayer(x, y, 0, excluded);
    }

    /**
     * d is computed with fixMul on each axis, so it is a scaled squared distance, and lowerBound
     * is compared on that same scale. With the default bound of 0, a player exactly on the point
     * has d = 0 and is not returned. Null is returned when no active outfielder qualifies.
     */
    final Player findNearestPlayer(int x, int y, int lowerBound, Player excluded)
    {
        Player nearest = null;
        int bestDistance = Integer.MAX_VALUE;
        for(int i1 = 1; i1 < 11; i1++)
        {
            Player player;
            if(!(player = players[i1]).isActive() || player == excluded)
                continue;
            Point point = player.position;
            int dy = y - point.y;
            int dx = x - point.x;
            int d = Engine2.fixMul(dx, dx) + Engine2.fixMul(dy, dy);
            // Only players strictly further than lowerBound are candidates.
            if(d > lowerBound && d < bestDistance)
            {
                bestDistance = d;
                nearest = player;
            }
        }

        return nearest;
    }

    final void markHoldTime()
    {
        // Together with updateHolder, this keeps recentHolder returning the holder for 40 ticks.
        holdUntil = Engine2.tick + 40;
    }

    final void updateHolder()
    {
        // These flags are only cleared here. setBallHolder is what sets them true again.
        if(ballHolder != null)
        {
            if(Engine2.ballPosition.distanceSquared(ballHolder.position) > 3136)
                holderNearBall = false;
            if(Engine2.tick > holdUntil)
                holderRecent = false;
        }
    }

    /**
     * Picks at most one outfielder to intercept the ball's path from ballTarget to ballPosition,
     * and does nothing once Engine2.phase is above 201. A player between 64 and 640 from the
     * segment is taken at its own position. A crossing of its velocity line with the ball's path,
     * between 64 and 6400 squared from ballTarget, takes over as the spot.
     */
    final void findInterceptor()
    {
        if(Engine2.phase > 201)
            return;
        int bestLineDistance = Integer.MAX_VALUE;
        Player holder = activeHolder();
        Player chosen = null;
        Point point = null;
        for(int j = 1; j < 11; j++)
        {
            Player player;
            if(!(player = players[j]).isActive() || player == holder)
                continue;
            boolean reachable = false;
            Point spot = null;
            Point from = Engine2.ballTarget;
            Point to = Engine2.ballPosition;
            Point position = player.position;
            // Distance of the player from the ball's path, -1 when off the segment
            int lineDistance;
            // t is the projection of the player onto the segment, and values from 0 to 64 fall
            // between its ends. The cross product divided by the length gives the perpendicular
            // distance.
            int lengthSquared;
            if((lengthSquared = from.distanceSquared(to)) == 0)
            {
                lineDistance = -1;
            } else
            {
                int t;
                if((t = Engine2.fixDiv(Engine2.fixMul(position.x - from.x, to.x - from.x) + Engine2.fixMul(position.y - from.y, to.y - from.y), lengthSquared)) >= 0 && t <= 64)
                {
                    int length;
                    int cross;
                    lineDistance = (length = from.distance(to)) == 0 ? -1 : (cross = Engine2.fixDiv(Engine2.fixMul(to.x - from.x, from.y - position.y) - Engine2.fixMul(from.x - position.x, to.y - from.y), length)) < 0 ? -cross : cross;
                } else
                {
                    lineDistance = -1;
                }
            }
            if(lineDistance > 64 && lineDistance < 640)
            {
                reachable = true;
                spot = player.position;
            }
            Point crossing;
            int d;
            if((crossing = Point.intersection(Engine2.ballTarget, Engine2.ballPosition, player.position, player.velocity)) != null && (d = crossing.distanceSquared(Engine2.ballTarget)) > 64 && d < 6400)
            {
                reachable = true;
                spot = crossing;
            }
            // A player found only through the crossing test can have lineDistance -1, which beats
            // any on-segment distance.
            if(reachable && lineDistance < bestLineDistance)
            {
                bestLineDistance = lineDistance;
                point = new Point(spot);
                chosen = player;
            }
        }

        if(point != null)
            chosen.intercept(point);
    }

    final void setupGoalKick()
    {
        // Enters state 2 first, which also clears passTarget as the exit of any earlier state 2.
        handleEvent(2, 0, null);
        int ballXUnits = side == 0 ? 640 : 54;
        // The ball x is 640 << 6 = 40960 for side 0 and 54 << 6 = 3456 otherwise. y is 12000 ±
        // 5824 / 2, which is 14912 for side 0 and 9088 for the other side.
        int ballY = 12000 + ((side == 0 ? 91 : -91) << 6) / 2;
        Engine2.setBall(ballXUnits << 6, ballY);
        players[0].position.set(Engine2.keeperSpots[side].x, ballY);
        players[0].setAction(42, 0, null);
        for(int k = 1; k < 11; k++)
        {
            // Outfielders on both teams with a lineupIndex are reset. This team's side picks
            // formation 1 or 10 for both, and each player is snapped to its new homePosition.
            if(players[k].lineupIndex != -1)
            {
                players[k].setAction(1, 0, null);
                players[k].setFormation(side == 1 ? 1 : 10, false);
                players[k].position.set(players[k].homePosition);
            }
            if(opponent.players[k].lineupIndex != -1)
            {
                opponent.players[k].setAction(1, 0, null);
                opponent.players[k].setFormation(side == 1 ? 1 : 10, false);
                opponent.players[k].position.set(opponent.players[k].homePosition);
            }
        }

    }

    /**
     * Frees every player, keeper included, left on action 37 by the throw-in or free-kick setup.
     * The int argument is not read.
     */
    final void releaseWaiting(int i)
    {
        for(int j = 0; j < 11; j++)
        {
            Player player;
            if((player = players[j]).action == 37)
                player.setAction(1, 0, null);
        }

    }

    private void refreshRuns(int currentState)
    {
        // The counter is shared between states 2 and 3 and runs roles only on every 21st call.
        // updateRole is applied to all outfielders, active or not.
        if(++refreshCounter > 20)
        {
            refreshCounter = 0;
            for(int j = 1; j < 11; j++)
                players[j].updateRole(currentState == 2);

        }
    }

    private void assignRuns(int newState)
    {
        for(int j = 1; j < 11; j++)
        {
            Player player;
            if((player = players[j]).isActive())
                player.assignRun(newState == 2 || newState == 13);
        }

    }

    /**
     * Only info and the starter flag change places. Position, action and the other fields stay
     * with each slot.
     */
    public final void swapPlayers(int firstSlot, int secondSlot)
    {
        PlayerInfo firstInfo = players[firstSlot].info;
        players[firstSlot].info = players[secondSlot].info;
        players[secondSlot].info = firstInfo;
        boolean firstStarter = players[firstSlot].starter;
        players[firstSlot].starter = players[secondSlot].starter;
        players[secondSlot].starter = firstStarter;
    }

    public final void substitute(int slot, PlayerInfo incoming)
    {
        Engine2.showMessage(262154, null, (new StringBuffer()).append("< ").append(players[slot].info.name).toString());
        // A non-zero count makes update tick only players on action 15 or 16 until it returns to
        // zero.
        Engine2.pendingSubstitutions++;
        players[slot].prepareSubstitution();
        // The outgoing player queues action 16 carrying the incoming PlayerInfo, and all other
        // players, keeper included, are put on action 11.
        players[slot].queueAction(16, 0, incoming);
        for(int j = 0; j < 11; j++)
            if(slot != j)
                players[j].setAction(11, 0, null);

    }

    public final void releaseSubstitutes()
    {
        // Frees outfielders still on action 15. The keeper's slot is not checked.
        for(int i = 1; i < 11; i++)
        {
            Player player;
            if((player = players[i]).action == 15)
                player.setAction(1, 0, null);
        }

    }

    public static void centreSpot(Point spot)
    {
        spot.x = 22208;
        spot.y = 22720;
    }

    /**
     * Works in spot-table units before toPitch. Mode 1 flips y about 165, mode 2 flips x about
     * 200, mode 3 does both, and any other value leaves the point unchanged. Mode 3 turns the
     * table pair x 10, y 85 into x 190, y 80.
     */
    private static void mirror(Point spot, int mirrorMode)
    {
        switch(mirrorMode)
        {
        default:
            break;

        case 0: // '\0'
            return;

        case 1: // '\001'
            spot.y = 165 - spot.y;
            return;

        case 2: // '\002'
            spot.x = 200 - spot.x;
            return;

        case 3: // '\003'
            spot.x = 200 - spot.x;
            spot.y = 165 - spot.y;
            break;
        }
    }

    public final void leaveField()
    {
        // All eleven are sent to the same point with action 10, and then the scroll and screen are
        // changed.
        Point exitPoint = new Point();
        exitPoint.x = 22208;
        exitPoint.y = 44416;
        for(int i = 0; i < 11; i++)
        {
            players[i].clearMotion();
            players[i].clearFlags();
            players[i].moveTo(exitPoint);
            players[i].setAction(10, 0, null);
        }

        Engine2.setScroll(0, 0);
        Engine2.setScreen(23);
    }

    /**
     * Requires that this team has no holder, that its outfielder nearest goal is free, and that
     * this outfielder is nearer goal than the smallest opposing chaseDistance.
     */
    final boolean canDribble()
    {
        if(ballHolder != null)
            return false;
        Player closest;
        if(!(closest = closestToGoal()).isFree())
            return false;
        return closest.goalDistance() < minOpponentDistance();
    }

    /**
     * Active outfielders only, with ties going to the lower index. Gives null when none is active.
     */
    final Player closestToGoal()
    {
        Player closest = null;
        int bestDistance = Integer.MAX_VALUE;
        for(int j = 1; j < 11; j++)
        {
            int distance;
            if(players[j].isActive() && (distance = players[j].goalDistance()) < bestDistance)
            {
                bestDistance = distance;
                closest = players[j];
            }
        }

        return closest;
    }

    /**
     * Active opposing outfielders only. Gives Integer.MAX_VALUE when none is active.
     */
    private int minOpponentDistance()
    {
        int minDistance = Integer.MAX_VALUE;
        for(int j = 1; j < 11; j++)
        {
            int distance;
            if(opponent.players[j].isActive() && (distance = opponent.players[j].chaseDistance()) < minDistance)
                minDistance = distance;
        }

        return minDistance;
    }

    /**
     * Gives 0 when no opposing outfielder is active.
     */
    final int closestOpponentSlot()
    {
        int minDistance = Integer.MAX_VALUE;
        int slot = 0;
        for(int k = 1; k < 11; k++)
        {
            int distance;
            if(opponent.players[k].isActive() && (distance = opponent.players[k].chaseDistance()) < minDistance)
            {
                minDistance = distance;
                slot = k;
            }
        }

        return slot;
    }

    /**
     * Side 1 measures from 1280 upward and other sides from 43136 downward. The outer spot is then
     * 8256 or 36160 and the inner spot 5696 or 38720, with y fixed at 12000.
     */
    private void setGoalLineSpot(Point spot, int goalLineOffset)
    {
        spot.x = side == 1 ? goalLineOffset + 1280 : 43136 - goalLineOffset;
        spot.y = 12000;
    }

    public final void setOuterSpot(Point spot)
    {
        setGoalLineSpot(spot, 6976);
    }

    public final void setInnerSpot(Point spot)
    {
        setGoalLineSpot(spot, 4416);
    }

    public final boolean isCornerZone(Point point)
    {
        // The x range from 1280 is split into 3 columns and y into 9 rows. Point (2000, 1500)
        // gives column 720 * 3 / 41856 = 0 and row 220 * 9 / 21440 = 0, a corner for side 0.
        // Integer division rounds toward zero, so x a little under 1280 still gives column 0.
        int column = ((point.x - 1280) * 3) / 41856;
        int row = ((point.y - 1280) * 9) / 21440;
        if(side == 0)
        {
            if(column == 0 && (row == 0 || row == 8))
                return true;
        } else
        if(column == 2 && (row == 0 || row == 8))
            return true;
        return false;
    }

    public final boolean isInBox(Point point)
    {
        // The y band is inclusive and the x band exclusive. Side 1 tests the 5952-wide strip next
        // to 1280, and other sides the strip next to 43136.
        if(point.y >= 5952 && point.y <= 17984)
        {
            if(side == 1)
            {
                if(point.x > 1280 && point.x < 7232)
                    return true;
            } else
            if(point.x > 37184 && point.x < 43136)
                return true;
            return false;
        } else
        {
            return false;
        }
    }

    public final boolean isInGoalArea(Point point)
    {
        // Uses the same y band as isInBox, with an x strip 4800 wide instead of 5952.
        if(point.y >= 5952 && point.y <= 17984)
        {
            if(side == 1)
            {
                if(point.x > 1280 && point.x < 6080)
                    return true;
            } else
            if(point.x > 38336 && point.x < 43136)
                return true;
            return false;
        } else
        {
            return false;
        }
    }

    public final boolean aimForPost()
    {
        boolean forcePost = false;
        // The strength difference from -2000 to 2000 is mapped onto -10..10, and 1 to 5 is added
        // when the opponent isAttacking.
        int strengthGap = Engine2.mapRange(opponent.strength - strength, -2000, 2000, -10, 10);
        if(opponent.isAttacking())
            strengthGap += Engine2.random(1, 5);
        if(opponent.isAttacking() && opponent.hasInitiative() && strengthGap > 0)
            forcePost = true;
        if(opponent.goals < opponent.goalsConceded)
            forcePost = true;
        else
        if(opponent.goals >= opponent.goalsConceded)
            forcePost = false;
        else
        if(Engine2.random(0, opponent.strength) > 7500)
            forcePost = true;
        // Forces aiming at a post when the opponent has conceded more than this team and has
        // scored no more than one goal above this team's total.
        if(opponent.goalsConceded > goalsConceded && opponent.goals <= goals + 1)
            forcePost = true;
        return forcePost;
    }

    /**
     * Static, so both Team instances share this and its timer. Each constructor resets it to -1.
     */
    private static int delayedAction;
    private static int delayedActionTimer;
    /**
     * Eleven players, where most loops handle index 0 apart from 1 to 10. aimAtGoal reads the
     * opponent's index 0 as the keeper.
     */
    Player players[];
    /**
     * Indexes two-row tables such as playerPositions, so only 0 and 1 are valid.
     */
    int side;
    int goals;
    int goalsConceded;
    int rotationIndex;
    int rotationOffset;
    int tactics;
    /**
     * One bit per player index, rebuilt by updateSupport and read by isSupporting.
     */
    private int supportMask;
    public int state;
    /**
     * Written with eventParam at each state change. State 9 uses it as a tick count, and state 24
     * compares it with side.
     */
    private int stateParam;
    /**
     * Starts at 8500. aimAtGoal compares it with random(0, 10000), and aimForPost maps the
     * difference between the two teams.
     */
    public int strength;
    public Team opponent;
    public Player ballHolder;
    private boolean holderNearBall;
    private boolean holderRecent;
    private int holdUntil;
    public Player passTarget;
    private Player calledPlayer;
    private int calledTick;
    public Player nearestToBall;
    public Player selected;
    public Point anchor;
    public int nearestDistance;
    private Point spots[];
    private int spotScores[];
    /**
     * -1 means no spot has been scored yet, which makes currentSpot call chooseSpot.
     */
    private int bestSpot;
    private int spotCount;
    private int spotTimer;
    /**
     * Shared countdown for states 11 and 12, and a counter for out-of-play ticks in state 24.
     */
    private int stateTimer;
    private int refreshCounter;
    int attackSetting;
    int defenceSetting;
    private int tempoSetting;
    int styleSetting;
    int tempo;
    /**
     * One row per side with 14 entries each. createPlayers reads the first 11.
     */
    private static int playerPositions[][] = {
        {
            23, 6, 22, 38, 13, 29, 4, 20, 36, 33, 
            39, 33, 33, 33
        }, {
            16, 1, 17, 33, 10, 26, 3, 19, 35, 32, 
            38, 32, 32, 32
        }
    };
    /**
     * Indexed by player slot and passed to each Player. Only the first 11 entries are read.
     */
    private static int playerRoles[] = {
        1, 3, 3, 3, 2, 2, 2, 2, 2, 2, 
        2, 4, 4, 4
    };
    /**
     * Scratch points reused for every receiver in findPassTarget. candidates[1] and [2] refer to
     * these same objects.
     */
    private Point leftTangent = new Point();
    private Point rightTangent = new Point();
    private int candidateCount = 3;
    /**
     * Sized by candidateCount. Slot 0 is set to the receiver's own position on each try.
     */
    private Point candidates[] = new Point[candidateCount];
    /**
     * 36 values read as (y, x) pairs. handleEvent state 4 uses only the first pairs, one per
     * supporter.
     */
    private static int throwInSpots[] = {
        85, 10, 70, 5, 95, 20, 78, 22, 110, 25, 
        50, 25, 78, 15, 65, 5, 100, 10, 95, 25, 
        125, 25, 50, 25, 70, 20, 65, 5, 78, 10, 
        95, 22, 110, 25, 40, 25
    };
    /**
     * Same (y, x) layout as throwInSpots. The free-kick setup reads the first four pairs.
     */
    private static int freeKickSpots[] = {
        100, 7, 110, 2, 90, 17, 107, 15, 110, 20, 
        50, 20, 107, 12, 120, 2, 85, 7, 90, 15, 
        125, 20, 50, 20, 110, 17, 120, 2, 107, 7, 
        90, 15, 110, 20, 40, 20
    };
}
