/**
 * Keeps short-lived visual effects as entities in one EntityPool list, keyed by channel. Each add
 * method creates an entity with a fixed group number, fills its intData and position, stamps it
 * with the current clock and sets a lifetime. advance moves the clock and hands it to
 * EntityPool.expireEntities; reset zeroes the clock and clears the list. render walks the list
 * and draws each entity according to its group, deriving the animation step from the entity's age.
 */
public final class SpriteManager implements Handler {
	/**
	 * EntityPool list that every effect of this manager is created in, cleared from and iterated
	 * over.
	 */
	public int channel;
	/**
	 * Effect clock. Each entity's age field stores the clock at creation, so its age in render is
	 * elapsed minus that stamp.
	 */
	public int elapsed;

	public SpriteManager(int channel) {
		super();
		this.channel = channel;
	}

	public final void reset() {
		this.elapsed = 0;
		EntityPool.clearList(channel);
	}

	public final void advance() {
		// Steps 20 per call, so a lifetime of 500 spans 25 calls.
		this.elapsed += 20;
		EntityPool.expireEntities(this.elapsed, channel);
	}

	public final void render() {
		Entity entity = null;
		while ((entity = EntityPool.nextInList(entity, channel)) != null) {
			int age = this.elapsed - entity.age;
			int x = (int) entity.position[0];
			int y = (int) entity.position[1];

			// With the map flipped and command 15 not current, positions are rotated: x takes y,
			// and y takes the map image width minus x. For example, (10, 40) on a 240-wide map
			// becomes (40, 230). Groups 6 and 8 keep their coordinates.
			if (MapRenderer.getFlipped() && MapRenderer.flipEnabled && CommandRunner.currentScreen() != 15) {
				switch (entity.group) {
					case 6:
					case 8:
						break;
					default:
						int temp = x;
						x = y;
						y = ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - temp;
						break;
				}
			}

			switch (entity.group) {
			case 1: // animated icon for the entity type, with a marker when highlighted
				if (entity.state != 0) {
					if (entity.intData[0] < 13) {
						int imageId = SpriteManager.frameForType(SpriteUtil.getType(entity));
						// One frame per 50 units of age, cycling through 24: age 1300 gives 26 %
						// 24 = 2. An intData[4] of -1 runs the cycle backwards (2 becomes 21), and
						// 0 holds frame 0. The chosen frame is kept in intData[5].
						int animFrame = MathUtil.abs(age / 50 % 24);
						if (entity.intData[4] == -1) {
							animFrame = 24 - animFrame - 1;
						}
						if (entity.intData[4] == 0) {
							animFrame = 0;
						}
						entity.intData[5] = animFrame;
						MapRenderer.drawRotatedIcon(imageId, animFrame, 6, x, y, true);
						// The marker is drawn when intData[9] is positive or, in target box mode 2, when
						// SlotTable2 reports the unit outside its slot. Type 12 uses image 211 and other
						// types 210, centred by halving the image size.
						if (entity.intData[9] > 0 || GameSession.targetBoxMode == 2 && SlotTable2.isOutsideSlot((int) entity.position[0], (int) entity.position[1], entity.intData[0])) {
							if (entity.intData[0] == 12) {
								ScreenGraphics.drawImage(211, x - (ScreenGraphics.getImageWidth(211) >> 1), y - (ScreenGraphics.getImageHeight(211) >> 1));
							} else {
								ScreenGraphics.drawImage(210, x - (ScreenGraphics.getImageWidth(210) >> 1), y - (ScreenGraphics.getImageHeight(210) >> 1));
							}
						}
					} else {
						// Same base as frameForType for types from 13: type 15 gives 154 + 2*4 =
						// 162.
						int frameIdx = 154 + (SpriteUtil.getType(entity) - 13 << 2);
						int wrapX = x;
						int wrapY = y;

						// Within spawnMargin of an edge, a second copy is drawn one screen width
						// or height away on the opposite side, so the sprite shows across the
						// wrap.
						if (x < SpriteUtil.spawnMargin) {
							wrapX = x + ScreenGraphics.getTargetWidth();
						} else if (x > ScreenGraphics.getTargetWidth() - SpriteUtil.spawnMargin) {
							wrapX = x - ScreenGraphics.getTargetWidth();
						}

						if (y < SpriteUtil.spawnMargin) {
							wrapY = y + ScreenGraphics.getTargetHeight();
						} else if (y > ScreenGraphics.getTargetHeight() - SpriteUtil.spawnMargin) {
							wrapY = y - ScreenGraphics.getTargetHeight();
						}

						// Rounding 4 * (1 - intData[3] / intData[6]) picks one of five frames: 6
						// of 6 gives 0, 3 of 6 gives 2, and 0 gives 4. Placement uses the base
						// frame's size.
						int frameOffset = (int) (4.0F * (1.0F - (float) entity.intData[3] / entity.intData[6]) + 0.5);
						if (wrapX != x || wrapY != y) {
							ScreenGraphics.drawImage(frameIdx + frameOffset, wrapX - (ScreenGraphics.getImageWidth(frameIdx) >> 1), wrapY - (ScreenGraphics.getImageHeight(frameIdx) >> 1));
						}

						ScreenGraphics.drawImage(frameIdx + frameOffset, x - (ScreenGraphics.getImageWidth(frameIdx) >> 1), y - (ScreenGraphics.getImageHeight(frameIdx) >> 1));
						if (entity.intData[9] > 0 || GameSession.targetBoxMode == 2 && SlotTable2.isOutsideSlot((int) entity.position[0], (int) entity.position[1], entity.intData[0])) {
							ScreenGraphics.drawImage(211, x - (ScreenGraphics.getImageWidth(211) >> 1), y - (ScreenGraphics.getImageHeight(211) >> 1));
						}
					}
				}
				break;
			case 2: // beam sprites along two directions
				// 16.16 fraction of the lifetime used: age 250 of 500 gives 32768.
				int progress1 = (age << 16) / entity.lifetime;
				MapRenderer.drawBeam(entity.intData[0], entity.intData[1], entity.intData[2], entity.intData[3], entity.intData[4], entity.intData[5], entity.intData[6], entity.intData[7], progress1);
				break;
			case 3: // pulse, the beam's variant
				int progress2 = (age << 16) / entity.lifetime;
				MapRenderer.drawPulse(entity.intData[0], entity.intData[1], entity.intData[2], entity.intData[3], entity.intData[4], entity.intData[5], entity.intData[6], entity.intData[7], progress2);
				break;
			case 4: // burst: the entity's image, then frames 28 and up
				int burstStep;
				// Eight steps over the lifetime. The source image shows for steps 0 to 2, overlaid
				// by images 28 to 35. With lifetime 300, age 120 gives step 3, so only image 31 is
				// drawn.
				if ((burstStep = (age << 3) / entity.lifetime) < 3) {
					int burstImage = entity.intData[0];
					ScreenGraphics.drawImage(burstImage, x - (ScreenGraphics.getImageWidth(burstImage) >> 1), y - (ScreenGraphics.getImageHeight(burstImage) >> 1));
				}
				if (burstStep < 8) {
					int overlayImage = 28 + burstStep;
					ScreenGraphics.drawImage(overlayImage, x - (ScreenGraphics.getImageWidth(overlayImage) >> 1), y - (ScreenGraphics.getImageHeight(overlayImage) >> 1));
				}
				break;
			case 5: // expanding ring with images 16 and up
				if (CommandRunner.currentScreen() != 15) {
					int ringStep;
					// Twelve steps over the lifetime use images 16 to 27, so age 400 of 800 gives
					// image 22. Nothing is drawn while command 15 is current.
					if ((ringStep = age * 12 / entity.lifetime) < 12) {
						int ringImage = 16 + ringStep;
						ScreenGraphics.drawImage(ringImage, x - (ScreenGraphics.getImageWidth(ringImage) >> 1), y - (ScreenGraphics.getImageHeight(ringImage) >> 1));
					}
				}
				break;
			case 6: // frame sequence starting at image 367
				int frameStep;
				if ((frameStep = age * 18 / entity.lifetime) < 18) {
					// Eighteen frames from image 367, drawn at a fixed offset rather than centred.
					ScreenGraphics.drawImage(367 + frameStep, x - 9, y - 6);
				}
				break;
			case 7: // marker image 211
				ScreenGraphics.drawImage(211, x - (ScreenGraphics.getImageWidth(211) >> 1), y - (ScreenGraphics.getImageHeight(211) >> 1));
				break;
			case 8: // text label with a leader line, revealed through a growing clip
				GraphicsUtil.pushClip();
				int effectTime = age;
				// Uses the time to the nearer end of the lifetime, so the label is revealed over
				// the first 250 units and hidden over the last 250. Without a positive lifetime it
				// only reveals.
				if (entity.lifetime > 0) {
					effectTime = MathUtil.min(age, entity.lifetime - age);
				}
				float animProgress = 1.0F * effectTime / 250.0F;
				int direction = entity.intData[5];
				int vDirection = entity.intData[6];

				if (animProgress < 1.0F) {
					// The clip box comes from intData[0..3]. Its width grows with progress from
					// the left edge when direction is positive, otherwise from the right: width
					// 120 at progress 0.4 gives 48, placed at x0 + 72.
					int clipWidth = (int) (entity.intData[2] * animProgress);
					if (direction > 0) {
						ScreenGraphics.setClip(entity.intData[0], entity.intData[1], clipWidth, entity.intData[3]);
					} else {
						ScreenGraphics.setClip(entity.intData[0] + entity.intData[2] - clipWidth, entity.intData[1], clipWidth, entity.intData[3]);
					}
				}

				int lineLength = entity.intData[9];
				int startX = (int) entity.position[0];
				int startY = (int) entity.position[1];
				// The leader runs from the entity position by topMargin and bottomMargin, signed
				// by the two direction values, then horizontally for intData[9].
				int midX = startX + direction * MapRenderer.topMargin;
				int midY = startY + vDirection * MapRenderer.bottomMargin;
				ScreenGraphics.setRgb(16777215);
				ScreenGraphics.drawLine(startX, startY, midX, midY);
				ScreenGraphics.drawLine(midX, midY, midX + direction * lineLength, midY);
				ScreenGraphics.drawImage(7, startX - 5, startY - 5);
				// userData must be a String[]. Its lines start at intData[7], intData[8] and are
				// one font height apart, in font intData[4].
				String[] nameLines = (String[]) entity.userData;
				int fontId;
				int lineHeight = ScreenGraphics.getFontHeight(fontId = entity.intData[4]);
				int textX = entity.intData[7];
				int textY = entity.intData[8];

				for (int lineIdx = 0; lineIdx < nameLines.length; ++lineIdx) {
					ScreenGraphics.drawString(fontId, nameLines[lineIdx], textX, textY);
					textY += lineHeight;
				}

				GraphicsUtil.popClip();
				break;
			case 9: // image 50 rising with a fading sideways wobble
				float textProgress = (float) age / entity.lifetime;
				int textImage = 50;
				// Five sideways wobbles whose amplitude of 10 shrinks to 0, while the image rises
				// 40 units over the lifetime from a start 35 above the position.
				float offsetX = (float) Math.sin(textProgress * 10.0F * 3.1415927F) * 10.0F * (1.0F - textProgress);
				float offsetY = textProgress * 40.0F;
				ScreenGraphics.drawImage(textImage, (int) (x - offsetX), (int) (y - offsetY - 35.0F));
				break;
			case 17: // screen flash effect
				int color = entity.intData[0];
				int flashAlpha = (color & -16777216) >>> 24;
				int flashLifetime = entity.lifetime;
				// Peak alpha is the colour's top byte. It ramps up over the first 10% of the
				// lifetime, holds until 30%, then fades over the last 70%. With alpha 200 and
				// lifetime 1000, both age 50 and age 650 give 100.
				if (age < flashLifetime * 0.1F) {
					flashAlpha = (int) (flashAlpha * (age / (flashLifetime * 0.1F)));
				}
				if (age > flashLifetime * 0.3F) {
					flashAlpha = (int) (flashAlpha * (1.0F - (age - flashLifetime * 0.3F) / (flashLifetime * 0.7F)));
				}
				ScreenGraphics.setRgb(color);
				ScreenGraphics.setAlpha(flashAlpha);
				ScreenGraphics.fillRect(0, 0, ScreenGraphics.getTargetWidth(), ScreenGraphics.getTargetHeight());
				ScreenGraphics.setAlpha(-1);
			}
		}
	}

	public final void addBeam(int[][] source, int[] target1, int[] target2) {
		int dx1 = target1[0] - source[0][0];
		int dy1 = target1[1] - source[0][1];
		int dist1Sq;
		int dist1 = MathUtil.sqrt(dist1Sq = dx1 * dx1 + dy1 * dy1);
		if (dist1Sq <= 0) {
			dist1 = 0;
		}

		int dx2 = target2[0] - source[0][0];
		int dy2 = target2[1] - source[0][1];
		int dist2Sq;
		int dist2 = MathUtil.sqrt(dist2Sq = dx2 * dx2 + dy2 * dy2);
		if (dist2Sq <= 0) {
			dist2 = 0;
		}

		// A beam is created only when at least one target is more than 30 away. A zero length
		// keeps its zero deltas instead of being divided by.
		if (dist1 > 30 || dist2 > 30) {
			int unitDx1 = dx1;
			int unitDy1 = dy1;
			int unitDx2 = dx2;
			int unitDy2 = dy2;
			if (dist1 > 0) {
				// 16.16 unit vector: dx 30, dy 40 gives length 50 and the unit vector (39321,
				// 52428).
				unitDx1 = (dx1 << 16) / dist1;
				unitDy1 = (dy1 << 16) / dist1;
			}
			if (dist2 > 0) {
				unitDx2 = (dx2 << 16) / dist2;
				unitDy2 = (dy2 << 16) / dist2;
			}
			Entity laserEntity;
			(laserEntity = EntityPool.create(2, channel)).intData[0] = source[0][0];
			laserEntity.intData[1] = source[0][1];
			laserEntity.intData[2] = dist1;
			laserEntity.intData[3] = dist2;
			laserEntity.intData[4] = unitDx1;
			laserEntity.intData[5] = unitDy1;
			laserEntity.intData[6] = unitDx2;
			laserEntity.intData[7] = unitDy2;
			laserEntity.age = this.elapsed;
			laserEntity.lifetime = 500;
		}
	}

	public final void addPulse(int[][] source, int[] target1, int[] target2) {
		int dx1 = target1[0] - source[0][0];
		int dy1 = target1[1] - source[0][1];
		int distSq1;
		int dist1 = MathUtil.sqrt(distSq1 = dx1 * dx1 + dy1 * dy1);
		if (distSq1 <= 0 || Float.isNaN(dist1)) {
			dist1 = 0;
		}

		int dx2 = target2[0] - source[0][0];
		int dy2 = target2[1] - source[0][1];
		int distSq2 = dx2 * dx2 + dy2 * dy2;
		int dist2 = MathUtil.sqrt(dx2 * dx2 + dy2 * dy2);
		if (distSq2 <= 0 || Float.isNaN(dist2)) {
			dist2 = 0;
		}

		if (dist1 > 30 || dist2 > 30) {
			int unitDx1 = dx1;
			int unitDy1 = dy1;
			int unitDx2 = dx2;
			int unitDy2 = dy2;
			if (dist1 > 0) {
				unitDx1 = (dx1 << 16) / dist1;
				unitDy1 = (dy1 << 16) / dist1;
			}
			if (dist2 > 0) {
				unitDx2 = (dx2 << 16) / dist2;
				unitDy2 = (dy2 << 16) / dist2;
			}
			Entity laserEntity;
			(laserEntity = EntityPool.create(3, channel)).intData[0] = source[0][0];
			laserEntity.intData[1] = source[0][1];
			laserEntity.intData[2] = dist1;
			laserEntity.intData[3] = dist2;
			laserEntity.intData[4] = unitDx1;
			laserEntity.intData[5] = unitDy1;
			laserEntity.intData[6] = unitDx2;
			laserEntity.intData[7] = unitDy2;
			laserEntity.age = this.elapsed;
			laserEntity.lifetime = 500;
		}
	}

	public final void add(Entity entity) {
		Entity sparkEntity;
		(sparkEntity = EntityPool.create(4, channel)).intData[0] = SpriteManager.frameForType(SpriteUtil.getType(entity));
		sparkEntity.position[0] = entity.position[0];
		sparkEntity.position[1] = entity.position[1];
		sparkEntity.age = this.elapsed;
		sparkEntity.lifetime = 300;
	}

	/**
	 * Types below 13 are six images apart starting at 76 (type 2 gives 88). From 13 they are four
	 * apart starting at 154 (type 14 gives 158).
	 */
	public static int frameForType(int type) {
		if (type < 13) {
			return 76 + type * 6;
		} else {
			return 154 + (type - 13 << 2);
		}
	}

	public final void addFloatingText(int entityType, float x, float y) {
		Entity textEntity;
		(textEntity = EntityPool.create(9, channel)).intData[0] = SpriteManager.frameForType(entityType);
		textEntity.position[0] = x;
		textEntity.position[1] = y;
		textEntity.age = this.elapsed;
		textEntity.lifetime = 3200;
	}

	public final void addRing(Entity entity) {
		Entity ringEntity;
		(ringEntity = EntityPool.create(5, channel)).intData[0] = SpriteManager.frameForType(SpriteUtil.getType(entity));
		ringEntity.position[0] = entity.position[0];
		ringEntity.position[1] = entity.position[1];
		ringEntity.age = this.elapsed;
		ringEntity.lifetime = 800;
	}

	public final void addFlash(int color, int duration) {
		Entity flashEntity;
		(flashEntity = EntityPool.create(17, channel)).intData[0] = color;
		flashEntity.age = this.elapsed;
		flashEntity.lifetime = duration;
	}
}
