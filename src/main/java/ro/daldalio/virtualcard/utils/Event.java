package ro.daldalio.virtualcard.utils;

/**
 * An analytics event as EasyTracker sends it; built by MapBuilder.
 */
public class Event {
    public String category;
    public String action;
    public String label;
    public long value;
}
