/*
 * Jackson-read group of MovieEntity items with a type and a title; unknown JSON fields are
 * ignored.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WelcomeObject {
    public String type;
    public String title;
    public ArrayList<MovieEntity> entities;
}
