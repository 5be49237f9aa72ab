/**
 * Builds a flow map from a fixed set of rectangular streams, 
 * evaluated for every cell of the map.<br/>
 * The flow map uses a resolution of 18 by 32.
 */
public final class FlowField
implements Handler {
	
	/**
	 * Particles are static; constructing the object only fills the shared array, and
	 * clearParticles needs this to have run first.
	 */
	private FlowField() {
		particles = new Hitbox[10];
		for (int i = 0; i < 10; i++) {
			particles[i] = new Hitbox();
		}
	}
	
	public final static void initialize() {
		new FlowField();
	}

	public final static void applyFlow(NamedAsset context) {
		clearParticles();
		FrameData flowMap = (FrameData) context.findByName("ff");
		ConfigData config = (ConfigData) context.findByName("cfg");
		if (flowMap == null || config == null) {
			return;
		}
		ConfigReader timings = config.config;
		if (timings == null) {
			return;
		}
		timings.readValue("th");
		flowMap.resetPixels();
		flowMap.setGridSize(18, 32);
		timings.readValue("tz");
		
		FrameData grid = flowMap;
		clearParticles();
		float vx, vy;
		int sx, sy, height;
		int sw = ScreenGraphics.getImageWidth(MapRenderer.mapHandle) / 2;
		int sh = ScreenGraphics.getImageHeight(MapRenderer.mapHandle) / 5;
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
					if (particles[i].enabled) {
						continue slot;
					}
					particles[i].enabled = true;
					particles[i].bounds[0] = sx;
					particles[i].bounds[1] = sy;
					particles[i].bounds[2] = sw;
					particles[i].bounds[3] = height;
					particles[i].position[0] = vx;
					particles[i].position[1] = vy;
					break slot;
				}
			}
		}
		grid.resetPixels();
		
		// Half a cell, so each cell is tested at its centre.
		float ddx = (grid.scaleX(1) - grid.scaleX(0)) / 2.0F;
		float ddy = (grid.scaleY(1) - grid.scaleY(0)) / 2.0F;
		float gx, gy;
		for (int y = 0; y < grid.getGridHeight(); y++) {
			for (int x2 = 0; x2 < grid.getGridWidth(); x2++) {
				gx = grid.scaleX(x2) + ddx;
				gy = grid.scaleY(y) + ddy;
				
				float[] flowBuffer = FlowField.flowBuffer;
				
				// The first active particle that covers the point sets the flow; if none does, the
				// buffer is left at zero.
				particle: for (int i = 0; i < particles.length; i++) {
					Hitbox particle = particles[i];
					if (!(particle.enabled && Hitbox.contains(particle.bounds, (int) gx, (int) gy))) {
						flowBuffer[0] = flowBuffer[1] = 0;
					} else {
						flowBuffer[0] = particle.position[0];
						flowBuffer[1] = particle.position[1];
						if (GameSession.fireHeld && GameSession.gameMode == 5) {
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
				
				// Angle as a fraction of a full turn, from -0.5 to 0.5; setPixel wraps negative
				// values.
				float angle = AngleMath.atan2(flowBuffer[1], flowBuffer[0]) / 3.1415927F / 2.0F;
				
				grid.setPixel(gx, gy, angle);
			}
		}
		
	}
		
	private static void clearParticles() {
		for (int i = 0; i < particles.length; i++) {
			particles[i].enabled = false;
		}
	}
		
	private static float[] flowBuffer = new float[2];
	private static Hitbox[] particles;
}
