/**
 * Builds a flow map from a fixed set of rectangular streams, 
 * evaluated for every cell of the map.<br/>
 * The flow map uses a resolution of 18 by 32.
 */
public final class FlowField
implements Handler {
	
	/**
	 * Streams are static; constructing the object only fills the shared array, and
	 * clearStreams needs this to have run first.
	 */
	private FlowField() {
		streams = new Hitbox[10];
		for (int i = 0; i < 10; i++) {
			streams[i] = new Hitbox();
		}
	}
	
	public final static void initialize() {
		new FlowField();
	}

	public final static void applyFlow(NamedAsset context) {
		clearStreams();
		FrameData flowMap = (FrameData) context.findByName("ff");
		ConfigData config = (ConfigData) context.findByName("cfg");
		if (flowMap == null || config == null) {
			return;
		}
		ConfigReader reader = config.config;
		if (reader == null) {
			return;
		}
		reader.readValue("th");
		flowMap.resetPixels();
		flowMap.setGridSize(18, 32);
		reader.readValue("tz");
		
		clearStreams();
		float vx, vy;
		int sx, sy, height;
		int sw = ScreenGraphics.getImageWidth(MapRenderer.mapHandle) / 2;
		int sh = ScreenGraphics.getImageHeight(MapRenderer.mapHandle) / 5;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 2; col++) {
				// Eight streams in two columns and four rows. Even columns flow right and odd
				// columns left, even rows flow down and odd rows up.
				vx = ((col % 2) == 0) ? 20 : -20;
				vy = ((row % 2) == 0) ? 20 : -20;
				sx = col * sw;
				sy = row * sh + (sh / 3);
				// Each stream is a third taller than one row step, so neighbouring rows overlap
				// and the first claimed stream wins there.
				height = sh + (sh / 3);
				// take the first free stream
				slot: for (int i = 0; i < streams.length; i++) {
					if (streams[i].enabled) {
						continue slot;
					}
					streams[i].enabled = true;
					streams[i].bounds[0] = sx;
					streams[i].bounds[1] = sy;
					streams[i].bounds[2] = sw;
					streams[i].bounds[3] = height;
					streams[i].velocity[0] = vx;
					streams[i].velocity[1] = vy;
					break slot;
				}
			}
		}
		flowMap.resetPixels();
		
		// Half a cell, so each cell is tested at its centre.
		float ddx = (flowMap.scaleX(1) - flowMap.scaleX(0)) / 2.0F;
		float ddy = (flowMap.scaleY(1) - flowMap.scaleY(0)) / 2.0F;
		float gx, gy;
		for (int y = 0; y < flowMap.getGridHeight(); y++) {
			for (int x = 0; x < flowMap.getGridWidth(); x++) {
				gx = flowMap.scaleX(x) + ddx;
				gy = flowMap.scaleY(y) + ddy;
				
				// The first active stream that covers the point sets the flow; if none does, the
				// buffer is left at zero.
				stream: for (int i = 0; i < streams.length; i++) {
					Hitbox stream = streams[i];
					if (!(stream.enabled && Hitbox.contains(stream.bounds, (int) gx, (int) gy))) {
						flowBuffer[0] = flowBuffer[1] = 0;
					} else {
						flowBuffer[0] = stream.velocity[0];
						flowBuffer[1] = stream.velocity[1];
						if (GameSession.controlHeld && GameSession.controlMode == 5) {
							flowBuffer[0] = -flowBuffer[0];
							flowBuffer[1] = -flowBuffer[1];
						}
						break stream;
					}
				}
				// Cells with no flow keep the cleared value of zero.
				if (flowBuffer[0] == 0 && flowBuffer[1] == 0) {
					continue;
				}
				
				// Angle as a fraction of a full turn, from -0.5 to 0.5; setPixel wraps negative
				// values.
				float angle = AngleMath.atan2(flowBuffer[1], flowBuffer[0]) / 3.1415927F / 2.0F;
				
				flowMap.setPixel(gx, gy, angle);
			}
		}
		
	}
		
	private static void clearStreams() {
		for (int i = 0; i < streams.length; i++) {
			streams[i].enabled = false;
		}
	}
		
	private static float[] flowBuffer = new float[2];
	private static Hitbox[] streams;
}
