/*
 * Holds one Jackson-read page of MovieEntity results, with paging counters, recording-time figures
 * and facet and sort metadata; unknown JSON fields are ignored.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoviesListEntity {
	/**
	 * Both stay 0 when absent from the JSON.
	 */
	public int totalCount = 0;
	public int offset = 0;

	// DALBENIA PVR recording time
	public int recordingTimeRemaining;
	public int recordingTimeUsed;

	private LinkedHashMap<String, Map<String, Integer>> selectedFacetFields;
	private HashMap<String, HashSet<String>> selectedFacetFieldsValues;
	private String[] availableFacetFields;
	private String[] availableSortFields;

	private List<MovieEntity> entities = null;

    /**
     * Lets a contentHistories property fill the same list as setEntities, so either JSON name
     * reaches getEntities.
     */
    public void setContentHistories(List<MovieEntity> entities){
        this.entities = entities;
    }
	public LinkedHashMap<String, Map<String, Integer>> getSelectedFacetFields() {
		return selectedFacetFields;
	}

	public HashMap<String, HashSet<String>> getSelectedFacetFieldsValues() {
		return selectedFacetFieldsValues;
	}

	public String[] getAvailableFacetFields() {
		return availableFacetFields;
	}

	public String[] getAvailableSortFields() {
		return availableSortFields;
	}

    public List<MovieEntity> getEntities() {
		return entities;
	}

	/**
	 * entities starts null, so a list must be set first.
	 */
	public void clearEntities() {
		entities.clear();
	}

	public void setEntities(List<MovieEntity> entities) {
		this.entities = entities;
	}



}
