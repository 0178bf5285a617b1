/*
 * Hosts a ViewPager of section pages with a hand-built row of tabs above it. onCreate fills
 * CONTENT with the titles of the sections enabled in SerifulStelar.activeSections, and that one
 * list drives both the adapter's pages and the tab row. onActivityCreated then builds the adapter
 * and the tabs in that order, after onCreateView has stored rootView. Tab taps and page swipes
 * both go through selectTab, so the highlight follows the visible page. changeToGrid and
 * changeToList store a layout flag and rebuild the adapter, so the cards page is recreated as the
 * other fragment type.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.TestFragment;
import ro.daldalio.virtualcard.database.ShoppingListsTable;
import ro.daldalio.virtualcard.sync.receipts.ReceiptsSyncHelper;
import ro.daldalio.virtualcard.utils.SetActiveFragment;

public class HomeTabsFragment extends Fragment {

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Titles of the enabled sections in display order; a title's index here is its pager position
     * and its tab index.
     */
    private ArrayList<String> CONTENT = new ArrayList<>();
    ViewPager pager;
    FragmentStatePagerAdapter adapter;
    ArrayList<View> tabViews;
    /**
     * Read from shared preferences in initPager; getItem uses it to choose which cards fragment to
     * create.
     */
    boolean islist = false;
    /**
     * Weak reference to the grid-mode cards page, set in getItem, so context-menu picks can be
     * forwarded without keeping that page alive.
     */
    WeakReference<MyCardsFragment> fragmentCards;

    public HomeTabsFragment() {
    }
    View rootView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Starts a receipt download attempt each time this fragment is created.
        ReceiptsSyncHelper.getInstance(getActivity()).tryToDownload();

        // The order of these checks fixes the tab order; a section missing from activeSections
        // gets neither a tab nor a page.
        if (SerifulStelar.activeSections.has("cards"))
            CONTENT.add(getActivity().getString(R.string.carduri));
        if (SerifulStelar.activeSections.has("offers"))
            CONTENT.add(getActivity().getString(R.string.oferte));
        if (SerifulStelar.activeSections.has("coupons"))
            CONTENT.add(getActivity().getString(R.string.cupoane));
        if (SerifulStelar.activeSections.has("shopping_list"))
            CONTENT.add(getActivity().getString(R.string.lista_cumparaturi));


    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */


    public static HomeTabsFragment newInstance(int sectionNumber) {
        // The section number is stored 1-based; initTabs subtracts one to get the starting tab,
        // and onAttach reports it to the host.
        HomeTabsFragment fragment = new HomeTabsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Kept so that onActivityCreated and initTabs can find the pager and the tab row later.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pager = (ViewPager)rootView.findViewById(R.id.pager);
        // initPager must run before initTabs, because initTabs calls setCurrentItem on the
        // adapter-backed pager.
        initPager(pager);
        initTabs(pager);
    }

    private void initPager(ViewPager pager){
        // Re-read on each rebuild, so calls from changeToGrid and changeToList pick up the value
        // they just committed.
        islist = getActivity().getSharedPreferences("frewfw", Context.MODE_PRIVATE).getBoolean("list_view1", false);
        // Uses the child fragment manager, so the pages are nested under this fragment; each call
        // replaces the previous adapter.
        adapter = new GoogleMusicAdapter(getChildFragmentManager(), getArguments().getInt("section_number"));
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(1);

    }

    public void initTabs(final ViewPager pager) {

        // Builds one tab per CONTENT entry. These fixed titles pick each tab's width.
        final String[] titles = { getString(R.string.carduri), getString(R.string.oferte), getString(R.string.cupoane), getString(R.string.lista_cumparaturi) };
        // Tab widths are percentages of the screen width, one per title above. All four add up to
        // 100 (20+20+24+36).
        int tabsWidths[] ={ 20, 20, 24, 36  };

        // One percent of the screen width, so a percentage times this gives pixels; e.g. a width
        // of 1080 gives 10.8, and 36% becomes (int)388.8 = 388.
        float tenthOfWidth  = SerifulStelar.screenWidth  / 100.0F;
        LinearLayout tab = (LinearLayout) rootView.findViewById(R.id.tab);
        tabViews = new ArrayList<>();
        // cv advances together with w, so each tab's click position matches its CONTENT index and
        // pager page.
        int cv = 0;
        for(int w=0; w < CONTENT.size(); w++){

            final int finalW = cv;
            String title = CONTENT.get(w);
            LinearLayout tabContainer = (LinearLayout)View.inflate(getActivity(), R.layout.cell_tab, null);
            // The first tab hides its bar1 view.
            if(cv==0){
                tabContainer.findViewById(R.id.bar1).setVisibility(View.GONE);
            }
            TextView txt = (TextView) tabContainer.findViewById(R.id.txt);
            txt.setText(title.toUpperCase());
            tab.addView(tabContainer);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabContainer.getLayoutParams();
            // The width is looked up by the title's place in the fixed titles array, not by tab
            // position, so a tab keeps its share when earlier sections are disabled; e.g. offers
            // plus shopping list alone get 20% and 36%.
            lp.width = (int)(tabsWidths[Arrays.asList(titles).indexOf(title)] * tenthOfWidth);
            tabContainer.setLayoutParams(lp);
            tabContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Highlights directly as well, because onPageSelected fires only when the page
                    // actually changes.
                    selectTab(finalW);
                    pager.setCurrentItem(finalW);
                    System.gc();
                }
            });
            tabViews.add(tabContainer);
            cv++;
        }

        // Swipes reach selectTab through onPageSelected, which keeps the highlight in step with
        // the page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Section 1 selects tab 0; selectTab ignores a position past the last tab.
        selectTab(getArguments().getInt("section_number")-1);
        pager.setCurrentItem(getArguments().getInt("section_number")-1);
        System.gc();
    }


    /**
     * Resets every tab to the default colours, then colours the chosen tab's text and bar. Calls
     * made before initTabs, or with a position past the last tab, do nothing.
     */
    public void selectTab(int pos) {
        if(tabViews == null)
            return;
        if(pos >= tabViews.size())
            return;

        unselectTabs();
        View tabContainer = tabViews.get(pos);
        TextView txt = (TextView) tabContainer.findViewById(R.id.txt);
        View bar = tabContainer.findViewById(R.id.bar);
        txt.setTextColor(Color.parseColor("#f47928"));
        bar.setBackgroundColor(Color.parseColor("#f47928"));
    }

    /**
     * Needs tabViews to be non-null, which selectTab checks before calling this.
     */
    private  void unselectTabs(){
        for(View tabContainer : tabViews){
            TextView txt = (TextView) tabContainer.findViewById(R.id.txt);
            View bar = tabContainer.findViewById(R.id.bar);
            txt.setTextColor(Color.parseColor("#6e6e6e"));
            bar.setBackgroundColor(Color.parseColor("#b9b8b8"));
        }
    }

    /**
     * Reports this fragment's section number to the host, which the cast requires to be a
     * MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the grid cards page receives context-menu items; false is returned when it was
        // never created or has been collected.
        if(fragmentCards == null)
            return false;
        if(fragmentCards.get() == null)
            return false;
        return fragmentCards.get().onCardLongPressSelected(item);
    }

    /**
     * Commits grid mode synchronously, then rebuilds the adapter so the cards page is recreated as
     * MyCardsFragment.
     */
    public void changeToGrid() {
        islist = false;
        getActivity().getSharedPreferences("frewfw", Context.MODE_PRIVATE).
                edit().putBoolean("list_view1", islist).commit();
        initPager(pager);
    }
    /**
     * Same as changeToGrid, but list mode makes getItem create MyCardsFragmentOLD.
     */
    public void changeToList() {
        islist = true;
        getActivity().getSharedPreferences("frewfw", Context.MODE_PRIVATE).
                edit().putBoolean("list_view1", islist).commit();
        initPager(pager);
    }

    /**
     * Maps each CONTENT title to a page fragment by comparing it, ignoring case, with the section
     * string resources.
     */
    class GoogleMusicAdapter extends FragmentStatePagerAdapter {

        public GoogleMusicAdapter(FragmentManager manager, int i) {
            super(manager);
            // Only passed on to the TestFragment fallback.
            sectionId = i;
        }
        int sectionId ;

        @Override
        public Fragment getItem(int position) {

            String title = CONTENT.get(position);

            if(title.equalsIgnoreCase(getActivity().getString(R.string.carduri))){
                if (islist) {
                    MyCardsFragmentOLD fragment = MyCardsFragmentOLD.newInstance();
                    fragment.parent = HomeTabsFragment.this;
                    return fragment;
                }else {
                    MyCardsFragment fragment = MyCardsFragment.newInstance();
                    // Only the grid variant is recorded for forwarding context-menu items.
                    fragmentCards = new WeakReference<MyCardsFragment>(fragment);
                    fragment.parent = HomeTabsFragment.this;
                    return fragment;
                }

            }
            else if(title.equalsIgnoreCase(getActivity().getString(R.string.lista_cumparaturi))){
                // The shopping list page opens the list id that getList returns for the current
                // user, flagged as generic.
                String listid = new ShoppingListsTable(getActivity()).getList(SerifulStelar.userId, null, null);
                Bundle bundle = new Bundle();
                bundle.putString("listId", listid);
                bundle.putBoolean("isGeneric", true);
                return Fragment.instantiate(getActivity(), ShoppingListFragment.class.getName(), bundle);
            }
            else if(title.equalsIgnoreCase(getActivity().getString(R.string.oferte))) {
                return OffersListFragment.newInstance();
            }
            else if(title.equalsIgnoreCase(getActivity().getString(R.string.cupoane))) {
                return CouponsListFragment.newInstance();
            }



            // Fallback for a title that matches no known section; the modulo keeps the index
            // within CONTENT.
            return TestFragment.newInstance(CONTENT.get(position % CONTENT.size()), position, sectionId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT.get(position % CONTENT.size());
        }

        /**
         * Starts at -1 so the first call always notifies; the value belongs to each adapter, so an
         * adapter rebuilt by changeToGrid or changeToList notifies its first page again.
         */
        private int lastPrimaryPosition = -1;
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // notify the newly shown page once per position change
            if(lastPrimaryPosition != position){
                lastPrimaryPosition = position;

                // Only pages that implement SetActiveFragment are told they became active, and
                // they receive the activity.
                if(object instanceof SetActiveFragment){
                    ((SetActiveFragment)object).setActiveFragment(getActivity());
                }
            }
        }


        @Override
        public int getCount() {
            // Equal to the CONTENT size, so the number of pages always matches the number of tabs
            // built.
            return CONTENT.size();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to all current child pages, skipping null entries; an exception from
        // one page is swallowed so the rest still receive it.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null)
                    try{
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }catch (Exception e){}
            }
        }
    }
}
