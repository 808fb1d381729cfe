package app.route;

import com.android.gsl_map_lib.NameValueList;

import java.util.ArrayList;

/**
 * Estructura para el estilo de un punto, línea o polígono sobre el plano
 *
 */
public class FeatureStyle {

    /**
     * Each setter stores its value under a fixed lower-case key in this list.
     */
    public NameValueList values = new NameValueList();

    public void setColor(int color)                  { values.addValue("color", color); }
    public void setHeightList(ArrayList heights)    { values.addValue("heightlist", heights); }
    public void setIcon(int icon)                               { values.addValue("icon", icon); }

    /**
     * Alineamiento con respecto al punto de la posicion. Valores posibles: TOP, BOTTOM, LEFT, RIGHT, CENTER (por defecto)
     */
    public void setIconPosition(String iconPosition)
    {
        // A null position leaves any earlier value unchanged.
        if (iconPosition == null)
            return;

        // Matching ignores case, and anything outside the five names becomes CENTER. For example,
        // "top" is stored as "TOP" and "middle" as "CENTER".
        String str = iconPosition.toUpperCase();

        if ((str.compareTo("TOP")==0) || (str.compareTo("BOTTOM")==0) || (str.compareTo("LEFT")==0) || (str.compareTo("RIGHT")==0) || (str.compareTo("CENTER")==0)) {
            values.addValue("iconposition", str);
        } else {
            values.addValue("iconposition", "CENTER");
        }
    }
    public void setIconSelected(int icon)                               { values.addValue("iconselected", icon); }
    public void setOpacity(int opacity)                 { values.addValue("opacity", opacity); }
    public void setZoomStyleUpdateList(ArrayList zoomStyleList) { values.addValue("zoomstyleupdatelist", zoomStyleList); }
    public void setSelectedColor(int selectedColor)     { values.addValue("selectedcolor", selectedColor); }
    public void setSelectedHeightList(ArrayList selectedHeightList) { values.addValue("selectedheightlist", selectedHeightList); }
    public void setSelectedOpacity(int selectedOpacity) { values.addValue("selectedopacity", selectedOpacity); }
    public void setSelectedThickness(int selectedThickness) { values.addValue("selectedthickness", selectedThickness); }
    public void setSelectedThicknessList(ArrayList selectedThicknessList) { values.addValue("selectedthicknesslist", selectedThicknessList); }
    public void setSelectedWidthList(ArrayList selectedWidthList) { values.addValue("selectedwidthlist", selectedWidthList); }
    public void setThickness(int thickness) { values.addValue("thickness", thickness); }
    public void setThicknessList(ArrayList thicknessList)           { values.addValue("thicknesslist", thicknessList); }
    public void setWidthList(ArrayList widthList)                   { values.addValue("widthlist", widthList); }

}
