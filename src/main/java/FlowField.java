/**
 * Builds a flow map from a fixed set of rectangular streams, 
 * evaluated for every cell of the map.<br/>
 * The flow map uses a resolution of 18 by 32.
 */
public final class FlowField
implements Resettable {
	
	/**
	 * Particles are static; constructing the object only fills the shared array, and
	 * clearParticles needs this to have run first.
	 */
	private FlowField() {
		particles = new FlowParticle[10];
		for (int i = 0; i < 10; i++) {
			particles[i] = new FlowParticle();
		}
	}
	
	public final static void initialize() {
		new FlowField();
	}

	public final static void applyFlow(Context context) {
		clearParticles();
		FloatFieldMap flowMap = (FloatFieldMap) context.get("ff");
		Config config = (Config) context.get("cfg");
		if (flowMap == null || config == null) {
			return;
		}
		MathHelper timings = config.timings;
		if (timings == null) {
			return;
		}
		timings.mark("th");
		flowMap.clearData();
		flowMap.resize(18, 32);
		timings.mark("tz");
		
		FloatFieldMap grid = flowMap;
		clearParticles();
		float vx, vy;
		int sx, sy, height;
		int sw = Graphics.getImageWidth(HudRenderer.bufferHandle) / 2;
		int sh = Graphics.getImageHeight(HudRenderer.bufferHandle) / 5;
		for (int m = 0; m < 4; m++) {
			for (int z = 0; z < 2; z++) {
				// Eight streams in two columns and four rows. Even columns flow right and odd
				// columns left, even rows flow down and odd rows up.
				vx = ((z % 2) == 0) ? 20 : -20;
				vy = ((m % 2) == 0) ? 20 : -20;
				sx = z * sw;
				sy = m * sh + (sh / 3);
				// Each stream is a third taller than one row step, so neighbouring rows overlap
				// and the first claimed particle wins there.
				height = sh + (sh / 3);
				// take the first free particle
				slot: for (int i = 0; i < particles.length; i++) {
					if (particles[i].active) {
						continue slot;
					}
					particles[i].active = true;
					particles[i].bounds[0] = sx;
					particles[i].bounds[1] = sy;
					particles[i].bounds[2] = sw;
					particles[i].bounds[3] = height;
					particles[i].velocity[0] = vx;
					particles[i].velocity[1] = vy;
					break slot;
				}
			}
		}
		grid.clearData();
		
		// Half a cell, so each cell is tested at its centre.
		float ddx = (grid.toGridX(1) - grid.toGridX(0)) / 2.0F;
		float ddy = (grid.toGridY(1) - grid.toGridY(0)) / 2.0F;
		float gx, gy;
		for (int y = 0; y < grid.getGridHeight(); y++) {
			for (int x2 = 0; x2 < grid.getGridWidth(); x2++) {
				gx = grid.toGridX(x2) + ddx;
				gy = grid.toGridY(y) + ddy;
				
				float[] flowBuffer = FlowField.flowBuffer;
				
				// The first active particle that covers the point sets the flow; if none does, the
				// buffer is left at zero.
				particle: for (int i = 0; i < particles.length; i++) {
					FlowParticle particle = particles[i];
					if (!(particle.active && FlowParticle.contains(particle.bounds, (int) gx, (int) gy))) {
						flowBuffer[0] = flowBuffer[1] = 0;
					} else {
						flowBuffer[0] = particle.velocity[0];
						flowBuffer[1] = particle.velocity[1];
						if (Settings.invertFlow && Settings.flowMode == 5) {
							flowBuffer[0] = -flowBuffer[0];
							flowBuffer[1] = -flowBuffer[1];
						}
						break particle;
					}
				}
				// Cells with no flow keep the cleared value of zero.
				if (flowBuffer[0] == 0 && flowBuffer[1] == 0) {
					continue;
				}
				
				// Angle as a fraction of a full turn, from -0.5 to 0.5; setCell wraps negative
				// values.
				float angle = Angles.atan2(flowBuffer[1], flowBuffer[0]) / 3.1415927F / 2.0F;
				
				grid.setCell(gx, gy, angle);
			}
		}
		
		FieldPublisher.publish(grid);
	}
		
	private static void clearParticles() {
		for (int i = 0; i < particles.length; i++) {
			particles[i].active = false;
		}
	}
		
	private static float[] flowBuffer = new float[2];
	private static FlowParticle[] particles;
}
