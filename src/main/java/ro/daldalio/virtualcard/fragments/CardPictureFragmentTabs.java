/*
 * Shows a card's two picture pages in a ViewPager, with two tappable tab labels above it and a
 * notes field below it that is saved in the user-cards table. onCreate reads the card id from the
 * arguments and looks up the card. onCreateView then builds the pager, loads the stored notes and
 * wires the save button, the text watcher, the tab clicks and the page listener.
 * bindKeyboardListers runs last, because it needs footer and notes to be assigned already. While
 * the soft keyboard is up, the pager and header are hidden so the notes get the screen, and the
 * save button's alpha shows whether the text differs from notesDB.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.Sync;
import ro.daldalio.virtualcard.utils.keyboard.SoftKeyboardListener;
import ro.daldalio.virtualcard.utils.keyboard.TrackedEditText;

public class CardPictureFragmentTabs extends Fragment {

    /**
     * Argument key under which the caller passes the card id; onCreate reads it, and the same key
     * name is forwarded to each picture page.
     */
    public static final String ARG_CARD_ID = "cardId";

    /**
     * If the argument is absent, onCreate keeps the field's current value, which is 0 on a new
     * instance.
     */
    public int cardId;

    TrackedEditText notes;
    TextView save;
    ViewPager pager;

    View footer;
    View top_header;


    TextView txt1;
    TextView txt2;

    FragmentStatePagerAdapter adapter;

    View tabIndicator1;
    View tabIndicator2;

    private SoftKeyboardListener mKeyboardListener = new SoftKeyboardListener();
    /**
     * Last notes text read from or written to the database. Both the save button and the text
     * watcher compare the field's text against it, ignoring letter case.
     */
    String notesDB = "";

    Card userCard;

    /**
     * Registers notes with the keyboard listener, anchored on footer, so it must run after both
     * views are found in onCreateView.
     */
    private void bindKeyboardListers() {

        footer.setFocusableInTouchMode(true);

        mKeyboardListener.onCreate(getActivity(), footer);
        mKeyboardListener.addTracking(notes);

        mKeyboardListener.setCallback(new SoftKeyboardListener.Callback() {
            @Override
            public void onInputMethodManagedFailedToCooperate() {
            }

            @Override
            public void onShowingRefreshed(boolean hasSoftInput) {
                // Keyboard shown: the pager and header collapse (GONE) so the notes field and save
                // button stay visible above the keyboard.
                if (hasSoftInput) {
                    pager.setVisibility(View.GONE);
                    top_header.setVisibility(View.GONE);
                } else {
                    pager.setVisibility(View.VISIBLE);
                    top_header.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardId = getArguments().getInt(ARG_CARD_ID, cardId);
        // Looks up the in-memory card by the same id that the pages and database calls use.
        userCard = SerifulStelar.userCards.get(cardId);

        // ADJUST_NOTHING stops the window from resizing or panning for the keyboard. Making room
        // is left to the keyboard callback, which hides the pager and header instead.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setHasOptionsMenu(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because getItemPosition returns POSITION_NONE for every CardPictureFragment, this
        // rebuilds both picture pages, so they pick up whatever the result changed.
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_card_picture_tabs, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        top_header =rootView.findViewById(R.id.top_header);

        // The cast requires the pager's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
        Display display = ((WindowManager) getActivity().getSystemService("window")).getDefaultDisplay();

        // pager height is 45% of the screen width
        params.height = (int) (display.getWidth() * 0.45F);
        // Example: on a display 1080 pixels wide, the height becomes (int)(1080 × 0.45) = 486
        // pixels.
        pager.setLayoutParams(params);

        adapter = new imagesFrontBackAdapter(getChildFragmentManager());

        pager.setAdapter(adapter);

        notes = (TrackedEditText) rootView.findViewById(R.id.notes);

        footer  = rootView.findViewById(R.id.footer);

        // Notes are read once for each view creation, with the table opened just for the read and
        // closed right after.
        UserCardsTable dbTable = new UserCardsTable(getActivity());
        dbTable.open();

        notesDB = dbTable.getNotes(cardId);
        notes.setText(notesDB);

        dbTable.close();

        notes.setImeOptions(EditorInfo.IME_ACTION_DONE);

        save = (TextView) rootView.findViewById(R.id.save);
        // Starts dimmed because the field has just been filled with notesDB, so there is nothing
        // to save yet.
        save.setAlpha(0.3F);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text that equals the stored notes apart from letter case counts as unchanged, so
                // nothing is written and no toast appears.
                if (notes.getText().toString().equalsIgnoreCase(notesDB))
                    return;
                // Shows the pager and header directly, since the keyboard is hidden at the end of
                // this handler.
                pager.setVisibility(View.VISIBLE);
                top_header.setVisibility(View.VISIBLE);
                // SAVE your notes
                UserCardsTable dbTable = new UserCardsTable(getActivity());
                dbTable.open();

                dbTable.setImageNotes(cardId, notes.getText().toString());
                dbTable.close();

                Toast.makeText(getActivity(), getString(R.string.salvat), Toast.LENGTH_SHORT).show();
                // Moves the comparison baseline to the saved text, which makes the button dim
                // again on the next text change that matches it.
                notesDB = notes.getText().toString();
                SerifulStelar.updateAfterLogin = false;
                Sync.TriggerRefreshCards(true);
                SerifulStelar.hideKeyboard(getActivity());


            }
        });

        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The 0.4 and 0.9 thresholds only switch the alpha when it is not already at its
                // target: unchanged text goes to 0.3, changed text goes to 1.
                if (editable.toString().equalsIgnoreCase(notesDB)) {
                    if (save.getAlpha()>0.4F)
                        save.setAlpha(0.3F);
                }
                else {
                    if (save.getAlpha()<0.9F)
                        save.setAlpha(1F);
                }
            }
        });



        txt1 = (TextView) rootView.findViewById(R.id.tx1);
        txt2 = (TextView) rootView.findViewById(R.id.tx2);
        tabIndicator1 = (View) rootView.findViewById(R.id.v1);
        tabIndicator2 = (View) rootView.findViewById(R.id.v2);

        txt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Colours the tab at once. If the page actually changes, onPageSelected calls
                // select again with the same position.
                select(0);
                pager.setCurrentItem(0);
            }
        });


        txt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(1);
                pager.setCurrentItem(1);
            }
        });

        // Keeps the tab colours in step when the user swipes between pages.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        bindKeyboardListers();

        return rootView;
    }

    /**
     * Position 0 highlights the first tab, and any other position highlights the second. The
     * active tab gets orange text and an orange indicator; the other gets grey text and a white
     * indicator.
     */
    public void select(int position) {
        if (position == 0) {
            txt1.setTextColor(Color.parseColor("#ff8400"));
            tabIndicator1.setBackgroundColor(Color.parseColor("#ff8400"));
            txt2.setTextColor(Color.parseColor("#535353"));
            tabIndicator2.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            txt2.setTextColor(Color.parseColor("#ff8400"));
            tabIndicator2.setBackgroundColor(Color.parseColor("#ff8400"));
            txt1.setTextColor(Color.parseColor("#535353"));
            tabIndicator1.setBackgroundColor(Color.parseColor("#ffffff"));
        }


    }


    /**
     * Left empty, so this fragment adds no menu items; onCreate also turns the options menu off.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }

    /**
     * Has exactly two pages, each a CardPictureFragment for the same card, told apart only by
     * section_number 0 or 1.
     */
    class imagesFrontBackAdapter extends FragmentStatePagerAdapter {

        private int lastPrimaryPosition = -1;

        public imagesFrontBackAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0) {
                Fragment content = new CardPictureFragment();

                Bundle args = new Bundle();
                args.putInt("section_number", 0);
                args.putInt("cardId", cardId);
                content.setArguments(args);
                return content;

            }

            if (position == 1) {
                Fragment content = new CardPictureFragment();

                Bundle args = new Bundle();
                args.putInt("section_number", 1);
                args.putInt("cardId", cardId);
                content.setArguments(args);
                return content;
            }
            // Only reached for positions other than 0 and 1, which the pager does not ask for
            // since getCount returns 2.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are blank because the tab labels are the separate txt1 and txt2 views.
            return "";
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate these pages on every
            // notifyDataSetChanged, rather than keeping the old instances.
            if (object instanceof CardPictureFragment) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


}
