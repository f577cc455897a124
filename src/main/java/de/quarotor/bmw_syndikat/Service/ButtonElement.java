package de.quarotor.bmw_syndikat.Service;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One server button of the member: its position on the home screen, link, target ("App" opens
 * the link in the app), title and colour.
 */
public class ButtonElement extends AbstractElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pos;
    private String link;
    private String target;
    private String titel;
    private String color;

    @Override
    public void deserialize(Element element) {
        this.pos = element.getAttribute("pos");
        this.link = element.getAttribute("link");
        this.target = element.getAttribute("target");
        this.titel = element.getAttribute("titel");
        this.color = element.getAttribute("color");
    }

    public String getPos() {
        return pos;
    }

    public String getLink() {
        return link;
    }

    public String getTarget() {
        return target;
    }

    public String getTitel() {
        return titel;
    }

    public String getColor() {
        return color;
    }
}
