/*
 * Shows a swipeable tutorial of image-and-text slides in a ViewPager2, with a tab indicator and a
 * close button that finishes the screen. Ten slides are built in a fixed order. An optional int
 * array extra named slides picks and orders a subset by index, and any failure reading it falls
 * back to all ten. The indicator appears only when more than one slide is shown.
 */
package ro.daldalio.virtualcard.offline;

import android.os.Bundle;
import android.view.Display;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.adapters.ImagePagerAdapter;
import ro.daldalio.virtualcard.data.TutorialImage;
import ro.daldalio.virtualcard.utils.GeneralActivity;

public class TutorialActivity extends GeneralActivity implements View.OnClickListener {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.closeButton).setOnClickListener(this);

        // Indices in the slides extra refer to this order, from 0 (intro) to 9 (feedback).
        ArrayList<TutorialImage> allImages = new ArrayList<>();
        allImages.add(new TutorialImage(R.drawable.tut2_intro, getString(R.string.tut2_intro_1), getString(R.string.tut2_intro_2)));
        allImages.add(new TutorialImage(R.drawable.tut_register, getString(R.string.tut2_register_1), getString(R.string.tut2_register_2)));
        allImages.add(new TutorialImage(R.drawable.tut_add_card, getString(R.string.tut2_add_card_1), getString(R.string.tut2_add_card_2)));
        allImages.add(new TutorialImage(R.drawable.tut_instant, getString(R.string.tut2_instant_1), getString(R.string.tut2_instant_2)));
        allImages.add(new TutorialImage(R.drawable.tut_oferte, getString(R.string.tut2_oferte_1), getString(R.string.tut2_oferte_2)));
        allImages.add(new TutorialImage(R.drawable.tut_coupons, getString(R.string.tut2_coupons_1), getString(R.string.tut2_coupons_2)));
        allImages.add(new TutorialImage(R.drawable.tut_notificari, getString(R.string.tut2_notificari_1), getString(R.string.tut2_notificari_2)));
        allImages.add(new TutorialImage(R.drawable.tut_lista_cumparaturi, getString(R.string.tut2_lista_cumparaturi_1), getString(R.string.tut2_lista_cumparaturi_2)));
        allImages.add(new TutorialImage(R.drawable.tut_share, getString(R.string.tut2_share_1), getString(R.string.tut2_share_2)));
        allImages.add(new TutorialImage(R.drawable.tut_feedback, getString(R.string.tut2_feedback_1), getString(R.string.tut2_feedback_2)));

        // No extras, a missing slides key or an index outside 0 to 9 each throws. The catch then
        // replaces the list with all ten slides and discards any already added. Example: {2, 0}
        // shows add-card and then intro, while {2, 12} adds slide 2, throws at 12 and shows all
        // ten.
        ArrayList<TutorialImage> tutorialImages = new ArrayList<>();
        try {
            int[] slides = getIntent().getExtras().getIntArray("slides");
            for (int i = 0; i < slides.length; i++) {
                tutorialImages.add(allImages.get(slides[i]));
            }
        } catch (Exception e) {
            tutorialImages = allImages;
        }

        final ImagePagerAdapter al = new ImagePagerAdapter(this);
        al.setContent(tutorialImages);
        ViewPager2 pager = (ViewPager2) findViewById(R.id.pager);
        pager.setAdapter(al);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.indicator);

        // An empty slides array gives an empty pager without any fallback, and zero or one slide
        // hides the indicator.
        if (tutorialImages.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        } else {

            // The two true arguments enable auto-refresh and smooth scrolling, and each tab's text
            // comes from the adapter's getPageTitle.
            new TabLayoutMediator(tabLayout, pager, true, true, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position) {
                    tab.setText(al.getPageTitle(position));
                }
            }).attach();


            // dp5 is one density unit. Example: a 1080×1920 screen at density 3 with ten slides
            // gives dp5 = 3, dotLimit = (1080 − 30) / 10 / 3 = 35, and radiusValue = min(12, 35) =
            // 12.
            Display display = getWindowManager().getDefaultDisplay();
            float density = getResources().getDisplayMetrics().density;
            float dp5 = 1f * density;
            float dotLimit = (Math.min(display.getWidth(), display.getHeight()) - 10 * dp5) / tutorialImages.size() / 3;
            float radiusValue = Math.min(4 * dp5, dotLimit);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton:
                finish();
                break;
        }

    }

}
