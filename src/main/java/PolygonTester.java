/**
 * Stores a polygon as flat x, y pairs in an IntList and decides whether a point is inside by
 * counting the edges that cross to the left of it.
 */
final class PolygonTester
{

    IntList coords;
    private int[] hitBuffer = new int[2];

    PolygonTester()
    {
        coords = new IntList();
        
    }

    public final void addPoint(int x, int y)
    {
        coords.add(x);
        coords.add(y);
    }

    public final boolean containsPoint(int pointX, int pointY)
    {
        int intersections = 0;

        // Each pass tests the edge from vertex i to the next one, and the modulo wraps the last
        // vertex back to the first; an odd count of accepted crossings means inside.
        for (int i = 0; i < coords.size(); i += 2)
        {
            int ax = coords.get(i % coords.size());
            int ay = coords.get((i + 1) % coords.size());
            int bx = coords.get((i + 2) % coords.size());
            int by = coords.get((i + 3) % coords.size());
            
            if (PathPlanner.intersectSegments(hitBuffer, pointX, pointY, pointX + 10, pointY, ax, ay, bx, by) && ((ay < pointY) || (by < pointY)) && hitBuffer[0] < pointX)
            {
                intersections++;
            }
        }

        if (intersections % 2 == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
