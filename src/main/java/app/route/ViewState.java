package app.route;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;

/**
 * En esta clase se guardarán las características del mapa
 *
 */
public class ViewState {

	private Coordinates center = null;	// Centro del mapa
	private Integer zoom = null;		// Nivel de zoom
	private Extent bounds = null;		// Extensión del mapa (de las coordenadas mínimas a las máximas)

	/**
	 * The bounds are copied, so later changes to the caller's extent do not alter the saved state.
	 */
	public void setBounds(Extent extent) {
		// Guardamos una copia de la extensión del mapa, no el objeto
		this.bounds=new Extent(
				extent.getMinX(),
				extent.getMinY(),
				extent.getMaxX(),
				extent.getMaxY()
		);
	}

	/**
	 * The centre is copied, projection included, so later changes to the caller's object do not
	 * alter it.
	 */
	public void setCenter(Coordinates center){
		this.center=new Coordinates(
				center.getX(),
				center.getY(),
				center.getProjection()
		);
	}
	public void setZoom(int zoom){this.zoom=zoom;}

	public Extent getBounds() {return this.bounds;}
	public Coordinates getCenter() {return this.center;}
	/**
	 * Returns null until setZoom has been called.
	 */
	public Integer getZoom(){return this.zoom;}
}
