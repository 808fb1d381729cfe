/*
 * Holds the text of one road incident notice: title, address, start and end dates, description,
 * stretch and comments, each read and written through its own getter and setter.
 */
package app.route;

/**
 * Sintaxis para las notificaciones de eventos en la vía urbana
 *
 */
public class RoadIncident {
    /**
     * All fields are package-private strings with no defaults, so any field never set stays null;
     * dates are kept as text and never parsed.
     */
    String title;
    String address;
    String startDate;
    String endDate;
    String description;
    String stretch;
    String comments;

    public void setAddress(String address)        { this.address = address; }
    public void setComments(String comments) { this.comments = comments; }
    public void setDescription(String description)      { this.description = description; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public void setStartDate(String startDate)     { this.startDate = startDate; }
    public void setStretch(String stretch) { this.stretch = stretch; }
    public void setTitle(String title)     { this.title = title; }
    public String getAddress()   { return address; }
    public String getComments()  { return comments; }
    public String getDescription()       { return description; }
    public String getEndDate()  { return endDate; }
    public String getStartDate()       { return startDate; }
    public String getStretch() { return stretch; }
    public String getTitle()       { return title; }

}
