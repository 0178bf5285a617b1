package ro.daldalio.virtualcard.offline.gdpr;

import android.os.Bundle;

import ro.daldalio.virtualcard.fragments.ActivityPPandTC;

/**
 * The privacy and terms screen, opened on the terms tab unless a "tab" extra says otherwise.
 */
public class ActivityTC extends ActivityPPandTC {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("tab"))
            getIntent().putExtra("tab", TAB_TERMS);
        super.onCreate(savedInstanceState);
    }
}
