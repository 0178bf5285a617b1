package ro.daldalio.virtualcard.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import ro.daldalio.virtualcard.data.TutorialImage;

/**
 * Tutorial pages for a ViewPager2: one ImageFragment per TutorialImage.
 */
public class ImagePagerAdapter extends FragmentStateAdapter {

    private ArrayList<TutorialImage> content = new ArrayList<>();

    public ImagePagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    public void setContent(ArrayList<TutorialImage> content) {
        this.content = content;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return ImageFragment.newInstance(content.get(position));
    }

    @Override
    public int getItemCount() {
        return content.size();
    }

    /**
     * The page indicator shows one dot per page, so the tabs carry no text.
     */
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
