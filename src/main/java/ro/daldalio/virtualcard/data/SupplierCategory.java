package ro.daldalio.virtualcard.data;

/**
 * Supplier category; toString returns the name so lists display it.
 */
public class SupplierCategory
{
    public int id;
    public String name;

    public SupplierCategory(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
