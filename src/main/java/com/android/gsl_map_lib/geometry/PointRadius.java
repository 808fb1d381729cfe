/*
 * Extends Point so that each draw overload first paints a circle around the drawn pixel, and then
 * the point or marker on top of it. The circle's pixel size comes from offsetting the point's X by
 * radius in EPSG:25830, projecting that position to a pixel and measuring its distance from the
 * centre pixel. The result is cached in pixelRadius together with the map resolution it was
 * computed at, and is recomputed when it is unset, zero or the resolution differs. A radius needs
 * setRadius with a map, and no circle appears until setRadiusStyle supplies a Paint.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

/**
* Point drawn with a circle of a given radius around it.
*/
public class PointRadius extends Point
{    
    /**
     * Distance added to the point's EPSG:25830 X coordinate, so it is in that projection's units;
     * -1 until setRadius and after a failed computation.
     */
    private double 	radius = -1;
	/**
	 * Circle radius in pixels; -1 means unset or not drawable, which makes getPixelRadius
	 * recompute.
	 */
	private double 	pixelRadius = -1;
	/**
	 * Map resolution at which pixelRadius was computed, or -1 when pixelRadius is not drawable.
	 */
	private double 	pixelResolution = -1;
	
	/**
	 * Paint for the circle; while null, drawRadius skips the circle.
	 */
	Paint 			radiusStyle = null;
	
    // Constructors
	public PointRadius(double x, double y)
	{
		super(x, y);
	}
	
	/**
	 * Each constructor only delegates to Point's, so radius starts at -1 and radiusStyle at null.
	 */
	public PointRadius(double x, double y, double z)
	{
		super(x, y, z);
	}
	
	public PointRadius(double x, double y, double z, String projection)
	{
		super(x, y, z, projection);
	}
	
	public PointRadius(double x, double y, String projection)
	{
		super(x, y, projection);
	}
	
	public PointRadius(Coordinates coordinates)
	{
		super(coordinates);
	}
	
	/*
	* Calculate pixel radius
	*
	* Parameters:
	* map - {Map}
	*/
    private void calculatePixelRadius(Map map)
    {
        try
		{
            int[] pixel;
			int[] destPt;
			int pixelX, pixelY;

			// A pixel stored by an earlier draw with a null canvas is used; draw calls with a
			// canvas clear it after painting, so usually the point is projected afresh.
			pixel = getPixel();
			if (pixel == null)
			{
				destPt = map.getPixelFromCoordArray(_x, _y, _projection);
				pixelX = destPt[0];
				pixelY = destPt[1];
			}
			else
			{
				pixelX = pixel[0];
				pixelY = pixel[1];
			}
			
			calculatePixelRadius(map, pixelX, pixelY);
		}
        catch(Exception e)
		{
            // Both values go to -1, so the next getPixelRadius call recomputes.
            Log.e("[" + this.getClass().getSimpleName() + "]", "Error: " + e.toString());
            pixelRadius = -1;
            radius = -1;
        }
    }
    
	private void calculatePixelRadius(Map map, int pixelX, int pixelY)
    {
        try
		{
            double[] X_gk;
			
			double x, y; 
			String projection;
			float dx, dy;    
			int[] destPt;

			//Obtain EPSG:25830 coordinates
			if (_projection.compareTo("EPSG:25830") != 0)
			{
				// The offset is added in EPSG:25830 so radius is a planar distance along X; a
				// point already in that projection skips the conversion.
				X_gk = Coordinates.changeProjection(_x, _y, this._projection, "EPSG:25830");
			}
			else
			{
				X_gk = new double[]{ _x, _y };
			}
			
            //Sum radius to X position
            X_gk[0] = X_gk[0] + radius;
			
			//Check is gmap
			if (map.googleMapsViewVisible())
			{
				//Apply change projection
				double[] mcoordinates = Coordinates.changeProjection(X_gk[0], X_gk[1], "EPSG:25830", _projection);
				// With the Google map view shown, the offset position returns to the point's own
				// projection before being projected to a pixel.
				x = mcoordinates[0];
				y = mcoordinates[1];
				projection = this._projection;
			}
			else
			{
				// Otherwise the EPSG:25830 values are passed as they are, labelled with the map's
				// projection.
				x = X_gk[0];
				y = X_gk[1];
				projection = map.getProjection();
			}

			// Example: centre pixel (100, 50) and offset pixel (130, 50) give dx 30, dy 0 and a
			// pixel radius of 30.
			destPt = map.getPixelFromCoordArray(x, y, projection);
			
			//Calculate pixelRadius
            dx = destPt[0] - pixelX;
            dy = destPt[1] - pixelY;
			
            // A negative dx marks the radius as not drawable; dy may take either sign. Example:
            // dx 3, dy 4 gives 5.
            if (dx < 0){
                pixelRadius = -1;
            } else{
                pixelRadius = Math.sqrt((dx * dx) + (dy * dy));
            }

			//Check distance
            if (pixelRadius >= 0)
            {
                //Store resolution
                pixelResolution = map.getResolution();
            }
            else
            {
                // With pixelResolution at -1, the resolution test in getPixelRadius cannot fire;
                // only a pixelRadius of -1 or 0 triggers recomputation.
                pixelResolution = -1;
            }
		}
        catch(Exception e)
		{
            Log.e("[" + this.getClass().getSimpleName() + "]", "Error: " + e.toString());
            pixelRadius = -1;
            radius = -1;
        }
    }

	/**
	 * Both pixel caches are cleared first, so the pixel is always recomputed against this extent.
	 * The circle is painted before the point so the point stays on top.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint)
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
			// Draw radius	
            drawRadius(canvas, map, point[0], point[1], null);
			canvas.drawPoint(point[0], point[1], paint);
			clearPixel();
		}
	}
	
	/**
	 * Unless isGMap is set, a pixel stored by an earlier null-canvas call is reused without adding
	 * the shift again.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY, boolean isGMap)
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
			// The shift is applied after the extent projection; for example, computed (200, 120)
			// with a diff of (-15, 8) is drawn at (185, 128).
			point[0] += diffX;
			point[1] += diffY;
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			// Draw radius	
            drawRadius(canvas, map, point[0], point[1], null);
			canvas.drawPoint(point[0], point[1], paint);
			clearPixel();
        }
	}
	
	/**
	 * The same matrix goes to drawRadius, so the circle is scaled along with the position.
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
			point = getPixelArray(map, extent);
			float[] floatOffset = new float[] { point[0], point[1] };
			float[] floatDestshape = new float[2];
			matrix.mapPoints(floatDestshape,floatOffset);
			// Example: a 1.5 scale maps (101, 40) to (151.5, 60), which is rounded to (152, 60).
			point[0] = (int)Math.round(floatDestshape[0]);
			point[1] = (int)Math.round(floatDestshape[1]);
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			// Draw radius	
            drawRadius(canvas, map, point[0], point[1], matrix);
			canvas.drawPoint(point[0], point[1], paint);
			clearPixel();
		}
	}
			
	/**
	 * The marker takes the place of the point mark; it receives the computed pixel and draws
	 * itself over the circle.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker)
	{
		int[] point;
		
		clearComputedPixel();
		clearPixel();
		
		point = this.getPixel();
		if (point != null && canvas != null)
		{
			
		}
		else
		{
			_computing = true;
			//Obtain pixel position
			point = this.getPixelArray(map, extent);
			
			setPixel(point[0], point[1]);
			_computing = false;
		}
		
		if (canvas != null && !_computing)
		{
			// Draw radius	
            drawRadius(canvas, map, point[0], point[1], null);			
			marker.setPixel(point[0], point[1]);	
			marker.draw(canvas);
			clearPixel();
		}
	}
	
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
 			// Draw radius	
            drawRadius(canvas, map, point[0], point[1], null);
	
			marker.setPixel(point[0], point[1]);	
			// The stored position already includes the shift, so the marker draws with a zero
			// offset.
			marker.draw(canvas, 0, 0);
		
			clearPixel();
		}
	}
	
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
 			// Draw radius	
            drawRadius(canvas, map, point[0], point[1], matrix);
	
			marker.setPixel(point[0], point[1]);	
			marker.draw(canvas, 0, 0);
		
			clearPixel();
		}
	}
	
	/**
	 * Because && binds tighter than ||, the test reads: pixelRadius is -1, or 0, or (a resolution
	 * was stored and the map's differs). Example: 12 pixels stored at resolution 2.0 with the map
	 * now at 4.0 is recomputed.
	 */
	private double getPixelRadius(Map map, int pixelX, int pixelY)
	{
		// Recalculate when unset or when the map resolution has changed
		if ((this.pixelRadius == -1)
			||
			(this.pixelRadius == 0)
			||
			(this.pixelResolution >= 0)
			&&
			(map.getResolution() != this.pixelResolution))
		{
			calculatePixelRadius(map, pixelX, pixelY);
		}
		
        return this.pixelRadius;
	}
    	
	private void drawRadius(Canvas canvas, Map map, int pixelX, int pixelY, Matrix matrix)
	{
	    // The radius is measured from the point's own map pixel, where the radius point is
	    // projected too, whatever shift or matrix moved the drawn centre. A matrix then scales it.
	    int[] center = map.getPixelFromCoordArray(_x, _y, _projection);
	    double radius = getPixelRadius(map, center[0], center[1]);
	    if ((radius >= 0) && (matrix != null))
	    {
	        // Matrix.mapRadius returns the mean radius of the mapped circle, so a uniform scale of
	        // 2 turns 10 pixels into 20.
	        radius = matrix.mapRadius((float)radius);
	    }
        // The local radius is in pixels and shadows the field. A -1 value or a missing style skips
        // the circle.
        if ((radius >= 0)
			&&
			(this.radiusStyle != null))
		{
            // Draw Circle
			canvas.drawCircle(pixelX, pixelY, (float) radius, this.radiusStyle);
		}
	}
	
	private void clearPixelRadius()
	{
		this.pixelRadius = -1;
	}
	/*
	* Clear all bounds.
	*/
	@Override
	public void clearBounds()
	{
		// Point's move, rotate, resize and setCoordinates all reach this override, so any position
		// change forces a new pixel radius on the next draw.
		clearPixelRadius();
		
		super.clearBounds();
	}
	
	/*
	* Set coordinates of point and clear the pixel radius.
	*/
	@Override
	public Point setCoordinates(double x, double y, String projection)
	{
		Point result;
		
		result = super.setCoordinates(x, y, projection);
		
		// By this point super.setCoordinates has already reached clearPixelRadius through
		// clearBounds; this resets it again after the coordinates change.
		clearPixelRadius();
		
		return result;
	}
	
	/*
	* Destroy PointRadius
	*/	
	@Override
	public void destroy()
	{
		radiusStyle = null;
		
		super.destroy();
	}
	
	public void setRadius(Double radius, Map map)
	{
		this.radius = radius;
		clearPixelRadius();
		// Computing immediately stores the current map resolution, so a later zoom is detected by
		// getPixelRadius.
		calculatePixelRadius(map);
	}
	
	public void setRadiusStyle(Paint radiusStyle)
	{
		this.radiusStyle = radiusStyle;
	}
}
