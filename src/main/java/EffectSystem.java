/**
 * Renders and updates special effect objects.
 */
public final class EffectSystem
implements Resettable {
	public int timer;
	public int poolId;

	public EffectSystem(int poolId) {
		this.poolId = poolId;
	}
	
	public final void reset() {
		timer = 0;
		EffectPool.clear(poolId);
	}
		
	public final void tick() {
		timer += 20;
		EffectPool.update(timer, poolId);
	}
	
	public final void render() {
		Effect fx = null;
		while ((fx = EffectPool.next(fx, poolId)) != null) {
			int dif = timer - fx.startTick;
			int x = (int) fx.floats[0];
			int y = (int) fx.floats[1];
			// With flipping on and state not 15, positions are rotated: x takes the old y and y
			// becomes the buffer image width minus the old x, so (10, 50) with width 240 becomes
			// (50, 230); types 6 and 8 keep their unrotated position.
			if (HudRenderer.isFlipped() && HudRenderer.flipEnabled && GameState.getState() != 15) {
				switch (fx.type) {
					case 6:
						break;
					case 8:
						break;
					default:
						int t = y;
						y = Graphics.getImageWidth(HudRenderer.bufferHandle) - x;
						x = t;
				}
			}			
			switch (fx.type) {
				case 1:
					if (fx.visible != 0) {
						// Types below 13 draw one sprite; higher types pick one of four
						// consecutive frames and may also draw a wrapped copy.
						if (fx.ints[0] < 13) {
							DrawState.drawSprite(spriteForType(Units.unitIndex(fx)), x, y);
							// && binds tighter than ||, so the marker shows when ints[9] is
							// positive, or when mode is 2 and the hit test passes.
							if (fx.ints[9] > 0 || Settings.mode == 2 && Collision.hitTest((int) fx.floats[0], (int) fx.floats[1], fx.ints[0])) {
								if (fx.ints[0] == 12) {
									Graphics.drawSprite(140, x - (Graphics.getImageWidth(140) >> 1), y - (Graphics.getImageHeight(140) >> 1));
								} else {
									Graphics.drawSprite(139, x - (Graphics.getImageWidth(139) >> 1), y - (Graphics.getImageHeight(139) >> 1));
								}
							}
						} else {
							// Gives the same value as spriteForType for types of 13 and up, so
							// type 14 starts at sprite 87.
							int firstFrame = 83 + ((Units.unitIndex(fx) - 13) << 2);
							int ox = x;
							int oy = y;
							// Within the margin of an edge, a second copy is drawn shifted by one
							// screen width or height, so the sprite appears on both sides of the
							// wrap.
							if (x < Units.margin) {
								ox = x + Graphics.getWidth();
							} else if (x > Graphics.getWidth() - Units.margin) {
								ox = x - Graphics.getWidth();
							}
							if (y < Units.margin) {
								oy = y + Graphics.getHeight();
							} else if (y > Graphics.getHeight() - Units.margin) {
								oy = y - Graphics.getHeight();
							}
							// Rounds 4 × (1 − ints[3]/ints[6]) using float division; ints[3] = 3
							// and ints[6] = 4 give 4 × 0.25 + 0.5 = 1.5, which truncates to frame
							// 1.
							int frame = (int) (4 * (1.0F - (float) fx.ints[3] / fx.ints[6]) + 0.5);
							if (ox != x || oy != y) {
								Graphics.drawSprite(firstFrame + frame, ox - (Graphics.getImageWidth(firstFrame) >> 1), oy - (Graphics.getImageHeight(firstFrame) >> 1));
							}
							Graphics.drawSprite(firstFrame + frame, x - (Graphics.getImageWidth(firstFrame) >> 1), y - (Graphics.getImageHeight(firstFrame) >> 1));
							if (fx.ints[9] > 0 || Settings.mode == 2 && Collision.hitTest((int) fx.floats[0], (int) fx.floats[1], fx.ints[0])) {
								Graphics.drawSprite(140, x - (Graphics.getImageWidth(140) >> 1), y - (Graphics.getImageHeight(140) >> 1));
							}
						}
					}
					break;
				case 2:
					// Elapsed fraction in 16.16 fixed point: dif 250 over duration 500 gives
					// 32768, which is one half.
					int timeScale = (dif << 16) / fx.duration;
					HudRenderer.drawRotatedSprite(fx.ints[0], fx.ints[1], fx.ints[2], fx.ints[3], fx.ints[4], fx.ints[5], fx.ints[6], fx.ints[7], timeScale);
					break;
				case 3:
					float progress = 1.0F * dif / fx.duration;
					// Each end moves out from (ints[0], ints[1]) along its 16.16 unit direction
					// scaled by its length; progress 0.5, ints[4] 65536 and ints[2] 100 give
					// 3276800 >> 16 = 50 pixels.
					int x1 = fx.ints[0] + ((int) (progress * fx.ints[4] * fx.ints[2]) >> 16);
					int y1 = fx.ints[1] + ((int) (progress * fx.ints[5] * fx.ints[2]) >> 16);
					int x2 = fx.ints[0] + ((int) (progress * fx.ints[6] * fx.ints[3]) >> 16);
					int y2 = fx.ints[1] + ((int) (progress * fx.ints[7] * fx.ints[3]) >> 16);
					int t;
					// Type 3 keeps its points in ints rather than floats, so the shared rotation
					// above does not reach them and they are rotated here.
					if (HudRenderer.isFlipped() && HudRenderer.flipEnabled) {
						t = y1;
						y1 = Graphics.getImageWidth(HudRenderer.bufferHandle) - x1;
						x1 = t;
						t = y2;
						y2 = Graphics.getImageWidth(HudRenderer.bufferHandle) - x2;
						x2 = t;
					}
					HudRenderer.drawFrameAlpha(x1, y1, x2, y2, 1.0F - progress);
					break;
				case 6:
					// Maps elapsed time onto 18 frames starting at sprite 291; dif 250 of 500
					// gives step 9, and from dif equal to duration onward nothing is drawn.
					int step = dif * 18 / fx.duration;
					if (step < 18) {
						Graphics.drawSprite(step + 291, x - 9, y - 6);
					}
					break;
				case 7:
					Graphics.drawSprite(140, x - (Graphics.getImageWidth(140) >> 1), y - (Graphics.getImageHeight(140) >> 1));
					break;
				case 8:
					DrawState.save();
					int edgeTime = dif;
					if (fx.duration > 0) {
						// With a positive duration, edgeTime rises and then falls, so the box grows
						// in and shrinks out over 250 ticks at each end.
						edgeTime = MathUtil.min(dif, fx.duration - dif);
					}
					// The fill is drawn only while growth is below 1; its width is ints[2] ×
					// growth, so 100 at edgeTime 125 gives 50. It grows from the left edge when
					// xsign is positive and from the right edge otherwise.
					float growth = 1.0F * edgeTime / 250;
					int xsign = fx.ints[5];
					int ysign = fx.ints[6];
					if (growth < 1) {
						int w = (int) (fx.ints[2] * growth);
						if (xsign > 0) {
							Graphics.fillRegion(fx.ints[0], fx.ints[1], w, fx.ints[3]);
						} else {
							Graphics.fillRegion(fx.ints[0] + fx.ints[2] - w, fx.ints[1], w, fx.ints[3]);
						}
					}
					int lineLength = fx.ints[9];
					int ox = (int) fx.floats[0];
					int oy = (int) fx.floats[1];
					// The leader runs diagonally from the anchor to (ax, ay), then horizontally
					// for lineLength in the xsign direction.
					int ax = ox + (xsign * HudRenderer.timerWidth);
					int ay = oy + (ysign * HudRenderer.counterSpacing);
					// The cast needs a String[] payload; the lines are then stacked downward from
					// (ints[7], ints[8]) one font height apart.
					String[] lines = (String[]) fx.payload;
					int font = fx.ints[4];
					int lineHeight = Graphics.getFontHeight(font);
					int tx = fx.ints[7];
					int ty = fx.ints[8];
					Graphics.setColor(0xFFFFFF);
					Graphics.drawLine(ox, oy, ax, ay);
					Graphics.drawLine(ax, ay, ax + (xsign * lineLength), ay);
					Graphics.drawSprite(7, ox - 3, oy - 3);
					for (int i = 0; i < lines.length; i++) {
						Graphics.drawString(font, lines[i], tx, ty);
						ty += lineHeight;
					}
					// Pairs with the save at the start of this case.
					DrawState.restore();
					break;
				case 9: {
					float f = (float) dif / fx.duration;
					// Over f from 0 to 1 the sprite rises 40 pixels from 23 above its anchor. The
					// sine makes five full swings whose 10-pixel amplitude shrinks to zero by the
					// end.
					int drawY = (int) (fx.floats[1] - f * 40 - 23);
					float wobble = (float) Math.sin(f * 10 * 3.1415927F) * 10 * (1 - f);
					Graphics.drawSprite(50, (int) (fx.floats[0] - wobble), drawY);
					break; }
				case 17: {
					int col = fx.ints[0];
					// The unsigned shift reads the top byte as 0 to 255. It fades in over the
					// first 10% of the duration, holds until 30%, then fades out over the last
					// 70%; alpha 255 at dif 650 of 1000 gives 255 × 0.5, stored as 127.
					int alpha = (col & 0xff000000) >>> 24;
					int duration = fx.duration;
					if (dif < duration * 0.1F) {
						alpha *= (1.0F * dif / (duration * 0.1F));
					}
					if (dif > duration * 0.3F) {
						alpha *= 1.0F - (dif - duration * 0.3F) / (duration * 0.7F);
					}
					Graphics.setColor(col);
					Graphics.setAlpha(alpha);
					Graphics.fillRect(0, 0, Graphics.getWidth(), Graphics.getHeight());
					Graphics.setAlpha(-1);
					break; }
			}
		}
	}
	
	/**
	 * Types below 13 map one-to-one from sprite 70; later types own blocks of four from 83, so 13
	 * maps to 83 and 14 to 87.
	 */
	public static int spriteForType(final int type) {
		if (type < 13) {
			return type + 70;
		} else {
			return 83 + ((type - 13) << 2);
		}
	}
	
	/**
	 * Only line[0] is read. The effect is added only when at least one of the two offsets from it
	 * is longer than 30; each nonzero offset becomes a 16.16 unit vector and is stored with its
	 * length.
	 */
	public final void addLaser(int[][] line, int[] start, int[] end) {
		int x1 = start[0] - line[0][0];
		int y1 = start[1] - line[0][1];
		int lengthSq = x1 * x1 + y1 * y1;
		int l1 = MathUtil.sqrt(lengthSq);
		// This test also catches a squared sum that wrapped negative, leaving the length at zero.
		if (lengthSq <= 0) {
			l1 = 0;
		}
		int x2 = end[0] - line[0][0];
		int y2 = end[1] - line[0][1];
		lengthSq = x2 * x2 + y2 * y2;
		int l2 = MathUtil.sqrt(lengthSq);
		if (lengthSq <= 0) {
			l2 = 0;
		}
		// An offset of (60, 80) has length 100, so x1 becomes (60 << 16) / 100 = 39321.
		if (l1 > 30 || l2 > 30) {
			if (l1 > 0) {
				x1 = (x1 << 16) / l1;
				y1 = (y1 << 16) / l1;
			}
			if (l2 > 0) {
				x2 = (x2 << 16) / l2;
				y2 = (y2 << 16) / l2;
			}
			Effect fx = EffectPool.acquire(2, poolId);
			fx.ints[0] = line[0][0];
			fx.ints[1] = line[0][1];
			fx.ints[2] = l1;
			fx.ints[3] = l2;
			fx.ints[4] = x1;
			fx.ints[5] = y1;
			fx.ints[6] = x2;
			fx.ints[7] = y2;
			fx.startTick = timer;
			fx.duration = 500;
		}
	}

	/**
	 * Uses the same measuring and normalising as addLaser but creates type 3, drawn as two
	 * receding ends with fading alpha.
	 */
	public final void addBeam(int[][] line, int[] start, int[] end) {
		int x1 = start[0] - line[0][0];
		int y1 = start[1] - line[0][1];
		int lengthSq = x1 * x1 + y1 * y1;
		int l1 = MathUtil.sqrt(lengthSq);
		if (lengthSq <= 0 || Float.isNaN(l1)) {
			l1 = 0;
		}
		int x2 = end[0] - line[0][0];
		int y2 = end[1] - line[0][1];
		lengthSq = x2 * x2 + y2 * y2;
		int l2 = MathUtil.sqrt(x2 * x2 + y2 * y2);
		if (lengthSq <= 0 || Float.isNaN(l2)) {
			l2 = 0;
		}
		if (l1 > 30 || l2 > 30) {
			if (l1 > 0) {
				x1 = (x1 << 16) / l1;
				y1 = (y1 << 16) / l1;
			}
			if (l2 > 0) {
				x2 = (x2 << 16) / l2;
				y2 = (y2 << 16) / l2;
			}
			Effect fx = EffectPool.acquire(3, poolId);
			fx.ints[0] = line[0][0];
			fx.ints[1] = line[0][1];
			fx.ints[2] = l1;
			fx.ints[3] = l2;
			fx.ints[4] = x1;
			fx.ints[5] = y1;
			fx.ints[6] = x2;
			fx.ints[7] = y2;
			fx.startTick = timer;
			fx.duration = 500;
		}
	}

	public final void addFlash(Effect source) {
		Effect fx = EffectPool.acquire(4, poolId);
		fx.ints[0] = spriteForType(Units.unitIndex(source));
		fx.floats[0] = source.floats[0];
		fx.floats[1] = source.floats[1];
		fx.startTick = timer;
		fx.duration = 300;
	}

	public final void addFloatingText(final int type, final float x, final float y) {
		Effect fx = EffectPool.acquire(9, poolId);
		fx.ints[0] = spriteForType(type);
		fx.floats[0] = x;
		fx.floats[1] = y;
		fx.startTick = timer;
		fx.duration = 3200;
	}
	
	/**
	 * Besides the effect, it reports a hit at the source position unless the state is 15.
	 */
	public final void addExplosion(Effect source) {
		Effect fx = EffectPool.acquire(5, poolId);
		fx.ints[0] = spriteForType(Units.unitIndex(source));
		fx.floats[0] = source.floats[0];
		fx.floats[1] = source.floats[1];
		fx.startTick = timer;
		fx.duration = 800;
		if (GameState.getState() != 15) {
			Hud.addHit((int) source.floats[0], (int) source.floats[1]);
		}
	}
	
	/**
	 * Duration is in timer units and the timer gains 20 per tick, so 1000 lasts 50 ticks; the
	 * alpha comes from the top byte of color.
	 */
	public final void addScreenFade(final int color, final int duration) {
		Effect fx = EffectPool.acquire(17, poolId);
		fx.ints[0] = color;
		fx.startTick = timer;
		fx.duration = duration;
	}
}
