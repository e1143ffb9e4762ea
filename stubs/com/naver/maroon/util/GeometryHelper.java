// Stands in for NAVER Maroon's GeometryHelper: plain JTS point creation.
package com.naver.maroon.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

public class GeometryHelper {
	private static final GeometryFactory FACTORY = new GeometryFactory();

	public static Point createPoint(final double x, final double y) {
		return FACTORY.createPoint(new Coordinate(x, y));
	}
}
