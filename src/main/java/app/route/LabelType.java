package app.route;

/**
 * Tipos de etiqueta para dibujar elementos de un plano
 *
 */
public enum LabelType {
    /**
     * Held in MapFeature.labelType, which defaults to NONE.
     */
    NONE,TEXT,ICON,STOP

}
