/*
 * Country entry that extends FilterObject with a code, which Gson maps from the JSON "code" key;
 * toString shows the inherited name.
 */
package ro.daldalio.virtualcard.data;

import com.google.gson.annotations.SerializedName;

public class CountryObj extends FilterObject {
    
	@SerializedName("code")
	public String code;
	
    public CountryObj(int id, String name, String code)
    {
        super(id, name, null);
    	this.code = code;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
