package ro.daldalio.virtualcard.utils;

/**
 * Builds the Event that EasyTracker.send takes.
 */
public class MapBuilder {
    private final Event event = new Event();

    public static MapBuilder createEvent(String category, String action, String label, long value) {
        MapBuilder builder = new MapBuilder();
        builder.event.category = category;
        builder.event.action = action;
        builder.event.label = label;
        builder.event.value = value;
        return builder;
    }

    public Event build() {
        return event;
    }
}
