/**
 * Shows text popups as entities on the popup list's channel and records in a bit set which message
 * ids were shown, so that most of them appear only once. addMessage wraps the message to fit
 * between the anchor point and the far screen edge, anchors the box on the side away from the
 * nearest edge, and stores the box layout in the entity's intData. triggerMessages chooses
 * messages from the play state and the resolved count, clearing earlier popups first. Popups are
 * tagged with state 99, so clearMessages removes only them.
 */
public final class PopupManager2 implements Handler
{

    /**
     * Bit (id - 205) records whether message id was shown, so ids count from 205; the set is not
     * created here and must be assigned before isMessageShown or markShown runs.
     */
    static BitArray shownMessages;

    static boolean isMessageShown(int id)
    {
        return shownMessages.isSet(id - 205);
    }

    /**
     * Returns true only on the first call for an id, which lets callers show a message once.
     */
    public static boolean markShown(int id)
    {
        if (!isMessageShown(id))
        {
            shownMessages.setBit(id - 205);
            return true;
        }

        return false;
    }

    public static void addMessage(int x, int y, int messageId, int lifetime, int delay)
    {
        // On a flipped map the anchor is rotated: with a map image 240 wide, x 40 and y 100 become
        // x 100 and y 200; messages 205, 206, 207 and 230 keep their coordinates.
        if (MapRenderer.getFlipped() && MapRenderer.flipEnabled)
        {
            switch (messageId)
            {
            case 205:
            case 206:
            case 207:
            case 230:
                break;
            default:
                int tmp = y;
                y = ScreenGraphics.getImageWidth(MapRenderer.mapHandle) - x;
                x = tmp;
                break;
            }
        }
        
        // Older messages are cleared when the highest priority is 10 or less.
        if (PopupManager.INSTANCE.getMaxPriority() <= 10)
        {
            PopupManager.INSTANCE.updateMessages(-1);
        }
        
        SpriteManager spriteManager = GameSession.popupList;
        
        String message = ResourceLoader.getString(messageId);
        
        // A negative lifetime becomes 0.
        int clampedLifetime = lifetime >= 0 ? lifetime : 0;
        
        int availableWidth;
        int alignX;
        // The popup grows away from the nearest screen edge. 8192 is 1.0 in the FixedPoint
        // scale, so the box is shifted back by its whole size.
        if (x < ScreenGraphics.getTargetWidth() / 2)
        {
            alignX = 0;
            // A popup anchored left may extend to the right edge minus barHeight: x 40 on a
            // 240-wide target with barHeight 10 leaves 190 pixels.
            availableWidth = ScreenGraphics.getTargetWidth() - x - MapRenderer.barHeight;
        }
        else
        {
            alignX = 8192;
            availableWidth = x - MapRenderer.barHeight;
        }

        int availableHeight;
        int alignY;
        if (y < ScreenGraphics.getTargetHeight() / 2)
        {
            alignY = 0;
            availableHeight = ScreenGraphics.getTargetHeight() - y;
        }
        else
        {
            alignY = 8192;
            availableHeight = y;
        }
        
        // The wrap width is the available width less the horizontal padding, so a wrapped line
        // plus padding never exceeds availableWidth.
        int paddingH = MapRenderer.topMargin + 2 * MapRenderer.leftMargin;
        int paddingV = MapRenderer.bottomMargin + MapRenderer.rightMargin;
        
        String[] lines = GraphicsUtil.wrapText(message, availableWidth - paddingH);
        
        int textWidth = GraphicsUtil.maxStringWidth(lines);
        int textHeight = ScreenGraphics.getFontHeight(5);

        int actualWidth = MathUtil.min(availableWidth, textWidth + paddingH);
        
        // Example: anchored right at x 200 with actualWidth 80, the box starts at x 120; for a
        // bottom anchor posY is recomputed below from the real height.
        int posX = x - FixedPoint.toInt(actualWidth * alignX);
        int posY = y - FixedPoint.toInt(availableHeight * alignY);
        
        // Growth direction for the entity: +1 from a left or top anchor and -1 from a right or
        // bottom anchor.
        int dirX = alignX == 0 ? 1 : -1;
        int dirY = alignY == 0 ? 1 : -1;
        
        int linesHeight = textHeight * lines.length;
        int textX;

        if (alignX == 0)
        {
            // A left-anchored box insets its text by topMargin + leftMargin, and a right-anchored
            // one only by leftMargin.
            textX = posX + MapRenderer.topMargin + MapRenderer.leftMargin;
        }
        else
        {
            textX = posX + MapRenderer.leftMargin;
        }

        int textY;
        int height;
        if (alignY == 0)
        {
            textY = posY + paddingV;
            height = linesHeight + paddingV;
        }
        else
        {
            textY = y - paddingV - linesHeight;
            height = linesHeight + paddingV;
            posY = y - height;
        }

        // The stored width is textWidth + paddingH, not the clamped actualWidth, and the wrapped
        // lines travel in userData.
        Entity popup = EntityPool.create(8, spriteManager.channel);
        
        popup.intData[0] = posX;
        popup.intData[1] = posY;
        popup.intData[2] = textWidth + paddingH;
        popup.intData[3] = height;
        popup.intData[4] = 5;
        popup.intData[5] = dirX;
        popup.intData[6] = dirY;
        popup.intData[7] = textX;
        popup.intData[8] = textY;
        popup.intData[9] = textWidth;
        
        popup.userData = lines;
        
        popup.position[0] = x;
        popup.position[1] = y;
        
        popup.age = spriteManager.elapsed;
        popup.lifetime = clampedLifetime;
        
        // State 99 marks the entity as a popup for clearMessages, and delay moves its start age
        // forward.
        popup.state = 99;
        popup.age += delay;
        
        PointerState.setHoldThreshold(500);
    }

    public static void clearMessages()
    {
        SpriteManager spriteManager = GameSession.popupList;
        
        Entity next;
        for (Entity entity = EntityPool.nextInList(null, spriteManager.channel); entity != null; entity = next)
        {
            // The next entity is fetched before the current one may be destroyed, so the walk
            // continues after a removal.
            next = EntityPool.nextInList(entity, spriteManager.channel);

            if (entity.state == 99)
            {
                EntityPool.destroy(entity.index);
            }
        }
    }

    public static void triggerMessages(int[][] line, int resolved, int sidesLeft)
    {
        // Play state 0 shows no messages.
        if (GameSession.playState == 0)
        {
            return;
        }

        // Ids go through markShown, so each step appears once; 223 calls addMessage directly and
        // can repeat.
        if (GameSession.playState == 1 && PopupManager2.markShown(222))
        {
            clearMessages();
            addMessage(line[0][0], line[0][1], 222, 6000, 500);
        }

        // Message 223 is shown whenever nothing is resolved and two sides are left; otherwise an
        // unresolved board shows 217 once.
        if ((GameSession.playState <= 2) && (resolved == 0 && sidesLeft == 2))
        {
            clearMessages();
            addMessage(line[0][0], line[0][1], 223, 4000, 0);
        }
        else if ((GameSession.playState <= 2) && (resolved == 0 && PopupManager2.markShown(217)))
        {
            clearMessages();
            addMessage(line[0][0], line[0][1], 217, 4000, 0);
        }

        if (GameSession.playState == 2 && (resolved == 2 && PopupManager2.markShown(225)))
        {
            clearMessages();
            // Message 225 is anchored at the horizontal centre of the target and at
            // layoutOffsets[4], not at the line start.
            addMessage(ScreenGraphics.getTargetWidth() >> 1, MapRenderer.layoutOffsets[4], 225, 6000, 500);
        }

        if (GameSession.playState == 3 && (resolved == 3 && PopupManager2.markShown(227)))
        {
            clearMessages();
            addMessage(line[0][0], line[0][1], 227, 7000, 0);
            // Message 227 also sets SudokuGame's message time to 7500, slightly longer than the
            // popup's 7000 lifetime.
            SudokuGame.setMessageTime(7500, 0);
        }

        if (GameSession.playState == 5 && (resolved > 0 && PopupManager2.markShown(231)))
        {
            clearMessages();
            addMessage(line[0][0], line[0][1], 231, 5000, 0);
        }
    }
}
