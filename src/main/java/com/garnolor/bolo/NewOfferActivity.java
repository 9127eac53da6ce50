/*
 * Lets a user build an offer and send it to a JSON server: category choice, one photo, name,
 * description, optional prices, a date range and a link. onCreate checks connectivity, wires the
 * form and starts RetrieveCategoriesTask, which fills the spinner and hides the progress overlay.
 * selectImage launches the camera or a picker with a request code, and onActivityResult routes
 * each code to a branch that decodes two bitmaps with EXIF rotation: bmBig for upload and bmSmall
 * for the preview. The create button validates the form, then hands nine strings in a fixed order
 * to CreateNewOfferTask, whose numeric result decides whether the screen closes, restarts or logs
 * out.
 */
package com.garnolor.bolo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.garnolor.model.Category;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state links the steps: imageLoaded and bmBig are set only by onActivityResult, and the
 * create button and CreateNewOfferTask read them later, so an upload can only start after one
 * successful image decode.
 */
public class NewOfferActivity extends ActionBarActivity {
	private Toolbar toolbar;
	private EditText etName, etDescription, etPrice, etOfferPrice, etUrl;
	private Button btnStartDate, btnEndDate;
	private LinearLayout progressBarContainer, llPrice, llOfferPrice;
	private Spinner selectCategory;
	private ImageView ivOffer;
	private CheckBox checkbox;
	private boolean imageLoaded;
	private Bitmap bmBig, bmSmall;
	private Utils utils;
	private static final int REQUEST_CAMERA = 100;
	private static final int SELECT_FILE = 101;
	private static final int GALLERY_KITKAT_INTENT_CALLED = 102;
	
	/**
	 * Returns the largest power of two that keeps half the image still above both requested sides.
	 * For a 4000x3000 image and a 400x300 view, the halves are 2000x1500; 1 gives 2000>400 and
	 * 1500>300, so 2; then 4; then 8 (500>400, 375>300); at 16, 1500/16=93 is not above 300, so 8
	 * is returned and the decode is about 500x375. Images already within the request return 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	/* Analytics */
	@Override
	protected void onStart() {
		// Analytics start and stop are reported in a matching pair, each after the superclass
		// call, so each visible period of this screen is counted once.
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	/* Fin Analytics */
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every form view is looked up only in the connected branch below; with no connection
		// those fields stay null and the screen only offers a retry.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_offer);
		
		// Cambiar color barra notificación - Android >= LOLIPOP
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(this.getResources().getColor(R.color.primaryColorDark));
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		// Inicializamos los Utils
		utils = new Utils(this);
		
		// Si no hay conexión a Internet, mostramos mensaje
		if (!utils.isConnected()) {
			// Tapping the offline banner relaunches this screen with its own intent once a
			// connection exists, so the connected branch runs on a fresh instance; while still
			// offline, taps do nothing.
			LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionContainer);
			noConnectionLayout.setVisibility(LinearLayout.VISIBLE);
			noConnectionLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (utils.isConnected()) {
						Intent intent = getIntent();
					    startActivity(intent);
					    finish();
					}
				}
			});
		} else {
			// The overlay stays visible until RetrieveCategoriesTask fills the spinner, so the
			// form can't be used before a category list exists.
			imageLoaded = false;
			Calendar calendar = Calendar.getInstance();
			progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
			progressBarContainer.setVisibility(LinearLayout.VISIBLE);
			Button btnLoadImage = (Button) findViewById(R.id.btnLoadImage);
			btnLoadImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectImage();
				}
			});
			etName = (EditText) findViewById(R.id.etName);
			etDescription = (EditText) findViewById(R.id.etDescription);
			etPrice = (EditText) findViewById(R.id.etPrice);
			etOfferPrice = (EditText) findViewById(R.id.etOfferPrice);
			etUrl = (EditText) findViewById(R.id.etUrl);
			btnStartDate = (Button) findViewById(R.id.btnStartDate);
			
			// Day and month are padded to two digits so the text matches the dd/MM/yyyy parse on
			// submit; Calendar months are zero-based, so one is added, giving 03 for index 2.
			String startDay, startMonth;
			if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
				startDay = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			} else {
				startDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			}
			if ((calendar.get(Calendar.MONTH) + 1) < 10) {
				startMonth = "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
			} else {
				startMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
			}
			btnStartDate.setText(startDay + "/" + startMonth + "/" + calendar.get(Calendar.YEAR));
			// The default end is a week after today; Calendar rolls over month and year, so day 28
			// of a 30-day month becomes day 5 of the next month.
			calendar.add(Calendar.DAY_OF_YEAR, 7);
			btnEndDate = (Button) findViewById(R.id.btnEndDate);
			
			String endDay, endMonth;
			if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
				endDay = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			} else {
				endDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			}
			if ((calendar.get(Calendar.MONTH) + 1) < 10) {
				endMonth = "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
			} else {
				endMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
			}
			btnEndDate.setText(endDay + "/" + endMonth + "/" + calendar.get(Calendar.YEAR));
			ivOffer = (ImageView) findViewById(R.id.ivOffer);
			selectCategory = (Spinner) findViewById(R.id.selectCategory);
			Button btnCreateNewOffer = (Button) findViewById(R.id.btnCreateNewOffer);
			
			// Seleccionar fecha
			btnStartDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new StartDatePickerFragment();
					newFragment.show(getSupportFragmentManager(), "datePicker");
				}
			});
			btnEndDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new EndDatePickerFragment();
					newFragment.show(getSupportFragmentManager(), "datePicker");
				}
			});
			// Toggle precio/precio oferta
			llPrice = (LinearLayout) findViewById(R.id.llPrice);
			// When the box is checked, both price rows are hidden and the price checks on submit
			// are skipped; the price texts are still sent as typed.
			llOfferPrice = (LinearLayout) findViewById(R.id.llOfferPrice);
			checkbox = (CheckBox) findViewById(R.id.checkBox);
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				   	if (((CheckBox) v).isChecked()) {
				   		llPrice.setVisibility(LinearLayout.GONE);
				   		llOfferPrice.setVisibility(LinearLayout.GONE);
				   	} else {
				   		llPrice.setVisibility(LinearLayout.VISIBLE);
				   		llOfferPrice.setVisibility(LinearLayout.VISIBLE);
				   	}
				}
			});
			// Crear oferta
			btnCreateNewOffer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The spinner's first item is the placeholder with id 0 that
					// RetrieveCategoriesTask inserts, so an id of 0 means nothing was chosen.
					Category cat = (Category) selectCategory.getSelectedItem();
					List<String> errors = new ArrayList<String>();
					
					// Errores
					if (!imageLoaded) {
						// The checks append in a fixed order (image, name, description, category,
						// prices, dates), and only the first message is shown, so the user fixes
						// one problem per tap.
						errors.add("Añade una imagen para la oferta");
					}
					if (etName.getText().toString().trim().matches("")) {
						errors.add("Introduce el nombre de la oferta");
					}
					if (etDescription.getText().toString().trim().matches("")) {
						errors.add("Introduce la descripción de la oferta");
					}
					if (cat.getId() == 0) {
						errors.add("Selecciona una categoría de ofertas");
					}
					if (!checkbox.isChecked()) {
						if (etPrice.getText().toString().trim().matches("")) {
							errors.add("Introduce el precio de la oferta");
						}
						if (etOfferPrice.getText().toString().trim().matches("")) {
							errors.add("Introduce el precio en oferta");
						}
						// This comparison runs only when every earlier check passed, so both price
						// fields are known to be non-empty before they are parsed.
						if (errors.size() == 0) {
							float price = Float.valueOf(etPrice.getText().toString().trim());
							float priceOffer = Float.valueOf(etOfferPrice.getText().toString().trim());
							if (price <= priceOffer) {
								errors.add("El precio en oferta no puede ser menor al precio normal");
							}
						}
					}
					// The date texts come from onCreate, the picker fragments or the reset after a
					// create, which all write dd/MM/yyyy, so this parse matches them.
					// Calendar.compareTo returns 1 when the start is later, so an equal or later
					// start adds the message.
					Calendar calStart = Calendar.getInstance();
					Calendar calEnd = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					try {
						calStart.setTime(sdf.parse(btnStartDate.getText().toString()));
						calEnd.setTime(sdf.parse(btnEndDate.getText().toString()));
						if ((calStart.compareTo(calEnd) == 0) || (calStart.compareTo(calEnd) == 1)) {
							errors.add("La fecha de fin de oferta no puede ser menor a la fecha de inicio");
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// An error only opens a dialog; the form keeps its values and nothing is sent.
					if (errors.size() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewOfferActivity.this);
						builder.setMessage(errors.get(0))
							   .setTitle(R.string.dialog_create_offer_title);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						progressBarContainer.setVisibility(LinearLayout.VISIBLE);
						Category catSelected = (Category) selectCategory.getSelectedItem();
						// isPromo is "1" when the box is checked and "0" otherwise, sent as a
						// string like every other argument.
						String isPromo = "1";
						if (!checkbox.isChecked()) {
							isPromo = "0";
						}
						// The order of these nine strings is the index order CreateNewOfferTask
						// reads from params, so adding or moving a field means changing both
						// places.
						new CreateNewOfferTask().execute(etName.getText().toString(), etDescription.getText().toString(), 
							    String.valueOf(catSelected.getId()), etPrice.getText().toString(), etOfferPrice.getText().toString(), 
							    btnStartDate.getText().toString(), btnEndDate.getText().toString(), etUrl.getText().toString(),
							    isPromo);
					}
				}
			});
			// Started only when connected; its onPostExecute is the only place that hides the
			// progress overlay and sets the spinner adapter.
			new RetrieveCategoriesTask().execute();
		}
	}
	
	/**
	 * Each request code from selectImage has its own branch. All of them set bmBig (uploaded) and
	 * bmSmall (shown), apply the EXIF rotation and set imageLoaded only after the preview is set.
	 * Any exception is printed and leaves imageLoaded as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled camera or picker returns a code other than RESULT_OK, so the current image
		// and imageLoaded stay as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				try {
					// The camera was told to write temp.jpg in the external storage root, so the
					// root listing is scanned for that exact name.
					File f = new File(Environment.getExternalStorageDirectory().toString());
					for (File temp : f.listFiles()) {
						if (temp.getName().equals("temp.jpg")) {
							f = temp;
							break;
						}
					}
					// Only the 90 and 180 degree orientation tags lead to a rotation in the
					// switches below; any other tag leaves the bitmap as decoded.
					ExifInterface ei = new ExifInterface(f.getAbsolutePath());
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					
					Matrix mBig = new Matrix();
					Matrix mSmall = new Matrix();
				
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
			        // The first decode reads bounds only, so the file's real width and height are
			        // known before any pixels are decoded.
			        btmapOptions.inJustDecodeBounds = true;
			        BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
			        int outWidth = btmapOptions.outWidth;
			        int outHeight = btmapOptions.outHeight;
			        
			        // Imagen grande (inSampleSize = 2)
			        btmapOptions.inSampleSize = 2;
			        // The upload copy is decoded at half size in RGB_565 with dithering, which
			        // uses half the bytes per pixel of the default ARGB_8888.
			        btmapOptions.inJustDecodeBounds = false;
					btmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					btmapOptions.inDither = true;
					bmBig = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
					
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						mBig.postRotate(90);
						bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						mBig.postRotate(180);
						bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
						break;
					}
			
					// Imagen pequeña (sampleSize)
					// The decode at sample size 2 halved outWidth and outHeight, so the file's own
					// size is put back first.
					btmapOptions.outWidth = outWidth;
					// The size check and calculateInSampleSize both use the restored file
					// dimensions, and the small decode reuses the same options, so it is also
					// RGB_565.
					btmapOptions.outHeight = outHeight;
					int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
					// Files over 1200 pixels on either side use a fixed step of 4, so a 3264x2448
					// photo becomes 816x612; smaller files use the view-based size.
					if (btmapOptions.outWidth > 1200 || btmapOptions.outHeight > 1200) {
						// Si la imagen original tiene más de 1200 píxeles
						btmapOptions.inSampleSize = 4;
					} else {
						btmapOptions.inSampleSize = smallImageSampleSize;
					}
					bmSmall = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						mSmall.postRotate(90);
						bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(),bmSmall.getHeight(), mSmall, true);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						mSmall.postRotate(180);
						bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(),bmSmall.getHeight(), mSmall, true);
						break;
					}
					ivOffer.setImageBitmap(bmSmall);
					imageLoaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == GALLERY_KITKAT_INTENT_CALLED){
				// ACTION_OPEN_DOCUMENT results come here. URIs under the documents-storage
				// authority checked below use the document id and streams; all others use a
				// persisted grant and a media-store path.
				Uri originalUri = data.getData();
				String selectedImagePath = "path";
				
				if (originalUri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
					try {
						// In this branch the pixels come from the content stream, and the
						// media-store path is used only for the EXIF orientation.
						InputStream is = getContentResolver().openInputStream(originalUri);
						// Obtenemos el id de la imagen y lo parseamos
						String wholeID = DocumentsContract.getDocumentId(originalUri);
						// A document id has the form type:number, so the part after the colon is
						// the media-store _ID used in the selection argument.
						String[] column = { MediaStore.Images.Media.DATA };
						String sel = MediaStore.Images.Media._ID + "=?";
						String id = wholeID.split(":")[1];
				    	Cursor cursor =  getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,   
				                  column, sel, new String[]{ id }, null);
						String filePath = "";
						int columnIndex = cursor.getColumnIndex(column[0]);
						if (cursor.moveToFirst()) {
							filePath = cursor.getString(columnIndex);
						}
						cursor.close();
						
						// When no media-store row matches, filePath stays empty and the
						// ExifInterface call below is given that empty path.
						ExifInterface ei = new ExifInterface(filePath);
						int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						Matrix mBig = new Matrix();
						Matrix mSmall = new Matrix();
					
						BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
						// The upload copy is decoded from the stream with default options, at full
						// size and without sampling.
						bmBig = BitmapFactory.decodeStream(is, null, btmapOptions);
						is.close();
						
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							mBig.postRotate(90);
							bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							mBig.postRotate(180);
							bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
							break;
						}
						
						btmapOptions.inJustDecodeBounds = true;
						// A decoded stream can't be read again, so the URI is reopened once for
						// the bounds pass and once more for the preview decode.
						InputStream isOptions = getContentResolver().openInputStream(originalUri);
						BitmapFactory.decodeStream(isOptions, null, btmapOptions);
						isOptions.close();
						
						// The bounds pass has just written the image size into the options, which
						// is what calculateInSampleSize reads.
						int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
						
						btmapOptions.inJustDecodeBounds = false;
						btmapOptions.inSampleSize = smallImageSampleSize;
						InputStream isThumb = getContentResolver().openInputStream(originalUri);
						bmSmall = BitmapFactory.decodeStream(isThumb, null, btmapOptions);
						isThumb.close();
						
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							mSmall.postRotate(90);
							bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							mSmall.postRotate(180);
							bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
							break;
						}
						ivOffer.setImageBitmap(bmSmall);
						imageLoaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						// Only the read and write grant bits from the result intent are kept,
						// since those are the flags a persistable grant accepts.
						int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
						// The last path segment has the form type:number; the part after the colon
						// is the media-store id used in the query below.
						String id = originalUri.getLastPathSegment().split(":")[1];

						final String[] imageColumns = { MediaStore.Images.Media.DATA };
						final String imageOrderBy = null;
						// getUri picks the external image table when storage is mounted and the
						// internal one otherwise.
						Uri uri = getUri();
						// The id is concatenated into the selection text. If no row matches,
						// selectedImagePath keeps its initial value, and the EXIF read and decodes
						// below use it.
						Cursor imageCursor = managedQuery(uri, imageColumns, MediaStore.Images.Media._ID + "=" + id, null, imageOrderBy);  
						if (imageCursor.moveToFirst()) {
							selectedImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
						}
						
						ExifInterface ei = new ExifInterface(selectedImagePath);
						int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						Matrix mBig = new Matrix();
						Matrix mSmall = new Matrix();
					
						BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
						
						// Sacamos la foto original
						bmBig = BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
						
						// In this branch and in SELECT_FILE, bmBig is decoded from the file at
						// full size with default options.
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							mBig.postRotate(90);
							bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							mBig.postRotate(180);
							bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
							break;
						}
						
						// The options object from the full decode is reused. Switching to
						// bounds-only refreshes outWidth and outHeight for the sample size, and
						// inJustDecodeBounds is cleared again before the preview decode.
						btmapOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
						
						int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
						
						btmapOptions.inJustDecodeBounds = false;
						btmapOptions.inSampleSize = smallImageSampleSize;
						bmSmall = BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
						
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							mSmall.postRotate(90);
							bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							mSmall.postRotate(180);
							bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
						}
						ivOffer.setImageBitmap(bmSmall);
						imageLoaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == SELECT_FILE) {
				try {
					// ACTION_GET_CONTENT results, below KitKat, come here. getPath turns the
					// content URI into a file path through the media-store DATA column.
					Uri selectedImageUri = data.getData();
					String tempPath = getPath(selectedImageUri, NewOfferActivity.this);
					
					ExifInterface ei = new ExifInterface(tempPath);
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Matrix mBig = new Matrix();
					Matrix mSmall = new Matrix();
				
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
					
					// Sacamos la foto original
					bmBig = BitmapFactory.decodeFile(tempPath, btmapOptions);
					
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							mBig.postRotate(90);
							bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							mBig.postRotate(180);
							bmBig = Bitmap.createBitmap(bmBig, 0, 0, bmBig.getWidth(), bmBig.getHeight(), mBig, true);
							break;
					}
					// Same bounds, sample-size and preview sequence as the branch above, now on
					// the path from getPath.
					btmapOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(tempPath, btmapOptions);
					
					int smallImageSampleSize = calculateInSampleSize(btmapOptions, ivOffer.getWidth(), ivOffer.getHeight());
					
					btmapOptions.inJustDecodeBounds = false;
					btmapOptions.inSampleSize = smallImageSampleSize;
					bmSmall = BitmapFactory.decodeFile(tempPath, btmapOptions);
					
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							mSmall.postRotate(90);
							bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							mSmall.postRotate(180);
							bmSmall = Bitmap.createBitmap(bmSmall, 0, 0, bmSmall.getWidth(), bmSmall.getHeight(), mSmall, true);
					}
					ivOffer.setImageBitmap(bmSmall);
					imageLoaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
     * Función para seleccionar las imágenes de la oferta
     */
    private void selectImage() {
		// Item positions drive the switch below: 0 is the camera and 1 the library, and each
		// launch uses the request code onActivityResult routes on.
		final CharSequence[] items = { "Usar la cámara", "Elegir de la librería" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cargar imagen");
        builder.setItems(items, new DialogInterface.OnClickListener() {
         @Override
		public void onClick(DialogInterface dialog, int item) {
           switch (item) {
               case 0:
                   Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                   // The camera writes the full picture to this fixed file instead of returning it
                   // in the intent, and the REQUEST_CAMERA branch reads the same name back.
                   intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                   startActivityForResult(intent, REQUEST_CAMERA);
                   break;
               case 1:
                   // Below KitKat, ACTION_GET_CONTENT leads to SELECT_FILE. From KitKat on,
                   // ACTION_OPEN_DOCUMENT leads to GALLERY_KITKAT_INTENT_CALLED, whose URIs are
                   // handled with document ids and persisted grants.
                   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            	   Intent intent2 = new Intent();
	                   intent2.setType("image/jpeg");
	                   intent2.setAction(Intent.ACTION_GET_CONTENT);
	                   startActivityForResult(Intent.createChooser(intent2, "Select File"), SELECT_FILE);
                   } else {
                	   Intent intent3 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                	   intent3.addCategory(Intent.CATEGORY_OPENABLE);
                	   intent3.setType("image/jpeg");
                	   startActivityForResult(intent3, GALLERY_KITKAT_INTENT_CALLED);
                   }
                   break;
            } }
         });
		builder.show();
	}
    
    public String getPath(Uri uri, Activity activity) {
		// Asks the resolver for the DATA column of the given URI and returns the first row's
		// value, the file path that SELECT_FILE decodes.
		String[] projection = { MediaStore.MediaColumns.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		// getColumnIndexOrThrow throws when the column is absent; SELECT_FILE's catch prints that
		// and leaves the image unchanged.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
    
    private Uri getUri() {
        // Any state other than mounted, read-only included, falls back to the internal image
        // table.
        String state = Environment.getExternalStorageState();
        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
           return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
           
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
    
    
	public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today's date, not on the date shown on the button.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The picker's month is zero-based. The result is written as dd/MM/yyyy to match the
         * parsing at submission. The date goes to the start-date button of the activity that
         * shows the picker, so one recreated after a rotation writes into the new screen.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
        	// For example, day 5 and month index 2 become "05" and "03".
        	String strDay;
			if (day < 10) {
				strDay = "0" + String.valueOf(day);
			} else {
				strDay = String.valueOf(day);
			}
			String strMonth;
			if ((month + 1) < 10) {
				strMonth = "0" + String.valueOf(month + 1);
			} else {
				strMonth = String.valueOf(month + 1);
			}
            ((NewOfferActivity) getActivity()).btnStartDate.setText(strDay + "/" + strMonth + "/" + year);
        }
    }
    
    
	public static class EndDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Same formatting as the start picker, written to the end-date button. The order of the
         * two dates is checked only when the offer is submitted.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
        	String strDay;
			if (day < 10) {
				strDay = "0" + String.valueOf(day);
			} else {
				strDay = String.valueOf(day);
			}
			String strMonth;
			if ((month + 1) < 10) {
				strMonth = "0" + String.valueOf(month + 1);
			} else {
				strMonth = String.valueOf(month + 1);
			}
            ((NewOfferActivity) getActivity()).btnEndDate.setText(strDay + "/" + strMonth + "/" + year);
        }
    }
    
    
    /**
	 * AsyncTask que se conecta al servidor y pide un listado de categorías
	 */
	class RetrieveCategoriesTask extends AsyncTask <String, Void, List<Category>> {
		
		/**
		 * Returns whatever was parsed before a failure: an empty list if the request fails, or the
		 * categories read so far if the JSON breaks partway.
		 */
		protected List<Category> doInBackground(String... params) {
			List<Category> categories = new ArrayList<Category>();
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
				String default_url = prefs.getString("default_url", null);
				// The base URL comes from shared preferences under default_url and must end so
				// that "categorias" can be appended directly.
				HttpGet httpget = new HttpGet(default_url + "categorias");
				httpget.setHeader("Content-Type", "application/json");
				httpget.setHeader("Accept", "application/json");
				HttpResponse response = httpclient.execute(httpget);
				
				// Only 200 and 201 are parsed; any other status falls through and the list stays
				// empty.
				switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
						String jsonResponse = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(jsonResponse);
						// Each category object has cod, nombre, icono_app and a subcategorias
						// array. The list is flattened, with each parent followed right after by
						// its subcategories.
						JSONArray jsonCategories = jsonObject.getJSONArray("categorias");
						for (int i = 0; i < jsonCategories.length(); i++) {
							Category category = new Category();
							JSONObject jsonCategory = jsonCategories.getJSONObject(i);
			
							category.setId(jsonCategory.getInt("cod"));
							category.setName(jsonCategory.getString("nombre"));
							category.setIconApp(jsonCategory.getString("icono_app"));
							category.setEnabled(true);
							categories.add(category);

							// Subcategories get only an id and a name; no icon is set and
							// setEnabled is not called for them here.
							JSONArray jsonSubcategories = jsonCategory.getJSONArray("subcategorias");
							for (int j = 0; j < jsonSubcategories.length(); j++) {
								Category subCategory = new Category();
								JSONObject jsonSubcat = jsonSubcategories.getJSONObject(j);
				
								subCategory.setId(jsonSubcat.getInt("cod"));
								subCategory.setName(jsonSubcat.getString("nombre"));
								categories.add(subCategory);
							}
						}
						
						break;
				}
			} catch(Exception ex){
				ex.printStackTrace();	
			}
			return categories;
	    }
	
		protected void onPostExecute(List<Category> categories) {
			try {
				// Añadimos como primer elemento "Selecciona una categoría"
				Category cat = new Category();
				cat.setEnabled(true);
				cat.setName("Selecciona una categoría:");
				cat.setId(0);
				// The placeholder goes in at index 0 even on an empty result, so the spinner
				// always has one item whose id is 0, the value the create button rejects.
				categories.add(0, cat);
				
				// Seteamos el selector de categorías
				selectCategory.setAdapter(new CategoriesSpinnerAdapter(NewOfferActivity.this, R.layout.spinner_row_layout, R.id.tvName, categories));
				// The overlay is hidden only when the adapter was set without throwing; the empty
				// catch leaves it visible otherwise.
				progressBarContainer.setVisibility(LinearLayout.GONE);
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * AsyncTask que se conecta al servidor y crea una nueva oferta
	 * 
	 * 		Errores:	- 6: Token caducado
	 * 					- 1: Error desconocido
	 * 					- 0: Todo OK
	 * 
	 * @param name. Nombre de la oferta
	 * @param description. Descripción de la oferta
	 * @param catSelId. Id de la categoría
	 * @param price. Precio de la oferta
	 * @param offerPrice. Precio de la oferta en promoción
	 * @param startDate. Fecha de inicio de la oferta
	 * @param endDate. Fecha de fin de la oferta
	 * @param url. URL del producto en el ecommerce
	 * @param isPromo. Indica es un anuncio y no una oferta: 0-no, 1- sí
	 */
	class CreateNewOfferTask extends AsyncTask <String, Void, Integer> {
		/**
		 * Declared but never assigned in this task; failures are expressed only through the
		 * returned code.
		 */
		private Exception exception;
		
		protected Integer doInBackground(String... params) {
			// Starts at -1 and keeps that value when an exception occurs before a response is
			// read; onPostExecute then treats it like any other nonzero code.
			int error = -1;
				
			try {
				// Parámetros
				String name = params[0];
				String description = params[1];
				String catSelId = params[2];
				String price = params[3];
				String offerPrice = params[4];
				String startDate = params[5];
				String endDate = params[6];
				String url = params[7];
				String isPromo = params[8];
				
				// Creamos un objeto HttpClient
				HttpClient httpclient = new DefaultHttpClient();
				// The bearer token and company code are read from the same preferences file as the
				// base URL; a missing cod_emp is sent as "0".
				SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
				String default_url = prefs.getString("default_url", null);
				String token = prefs.getString("token", null);
		
				// Creamos el POST
				HttpPost httppost = new HttpPost(default_url + "ofertas");
				
				// Añadimos los headers
				httppost.setHeader("Content-Type", "application/json");
				httppost.setHeader("Accept", "application/json");
				httppost.addHeader("Authorization", "Bearer " + token);

				// Creamos el JSON
				JSONObject obj = new JSONObject();
				// Only name, description and URL are trimmed here. Category and prices are sent as
				// the raw strings passed in.
				obj.put("name", name.trim());
				obj.put("description", description.trim());
				obj.put("category", catSelId);
				obj.put("price", price);
				obj.put("offerprice", offerPrice);
				// Dates arrive as dd/MM/yyyy and are sent as yyyy-MM-dd by reversing the three
				// slash-separated parts.
				String[] startDateComps = startDate.split("/");
				obj.put("startdate", startDateComps[2] + "-" + startDateComps[1] +  "-" + startDateComps[0]);
				String[] endDateComps = endDate.split("/");
				obj.put("enddate", endDateComps[2] + "-" + endDateComps[1] +  "-" + endDateComps[0]);
				obj.put("url", url.trim());
				obj.put("cod_emp", String.valueOf(prefs.getInt("cod_emp", 0)));
				// Creamos el byte array

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// bmBig is set only when imageLoaded is true, and the create button checks
				// imageLoaded before starting this task.
				int originalWidth = bmBig.getWidth();
				int originalHeight = bmBig.getHeight();
				float ratio = (float)originalWidth/(float)originalHeight;
				// The width is fixed at 800 and the height keeps the aspect ratio: a 1600x1200
				// image has ratio 1.333 and becomes 800x600. Narrower images are scaled up to 800.
				Bitmap bm = Bitmap.createScaledBitmap(bmBig, 800, (int)(800 / ratio), false);
				bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				byte[] byteArray = stream.toByteArray();
				// The JPEG bytes at quality 80 are Base64 text under "image", so the request body
				// holds the whole picture as one JSON string.
				String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
				obj.put("image", encodedImage);
				obj.put("isPromo", isPromo);
				// Agregamos el objeto al POST
				httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
				// Hacemos la petición POST
				HttpResponse response = httpclient.execute(httppost);
				
				// Evaluamos el resultado
				switch (response.getStatusLine().getStatusCode()) {
					// For 200 and 201 the result is the server's own "error" field; any other
					// status maps to 1.
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
						String jsonResponse = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(jsonResponse);
						error = jsonObject.getInt("error");
						break;
					default:
						error = 1;
						break;
				}
			} catch(Exception ex){
				ex.printStackTrace();	
			}
			return error;
	    }
		
		protected void onPostExecute(Integer error) {
			progressBarContainer.setVisibility(LinearLayout.GONE);
			// 0 means the offer was created. 6 triggers a token refresh and relaunches this
			// screen. Anything else logs the device out and shows the error, and the screen closes
			// once it is dismissed.
			if (error == 0) {
				// Limpiamos los campos
				etName.setText("");
				// The form is reset to its starting values, including the week-long default dates
				// and the no_image drawable, just before finish closes the screen.
				etDescription.setText("");
				selectCategory.setSelection(0);
				etPrice.setText("");
				etOfferPrice.setText("");
				etUrl.setText("");
				Calendar calendar = Calendar.getInstance();
				String startDay, startMonth;
				if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
					startDay = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					startDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				}
				if ((calendar.get(Calendar.MONTH) + 1) < 10) {
					startMonth = "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
				} else {
					startMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
				}
				btnStartDate.setText(startDay + "/" + startMonth + "/" + calendar.get(Calendar.YEAR));
				calendar.add(Calendar.DAY_OF_YEAR, 7);
				btnEndDate = (Button) findViewById(R.id.btnEndDate);
				String endDay, endMonth;
				if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
					endDay = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					endDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				}
				if ((calendar.get(Calendar.MONTH) + 1) < 10) {
					endMonth = "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
				} else {
					endMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
				}
				btnEndDate.setText(endDay + "/" + endMonth + "/" + calendar.get(Calendar.YEAR));
				ivOffer.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
				
				// Cerramos nuestra actividad
				finish();
			} else if (error == 6) {
				// Token caducado
				utils.sendRefreshToken();
				// The same intent is started again after finish, so the user returns to an empty
				// form and the offer is not resent.
				finish();
				startActivity(getIntent());
			} else {
				// Sino -> Hacemos logout, cerramos la actividad y mostramos el error
				utils.logoutDevice();
				// The options menu is rebuilt right after logging out, and the dialog below closes
				// the screen when it is dismissed.
				invalidateOptionsMenu();
				AlertDialog.Builder builder = new AlertDialog.Builder(NewOfferActivity.this);
				builder.setMessage(R.string.dialog_update_offer_error_message)
					   .setTitle(R.string.dialog_create_offer_error_title)
					   .setOnDismissListener(new DialogInterface.OnDismissListener() {
						   @Override
						   public void onDismiss(DialogInterface dialog) {
							   finish();
						   }
					   });
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
}
