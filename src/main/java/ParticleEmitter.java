/*
 * Simulates and draws a fixed pool of particles held in parallel per-particle arrays, each moving
 * in fixed-point coordinates. Settings go in through the setters, the long constructor or the
 * create overloads. reset or setParticleCount then draws each particle's velocity and gives it a
 * staggered negative age. Each update advances ages by the elapsed milliseconds and places a
 * particle in the spawn area when its age passes zero; for active particles it moves the position,
 * then changes the velocity by acceleration, optional pull toward the emitter-area centre, speed
 * clamping, damping and bouncing. render draws active particles with a sprite frame chosen from
 * their age and can expire them when their animation ends, so the ages array is the shared state
 * that decides whether a particle is waiting, active or expired.
 */
import javax.microedition.lcdui.Graphics;

class ParticleEmitter {

    /**
     * Number of particle slots in use, at most maxParticles; the loops in update and render and
     * the index checks all run up to it.
     */
    int particleCount;
    /**
     * Particles not yet expired after the last update; setParticleCount sets it to the full count.
     */
    int aliveCount;
    /**
     * Alive particles that were still waiting to spawn during the last update.
     */
    int hiddenCount;
    /**
     * Span in ms over which setParticleCount spreads the first spawns; zero or negative makes all
     * particles spawn on the first update.
     */
    int spawnDelay;
    /**
     * Age in ms at which a particle expires; code also writes this value into ages to kill a
     * particle early.
     */
    int lifeTime;
    /**
     * Ranges for the velocities drawn per particle, in fixed-point position units per second,
     * since update scales them by dt / 1000.
     */
    int minVelocityX;
    int maxVelocityX;
    int minVelocityY;
    int maxVelocityY;
    /**
     * Symmetric clamp on each velocity axis; zero or negative turns the clamp off for that axis.
     */
    int maxSpeedX;
    int maxSpeedY;
    int maxParticles;
    /**
     * Position arrays hold fixed-point values, converted with fromFixedPoint for drawing and
     * rectangle tests.
     */
    int[] posX;
    int[] posY;
    int[] velocityX;
    int[] velocityY;
    // age in ms: <= 0 waiting to spawn, between 0 and lifeTime active, >= lifeTime expired
    int[] ages;
    /**
     * Spawn rectangle as x, y, width and height in whole units.
     */
    int[] spawnArea = new int[4];

    /**
     * Rectangle as x, y, width and height; with nonzero attraction it is both the attractor whose
     * centre pulls particles and the zone that kills them.
     */
    int[] emitterArea = new int[4];
    /**
     * Fixed-point centre of emitterArea, recomputed when the area is set and on every reset.
     */
    int centerX;
    int centerY;
    /**
     * Pull strength toward the centre; zero turns off both the pull and the kill zone, and a
     * negative value pushes particles away.
     */
    int attraction;

    /**
     * Constant acceleration per second, added in every update on top of any attraction.
     */
    int accelerationX;
    int accelerationY;

    /**
     * Bounce rectangle as left, top, width and height; update only reads it when bounceDamping is
     * positive.
     */
    int[] bounds = new int[4];
    /**
     * Divisor for both velocity axes after any bounce, so 2 halves the speed; zero or less
     * disables bouncing entirely.
     */
    int bounceDamping;
    /**
     * A particle that hits an edge at this speed or slower on that axis stops there instead of
     * reflecting.
     */
    int bounceThreshold;

    /**
     * Each update keeps (damping - 1) / damping of the velocity, so 4 keeps three quarters; 1
     * means no damping.
     */
    int damping = 1;

    public int getParticleCount() {
        return particleCount;
    }

    public void setLifeTime(int _lifeTime) {
        this.lifeTime = _lifeTime;
    }

    public void setSpawnDelay(int _spawnDelay) {
        this.spawnDelay = _spawnDelay;
    }

    public void setVelocityYRange(int _minVel, int _maxVel) {
        this.minVelocityY = _minVel;
        this.maxVelocityY = _maxVel;
    }

    public void setVelocityXRange(int _minVel, int _maxVel) {
        this.minVelocityX = _minVel;
        this.maxVelocityX = _maxVel;
    }

    public void setAcceleration(int ax, int ay) {
        this.accelerationX = ax;
        this.accelerationY = ay;
    }

    public void setMaxSpeed(int mSX, int mSY) {
        this.maxSpeedX = mSX;
        this.maxSpeedY = mSY;
    }

    public void setSpawnArea(int spawnAreaX, int spawnAreaY, int spawnAreaWidth, int spawnAreaHeight) {
        this.spawnArea[0] = spawnAreaX;
        this.spawnArea[1] = spawnAreaY;
        this.spawnArea[2] = spawnAreaWidth;
        this.spawnArea[3] = spawnAreaHeight;
    }

    public void setDamping(int d) {
        // Values below 1 are raised to 1, so 1 is the floor and means no damping.
        this.damping = d < 1 ? 1 : d;
    }

    public void setEmitterArea(int emitterAreaX, int emitterAreaY, int emitterAreaWidth, int emitterAreaHeight) {
        this.emitterArea[0] = emitterAreaX;
        this.emitterArea[1] = emitterAreaY;
        this.emitterArea[2] = emitterAreaWidth;
        this.emitterArea[3] = emitterAreaHeight;
        // Doubling before the conversion and halving after it keeps the half unit of an odd width;
        // for example, x 10 and width 5 give half of toFixedPoint(25).
        centerX = GameLoopBase.toFixedPoint(2 * emitterAreaX + emitterAreaWidth) / 2;
        centerY = GameLoopBase.toFixedPoint(2 * emitterAreaY + emitterAreaHeight) / 2;
    }

    public void setAttraction(int attraction) {
        this.attraction = attraction;
    }

    public void setBounds(int boundsLeft, int boundsTop, int boundsWidth, int boundsHeight) {
        this.bounds[0] = boundsLeft;
        this.bounds[1] = boundsTop;
        this.bounds[2] = boundsWidth;
        this.bounds[3] = boundsHeight;
    }

    public void setBounceDamping(int bounceDamping) {
        this.bounceDamping = bounceDamping;
    }

    public void setBounceThreshold(int threshold) {
        this.bounceThreshold = threshold;
    }

    /**
     * Velocities, ages and positions stay zero until reset or setParticleCount runs, so call one
     * of those after configuring.
     */
    public ParticleEmitter(int maxParticles) {
        this.maxParticles = maxParticles;
        posX = new int[maxParticles];
        posY = new int[maxParticles];
        velocityX = new int[maxParticles];
        velocityY = new int[maxParticles];
        ages = new int[maxParticles];
        particleCount = maxParticles;
    }

    public ParticleEmitter(int maxParticles,
                           int _spawnDelay,
                           int _lifeTime,
                           int spawnAreaX,
                           int spawnAreaY,
                           int spawnAreaWidth,
                           int spawnAreaHeight,
                           int minVelocityX,
                           int maxVelocityX,
                           int minVelocityY,
                           int maxVelocityY,
                           int accelerationX,
                           int accelerationY,
                           int maxSpeedX,
                           int maxSpeedY,
                           int damping,
                           int emitterAreaX,
                           int emitterAreaY,
                           int emitterAreaWidth,
                           int emitterAreaHeight,
                           int attraction,
                           int boundsLeft,
                           int boundsTop,
                           int boundsWidth,
                           int boundsHeight,
                           int bounceDamping,
                           int bounceThreshold) {

        // Applies every setting through the setters but does not reset the particles, so reset is
        // still needed before use.
        this(maxParticles);
        this.setSpawnDelay(_spawnDelay);
        this.setLifeTime(_lifeTime);
        this.setSpawnArea(spawnAreaX,
                spawnAreaY,
                spawnAreaWidth,
                spawnAreaHeight);

        this.setVelocityXRange(minVelocityX, maxVelocityX);
        this.setVelocityYRange(minVelocityY, maxVelocityY);
        this.setAcceleration(accelerationX, accelerationY);
        this.setMaxSpeed(maxSpeedX, maxSpeedY);
        this.setDamping(damping);

        this.setEmitterArea(emitterAreaX,
                emitterAreaY,
                emitterAreaWidth,
                emitterAreaHeight);

        this.setAttraction(attraction);
        this.setBounds(boundsLeft,
                boundsTop,
                boundsWidth,
                boundsHeight);

        this.setBounceDamping(bounceDamping);
        this.setBounceThreshold(bounceThreshold);
    }

    public void reset() {
        // Restarts every particle's age and velocity with the current count; positions stay as
        // they are until each particle spawns again.
        setParticleCount(particleCount);
    }

    public void setParticleCount(int _iNumberOfPartcles) {
        // Only the upper bound is checked, because the arrays are sized maxParticles.
        GameDebug.assertCondition(_iNumberOfPartcles <= maxParticles,
                " param error: _iNumberOfPartcles (" + _iNumberOfPartcles +
                        ") should be less or equal than m_emitter_maxParticles (" + maxParticles + ")");

        particleCount = _iNumberOfPartcles;

        aliveCount = _iNumberOfPartcles;
        // Same midpoint formula as setEmitterArea, so a reset also picks up direct changes to
        // emitterArea.
        centerX = GameLoopBase.toFixedPoint(2 * emitterArea[0] + emitterArea[2]) / 2;
        centerY = GameLoopBase.toFixedPoint(2 * emitterArea[1] + emitterArea[3]) / 2;
        for (int p = 0; p < particleCount; ++p) {
            velocityX[p] = GameDebug.randomRange(minVelocityX, maxVelocityX + 1) ;
            velocityY[p] = GameDebug.randomRange(minVelocityY, maxVelocityY + 1) ;
            // stagger spawn times evenly over the spawn delay
            if (spawnDelay > 0) {
                // With 4 particles and spawnDelay 1000 the ages become 0, -250, -500 and -750, so
                // one particle spawns on the first update and the others follow 250 ms apart.
                ages[p] = -(p * spawnDelay) / particleCount;
            } else {
                ages[p] = 0;
            }
        }
    }

    public void update(int dt) {

        // Rectangle edges are computed once per update and are inclusive, with right = left +
        // width - 1; they stay zero when attraction is off because nothing reads them then.
        int emitterAreaLeft = 0;
        int emitterAreaTop = 0;
        int emitterAreaRight = 0;
        int emitterAreaBottom = 0;
        if (attraction != 0) {
            emitterAreaLeft = emitterArea[0];
            emitterAreaTop = emitterArea[1];
            emitterAreaRight = emitterAreaLeft + emitterArea[2] - 1;
            emitterAreaBottom = emitterAreaTop + emitterArea[3] - 1;
        }

        int boundsLeft = 0;
        int boundsTop = 0;
        int boundsRight = 0;
        int boundsBottom = 0;
        // Same inclusive edges for the bounce rectangle, filled in only when bouncing is enabled.
        if (bounceDamping > 0) {
            boundsLeft = bounds[0];
            boundsTop = bounds[1];
            boundsRight = boundsLeft + bounds[2] - 1;
            boundsBottom = boundsTop + bounds[3] - 1;
        }

        // Both counters are rebuilt from scratch on every update.
        aliveCount = 0;
        hiddenCount = 0;
        for (int p = 0; p < particleCount; ++p) {
            // Expired particles keep their age and are skipped, so they do not return until a
            // reset.
            if (isExpired(p)) {
                continue;
            }

            ++aliveCount;

            // Both states are read before the age advances; waiting is compared with the state
            // after advancing to detect a spawn during this step.
            boolean active = isActive(p);
            boolean waiting = isWaiting(p);
            if (false == active) {
                ++hiddenCount;
            } else {
                // Integer position before moving; the bounce code uses it to tell whether the
                // particle was already resting on an edge.
                int oldX = GameLoopBase.fromFixedPoint(posX[p]);
                int oldY = GameLoopBase.fromFixedPoint(posY[p]);

                // Position moves with the previous step's velocity; velocity 50 with dt 16 gives
                // 800 / 1000, which truncates to 0, so slow particles at short frame times may not
                // move.
                posX[p] += (int) (velocityX[p] * dt / 1000);
                posY[p] += (int) (velocityY[p] * dt / 1000);

                int newPosX = posX[p];
                int newPosY = posY[p];
                // Attraction is evaluated at the new position.
                int distanceToAttractor = distanceToAttractor(newPosX, newPosY);
                int accelX = attractionX(newPosX, distanceToAttractor);
                int accelY = attractionY(newPosY, distanceToAttractor);

                accelX = accelerationX + accelX;
                accelY = accelerationY + accelY;
                // Velocity then gains the summed acceleration scaled to dt, with the same integer
                // truncation.
                velocityX[p] += (int) (accelX * dt / 1000);
                velocityY[p] += (int) (accelY * dt / 1000);

                // With maxSpeedX 300, a velocity of -450 becomes -300 and a velocity of 120 is
                // left as it is.
                if (maxSpeedX > 0) {
                    velocityX[p] = (velocityX[p] < -maxSpeedX) ? -maxSpeedX : ((velocityX[p] > maxSpeedX) ? maxSpeedX : velocityX[p]);
                }
                if (maxSpeedY > 0) {
                    velocityY[p] = (velocityY[p] < -maxSpeedY) ? -maxSpeedY : ((velocityY[p] > maxSpeedY) ? maxSpeedY : velocityY[p]);
                }

                // Damping applies once per call and not per millisecond, so the decay depends on
                // how often update runs.
                if (damping > 1) {
                    int inverseDamping = damping - 1;
                    velocityX[p] = (velocityX[p] * inverseDamping) / damping;
                    velocityY[p] = (velocityY[p] * inverseDamping) / damping;
                }

                // Integer form of the moved position; the bounce code may clamp it onto an edge.
                int preOldX = GameLoopBase.fromFixedPoint(newPosX);
                int preOldY = GameLoopBase.fromFixedPoint(newPosY);

                // particles reaching the attractor area die
                if (attraction != 0) {
                    if (isInRect(preOldX, preOldY,
                            emitterAreaLeft, emitterAreaTop, emitterAreaRight, emitterAreaBottom)) {
                        // An age of lifeTime marks the particle expired, and adding dt below keeps
                        // it expired.
                        ages[p] = lifeTime;
                    }
                }

                if (bounceDamping > 0) {
                    boolean doBounce = false;
                    // Left and right exclude each other, as do top and bottom, but one edge on
                    // each axis can be hit in the same step.
                    if (preOldX < boundsLeft) {
                        doBounce = true;
                        // The particle reflects only if it is fast enough and was not already on
                        // this edge, so one that has settled on the edge stops instead of bouncing
                        // again.
                        if (GameLoopBase.abs(velocityX[p]) > bounceThreshold && oldX != boundsLeft) {
                            velocityX[p] = -velocityX[p];
                            preOldX = boundsLeft;
                        } else {
                            preOldX = boundsLeft;
                            velocityX[p] = 0;
                        }
                    } else if (preOldX > boundsRight) {
                        doBounce = true;
                        if (GameLoopBase.abs(velocityX[p]) > bounceThreshold && oldX != boundsRight) {
                            velocityX[p] = -velocityX[p];
                            preOldX = boundsRight;
                        } else {
                            preOldX = boundsRight;
                            velocityX[p] = 0;
                        }
                    }

                    if (preOldY < boundsTop) {
                        doBounce = true;
                        if (GameLoopBase.abs(velocityY[p]) > bounceThreshold && oldY != boundsTop) {
                            velocityY[p] = -velocityY[p];
                            preOldY = boundsTop;
                        } else {
                            preOldY = boundsTop;
                            velocityY[p] = 0;
                        }
                    } else if (preOldY > boundsBottom) {
                        doBounce = true;
                        if (GameLoopBase.abs(velocityY[p]) > bounceThreshold && oldY != boundsBottom) {
                            velocityY[p] = -velocityY[p];
                            preOldY = boundsBottom;
                        } else {
                            preOldY = boundsBottom;
                            velocityY[p] = 0;
                        }
                    }

                    // Both axes are divided even when only one hit an edge, and the clamped
                    // integer position is written back in fixed point, which drops its fraction.
                    if (doBounce) {
                        velocityX[p] /= bounceDamping;
                        velocityY[p] /= bounceDamping;
                        posX[p] = GameLoopBase.toFixedPoint(preOldX);
                        posY[p] = GameLoopBase.toFixedPoint(preOldY);
                    }
                }
            }
            // Ages advance for waiting and active particles alike; this is how waiting particles
            // count up to their spawn.
            ages[p] += dt;
            // place a particle in the spawn area the moment it becomes active
            if (waiting && !isWaiting(p))
            {
                // Velocity was already drawn at reset, so only the position is chosen here, offset
                // from the spawn corner by randomRange over the width and height.
                posX[p] = GameLoopBase.toFixedPoint(spawnArea[0] + GameDebug.randomRange(0, spawnArea[2]));
                posY[p] = GameLoopBase.toFixedPoint(spawnArea[1] + GameDebug.randomRange(0, spawnArea[3]));
            }
        }
    }

    public void render(javax.microedition.lcdui.Graphics g, Sprite sprite, int module, int x, int y, boolean flip) {
        // Uses GameState.animSpeed as the ms length of one animation tick.
        render(g, sprite, module, x, y, flip, GameState.animSpeed);
    }

    public void render(javax.microedition.lcdui.Graphics g, Sprite sprite, int module, int x, int y, boolean flip, int duration) {
        // Only active particles are drawn; waiting ones have no spawn position yet.
        for (int p = 0; p < getParticleCount(); ++p) {
            if (isActive(p)) {
                // Particle positions are drawn relative to the passed x and y offset.
                int rx = GameLoopBase.fromFixedPoint(getX(p)) + x;
                int ry = GameLoopBase.fromFixedPoint(getY(p)) + y;
                // flip doubles as the loop limit: true lets the animation play once before the
                // particle expires, while false passes a negative limit and the animation loops
                // without end.
                int iframe = pickFrame(sprite, module, getAge(p), duration, flip ? 1 : -1);
                if (iframe >= 0) {
                    sprite.paintAFrame(g, module, iframe, rx, ry, 0);
                } else {
                    // The animation has finished, so the particle becomes expired and update skips
                    // it from then on.
                    ages[p] = lifeTime;
                }
            }
        }
    }


    public int getAliveCount() {
        return aliveCount;
    }

    public int getX(int _iParticleIdx) {
        GameDebug.assertCondition(_iParticleIdx < particleCount,
                " param error _iParticleIdx (" + _iParticleIdx + ") should be less than number of particles (" + particleCount + ")");

        return posX[_iParticleIdx];
    }

    public int getY(int _iParticleIdx) {
        GameDebug.assertCondition(_iParticleIdx < particleCount,
                " param error _iParticleIdx (" + _iParticleIdx + ") should be less than number of particles (" + particleCount + ")");

        return posY[_iParticleIdx];
    }

    public boolean isActive(int _iParticleIdx) {
        GameDebug.assertCondition(_iParticleIdx < particleCount,
                " param error _iParticleIdx (" + _iParticleIdx + ") should be less than number of particles (" + particleCount + ")");

        // Active means strictly between 0 and lifeTime, so a particle at age exactly 0 is still
        // waiting.
        return ages[_iParticleIdx] > 0 && ages[_iParticleIdx] < lifeTime;
    }

    public boolean isExpired(int _iParticleIdx) {
        GameDebug.assertCondition(_iParticleIdx < particleCount,
                " param error _iParticleIdx (" + _iParticleIdx + ") should be less than number of particles (" + particleCount + ")");

        // With lifeTime 0, a particle at age 0 is already expired; update tests expired before
        // active and waiting.
        return ages[_iParticleIdx] >= lifeTime;
    }

    public boolean isWaiting(int _iParticleIdx) {
        GameDebug.assertCondition(_iParticleIdx < particleCount,
                " param error _iParticleIdx (" + _iParticleIdx + ") should be less than number of particles (" + particleCount + ")");

        // This state can overlap with expired when lifeTime is 0 or less, which is why update
        // checks expired first.
        return ages[_iParticleIdx] <= 0;
    }

    public int getAge(int _iParticleIdx) {
        GameDebug.assertCondition(_iParticleIdx < particleCount,
                " param error _iParticleIdx (" + _iParticleIdx + ") should be less than number of particles (" + particleCount + ")");

        return ages[_iParticleIdx];
    }

    // Returns the animation frame for the given age, or -1 once the animation has looped _iMaxLoops times.
    int pickFrame(Sprite sprite, int iModuleID, int iAge, int _ms_DS, int _iMaxLoops) {
        // Age turned into a count of ticks of length _ms_DS.
        int iloop = iAge / _ms_DS;

        int loop_frame_duration_ms = 0;
        // Loop length in ticks is the sum of getModuleType over the module's frames, one value per
        // frame.
        for (int iframe = 0; iframe < sprite.getAnimModuleCount(iModuleID); ++iframe) {
            loop_frame_duration_ms += sprite.getModuleType(iModuleID, iframe);
        }

        if (_iMaxLoops > 0) {
            // Frame values 2 and 3 make a 5-tick loop; at age 700 with _ms_DS 100 the tick count 7
            // holds one full loop, so a limit of 1 returns -1.
            if (iloop / loop_frame_duration_ms >= _iMaxLoops) {
                return -1;
            }

        }
        // Tick within the current loop; in the same example, 7 % 5 = 2.
        iloop = iloop % loop_frame_duration_ms;

        int iframe = -1;

        // Walks the frames, subtracting each frame's length until the remainder turns negative: 2
        // - 2 = 0 stays past frame 0, then 0 - 3 = -3 stops at frame 1.
        while (true) {
            ++iframe;
            iloop -= sprite.getModuleType(iModuleID, iframe);
            if (iloop < 0) {
                break;
            }
        }

        return iframe;
    }

    boolean isInRect(int x, int y, int rectLeft, int rectTop, int rectRight, int rectBottom) {
        // Edges are inclusive, matching the right = left + size - 1 edges built in update.
        if (x < rectLeft || x > rectRight || y < rectTop || y > rectBottom) {
            return false;
        }
        return true;
    }

    int distanceToAttractor(int x, int y) {
        if (attraction == 0) {
            return 0;
        }

        {
            // The offsets leave fixed point before the root and the result is converted back, so
            // the distance is a whole number of units held in fixed-point form.
            int deltaX = GameLoopBase.fromFixedPoint(centerX - x);
            int deltaY = GameLoopBase.fromFixedPoint(centerY - y);
            return GameLoopBase.toFixedPoint(GameDebug.integerSqrt(deltaX, deltaY, 30));
        }
    }

    int attractionX(int x, int distanceToAttractor) {
        if (attraction == 0 || distanceToAttractor == 0) return 0;
        // The offset toward the centre is multiplied by attraction and divided by the distance, so
        // the x and y results together point at the centre; a zero distance gives no pull.
        return GameDebug.fixedDivide(attraction * (centerX - x), distanceToAttractor);
    }

    int attractionY(int y, int distanceToAttractor) {
        if (attraction == 0 || distanceToAttractor == 0) return 0;
        return GameDebug.fixedDivide(attraction * (centerY - y), distanceToAttractor);
    }

    public static ParticleEmitter create(int maxParticles,
                                         int _spawnDelay,
                                         int _lifeTime,
                                         int spawnAreaX,
                                         int spawnAreaY,
                                         int spawnAreaWidth,
                                         int spawnAreaHeight,
                                         int minVelocityX,
                                         int maxVelocityX,
                                         int minVelocityY,
                                         int maxVelocityY,
                                         int accelerationX,
                                         int accelerationY,
                                         int maxSpeedX,
                                         int maxSpeedY,
                                         int damping,
                                         int emitterAreaX,
                                         int emitterAreaY,
                                         int emitterAreaWidth,
                                         int emitterAreaHeight,
                                         int attraction) {
        // Bounds and bounce settings are all zero, so an emitter built here never bounces.
        return new ParticleEmitter(
                maxParticles,
                _spawnDelay,
                _lifeTime,
                spawnAreaX,
                spawnAreaY,
                spawnAreaWidth,
                spawnAreaHeight,
                minVelocityX, maxVelocityX,
                minVelocityY, maxVelocityY,
                accelerationX, accelerationY,
                maxSpeedX, maxSpeedY,
                damping,
                emitterAreaX, emitterAreaY,
                emitterAreaWidth, emitterAreaHeight,
                attraction,
                0, 0,
                0, 0,
                0, 0);
    }

    public static ParticleEmitter create(int maxParticles,
                                         int _spawnDelay,
                                         int _lifeTime,
                                         int spawnAreaX,
                                         int spawnAreaY,
                                         int spawnAreaWidth,
                                         int spawnAreaHeight,
                                         int minVelocityX,
                                         int maxVelocityX,
                                         int minVelocityY,
                                         int maxVelocityY,
                                         int accelerationX,
                                         int accelerationY,
                                         int maxSpeedX,
                                         int maxSpeedY,
                                         int damping) {
        // A zero emitter area and zero attraction turn off both the pull and the kill zone.
        return create(
                maxParticles,
                _spawnDelay,
                _lifeTime,
                spawnAreaX,
                spawnAreaY,
                spawnAreaWidth,
                spawnAreaHeight,
                minVelocityX, maxVelocityX,
                minVelocityY, maxVelocityY,
                accelerationX, accelerationY,
                maxSpeedX, maxSpeedY,
                damping,
                0, 0,
                0, 0,
                0
        );
    }

}
