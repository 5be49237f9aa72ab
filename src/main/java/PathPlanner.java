/**
 * Cuts a polygon, built point by point with appendPoint, along the infinite line through two given
 * points, and keeps the piece between two chosen crossings so later containsPoint calls test
 * against it. init must run first, because the constructor it calls creates both polygons.
 * computeRoute records every edge the line crosses through computeIntersection. findCrossing then
 * chooses two of those crossings, depending on whether the first point lies inside the polygon.
 * The result is rebuilt from the first crossing, the vertices between the two crossed edges, and
 * the second crossing, and getPoint exposes both crossings. All state is static and shared across
 * calls.
 */
final public class PathPlanner implements Handler
{
	/**
	 * Polygon built by appendPoint, stored as x,y pairs in coords.
	 */
	private static PolygonTester path;
	/**
	 * Rebuilt by each computeRoute that acts. It is left empty when no route is found.
	 */
	private static PolygonTester result;

	private static int x1;
	private static int x2;
	private static int y1;
	private static int y2;

	/**
	 * Scratch output for computeIntersection.
	 */
	private static int[] tmpPoint = new int[2];
	private static int[] startPoint = new int[2];
	private static int[] endPoint = new int[2];
	/**
	 * Triples of edge offset into path.coords, crossing x and crossing y.
	 */
	private static IntList crossings = new IntList();
	/**
	 * Pairs of squared distance and offset into crossings, rebuilt by each findCrossing call.
	 */
	private static IntList candidates = new IntList();

	private PathPlanner()
	{
		path = new PolygonTester();
		result = new PolygonTester();
	}



	public static void appendPoint(final int x, final int y)
	{

		path.addPoint(x, y);

	}

	public static void init()
	{
		new PathPlanner();
	}

	public static void computeRoute(int x1, int y1, int x2, int y2)
	{

		PathPlanner.x1 = x1;
		PathPlanner.x2 = x2;
		PathPlanner.y1 = y1;
		PathPlanner.y2 = y2;

		// When x1 is 0 the call does nothing, so the previous result and points are kept.
		if (PathPlanner.x1 != 0)
		{

			int startEdge;
			int endEdge;
			int swapEdge;
			int swapCoord;
			int startCrossing;
			int endCrossing;
			crossings.clear();
			startPoint[0] = ScreenGraphics.getTargetWidth() + 1;
			startPoint[1] = ScreenGraphics.getTargetHeight() + 1;
			endPoint[0] = -1;
			endPoint[1] = -1;

			// Edge k runs from the vertex at coords k to the next vertex, wrapping by modulo. With
			// four vertices (size 8), k = 6 joins coords 6,7 to coords 0,1.
			for (int k = 0; k < path.coords.size(); k += 2)
			{

				int ax = path.coords.get(k % path.coords.size());
				int ay = path.coords.get((k + 1) % path.coords.size());
				int bx = path.coords.get((k + 2) % path.coords.size());
				int by = path.coords.get((k + 3) % path.coords.size());

				if (computeIntersection(tmpPoint, x1, y1, x2, y2, ax, ay, bx, by))
				{

					crossings.add(k);
					crossings.add(tmpPoint[0]);
					crossings.add(tmpPoint[1]);

				}

			}

			// From outside, the route uses the nearest and next-nearest crossings ahead of the
			// first point. From inside, it uses the nearest crossing behind and the nearest ahead,
			// so the chord passes through that point.
			if (!path.containsPoint(x1, y1))
			{

				startCrossing = findCrossing(x1, y1, x2, y2, crossings, 0, 1);
				endCrossing = findCrossing(x1, y1, x2, y2, crossings, 0, 2);

			}
			else
			{

				startCrossing = findCrossing(x1, y1, x2, y2, crossings, 1, 1);
				endCrossing = findCrossing(x1, y1, x2, y2, crossings, 0, 1);

			}

			// Without both crossings there is no route: the end points stay off-screen and no
			// point lies inside.
			if (startCrossing < 0 || endCrossing < 0)
			{

				result = new PolygonTester();
				return;

			}

			startEdge = crossings.get(startCrossing);
			startPoint[0] = crossings.get(startCrossing + 1);
			startPoint[1] = crossings.get(startCrossing + 2);

			endEdge = crossings.get(endCrossing);
			endPoint[0] = crossings.get(endCrossing + 1);
			endPoint[1] = crossings.get(endCrossing + 2);

			// The pair is ordered so the walk below runs forward along the polygon from the lower
			// edge offset.
			if (endEdge < startEdge)
			{

				swapEdge = startEdge;
				startEdge = endEdge;
				endEdge = swapEdge;

				swapCoord = startPoint[0];
				startPoint[0] = endPoint[0];
				endPoint[0] = swapCoord;

				swapCoord = startPoint[1];
				startPoint[1] = endPoint[1];
				endPoint[1] = swapCoord;

			}

			result = new PolygonTester();

			result.addPoint(startPoint[0], startPoint[1]);

			// Adds the vertices between the two crossed edges. With startEdge 2 and endEdge 6 it
			// adds the vertices at coords 4 and 6. When both crossings lie on one edge, it adds
			// none.
			for (int k = startEdge + 2; k < endEdge + 2; k += 2)
				result.addPoint(path.coords.get(k % path.coords.size()), path.coords.get((k + 1) % path.coords.size()));

			result.addPoint(endPoint[0], endPoint[1]);

		}

	}

	/**
	 * Index 0 gives the start crossing and any other index gives the end. The arrays are shared,
	 * so later computeRoute calls change them.
	 */
	public static int[] getPoint(final int index)
	{

		if (index == 0) return startPoint;
		return endPoint;

	}

	/**
	 * Mode 0 keeps crossings at or ahead of (x1, y1) along the line's dominant axis, and mode 1
	 * keeps those at or behind it. Pick 1 returns the nearest crossing, and any other pick returns
	 * the next strictly greater distance. The result is an offset into the list, and -1 when
	 * nothing qualifies.
	 */
	private static int findCrossing(final int x1, final int y1, final int x2, final int y2, final IntList list, final int mode, final int pick)
	{

		int ex;
		int ey;
		int hit;
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		candidates.clear();

		for (int j = 0; j < list.size(); j += 3)
		{

			ex = list.get(j + 1);
			ey = list.get(j + 2);

			hit = 0;

			// The comparison uses x when the line is more horizontal, otherwise y. A vertical line
			// (dx 0) takes the y branch. If both points coincide, no crossing qualifies.
			if (MathUtil.abs(dx) > MathUtil.abs(dy))
			{

				if ((dx > 0 && ex >= x1 && mode == 0) || 
					(dx < 0 && ex <= x1 && mode == 0) ||
					(dx > 0 && ex <= x1 && mode == 1) ||
					(dx < 0 && ex >= x1 && mode == 1)) hit = 1;

			}
			else
			{

				if ((dy > 0 && ey >= y1 && mode == 0) || 
					(dy < 0 && ey <= y1 && mode == 0) ||
					(dy > 0 && ey <= y1 && mode == 1) ||
					(dy < 0 && ey >= y1 && mode == 1)) hit = 1;

			}

			if (hit != 0)
			{

				// Squared distance keeps the ordering without needing a square root.
				candidates.add((ex - x1) * (ex - x1) + (ey - y1) * (ey - y1));
				candidates.add(j);

			}

		}

		int bestDist = Integer.MAX_VALUE;
		int secondDist = Integer.MAX_VALUE;
		int bestIdx = -1;
		int secondIdx = -1;

		for (int k = 0; k < candidates.size(); k += 2)
		{
			final int dist;
			if ((dist = candidates.get(k)) < bestDist)
			{

				bestDist = dist;
				bestIdx = candidates.get(k + 1);

			}

		}

		if (pick == 1) return bestIdx;

		// Candidates tied with the nearest are skipped, so a crossing reported twice at a shared
		// vertex is not picked as both.
		for (int k = 0; k < candidates.size(); k += 2)
		{
			final int dist;
			if ((dist = candidates.get(k)) < secondDist && dist != bestDist)
			{

				secondDist = dist;
				secondIdx = candidates.get(k + 1);

			}

		}

		return secondIdx;

	}

	public static boolean containsPoint(final int x, final int y)
	{

		return result.containsPoint(x, y);

	}

	/**
	 * Treats (x1,y1)-(x2,y2) as an unbounded line and only the second pair as a segment, with ua
	 * the parameter along the first line. Example: line (0,0)-(10,0) and segment (5,-5)-(5,5) give
	 * num 50, den 100 and ua 0.5. The point is (5,0), which lies inside the box, so the result is
	 * true.
	 */
	private static boolean computeIntersection(final int[] out, final int x1, final int y1, final int x2, final int y2, int x3, int y3, int x4, int y4)
	{
		float ua;

		final int dx1 = x2 - x1;
		final int dy1 = y2 - y1;
		final int dx2 = x4 - x3;
		final int dy2 = y4 - y3;

		final float num = (x3 - x1) * dy2 - (y3 - y1) * dx2;
		final float den = dx1 * dy2 - dy1 * dx2;

		// A zero denominator means the lines are parallel, and the method returns false.
		if (den != 0.0F)
		{

			ua = num / den;
			// Adding 0.5 before the cast rounds non-negative results to the nearest integer.
			out[0] = (int) (x1 + ua * dx1 + 0.5F);
			out[1] = (int) (y1 + ua * dy1 + 0.5F);

			// Sorting the segment's ends lets one bounding-box test cover either direction.
			if (x3 > x4)
			{

				int tx3 = x3;
				x3 = x4;
				x4 = tx3;

			}

			if (y3 > y4)
			{

				int ty3 = y3;
				y3 = y4;
				y4 = ty3;

			}

			if (out[0] >= x3 && out[0] <= x4 && out[1] >= y3 && out[1] <= y4) { return true; }

		}

		return false;

	}

	static boolean intersectSegments(final int[] out, final int pointAX, final int pointAY, final int pointBX, final int pointBY, final int pointCX, final int pointCY, final int pointDX, final int pointDY)
	{

		// Same behaviour as computeIntersection, including treating the first pair as an unbounded
		// line.
		return computeIntersection(out, pointAX, pointAY, pointBX, pointBY, pointCX, pointCY, pointDX, pointDY);

	}

}
