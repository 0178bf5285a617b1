package ro.daldalio.virtualcard.data;

/**
 * A supplier row in the notification settings list; checked says whether its notifications are on.
 */
public class NotificationSuppliers
{
    public int id;
    public String name;
    public boolean checked;

    public NotificationSuppliers(int id, String name, boolean checked)
    {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }
}
