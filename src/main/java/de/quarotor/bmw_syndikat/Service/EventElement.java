/*
 * Holds one geographic event read from an XML element. deserialize copies the id, longitude,
 * latitude and radius attributes, and the getters pass them to the code that registers proximity
 * alerts. toString shows only the id.
 */
package de.quarotor.bmw_syndikat.Service;

import java.io.Serializable;

import org.w3c.dom.Element;

public class EventElement extends AbstractElement implements Serializable {

    private String Id;
    private double longitude;
    private double latitude;
    /**
     * Used as the radius argument of LocationManager.addProximityAlert, which the platform reads
     * in metres.
     */
    private float radius;

    @Override
    public void deserialize(final Element element) {
        this.Id = element.getAttribute("id");
        // The fields are filled in attribute order, so an absent or non-numeric long, lat or
        // radius makes the parse throw NumberFormatException and leaves the later fields
        // unchanged.
        this.longitude = Double.parseDouble(element.getAttribute("long"));
        this.latitude = Double.parseDouble(element.getAttribute("lat"));
        this.radius = Float.parseFloat(element.getAttribute("radius"));

    }

    public String getId() {
        return Id;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        String resultstr = "";
        resultstr += EventElement.class.getName();
        resultstr += " [";
        resultstr += "Id = \"" + this.Id + "\"";
        resultstr += "]";

        return resultstr;
    }


}
