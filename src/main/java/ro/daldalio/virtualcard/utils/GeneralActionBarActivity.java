package ro.daldalio.virtualcard.utils;

/**
 * Base of the screens with an action bar; GeneralActivity (an AppCompatActivity) holds the loader
 * dialog, locale and activity-counter handling.
 */
public class GeneralActionBarActivity extends GeneralActivity {
}
