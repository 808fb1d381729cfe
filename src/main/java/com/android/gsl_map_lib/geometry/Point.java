package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

import geo.CoordinateTransformer;

/**
 * Point geometry. The value lives in _coords, with _x/_y kept equal to it. coordinatesList holds
 * one stored copy per projection, and there are two pixel caches: _pixelX/_pixelY for the drawn
 * pixel and _computedPixelX/_computedPixelY for the map-derived one.
 */
public class Point extends Geometry
{
	/**
	 * Maps a projection name to a Coordinates copy for that projection. It is created only by
	 * init, and only when a projection and both coordinates are present.
	 */
	protected NameValueList coordinatesList;
	
	/**
	* X coordinates of Point.
	* 
	* @field
	* @type number
	*/
	protected Double _x = null;
	
	/**
	* Y coordinates of Point.
	* 
	* @field
	* @type number
	*/
	protected Double _y = null;
	
	/**
	* Z coordinates of Point.
	* 
	* @field
	* @type number
	*/
	protected Double _z = null;
	
	/**
	* Extent for which a cached pixel position was computed.
	* 
	* @field
	* @type {Extent}
	*/
	protected Extent _extent = null;
	
	/**
	* Pixel X position for point.
	* 
	* @field
	* @type number
	*/
	protected Integer _pixelX = null;
	
	/**
	* Pixel Y position for point
	* 
	* @field
	* @type number
	*/
	protected Integer _pixelY = null;
	
	/**
	* Computed pixel X position for point.
	* 
	* @field
	* @type number
	*/
	protected Integer _computedPixelX = null;
	
	/**
	* Computed pixel Y position for point
	* 
	* @field
	* @type number
	*/
	protected Integer _computedPixelY = null;
    
	/**
	* Coordinates
	*/
	protected Coordinates _coords = null;
	
	//Constructors
	/**
	* Constructor.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	*/
	public Point(double x, double y)
	{
		// No projection is passed here, so init builds _coords only if Geometry supplies a default
		// projection; getX and getY read _coords.
		super();
		
		_x = x;
		_y = y;
		
		// init must run after _x and _y are assigned because it copies them into _coords.
		init();
	}
	
	/**
	* Constructor.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	* @param {number} z Z coordinate
	*/
	public Point(double x, double y, double z)
	{
		super();
		
		_x = x;
		_y = y;
		_z = z;
		
		init();
	}
	
	/**
	* Constructor.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	* @param {number} z Z coordinate
	* @param {String} projection projection
	*/
	public Point(double x, double y, double z, String projection)
	{
		super(projection);
		
		_x = x;
		_y = y;
		_z = z;
		
		init();
	}
	
	/**
	* Constructor.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	* @param {String} projection projection
	*/
	public Point(double x, double y, String projection)
	{
		super(projection);
		
		_x = x;
		_y = y;
		
		init();
	}
	
	/**
	* Constructor from a Coordinates.
	* 
	* @param {Coordinates} coordinates coordinates
	*/
	public Point(Coordinates coordinates)
	{
		// coordinates must not be null. Z is not copied, so _z stays null.
		super(coordinates.getProjection());
		
		_x = coordinates.getX();
		_y = coordinates.getY();
		
		init();
	}
	
	//Public functions
	/**
	* Tests if Point contains another point.
	* 
	* @param {Point} point point
	* 
	* @return {boolean} true if Point contains point, false otherwise.
	*/
	public boolean contains(Point point)
	{
		return equals(point);
	}
	
	/**
	* Tests if Point contains another point.
	* 
	* @param {Point} point point
	* @param {number} tolerance tolerance
	* 
	* @return {boolean} true if Point contains point, false otherwise.
	*/
	public boolean contains(Point point, double tolerance)
	{
		return equals(point, tolerance);
	}
	
	/**
	* Tests if Point contains a position.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	* @param {String} projection projection of the position
	* @param {number} tolerance tolerance
	* 
	* @return {boolean} true if Point contains position, false otherwise.
	*/
	@Override
	public boolean contains(double x, double y, String projection, double tolerance)
	{
		return equals(x, y, projection, tolerance);
	}
	
	/**
	* Tests if Point contains a geometry.
	* 
	* @param {Geometry} geometry geometry
	* 
	* @return {boolean} true if Point contains geometry, false otherwise.
	*/
	@Override
	public boolean contains(Geometry geometry)
	{
		boolean result = false;
		
		if (geometry instanceof Point)
		{
			// A Rectangle passes the Point test but is excluded, so it is never reported as
			// contained.
			if (!(geometry instanceof Rectangle))
			{
				// Exact match with zero accuracy. equals converts the argument to this point's
				// projection in place.
				result = this.equals(geometry);
			}
		}
		
		return result;
	}
	
	/**
	* Tests if Point intersects a position.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	* @param {String} projection projection of the position
	* @param {number} tolerance tolerance
	* 
	* @return {boolean} true if Point intersects position, false otherwise.
	*/
	@Override
	public boolean intersects(double x, double y, String projection, double tolerance)
	{
		return contains(x, y, projection, tolerance);
	}
	
	/**
	* Tests if Point intersects a geometry.
	* 
	* @param {Geometry} geometry geometry
	* @param {number} tolerance tolerance
	* 
	* @return {boolean} true if Point intersects geometry, false otherwise.
	*/
	@Override
	public boolean intersects(Geometry geometry, double tolerance)
	{
		if (geometry instanceof Point && !(geometry instanceof Rectangle))
		{
			return equals(geometry, tolerance);
		}
		
		// For anything that is not a plain Point, the other geometry decides the intersection.
		return geometry.intersects(this, tolerance);
	}
	
	/**
	* Clones this instance.
	* 
	* @return {Geometry}
	*/
	@Override
	public Point clone()
	{
		Point point = null;
		String projection;
		
		// Fallback projection used only when this point has none.
		projection = "EPSG:4326";
		// A null _z selects the 2D constructor, so the clone keeps _z null.
		if (_z == null)
		{
			point = new Point(_x, _y, (_projection != null ? _projection: projection));
		}
		else
		{
			point = new Point(_x, _y, _z, (_projection != null ? _projection: projection));
		}
		
		return point;
	}
	
	/**
	* Computes distance between geometry and Point.
	* 
	* @param {Geometry} geometry geometry
	* 
	* @return {number} Returns the distance between two geometries.
	*/
	@Override
	public Double distanceTo(Geometry geometry)
	{
		double distance;
		
		if (geometry instanceof Point)
		{
			double x1, y1;
			double x2, y2;
			
			x2 = this.getX();
			y2 = this.getY();
			x1 = ((Point)geometry).getX();
			y1 = ((Point)geometry).getY();
			
			// Planar distance in current coordinate units, with no projection conversion. Example:
			// (0,0) to (3,4) gives 5.
			distance = Math.sqrt(
				Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
		}
		else
		{
			distance = geometry.distanceTo(this);
		}
		
		return distance;
	}
	
	/**
	* Computes distance between a position and Point.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	* @param {String} projection projection of the position
	* 
	* @return {number} Returns the distance between the position and Point.
	*/
	@Override
	public Double distanceTo(double x, double y, String projection)
	{
		double distance;
		double x1, y1;
		double x2, y2;
		
		x1 = this.getX();
		y1 = this.getY();

		// A null projection means the position is already in this point's projection.
		if (projection != null && !projection.equals(getProjection()))
		{
			double coordinates[] = Coordinates.changeProjection(x, y, projection, getProjection());
			x2 = coordinates[0];
			y2 = coordinates[1];
		}
		else
		{
			x2 = x;
			y2 = y;
		}
			
		distance = Math.sqrt(
			Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
		
		return distance;
	}
	
	/**
	* Draws the point on the canvas.
	* 
	* @param {Canvas} canvas canvas
	* @param {Map} map map
	* @param {Extent} extent extent
	* @param {Paint} paint paint
	*/
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint)
	{
		int[] point;
		
		// Both caches are cleared first, so getPixel returns null and the pixel is always
		// recomputed here.
		clearComputedPixel();
		clearPixel();
		
		point = getPixel();
		if (point != null && canvas != null)
		{
			
		}
		else
		{
			// _computing is raised while the pixel is derived; drawing happens only once it is
			// false again.
			_computing = true;
			//Obtain pixel position
			point = getPixelArray(map, extent);
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			canvas.drawPoint(point[0], point[1], paint);
			// The pixel is dropped after drawing. With a null canvas nothing is drawn, and the
			// pixel stays readable through getPixelX/getPixelY.
			clearPixel();
		}
	}
	
	/**
	* Draws the point on the canvas, shifted by the specified diff.
	* 
	* @param {number} diffX map diffX
	* @param {number} diffY map diffY
	*/
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY, boolean isGMap)
	{
		int[] point;
		
		// Caches are cleared only for isGMap; otherwise a pixel left by an earlier call is reused
		// without applying the diff again.
		if (isGMap)
		{
			clearComputedPixel();
			clearPixel();
		}
		
		point = this.getPixel();
		if (point != null && canvas != null)
		{
			
		}
		else
		{
			_computing = true;
			//Obtain pixel position
			point = this.getPixelArray(map, extent);
			// getPixelArray returns a fresh array, so the shift does not reach the computed-pixel
			// cache.
			point[0] += diffX;
			point[1] += diffY;
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			canvas.drawPoint(point[0], point[1], paint);
			clearPixel();
		}
	}
	
	/**
	* Draws the point on the canvas, transformed by the specified matrix.
	* 
	* @param {Matrix} matrix matrix applied to the pixel position
	*/
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean isGMap)
	{
		int[] point;
		
		if (isGMap)
		{
			clearComputedPixel();
			clearPixel();
		}
		
		point = this.getPixel();
		if (point != null && canvas != null)
		{
			
		}
		else
		{
			_computing = true;
			//Obtain pixel position
			point = this.getPixelArray(map, extent);
			float[] floatOffset = new float[] { point[0], point[1] };
			float[] floatDestshape = new float[2];
			// Maps the source point into floatDestshape, which is then rounded to the nearest
			// pixel, e.g. 10.6 becomes 11.
			matrix.mapPoints(floatDestshape,floatOffset);
			point[0] = (int)Math.round(floatDestshape[0]);
			point[1] = (int)Math.round(floatDestshape[1]);
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			canvas.drawPoint(point[0], point[1], paint);
			clearPixel();
		}
	}
	
	/**
	* Draws the marker at the point position.
	* 
	* @param {Marker} marker marker
	*/
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker)
	{
		int[] point;
		
		clearComputedPixel();
		clearPixel();
		
		point = getPixel();
		if (point != null && canvas != null)
		{
			
		}
		else
		{
			_computing = true;
			//Obtain pixel position
			point = getPixelArray(map, extent);
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			// The marker is positioned at this point's pixel before it is drawn.
			marker.setPixel(point[0], point[1]);
			marker.draw(canvas);
			clearPixel();
		}
	}
	
	/**
	* Draws the marker at the point position, shifted by the specified diff.
	* 
	* @param {number} diffX map diffX
	* @param {number} diffY map diffY
	*/
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int diffX, int diffY, boolean isGMap)
	{
		int[] point;
		
		if (isGMap)
		{
			clearComputedPixel();
			clearPixel();
		}
		
		point = this.getPixel();
		if (point != null && canvas != null)
		{
			
		}
		else
		{
			_computing = true;
			//Obtain pixel position
			point = this.getPixelArray(map, extent);
			point[0] += diffX;
			point[1] += diffY;
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{	
			// point already includes diffX and diffY.
			marker.setPixel(point[0], point[1]);
			marker.draw(canvas, 0, 0);
			clearPixel();
		}
	}
	
	/**
	* Draws the marker at the point position, transformed by the specified matrix.
	* 
	* @param {Matrix} matrix matrix applied to the pixel position
	*/
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean isGMap)
	{
		int[] point;

		if (isGMap)
		{
			clearComputedPixel();
			clearPixel();
		}
		
		point = this.getPixel();
		if (point != null && canvas != null)
		{
			
		}
		else
		{
			_computing = true;
			//Obtain pixel position
			point = this.getPixelArray(map, extent);
			float[] floatOffset = new float[] { point[0], point[1] };
			float[] floatDestshape = new float[2];
			
			matrix.mapPoints(floatDestshape, floatOffset);
			
			point[0] = (int)Math.round(floatDestshape[0]);
			point[1] = (int)Math.round(floatDestshape[1]);
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			marker.setPixel(point[0], point[1]);
			marker.draw(canvas, 0, 0);
			clearPixel();
		}
	}
	
	/**
	* Tests if the geometry equals another geometry.
	* 
	* @param {Geometry} geometry geometry.
	* 
	* @return {boolean} returns true if they are the same geometry; false otherwise.
	*/
	public boolean equals(Geometry geometry)
	{
		return equals(geometry, 0d);
	}
	
	/**
	* Tests if the geometry equals another geometry.
	* 
	* @param {Geometry} geometry geometry.
	* @param {number} accuracy accuracy.
	* 
	* @return {boolean} returns true if they are the same geometry; false otherwise.
	*/
	public boolean equals(Geometry geometry, double accuracy)
	{
		double minX, minY, maxX, maxY;
		boolean result = false;
		
		if (geometry == null || !(geometry instanceof Point))
		{
			return result;
		}
		
		// The argument, not this point, is converted, so the caller's Point changes projection.
		if (!getProjection().equals(((Point)geometry).getProjection()))
		{
			((Point)geometry).changeProjection(getProjection());
		}
			
		// Inclusive square of half-width accuracy. Example: this (10,20), accuracy 0.5, other
		// (10.5,19.6) gives true.
		minX = getX() - accuracy;
		maxX = getX() + accuracy;
		minY = getY() - accuracy;
		maxY = getY() + accuracy;
		
		if (minX <= ((Point)geometry).getX() && maxX >= ((Point)geometry).getX() && minY <= ((Point)geometry).getY() && maxY >= ((Point)geometry).getY())
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	* Tests if the Point equals a position.
	* 
	* @param {number} x X coordinate
	* @param {number} y Y coordinate
	* @param {String} projection projection of the position
	* @param {number} accuracy accuracy.
	* 
	* @return {boolean} returns true if they are the same position; false otherwise.
	*/
	public boolean equals(double x, double y, String projection, double accuracy)
	{
		double minX, minY, maxX, maxY;
		boolean result = false;
			
		// A null projection is taken as this point's projection.
		if (projection != null && !getProjection().equals(projection))
		{
			double coordinates[] = Coordinates.changeProjection(x, y, projection, getProjection());
			x = coordinates[0];
			y = coordinates[1];
		}
			
		minX = getX() - accuracy;
		maxX = getX() + accuracy;
		minY = getY() - accuracy;
		maxY = getY() + accuracy;
		
		if (minX <= x && maxX >= x && minY <= y && maxY >= y)
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	* Resize this geometry relative to an origin.
	* 
	* @param {number} ratioX scale applied to both axes
	* @param {Point} origin origin
	* @param {number} ratioY additional scale applied to the X axis, 1 if null
	* 
	* @return {Point} this point.
	*/
	@Override
	public Point resize(double ratioX, Point origin, Double ratioY)
	{
		
		double scale;

		// A null ratioY counts as 1.
		scale = ratioY == null ? 1.0: ratioY;
		
		// X is scaled by ratioX*ratioY and Y by ratioX only. Example: origin (0,0), point (2,3),
		// ratioX 2, ratioY 3 gives (12,6).
		_coords.setValues(origin.getX() + ratioX * scale * (_x - origin.getX()), origin.getY() + ratioX * (_y - origin.getY()));
		_x = _coords.getX();
		_y = _coords.getY();

		// Stored copies for other projections are recomputed from the new position.
		updateCoordinatesList();
		
		// Clears bounds and both pixel caches, which depend on the position.
		clearBounds();
		
		return this;
	}
	
	/**
	* Rotate this geometry.
	* 
	* @param {number} degrees map degrees
	* @param {Point} origin origin
	*/
	@Override
	public void rotate(double degrees, Point origin)
	{
		//Distance and angle between (x, y) and origin
		double radius;
		double angle;
		
		radius = distanceTo(origin);
		// A positive angle turns counterclockwise about origin. Example: (1,0) around (0,0) by 90
		// gives about (0,1).
		angle = (degrees * (Math.PI / 180)) + Math.atan2(getY() - origin.getY(), getX() - origin.getX());

		_coords.setValues(origin.getX() + Math.cos(angle) * radius, origin.getY() + Math.sin(angle) * radius);
		_x = _coords.getX();
		_y = _coords.getY();

		updateCoordinatesList();
		
		clearBounds();
	}
	
	/**
	* Move this geometry by specified diff.
	* 
	* @param {number} diffX map diffX
	* @param {number} diffY map diffY
	*/
	@Override
	public void move(double diffX, double diffY)
	{
		// The shift is in units of the current projection.
		_coords.setValues(getX() + diffX, getY() + diffY);
		_x = _coords.getX();
		_y = _coords.getY();

		updateCoordinatesList();
		
		clearBounds();
	}
	
	/**
	* calculate bounds geometry.
	*/
	@Override
	public void calculateBounds()
	{
		// A point has a zero-size extent with min equal to max.
		_bounds = new Extent(getX(), getY(), getX(), getY(), getProjection());
	}
	
	/**
	* Change the projection of Point.
	* 
	* @param {String} projection new projection.
	*/
	@Override
	public void changeProjection(String projection)
	{
		try
		{
			// Without a current projection nothing is converted.
			if (_projection != null)
			{
				Coordinates coordinates = null;
				//Reuse coordinates already cached for this projection
				if (coordinatesList != null && coordinatesList.getSize() != 0)
				{
					if (coordinatesList.getValue(projection) != null)
					{
						// Cloned so later changes to _coords leave the stored entry untouched.
						coordinates = ((Coordinates)coordinatesList.getValue(projection)).clone();
					}
				}

				if (coordinates != null)
				{
					_x = coordinates.getX();
					_y = coordinates.getY();
					
					_coords.setValues(coordinates.getX(), coordinates.getY(), coordinates.getProjection());
				}
				else
				{
					ArrayList<Double> coorArray = CoordinateTransformer.transform(_projection, projection, _x , _y);
					if (coorArray != null)
					{
						_x = coorArray.get(0);
						_y = coorArray.get(1);
					}
						
					_coords.setValues(_x, _y, projection);
					// A copy of the new position is stored for reuse on later switches.
					coordinatesList.addValue(projection, _coords.clone());
				}
				
				// The base class is updated only after the coordinates are converted.
				super.changeProjection(projection);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown.
			Log.e("[Point]", "Exception (changeProjection): " + e.getMessage());
		}
	}
	
	/**
	* Clear all bounds.
	*/
	@Override
	public void clearBounds()
	{
		// Pixel positions depend on the coordinates, so they are cleared with the bounds.
		clearPixel();
		clearComputedPixel();
		
		super.clearBounds();
	}
	
	/**
	* Clear computed pixel coordinates.
	*/
	protected void clearComputedPixel()
	{
		setComputedPixel(null, null);	
	}
	
	/**
	* Clear pixel coordinates.
	*/
	protected void clearPixel()
	{
		setPixel(null, null);	
	}
	
	/**
	* destroy Point.
	*/
	@Override
	public void destroy()
	{
		// After this _coords is null; getX, getY and drawing need it.
		super.destroy();
		
		_extent = null;
		
		_pixelX = null;
		_pixelY = null;
		
		_computedPixelX = null;
		_computedPixelY = null;
		
		_coords = null;
		
		if (coordinatesList != null)
		{
			coordinatesList.clear();
			coordinatesList = null;
		}
	}
	
	/**
	* Gets centroid for geometry.
	* 
	* @return {Point} Point.
	*/
	@Override
	public Point getCentroid()
	{
		if (_projection != null)
		{
			// `+ 0` unboxes _x and _y, so the centroid is a separate Point. Z is not carried.
			return new Point(_x + 0, _y + 0, _projection);
		}
		else
		{
			return new Point(_x + 0, _y + 0);
		}
	}
	
	/**
	* Gets centroid for geometry.
	* 
	* @return {double[]} centroid coordinates.
	*/
	@Override
	public double[] getCentroidArray()
	{
		return new double[] { _x + 0, _y + 0 };
	}
	
	/**
	* Get pixel coordinates for the Point.
	* 
	* 
	* @return {int[]} Pixel coordinates for the Point, or null if not set.
	*/
	protected int[] getPixel()
	{
		if (hasPixel())
		{
			// Returned only when both values are set; each call builds a new array.
			return new int[] { _pixelX, _pixelY };
		}
		
		return null;
	}
	
	/**
	* Get computed pixel coordinates for the Point.
	* 
	* @param {Map} map map
	* @param {Extent} extent extent
	* 
	* @return {number[]} Pixel coordinates for the Point.
	*/
	protected int[] getPixelArray(Map map, Extent extent)
	{
		int[] point;
		
		// The computed pixel is reused until cleared, regardless of extent.
		if (!hasComputedPixel())
		{
			point = map.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), extent);
			setComputedPixel(point[0], point[1]);
		}
		
		// A new array each time, so callers may change it.
		return new int[] { _computedPixelX, _computedPixelY };
	}
	
	public Integer getPixelX()
	{
		return _pixelX;
	}
	
	public Integer getPixelY()
	{
		return _pixelY;
	}
	
	/**
	* Gets Point vertices.
	* 
	* @param {boolean} nodes unused.
	* 
	* @return {Point[]} vertices.
	*/
	@Override
	public ArrayList<Point> getVertices(Boolean nodes)
	{
		ArrayList<Point> vertices;
		
		vertices = new ArrayList<Point>();

		vertices.add(this);
		
		return vertices;
	}
	
	/**
	* X coordinates of Point.
	*/
	public double getX()
	{
		return _coords.getX();
	}
	
	/**
	* Y coordinates of Point.
	*/
	public double getY()
	{
		return _coords.getY();
	}
	
	/**
	* Z coordinates of Point.
	*/
	public double getZ()
	{
		// Unboxes _z; this throws NullPointerException for points built without z.
		return _z;
	}
	
	/**
	* Has computed pixel coordinates.
	* 
	* @return {boolean} true, if computed pixel coordinates.
	*/
	protected boolean hasComputedPixel()
	{
		return _computedPixelX != null && _computedPixelY != null;
	}
	
	/**
	* Has pixel coordinates.
	* 
	* @return {boolean} true, if has pixel coordinates.
	*/
	protected boolean hasPixel()
	{
		return _pixelX != null && _pixelY != null;
	}
	
	/**
	* Init Point.
	*/
	@Override
	protected void init()
	{
		// Points are not resizable.
		resizable = false;
		
		// _coords and coordinatesList stay null unless projection, x and y are all set.
		if (_projection != null && _x != null && _y != null)
		{
			_coords = new Coordinates(_x, _y, _projection);
			
			coordinatesList = new NameValueList();
			
			coordinatesList.clear();
			// A copy is stored so later edits to _coords do not change it.
			coordinatesList.addValue(_projection, _coords.clone());
		}
	}
	
	/**
	* Convert to String Point.
	* 
	* @return {String} String Point.
	*/
	@Override
	public String toString()
	{
		return super.toString() + " [" + getX() + ", " + getY() + "]" + getProjection();
	}
	
	/**
	* Update the cached coordinates of every projection from the current coordinates.
	*/
	public void updateCoordinatesList()
	{
		if (coordinatesList != null && coordinatesList.getSize() != 0)
		{
			NameValue current;
			for(int i = 0, size = coordinatesList.getSize(); i < size; i++)
			{
				current = coordinatesList.getElement(i);
				Coordinates coordinates = (Coordinates)current.getValue();
				// Every stored projection, including the current one, is recomputed from _coords
				// and updated in place.
				double[] result = Coordinates.changeProjection(_coords.getX(), _coords.getY(), _coords.getProjection(), current.getName());
				coordinates.setValues(result[0], result[1]);
			}
		}
	}
	
	/**
	* Compute pixel coordinates unless already computed for the same extent.
	* 
	* @param {Map} map map
	* @param {Extent} extent extent
	*/
	protected void updatePixelArray(Map map, Extent extent)
	{
		int[] point;
		boolean compute;
		
		compute = true;
		// The pixel is reused only when it was computed for an equal extent.
		if (_pixelX != null && _pixelY != null && _extent != null)
		{
			if (_extent.equals(extent))
			{
				compute = false;
			}
		}
			
		if (compute)
		{
			// Remembers the extent this pixel belongs to.
			_extent = extent;
			
			point = map.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), extent);
			
			_pixelX = point[0];
			_pixelY = point[1];
		}
	}
	
	/**
	* Set computed pixel coordinates.
	* 
	* @param {Number} x X coordinate
	* @param {Number} y Y coordinate
	*/
	protected void setComputedPixel(Integer x, Integer y)
	{
		_computedPixelX = x;
		_computedPixelY = y;
	}
	
	/**
	* Set coordinates of point.
	*/
	public Point setCoordinates(double x, double y, String projection)
	{
		if (_coords != null)
		{
			_coords.setValues(x, y, projection);
		}
		else
		{
			_coords = new Coordinates(x, y, projection);
		}
		
		// _x and _y mirror _coords.
		_x = x;
		_y = y;

		updateCoordinatesList();
		
		clearBounds();
		
		return this;
	}
	
	/**
	* Set pixel coordinates.
	* 
	* @param {Number} x X coordinate
	* @param {Number} y Y coordinate
	*/
	protected void setPixel(Integer x, Integer y)
	{
		_pixelX = x;
		_pixelY = y;
	}
}
