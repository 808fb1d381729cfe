/*
 * Collects drawing style options for a map point, line or polygon as key/value pairs in one shared
 * list. Each setter stores its argument under a fixed lowercase key, so these key strings are what
 * any reader of the list must look up. Only the icon position is checked and normalised before it
 * is stored.
 */
package app.route;

import com.android.gsl_map_lib.NameValueList;

import java.util.ArrayList;

/**
 * Estructura para el estilo de un punto, línea o polígono sobre el plano
 *
 */
public class FeatureStyle {

    /**
     * Public, so callers can read or add entries directly; the setters below write to it only
     * through addValue.
     */
    public NameValueList properties = new NameValueList();

    public void setColor(int color)                  { properties.addValue("color", color); }
    /**
     * The list setters take raw ArrayList values, so the element types are not checked here.
     */
    public void setHeightList(ArrayList heights)    { properties.addValue("heightlist", heights); }
    public void setIcon(int icon)                               { properties.addValue("icon", icon); }

    /**
     * Alineamiento con respecto al punto de la posicion. Valores posibles: TOP, BOTTOM, LEFT, RIGHT, CENTER (por defecto)
     */
    public void setIconPosition(String iconPosition)
    {
        // A null position adds no entry at all, unlike an unknown string, which falls back to
        // CENTER.
        if (iconPosition == null)
            return;

        // Upper-casing makes the check case-insensitive, e.g. "top" is stored as "TOP".
        String str = iconPosition.toUpperCase();

        if ((str.compareTo("TOP")==0) || (str.compareTo("BOTTOM")==0) || (str.compareTo("LEFT")==0) || (str.compareTo("RIGHT")==0) || (str.compareTo("CENTER")==0)) {
            properties.addValue("iconposition", str);
        } else {
            // Any other text, e.g. "MIDDLE" or "", is stored as CENTER rather than rejected.
            properties.addValue("iconposition", "CENTER");
        }
    }
    public void setIconSelected(int icon)                               { properties.addValue("iconselected", icon); }
    public void setOpacity(int opacity)                 { properties.addValue("opacity", opacity); }
    public void setZoomStyleUpdateList(ArrayList zoomStyleList) { properties.addValue("zoomstyleupdatelist", zoomStyleList); }
    public void setSelectedColor(int selectedColor)     { properties.addValue("selectedcolor", selectedColor); }
    public void setSelectedHeightList(ArrayList selectedHeightList) { properties.addValue("selectedheightlist", selectedHeightList); }
    public void setSelectedOpacity(int selectedOpacity) { properties.addValue("selectedopacity", selectedOpacity); }
    public void setSelectedThickness(int selectedThickness) { properties.addValue("selectedthickness", selectedThickness); }
    public void setSelectedThicknessList(ArrayList selectedThicknessList) { properties.addValue("selectedthicknesslist", selectedThicknessList); }
    public void setSelectedWidthList(ArrayList selectedWidthList) { properties.addValue("selectedwidthlist", selectedWidthList); }
    public void setThickness(int thickness) { properties.addValue("thickness", thickness); }
    public void setThicknessList(ArrayList thicknessList)           { properties.addValue("thicknesslist", thicknessList); }
    public void setWidthList(ArrayList widthList)                   { properties.addValue("widthlist", widthList); }

}
