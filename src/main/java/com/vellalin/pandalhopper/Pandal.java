/*
 * Plain mutable record for one pandal, with public fields and no behaviour; callers read and
 * assign the fields directly.
 */
package com.vellalin.pandalhopper;

public class Pandal {
    public int id;
    public String uuid;
    public Boolean is_public;
    public double latitude;
    public double longitude;
    public String name;
    public PandalPhoto[] photos;
    public double average_rating;
    public int banner_photo_year;
    public String banner_photo_uuid;
}
