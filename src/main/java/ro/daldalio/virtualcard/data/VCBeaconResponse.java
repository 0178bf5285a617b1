package ro.daldalio.virtualcard.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * <p/>
 * This is the response as it comes from the server.
 */
public class VCBeaconResponse
{
	/**
	 * Field names match the server's JSON keys, so Gson fills both lists directly.
	 */
	@SerializedName( "suppliers" )
	public ArrayList<VCBeaconSupplier> suppliers;

	@SerializedName( "beacons" )
	public ArrayList<VCBeacon> beacons;
}
