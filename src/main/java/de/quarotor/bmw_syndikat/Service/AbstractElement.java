package de.quarotor.bmw_syndikat.Service;

import org.w3c.dom.Element;

/**
 * Base of the elements read from the forum's XML answers.
 */
public abstract class AbstractElement {

    public abstract void deserialize(Element element);
}
