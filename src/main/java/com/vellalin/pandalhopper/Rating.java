/*
 * One user's own score for one pandal; PandalDB keys it by pandal_id.
 */
package com.vellalin.pandalhopper;

public class Rating {
    int pandal_id;
    int rating;
}
