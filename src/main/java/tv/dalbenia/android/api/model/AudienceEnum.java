/*
 * Audience age ratings, whose ordinals run from 0 for NOT_RATED up to 3 for OVER_18.
 */
package tv.dalbenia.android.api.model;

public enum AudienceEnum {
	NOT_RATED,
	OVER_12 ,
	OVER_15 ,
	OVER_18
	;
	
}
