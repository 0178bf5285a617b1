/*
 * Immutable store location. The Parcel constructor and writeToParcel must keep the same field
 * order (id, name, address, latitude, longitude), and CREATOR rebuilds instances from that stream.
 */
package ro.daldalio.virtualcard.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Store location record, Parcelable so a list of them survives in a saved Bundle; toString
 * returns the name so lists display it.
 */
public class Location implements Parcelable
{
    private int id;
    private String name;
    private String address;
    private double latitude;
    private double longitude;

    public Location(int id, String name, String address, double latitude, double longitude)
    {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Java evaluates these arguments left to right, so the reads follow the order writeToParcel
     * writes; changing a field on one side only would shift every later value.
     */
    protected Location(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readDouble(), in.readDouble());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * None of the fields is a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Adapters that call toString on list items display the store name.
     */
    @Override
    public String toString() {
        return this.getName();
    }
}
