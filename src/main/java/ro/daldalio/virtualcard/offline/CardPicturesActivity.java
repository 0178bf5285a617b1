package ro.daldalio.virtualcard.offline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.Locale;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;

/**
 * Hosts two pages, the front and back picture of the card whose id arrives in the "cardId" intent
 * extra.
 */
public class CardPicturesActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * The adapter that will provide fragments for each of the sections. A
	 * {@link FragmentPagerAdapter} derivative keeps every loaded fragment in
	 * memory.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	int cardId;

	Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_pictures_activity);
		
		
		View homeLogo = findViewById(R.id.homeLogo);
		homeLogo.setOnClickListener(this);
		
		Button backButton = (Button)findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		// Create the adapter that will return a fragment for each of the two
		// card faces.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// The launching intent must carry extras, or this throws; a missing "cardId" key reads as
		// 0.
		Bundle b = getIntent().getExtras();
		cardId = b.getInt("cardId");
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a DummySectionFragment (defined as a static inner class
			// below) with the page number and the card id as arguments.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// Page and card id go in the arguments so a fragment rebuilt by the system still knows
			// which picture it shows.
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position);
			args.putInt(DummySectionFragment.ARG_CARD_ID, cardId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// Page 0 is the front face and page 1 the back; any other position has no title.
			switch (position) {
			case 0:
				return "Fata";
			case 1:
				return "Verso";
			}
			return null;
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}
	}

	/**
	 * A fragment showing the picture of one face of the card, with buttons to
	 * take a new picture or delete the current one.
	 */
	public static class DummySectionFragment extends Fragment implements View.OnClickListener {

		/**
		 * The system needs this public no-argument constructor to rebuild the fragment from its
		 * arguments.
		 */
		public DummySectionFragment() {
		}

		public static final String ARG_SECTION_NUMBER = "section_number";
		public static final String ARG_CARD_ID = "cardId";

		private ImageView iv;

		/**
		 * Redraws whatever file exists now for any result code, so a cancelled capture shows the
		 * old picture or the default.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			setImage();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.card_picture_fragment, container, false);

			iv = (ImageView) rootView.findViewById(R.id.cardFace);

			View button = rootView.findViewById(R.id.photoButton);
			button.setOnClickListener(this);

			button = rootView.findViewById(R.id.trashButton);
			button.setOnClickListener(this);

			setImage();
			return rootView;
		}

		private void setImage() {
			// decodeFile gives null when the face has no picture file or it cannot be decoded, and
			// then the stock card background is shown.
			Bitmap cp = BitmapFactory.decodeFile(SerifulStelar.getCardPicture(getActivity(), getArguments().getInt(ARG_CARD_ID), getArguments().getInt(ARG_SECTION_NUMBER)));
			if (cp == null) {
				cp = BitmapFactory.decodeResource(getResources(), R.drawable.card_bg);
			}
			Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
			iv.setImageBitmap(overlay(mask, cp));
		}

		/**
		 * The result has the size of bmp and the pixel config of edge; edge must not be null. A
		 * 1200x760 photo gives a 1200x760 result, with the mask stretched to match.
		 */
		public Bitmap overlay(Bitmap edge, Bitmap bmp) {
			if (bmp == null) {
				return null;
			}

			// create a bitmap for the result
			Bitmap outputBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), edge.getConfig());

			// Scale the edge pattern to fit the size of the card, no matter
			// what card size the user has.
			edge = Bitmap.createScaledBitmap(edge, bmp.getWidth(), bmp.getHeight(), false);

			// Draw the image, then the edge pattern on top of it; both are
			// the same size so both start at the top left corner [0,0]
			Canvas c = new Canvas(outputBitmap);
			c.drawBitmap(bmp, new Matrix(), null);
			// The mask is drawn last so its opaque pixels cover the photo and its transparent ones
			// let it show.
			c.drawBitmap(edge, 0, 0, null);

			return outputBitmap;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.photoButton:
				// faceId is the page index, 0 or 1. Started from the fragment so the result
				// reaches this fragment's onActivityResult.
				Intent i = new Intent(getActivity(), CameraPreview.class);

				i.putExtra("cardId", getArguments().getInt(ARG_CARD_ID));
				i.putExtra("faceId", getArguments().getInt(ARG_SECTION_NUMBER));

				startActivityForResult(i, 2);

				break;
			case R.id.trashButton:
				new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.warning)
						.setMessage(R.string.deletePicture)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String fileName = SerifulStelar.getCardPicture(getActivity(), getArguments().getInt(ARG_CARD_ID),
										getArguments().getInt(ARG_SECTION_NUMBER));
								// delete returns false when no file exists, and then the view is
								// left unchanged.
								if (new File(fileName).delete()) {
									setImage();
								}
							}

						}).setNegativeButton(R.string.no, null).show();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.homeLogo) {
			// CLEAR_TOP finishes every activity above an existing LoginActivity in the task.
			Intent mainActivity = new Intent(this, LoginActivity.class);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainActivity);
		} else if (id == R.id.backButton) {
			// When updateMyCardsList is set, LoginActivity is brought back with CLEAR_TOP;
			// otherwise back only finishes this screen.
			if (SerifulStelar.updateMyCardsList) {
				Intent mainActivity = new Intent(this, LoginActivity.class);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainActivity);
			}

			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu stays empty.
		return true;
	}

}
