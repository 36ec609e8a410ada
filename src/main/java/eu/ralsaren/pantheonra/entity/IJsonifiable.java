package eu.ralsaren.pantheonra.entity;

import eu.ralsaren.pantheonra.PantheonError;

import org.json.JSONObject;

/**
 * Interface that is required for all classes that can load/store json.
 * Indicates that class can be created/stored from/to json.
 */
public interface IJsonifiable {

	/**
     * Loads data from JSON.
     * @param json jsonObject with data for loading.
     * @throws PantheonError
     */
	void loadFromJson(JSONObject json) throws PantheonError;
	
	/**
     * Creates jsonObject from data.
     *
     * @return The JSONObject
     * @throws PantheonError
     */
	JSONObject putToJson() throws PantheonError;
	
    /**
     * Marks the entity as sent. Implementations that cannot send throw instead.
     */
    void markSent();
    
    /**
     * Persists what loadFromJson read, together with any relations it carried.
     */
    void saveJson();
    
    /**
     * Get by uid.
     *
     * @param uid Unique id.
     * @return Found entity or null.
     */
    <E extends IJsonifiable> E get(String uid);
}
