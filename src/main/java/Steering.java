/**
 * Moves a key-driven cursor around the screen centre with damped velocity, while a target point
 * trails a fixed distance ahead of it. All state is static and shared. reset sets a starting pose.
 * update stores the axis input, sends pointer events at the cursor and places two guide points
 * beside it. apply, which relies on update for that frame's input, integrates the motion and keeps
 * the cursor on screen.
 */
public final class Steering implements Handler {
  private static float[] velocity = new float[2];
  /**
   * Heading memory: [0,1] the target offset, [2,3] the input that set it, and [4] and [5] the
   * heading of the offset and the heading opposite the input, both in degrees.
   */
  private static float[] lastTarget = new float[6];
  public static float[] position = new float[2];
  public static float[] target = new float[2];
  private static int[] input = new int[2];
  private static int inputX;
  private static int inputY;

  public static void reset() {
    position[0] = position[1] = 0.0F;
    target[0] = target[1] = 0.0F;
    // The target starts 0.1 away from the position so that the first apply has a nonzero direction
    // to normalise.
    if (MapRenderer.getFlipped()) {
      target[0] = -0.1F;
    } else {
      target[1] = -0.1F;
    }

    input[0] = input[1] = 0;
    velocity[0] = 0.0F;
    velocity[1] = 0.0F;
  }

  public static void update() {
    if (MainScreen.lastInputWasKey) {
      // A 330 by 101 box near the bottom of the screen, centred horizontally, serves as region 7
      // in tutorial stages.
      int top = ScreenGraphics.getTargetHeight() - MapRenderer.scaleByHeight(130);
      if (MapRenderer.getFlipped()) {
        top = ScreenGraphics.getTargetHeight() - 101;
      }

      int bottom = top + 101;
      int left = (ScreenGraphics.getTargetWidth() - 330) / 2;
      int right = left + 330;
      inputX = KeyState.horizontalAxis();
      inputY = KeyState.verticalAxis();
      int centerX = ScreenGraphics.getTargetWidth() / 2;
      int centerY = ScreenGraphics.getTargetHeight() / 2;
      int cursorX = (int)position[0] + centerX;
      int cursorY = (int)position[1] + centerY;
      if (MainScreen.isTutorialStage()) {
        PointerState.onPointerRegion(7, 2, KeyState.isSelectHeld(), cursorX, cursorY, left, top, right, bottom);
      }

      if (GameSession.controlType != 2 || !PointerState.isFocusedPointer(56)) {
        PointerState.onPointerRegion(56, 2, KeyState.isSelectHeld(), cursorX, cursorY, MapRenderer.rectBounds[0], MapRenderer.rectBounds[1], MapRenderer.rectBounds[0] + MapRenderer.rectBounds[2], MapRenderer.rectBounds[1] + MapRenderer.rectBounds[3]);
      }

      PointerState.onPointerSimple(17, 2, KeyState.isSelectHeld());
      // Swapping and doubling the target offset gives a perpendicular twice its length, and the
      // guides sit on either side of the position; with the target 30 ahead, each guide is 60
      // away.
      float normalX = (position[1] - target[1]) * 2.0F;
      float normalY = (position[0] - target[0]) * 2.0F;
      GameSession.guides[0][0] = (int)(position[0] + normalX) + centerX;
      GameSession.guides[0][1] = (int)(position[1] - normalY) + centerY;
      GameSession.guides[1][0] = (int)(position[0] - normalX) + centerX;
      GameSession.guides[1][1] = (int)(position[1] + normalY) + centerY;
    }
  }

  public static void apply(int event) {
    if ((event == 17 || event == 16 || event == 19) && MainScreen.lastInputWasKey) {
      input[0] = inputX;
      input[1] = inputY;
      float posX = position[0];
      float posY = position[1];
      float targetX = target[0];
      float targetY = target[1];
      // With no keys held, velocity decays by 0.55 per call. With keys held it gains 1.5 per axis
      // and then keeps 0.9, giving 1.35, then 2.565, and approaching 13.5.
      if (input[0] == 0 && input[1] == 0) {
        velocity[0] = (float)(velocity[0] * 0.55D);
        velocity[1] = (float)(velocity[1] * 0.55D);
      } else {
        // Only a change of input direction refreshes the heading memory; if position and target
        // coincide, the target is first nudged one step along the input.
        if (lastTarget[2] != input[0] || lastTarget[3] != input[1]) {
          if (posX == targetX && posY == targetY) {
            targetX = posX + input[0];
            targetY = posY + input[1];
          }

          lastTarget[0] = targetX - posX;
          lastTarget[1] = targetY - posY;
          lastTarget[2] = input[0];
          lastTarget[3] = input[1];
          lastTarget[4] = headingDegrees(targetX - posX, targetY - posY);
          lastTarget[5] = headingDegrees(-input[0], -input[1]);
        }

        velocity[0] += 1.5F * input[0];
        velocity[1] += 1.5F * input[1];
        velocity[0] = (float)(velocity[0] * 0.9D);
        velocity[1] = (float)(velocity[1] * 0.9D);
      }

      if (Float.isInfinite(velocity[0]) || Float.isInfinite(velocity[1])) {
        velocity[0] = 0.0F;
        velocity[1] = 0.0F;
      }

      float turn;
      // The difference between the offset heading and the reversed-input heading is folded by
      // magnitude toward 180 or less: 340 becomes 20.
      if ((turn = lastTarget[4] - lastTarget[5]) > 180.0F) {
        turn = 360.0F - turn;
      }

      if (turn < -180.0F) {
        turn = -360.0F - turn;
      }

      // The target moves by the velocity scaled by a curve of the turn size, so it lags the cursor
      // while turning.
      float factor = MainScreen.pulseCurve.evaluate(Math.abs(turn), 0.0F, 360.0F);
      posX += MapRenderer.identity(velocity[0]);
      posY += MapRenderer.identity(velocity[1]);
      targetX += MapRenderer.identity(velocity[0] * factor);
      targetY += MapRenderer.identity(velocity[1] * factor);
      float deltaX;
      float deltaY;
      float length;
      // After moving, the target is put back exactly 30 units from the position along its
      // direction, or behind the position on turns over 140 degrees; a zero distance skips this.
      if ((length = (deltaX = targetX - posX) * deltaX + (deltaY = targetY - posY) * deltaY) > 0.0F) {
        length = (float)Math.sqrt(length);
        float distance = MapRenderer.identity(30.0F);
        float dirX = deltaX / length;
        deltaY /= length;
        // a sharp turn flips the target behind the position
        if (Math.abs(turn) > 140.0F) {
          targetX = posX - dirX * distance;
          targetY = posY - deltaY * distance;
          lastTarget[0] = targetX - posX;
          lastTarget[1] = targetY - posY;
          lastTarget[2] = input[0];
          lastTarget[3] = input[1];
          lastTarget[4] = headingDegrees(targetX - posX, targetY - posY);
          lastTarget[5] = headingDegrees(-input[0], -input[1]);
        } else {
          targetX = posX + dirX * distance;
          targetY = posY + deltaY * distance;
        }
      }

      position[0] = posX;
      position[1] = posY;
      target[0] = targetX;
      target[1] = targetY;
    }

    // Clamping moves only the position, so the target offset is saved and reapplied afterwards; a
    // 240-wide screen limits x to -119..119.
    float offsetX = target[0] - position[0];
    float offsetY = target[1] - position[1];
    position[0] = ConfigReader.clamp(position[0], -ScreenGraphics.getTargetWidth() / 2 + 1, ScreenGraphics.getTargetWidth() / 2 - 1);
    position[1] = ConfigReader.clamp(position[1], -ScreenGraphics.getTargetHeight() / 2 + 1, ScreenGraphics.getTargetHeight() / 2 - 1);
    target[0] = position[0] + offsetX;
    target[1] = position[1] + offsetY;
    // In control type 2 while held, the cursor keeps feeding region 56 and releases the pointer
    // once that region loses focus.
    if (GameSession.controlType == 2 && GameSession.controlHeld) {
      int cursorX = (int)position[0] + ScreenGraphics.getTargetWidth() / 2;
      int cursorY = (int)position[1] + ScreenGraphics.getTargetHeight() / 2;
      if (PointerState.isFocusedPointer(56)) {
        PointerState.onPointerRegion(56, 2, true, cursorX, cursorY, MapRenderer.rectBounds[0], MapRenderer.rectBounds[1], MapRenderer.rectBounds[0] + MapRenderer.rectBounds[2], MapRenderer.rectBounds[1] + MapRenderer.rectBounds[3]);
      }

      if (!PointerState.isFocused(56)) {
        PointerState.release(false, 2);
      }
    }
  }

  // angle of the vector (dx, dy) in degrees
  private static float headingDegrees(float dx, float dy) {
    // AngleMath.atan2 is treated as radians, converted to degrees and subtracted from 180.
    return 180.0F - AngleMath.atan2(dx, dy) / 3.1415927F * 180.0F;
  }
}
