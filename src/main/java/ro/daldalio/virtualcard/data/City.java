/*
 * Holds a city's name and last_update text plus ids for the city, its county and its country, all
 * set by the constructor. The id has no setter. toString returns the name, so ArrayAdapter-style
 * views that render items with toString show the city name.
 */
package ro.daldalio.virtualcard.data;

public class City
{
    private int id;
    private String name;
    private int county_id;
    private int country_id;
    /**
     * Kept as the string given to the constructor; nothing here parses it.
     */
    private String last_update;
    
    public City(int id, String name, int county_id, int country_id, String last_update)
    {
        this.id = id;
        this.name = name;
        this.county_id = county_id;
        this.country_id = country_id;
        this.last_update = last_update;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getCountyId() {
    	return county_id;
    }

    public void setCountyId(int county_id) {
    	this.county_id = county_id;
    }

    public int getCountryId() {
    	return country_id;
    }

    public void setCountryId(int country_id) {
    	this.country_id = country_id;
    }
    
    public String getLastUpdate() {
        return last_update;
    }
    public void setLastUpdate(String last_update) {
        this.last_update = last_update;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
