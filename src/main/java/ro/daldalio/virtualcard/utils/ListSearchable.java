package ro.daldalio.virtualcard.utils;

/**
 * A list screen that filters its content by a search text.
 */
public interface ListSearchable {
    void search(String text);
}
