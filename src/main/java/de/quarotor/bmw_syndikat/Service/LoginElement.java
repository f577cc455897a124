/*
 * Holds the server's login reply, parsed from an XML element, plus the menu buttons attached
 * afterwards with setButtons. deserialize reads the attributes and derives loggedIn from
 * loginError. The token is set separately through setToken. The two lookup methods map a button
 * position to its link or target and fall back to an empty link or App when no button matches.
 */
package de.quarotor.bmw_syndikat.Service;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class LoginElement extends AbstractElement implements Serializable {

    private static final long serialVersionUID = 888788888888L;

    private ArrayList<ButtonElement> Buttons;
    private String UserID;
    private String tokenError;
    private String loginError;
    private String token;
    /**
     * Boxed, but the constructor sets it to false, so unboxing callers get false until deserialize
     * or setLoggedIn changes it.
     */
    private Boolean loggedIn;
    private String PNCount;
    private String AboCount;
    /**
     * The three flag strings default to "0". deserialize overwrites them, giving an empty string
     * when the setGPS, setNetGPS or setGeoGPS attribute is absent.
     */
    private String GPS;
    private String netGPS;
    private String geoGPS;


    /**
     * Every field except token starts non-null, so the getters and button lookups work before any
     * XML has been read.
     */
    public LoginElement() {
        this.Buttons = new ArrayList<ButtonElement>();
        this.UserID = "";
        this.tokenError = "";
        this.loginError = "";
        this.loggedIn = false;
        this.PNCount = "";
        this.AboCount = "";
        this.GPS = "0";
        this.netGPS = "0";
        this.geoGPS = "0";
    }

    @Override
    public void deserialize(Element element) {
        // Replaces the button list, so setButtons has to run after deserialize or its buttons are
        // lost.
        this.Buttons = new ArrayList<ButtonElement>();
        this.UserID = element.getAttribute("UserID");
        this.tokenError = element.getAttribute("tokenError");
        this.loginError = element.getAttribute("loginError");
        // Only the exact string "0" counts as logged in. An absent attribute comes back empty,
        // which gives false.
        if (loginError.equals("0"))
            this.loggedIn = true;
        else
            this.loggedIn = false;
        this.PNCount = element.getAttribute("PNCount");
        // The XML attribute name is upper-case ABOCount.
        this.AboCount = element.getAttribute("ABOCount");
        this.GPS = element.getAttribute("setGPS");
        this.netGPS = element.getAttribute("setNetGPS");
        this.geoGPS = element.getAttribute("setGeoGPS");
    }

    public void setButtons(final ArrayList<ButtonElement> buttons) {
        this.Buttons = buttons;
    }

    public ArrayList<ButtonElement> getButtons() {
        return this.Buttons;
    }

    public String getUserID() {
        return this.UserID;
    }

    public String getTokenError() {
        return this.tokenError;
    }

    public String getLoginError() {
        return this.loginError;
    }

    public String getPNCount() {
        return this.PNCount;
    }

    public String getAboCount() {
        return this.AboCount;
    }

    public Boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void setLoggedIn(Boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public String getGPS() {
        return GPS;
    }

    public String getNetGPS() {
        return netGPS;
    }

    public String getGeoGPS() {
        return geoGPS;
    }

    @Override
    public String toString() {
        String resultstr = "";
        resultstr += LoginElement.class.getName();
        resultstr += " [";
        resultstr += "Name = \"" + this.UserID + "\"";
        resultstr += "]";

        return resultstr;
    }

    /**
     * Linear scan that returns the link of the first button whose position equals pos. With
     * buttons at "1" and "3", pos "2" returns an empty string.
     */
    public String getURLForButton(String pos) {
        for (int i = 0; i < Buttons.size(); i++) {
            if (this.Buttons.get(i).getPos().equals(pos)) {
                return this.Buttons.get(i).getLink();
            }
        }
        return "";
    }

    /**
     * Same scan as getURLForButton, but an unmatched position returns the string App.
     */
    public String getTypeForButton(String pos) {
        for (int i = 0; i < Buttons.size(); i++) {
            if (this.Buttons.get(i).getPos().equals(pos)) {
                return this.Buttons.get(i).getTarget();
            }
        }
        return "App";
    }


}
