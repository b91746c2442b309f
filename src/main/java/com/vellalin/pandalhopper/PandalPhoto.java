/*
 * Gson-mapped photo record; pandal_id names the Pandal whose photos array holds it.
 */
package com.vellalin.pandalhopper;

public class PandalPhoto {
    public int id;
    public int pandal_id;
    public String uuid;
    public int slide_width;
    public int slide_height;
}
