/**
 * Runs a pool of 1000 particles on a static clock that advances by 20 on each update. init builds
 * the pool and must run before the other methods. reset clears lifetimes, spawn methods claim
 * slots that are not alive, update moves the living ones, and render draws them as 2 by 2 squares
 * that fade in and out. Type 1 particles take wave-field and gravity forces and respawn at random
 * map points while flow or gravity is on; type 3 orbit a centre; the others drift with damping.
 * Touching a nonzero map pixel or the map border ends a particle at once.
 */
public final class ParticleSystem implements Handler {
    public static final int[] colors = new int[]{-13369396, -39322, -256, -1, -12723969, -16711936, -16711681, -256, -35241, -4482561, -224, -14622560, -16727809, -35241, -4482561, -224, -14622560};

    /**
     * Scratch pair filled by WaveField.sampleWave for each type 1 particle.
     */
    private static float[] force;

    /**
     * Time in the same units as particle startTime and duration; update adds 20 per call.
     */
    public static int clock;

    private static Countdown[] particles;

    private ParticleSystem() {
        particles = new Countdown[1000];
        for(int i = 0; i < 1000; i++) ParticleSystem.particles[i] = new Countdown();
    }

    public static void init() {
        new ParticleSystem();
    }

    public static void reset() {
        for(int i = 0; i < 1000; i++) {
            // The negative duration keeps update's respawn branch, which needs a duration of zero
            // or more, from reviving these slots.
            ParticleSystem.particles[i].duration = -10000;
            ParticleSystem.particles[i].startTime = -10000;
        }
    }

    public static void update() {
        ParticleSystem.clock += 20;

        for(int i = 0; i < 1000; i++) {
            Countdown p;
            // Particles where isAlive returns true move and render; the spawn methods fill only
            // slots where it returns false.
            if((p = ParticleSystem.particles[i]).isAlive()) {
                // mass is fixed at 1 each frame, so the divisions below leave the force
                // unchanged.
                p.mass = 1.0F;

                if(p.type == 1) {
                    if(GameSession.flowOn) {
                        WaveField.sampleWave(ParticleSystem.force, p.x, p.y);
                        p.forceX += ParticleSystem.force[0] * 0.25F;
                        p.forceY += ParticleSystem.force[1] * 0.25F;
                    }
                    if(GameSession.gravityOn) p.forceY += GameSession.gravity / 10.0F;
                }
                if(p.type == 3) {
                    // Type 3 uses forceX and forceY as a fixed centre and vy as the peak radius.
                    // The radius vx follows half a sine wave over the lifetime, reaching vy
                    // halfway through, while angle turns by 0.02 times the radius each update.
                    p.vx = (float) Math.sin(((float) ParticleSystem.clock - p.startTime) / p.duration * 3.1415927F) * p.vy;
                    p.angle = (float) (p.angle + 0.02 * p.vx);
                    p.x = p.forceX + (float) Math.cos(p.angle) * p.vx;
                    p.y = p.forceY + (float) Math.sin(p.angle) * p.vx;
                } else {
                    // Velocity takes the summed force and then decays by 3 percent per update, so
                    // with no force a speed of 100 drops to 97. Forces are cleared for the next
                    // update.
                    p.vx += p.forceX / p.mass;
                    p.vy += p.forceY / p.mass;
                    p.x += MapRenderer.identity(p.vx) * 0.02F;
                    p.y += MapRenderer.identity(p.vy) * 0.02F;
                    p.scale = 0.97F;
                    p.vx *= p.scale;
                    p.vy *= p.scale;
                    p.forceX = 0.0F;
                    p.forceY = 0.0F;
                }
                // A duration of 0 ends the particle, both over a nonzero map pixel and within one
                // pixel of the map edge.
                if(MapRenderer.getMapPixel((int) p.x, (int) p.y) != 0) p.duration = 0;

                if((int) (p.x + 0.5) >= ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - 1 || p.x < 1.0F ||
                        (int) (p.y + 0.5) >= ScreenGraphics.getImageHeight(MapRenderer.mapHandle) - 1 || p.y < 1.0F) {
                    p.duration = 0;
                }
                if(p.duration == 0 || !p.isAlive()) {
                    // An ended type 1 particle restarts at once at a random map point, at rest,
                    // with a fresh 2000-unit life from the current clock.
                    if(p.type == 1 && (GameSession.flowOn || GameSession.gravityOn)) {
                        p.x = SystemUtil.nextRandom(ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - 4) + 2;
                        p.y = SystemUtil.nextRandom(ScreenGraphics.getImageHeight(MapRenderer.mapHandle) - 4) + 2;
                        p.vx = 0.0F;
                        p.vy = 0.0F;
                        p.duration = 2000;
                        p.startTime = ParticleSystem.clock;
                    }
                }
            } else if(p.duration >= 0 && p.type == 1 && (GameSession.flowOn || GameSession.gravityOn)) {
                p.x = SystemUtil.nextRandom(ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - 4) + 2;
                p.y = SystemUtil.nextRandom(ScreenGraphics.getImageHeight(MapRenderer.mapHandle) - 4) + 2;
                p.vx = 0.0F;
                p.vy = 0.0F;
                p.duration = 2000;
                p.startTime = ParticleSystem.clock;
            }
        }
    }

    public static void render() {
        for(int i = 0; i < 1000; i++) {
            Countdown p;
            if((p = ParticleSystem.particles[i]).isAlive()) {
                int x = (int) (p.x + 0.5);

                int y = (int) (p.y + 0.5);

                // For a flipped map the point is rotated: map y becomes screen x, and the mirrored
                // map x becomes screen y.
                if(MapRenderer.getFlipped() && MapRenderer.flipEnabled) {
                    y = (int) (ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - p.x + 0.5);

                    x = (int) (p.y + 0.5);
                }
                // The colour's alpha byte pulses between 60 and 100 percent, and phase offsets
                // each particle's pulse.
                int alpha = (int) ((0.2F * (float) Math.cos((ParticleSystem.clock + p.phase) * 3.1415927F / 400.0F) + 0.8F) * ((p.color & -16777216) >>> 24));
                int delta;
                // Alpha ramps up over the first 10 percent of the lifetime and down over the last
                // 20 percent. For a duration of 2000, the factor is one half at delta 100 and
                // again at delta 1800.
                if((delta = ParticleSystem.clock - p.startTime) < p.duration * 0.1F) alpha = (int) (alpha * (delta / (p.duration * 0.1F)));

                if(delta > p.duration * 0.8F) alpha = (int) (alpha * (1.0F - (delta - p.duration * 0.8F) / (p.duration * 0.2F)));
                ScreenGraphics.setRgb(p.color);
                ScreenGraphics.setAlpha(alpha);
                ScreenGraphics.fillRect(x - 1, y - 1, 2, 2);
                ScreenGraphics.setAlpha(-1);
            }
        }

    }

    public static void spawnBurst(int x, int y, int color) {
        // Each of the 40 outer passes claims the first slot that is not alive. When fewer slots
        // are free, the remaining passes scan all 1000 slots and change nothing.
        for(int e = 0; e < 40; e++) for(int i = 0; i < 1000; i++) {
            if(!ParticleSystem.particles[i].isAlive()) {
                float speed = SystemUtil.nextRandom(25) + 150;

                float angle = SystemUtil.nextRandom(360) * 3.1415927F / 180.0F;

                // The speed is 150 to 174 in a random direction, and angle keeps the direction.
                ParticleSystem.particles[i].start(x, y, 2500, SystemUtil.nextRandom(800), color, 0);
                ParticleSystem.particles[i].forceX = speed * (float) Math.cos(angle);
                ParticleSystem.particles[i].forceY = speed * (float) Math.sin(angle);
                ParticleSystem.particles[i].angle = angle;
                break;
            }
        }
    }

    public static void spawnSparks() {
        // Uses the same claim pattern as spawnBurst, for 150 particles at random map points with a
        // random small force, a random lifetime from 2000 up, and one fixed colour.
        for(int c = 0; c < 150; c++) for(int i = 0; i < 1000; i++) {
            if(!ParticleSystem.particles[i].isAlive()) {
                int x = SystemUtil.nextRandom(ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - 4) + 2;

                int y = SystemUtil.nextRandom(ScreenGraphics.getImageHeight(MapRenderer.mapHandle) - 4) + 2;

                float speed = SystemUtil.nextRandom(25);

                float angle = SystemUtil.nextRandom(360) * 3.1415927F / 180.0F;

                ParticleSystem.particles[i].start(x, y, 2000 + SystemUtil.nextRandom(2000), SystemUtil.nextRandom(800), -528482049, 1);
                ParticleSystem.particles[i].forceX = speed * (float) Math.cos(angle);
                ParticleSystem.particles[i].forceY = speed * (float) Math.sin(angle);
                break;
            }
        }
    }

    public static int spawnFrom(int x, int y, int slot) {
        // slot is both the start slot and the result, so the next call can start from the
        // returned index; 1000 means no slot was free.
        for(int i = 0; i <= 0; i++) for(; slot < 1000; slot++) {
            if(!ParticleSystem.particles[slot].isAlive()) {
                float speed = 15.0F + SystemUtil.nextRandom(30);

                float angle = SystemUtil.nextRandom(360) * 3.1415927F / 180.0F;

                // The single outer pass means each call fills at most one slot, with a lifetime of
                // 1000.
                ParticleSystem.particles[slot].start(x, y, 1000, SystemUtil.nextRandom(800), -251664288, 0);
                ParticleSystem.particles[slot].forceX = speed * (float) Math.cos(angle);
                ParticleSystem.particles[slot].forceY = speed * (float) Math.sin(angle);
                break;
            }
        }

        return slot;
    }

    static {
        force = new float[2];
    }
}
