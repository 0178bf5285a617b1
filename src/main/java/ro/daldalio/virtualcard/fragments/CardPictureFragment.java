/*
 * Shows one face of a card from its picture file with a mask drawn over it, and lets the user open
 * it full screen, take a new picture through the camera screen, delete it, or send feedback to the
 * card's supplier. The card comes from SerifulStelar.userCards keyed by the "cardId" argument, and
 * the face from the section number argument. setImage is the single place that decides between the
 * picture and the "take photo" button; it runs when the view is built, after any activity result,
 * and after a delete. The stored image name is kept in step in three places: the database row,
 * this fragment's card and the shared card map. The static updateUserCardImages pulls image
 * updates from the server and then uploads pictures for the cards the table returns.
 */
package ro.daldalio.virtualcard.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityCardFullScreen;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.offline.CameraPreview;
import ro.daldalio.virtualcard.utils.CardImages;

public class CardPictureFragment extends Fragment implements View.OnClickListener {
	/**
	 * A value of 1 makes isBack false, any other value makes it true; the same number is sent as
	 * "faceId" to the camera and as "section_number" to the full-screen view.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";
	public static final String ARG_CARD_ID = "cardId";

	Bitmap bm;
	private ImageView iv;
	Card userCard;
	private View photoBtn;
	private View edit_img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May stay null if the card is not loaded yet; setImage looks it up again.
		userCard = SerifulStelar.userCards.get(getArguments().getInt("cardId"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes for any request and result code, so a new picture shows up as soon as a result
		// reaches this fragment.
		setImage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_card_picture, container, false);
		iv = (ImageView) rootView.findViewById(R.id.cardFace);
		edit_img = rootView.findViewById(R.id.edit_img);
		edit_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editImage();
			}
		});
		photoBtn = rootView.findViewById(R.id.photoBtn);
		setImage();

		// In landscape the button is hidden, but its listener is still attached below.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			rootView.findViewById(R.id.feedbackButton).setVisibility(View.GONE);
		rootView.findViewById(R.id.feedbackButton).setOnClickListener(this);

		// Only a positive supplier id that is also in the supplier map changes the button text.
		if (userCard != null && userCard.getSupplierId() > 0) {
			Supplier supplier = SerifulStelar.suppliers.get(userCard.getSupplierId());
			if (supplier != null) {
				((Button) rootView.findViewById(R.id.feedbackButton))
						.setText(getResources().getString(R.string.trimite_feedback_catre_) + " " + supplier.name);
			}
		}

		return rootView;
	}

	private void setImage() {
		boolean isBack = (getArguments().getInt(ARG_SECTION_NUMBER) == 1) ? false : true;
		if (userCard == null) {
			userCard = SerifulStelar.userCards.get(getArguments().getInt("cardId"));
		}
		// The path is built from card id and section number whether or not a name is recorded, so
		// an existing file can be found before the card knows about it.
		String path = SerifulStelar.getCardPicture(getActivity(), getArguments().getInt("cardId"), getArguments().getInt(ARG_SECTION_NUMBER));

		if (userCard != null) {
			// register an existing picture file that the card has no name for yet
			if (userCard.getCardImageName(isBack) == null || "".equals(userCard.getCardImageName(isBack)) || "null".equals(userCard.getCardImageName(isBack))) {
				File f = new File(path);
				if (f.exists()) {
					UserCardsTable utc = new UserCardsTable(getActivity().getApplicationContext());
					utc.open();
					utc.updateCardImageName(getArguments().getInt("cardId"), isBack, f.getName());
					utc.close();
					// Updating the local card as well as the database lets the name check below
					// decode the file in this same call.
					userCard.setCardImageName(isBack, f.getName());
					SerifulStelar.userCards.get(getArguments().getInt("cardId")).setCardImageName(isBack, f.getName());
				}
				System.gc();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Mutable is needed because overlay draws onto the decoded bitmap through a Canvas;
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// With no recorded name nothing is decoded, even if a file exists at the path.
			if (userCard.getCardImageName(isBack) == null || "".equals(userCard.getCardImageName(isBack)) || "null".equals(userCard.getCardImageName(isBack)))
				bm = null;
			else
				bm = BitmapFactory.decodeFile(path, options);

			if (bm != null) {
				// The options menu is offered only while a picture is shown.
				setHasOptionsMenu(true);
				Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
				// The mask is scaled to the photo size and painted onto the photo itself, so the
				// view shows the modified photo bitmap.
				iv.setImageBitmap(overlay(mask, bm));
				iv.setOnClickListener(this);
				iv.setBackgroundDrawable(null);
				photoBtn.setVisibility(View.GONE);
				edit_img.setVisibility(View.VISIBLE);
			} else {
				setHasOptionsMenu(false);
				edit_img.setVisibility(View.GONE);
				photoBtn.setVisibility(View.VISIBLE);
				// The photo button listener is attached only in this branch, when there is no
				// picture.
				photoBtn.setOnClickListener(this);
			}
		} else {
			// If the card is still missing after the retry, only a toast is shown and the views
			// keep their layout defaults.
			Toast.makeText(getActivity(), "Something went wrong. Please try again later", Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Scales largeBmp to smallBmp's size, draws it at the origin onto smallBmp, recycles the
	 * scaled copy and returns smallBmp changed in place; for example a 400x250 mask over a
	 * 1000x630 photo is first scaled to 1000x630, so it covers the whole photo. smallBmp must be
	 * mutable.
	 */
	public Bitmap overlay(Bitmap largeBmp, Bitmap smallBmp) {
		if (smallBmp == null)
			return null;
		largeBmp = Bitmap.createScaledBitmap(largeBmp, smallBmp.getWidth(), smallBmp.getHeight(), false);
		Canvas canvas = new Canvas(smallBmp);
		canvas.drawBitmap(largeBmp, 0, 0, null);
		largeBmp.recycle();
		return smallBmp;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id == R.id.cardFace) {
			// In landscape, tapping the picture closes the hosting activity instead of opening the
			// full-screen view.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().finish();
				return;
			}
			Intent i = new Intent(getActivity(), ActivityCardFullScreen.class);
			i.putExtra("cardId", getArguments().getInt("cardId"));
			i.putExtra("section_number", getArguments().getInt("section_number"));
			startActivity(i);
		} else if (id == R.id.photoBtn) {
			editImage();
		} else if (id == R.id.feedbackButton) {
			Intent newIntent = new Intent(getActivity(), ActivityFeedback.class);
			// The server id is passed as a string extra.
			newIntent.putExtra("server_card_id", "" + userCard.getServerCardId());
			startActivity(newIntent);
		}
	}

	/**
	 * Returns false after starting the request with code 22; the caller must retry once permission
	 * is granted.
	 */
	private boolean requestCameraPermissions() {

		int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
				Toast.makeText(getActivity(), "Permission required for taking a picture of the card", Toast.LENGTH_LONG).show();
			}
			ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA, Manifest.permission.CAMERA }, 22);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		editImage();
	}

	public void editImage() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestCameraPermissions();
		else
			try {
				Intent i = new Intent(getActivity(), CameraPreview.class);
				i.putExtra("cardId", getArguments().getInt(ARG_CARD_ID));
				i.putExtra("faceId", getArguments().getInt(ARG_SECTION_NUMBER));
				// Started from the parent fragment with code 2, so the result goes to the parent;
				// any exception here is only logged to Crashlytics.
				getParentFragment().startActivityForResult(i, 2);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().log("editImage failed");
			}
	}

	public void deleteImage() {
		new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(R.string.deletePicture)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean isBack = (getArguments().getInt(ARG_SECTION_NUMBER) == 1) ? false : true;
						String sourceImage = SerifulStelar.getCardPicturePath() + userCard.getCardImageName(isBack);
						File destImage = new File(sourceImage);
						// The database is updated only if the file was actually removed.
						if (destImage.delete()) {
							// The file is already gone, so decodeFile returns null and the photo
							// button appears even though the name is cleared only afterwards.
							setImage();

							TimeZone tz = TimeZone.getTimeZone("GMT");

							UserCardsTable utc = new UserCardsTable(getActivity());
							utc.open();

							// One timestamp feeds both the GMT Date and the millisecond value, so
							// the two match.
							long current_time = SerifulStelar.currentUTCTime();
							// A missing section number gives -1, which matches neither branch, so
							// the file is deleted but the row is left unchanged.
							int faceId = getArguments().getInt(ARG_SECTION_NUMBER, -1);
							Calendar c = Calendar.getInstance(tz);
							c.setTimeInMillis(current_time);
							// Face 0 clears the name with isBack true and face 1 with isBack
							// false, the same mapping setImage uses.
							if (faceId == 0) {
								utc.updateFaceImageLastUpdate(getArguments().getInt(ARG_CARD_ID), c.getTime(), -1, current_time);
								utc.updateCardImageName(getArguments().getInt(ARG_CARD_ID), true, null);
							} else if (faceId == 1) {
								utc.updateBackImageLastUpdate(getArguments().getInt(ARG_CARD_ID), c.getTime(), -1, current_time);
								utc.updateCardImageName(getArguments().getInt(ARG_CARD_ID), false, null);
							}
							utc.close();
						}
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	public void updatePictures() {
		updateUserCardImages(getActivity());
	}

	public static void updateUserCardImages(Context ctx) {
		// Server updates are fetched before local pictures are sent.
		CardImages.getUpdateFromServer(ctx);
		UserCardsTable utc = new UserCardsTable(ctx);
		utc.open();
		Cursor c = utc.fetchCardsForImageUpdate(SerifulStelar.userId, false);
		utc.close();
		// The cursor is closed on both paths; a null cursor sends nothing.
		if (c != null && c.moveToFirst()) {
			do {
				// Each returned row's "id" column is the card id whose picture is uploaded.
				CardImages.sendPictureToServer(ctx, c.getInt(c.getColumnIndex("id")));
			} while (c.moveToNext());
			c.close();
		} else if (c != null)
			c.close();
	}
}
