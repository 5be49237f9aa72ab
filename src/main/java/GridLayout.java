/**
 * Draws a panel as a nine-slice frame, with nine consecutive image ids from imageId filling a 3 by
 * 3 grid in row-major order. Column widths and row heights are set on one shared static
 * TableLayout. That layout is then laid out, moved to the panel's x and y, and read back cell by
 * cell into the shared rect buffer. panelBounds holds {x, y, width, height}.
 */
public final class GridLayout
{

    private static TableLayout layout = new TableLayout(3, 3);

    private static int[] rect;

    static
    {
        rect = new int[4];
    }

    public static void drawPanel(int[] panelBounds)
    {
        drawPanelHighlight(panelBounds, 261, 0);
    }

    public static void drawPanelHighlight(int[] panelBounds, int imageId, int highlightColor)
    {
        int imageWidth = ScreenGraphics.getImageWidth(imageId);
        int imageHeight = ScreenGraphics.getImageHeight(imageId);

        // If the panel is too narrow for two edge images, its width is halved and there is no
        // centre column: width 31 gives columns 15, 0, 16, while width 100 with 20-wide edges
        // gives 20, 60, 20.
        if (panelBounds[2] < imageWidth << 1)
        {
            int t = panelBounds[2] / 2;

            layout.setSize(0, 0, t);
            layout.setSize(0, 2, panelBounds[2] - t);
            layout.setSize(0, 1, 0);
        }
        else
        {
            layout.setSize(0, 0, imageWidth);
            layout.setSize(0, 2, imageWidth);
            layout.setSize(0, 1, panelBounds[2] - (imageWidth << 1));
        }

        if (panelBounds[3] < imageHeight << 1)
        {
            int t = panelBounds[3] / 2;

            layout.setSize(1, 0, t);
            layout.setSize(1, 2, panelBounds[3] - t);
            layout.setSize(1, 1, 0);
        }
        else
        {
            layout.setSize(1, 0, imageHeight);
            layout.setSize(1, 2, imageHeight);
            layout.setSize(1, 1, panelBounds[3] - (imageHeight << 1));
        }
        
        layout.layout();
        layout.setOrigin(panelBounds[0], panelBounds[1]);

        for (int y = 0; y < 3; y++)
        {
            for (int x = 0; x < 3; x++)
            {
                layout.getCell(rect, x, y);
                
                // Only the centre cell uses a non-zero highlight colour, which is ARGB, and the
                // previous colour is restored afterwards.
                if (x == 1 && y == 1 && highlightColor != 0)
                {
                    int oldColor = ScreenGraphics.getColor();
                    ScreenGraphics.setArgb(highlightColor);
                    ScreenGraphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
                    ScreenGraphics.setArgb(oldColor);
                }
                else
                {
                    GraphicsUtil.fillTilesInClip(imageId + x + y * 3, rect);
                }
            }
        }
    }
}
