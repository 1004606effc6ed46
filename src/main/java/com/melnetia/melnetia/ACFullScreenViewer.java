/*
 * Shows one picture full screen with a star toggle for rating it, a rating count that opens the
 * ratings list, and a share action. onCreate reads the picture hash and the norate/noshare flags
 * from the launching intent and looks up a local file path in the pictures table. If a path is
 * found it decodes the file at once. If not, it registers a broadcast receiver, shows a loading
 * dialog and asks SyncRequests for the picture, and the receiver later decodes the delivered path.
 * Each rating tap writes to the ratings and pictures tables through the content provider and
 * starts a vote sync when a network is available. onPause passes the changed flag to
 * BaseCommentsActivity, and onDestroy unregisters the receiver and dismisses the dialog.
 */
package com.melnetia.melnetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class ACFullScreenViewer extends AppCompatActivity implements View.OnClickListener {

    /**
     * Hash of the shown picture. It is matched against res1text in the pictures table and res2text
     * in the ratings table. Because it is static, every instance of this activity shares it.
     */
    private static String entityHash;
    ACTouchImageView imageView;
    /**
     * Whether the current session has rated this picture. It starts from the boolean "res1int"
     * extra and flips on each tap of the star.
     */
    boolean rated;
    private ImageView rateButton;
    private TextView ratingsView;
    /**
     * Rating total shown in the label. It starts from the "res2int" extra and changes by one on
     * each star tap.
     */
    private int ratingCount;
    /**
     * Local file path of the picture, taken from the pictures table, the intent or the download
     * broadcast. It is static, so instances share it.
     */
    private static  String imageUri;
    private Context context;
    private AlertDialog loadingDialog;
    /**
     * Set by any star tap and copied to BaseCommentsActivity.needsReload in onPause.
     */
    private boolean rateChanged = false;

    @Override
    public void onClick(View v) {

        // Every click first plays a scale animation on the tapped view; clearing the view's
        // animation lets a quick second tap restart it.
        Animation textAnim = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
        textAnim.reset();
        v.clearAnimation();

        v.startAnimation(textAnim);

        switch (v.getId()) {

            case R.id.full_screen_viewer_rate:
                NetworkChecker netChecker = new NetworkChecker(context);

                ContentResolver resolver = getContentResolver();
                ContentValues prefValues = new ContentValues();
                ContentValues routeRatingValues = new ContentValues();
                // Set before the branch, so rating and unrating both count as a change.
                rateChanged = true;

                // Rating inserts a row with rate 1 and dirty 0 for this picture and session. It
                // then marks the picture as rated (res1int 1) and stores the raised count in
                // res2int. For example, a count of 3 becomes 4 and the label shows 4.
                if (!rated) {
                    routeRatingValues.put("res2text", entityHash);
                    routeRatingValues.put("res1int", EntityType.PICTURE.ordinal());
                    routeRatingValues.put("climberid", RouteUtils.sessionToken);
                    routeRatingValues.put("rate", 1);
                    routeRatingValues.put("dirty", 0);

                    resolver.insert(ACContentProvider.RATINGS_URI, routeRatingValues);


                    prefValues.put("res1int", 1);
                    prefValues.put("res2int", ++ratingCount);

                    resolver.update(ACContentProvider.PICTURES_URI,
                            prefValues,
                            "res1text = ?", new String[]{entityHash});

                    rated = true;

                    ratingsView.setText(Integer.toString(ratingCount));
                    ratingsView.setVisibility(View.VISIBLE);

                    Drawable buttonImage = getResources().getDrawable(R.mipmap.starbig);
                    ((ImageView) v).setImageDrawable(buttonImage);

                } else {

                    // Unrating keeps the session's rating row but marks it with dirty 2 for the
                    // sync that follows.
                    routeRatingValues.put("dirty", 2); //deleted
                    routeRatingValues.put("res1int", EntityType.PICTURE.ordinal());
                    resolver.update(ACContentProvider.RATINGS_URI, routeRatingValues,
                            "res2text = ? AND climberid = ?", new String[]{entityHash, RouteUtils.sessionToken});
                    // The decrement is clamped at zero, so a count of 0 stays 0 rather than
                    // becoming -1. The label is hidden once the count reaches 0.
                    ratingCount = Math.max(0, --ratingCount);
                    prefValues.put("res2int", ratingCount);
                    prefValues.put("res1int", 0);
                    resolver.update(ACContentProvider.PICTURES_URI,
                            prefValues,
                            "res1text = ?", new String[]{entityHash});

                    rated = false;
                    ratingsView.setText(Integer.toString(ratingCount));
                    if (ratingCount == 0) ratingsView.setVisibility(View.GONE);
                    Drawable buttonImage = getResources().getDrawable(R.mipmap.starbigout);
                    ((ImageView) v).setImageDrawable(buttonImage);
                }
                // The sync runs only when connected; otherwise the tap changes only the local
                // tables.
                if (netChecker.isConnected()) {
                    SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
                    syncRequests.syncRouteVotes();
                }
                break;
            // Opens the ratings screen for this picture, passing its hash and entity type; the
            // name extras are sent empty.
            case R.id.full_screen_viewer_ratings:
                Intent intentGuidePages = new Intent(context, ACSeeRouteRatings.class);
                intentGuidePages.putExtra("forhash", entityHash);
                intentGuidePages.putExtra("forentity", EntityType.PICTURE.ordinal());
                intentGuidePages.putExtra("routename", "");
                intentGuidePages.putExtra("routeintname", "");
                intentGuidePages.putExtra("routeintname", "");
                context.startActivity(intentGuidePages);

                break;
            case R.id.full_screen_viewer_share:

                // Sharing needs a local file, so while the download is pending a tap only animates
                // the button.
                if (imageUri != null && !imageUri.isEmpty()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    File file = new File(imageUri);
                    // FileProvider.getUriForFile turns the path into a content URI under this
                    // authority. It throws IllegalArgumentException if the file lies outside the
                    // roots configured for that provider.
                    Uri photoUri = FileProvider.getUriForFile(context, "com.melnetia.melnetia.provider", file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    shareIntent.setType("image/jpg");
                    // grants the receiving app read access to the shared URI
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "send"));

                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_viewer);
        context = this;
        Intent intent = getIntent();
        entityHash = (String) intent.getStringExtra("hash");
        boolean noRate = intent.getBooleanExtra("norate", false);
        boolean noShare = intent.getBooleanExtra("noshare", false);

        String selection = "res1text = ?";
        // A globaluri stored in the pictures table wins; the intent's value is used only when no
        // row has this hash.
        Cursor c = getContentResolver().query(ACContentProvider.PICTURES_URI, null, selection, new String[]{entityHash}, null);

        if (c.moveToFirst()) {
            imageUri = c.getString(c.getColumnIndex("globaluri"));
        } else {
            imageUri = (String) intent.getStringExtra("globaluri");

        }
        c.close();
        // The rated state and the count come from the intent extras, not from the row queried
        // above.
        rated = (boolean) intent.getBooleanExtra("res1int", false);
        ratingCount = (int) intent.getIntExtra("res2int", 0);

        imageView = (ACTouchImageView) findViewById(R.id.full_screen_viewer_image);
        rateButton = (ImageView) findViewById(R.id.full_screen_viewer_rate);
        ratingsView = (TextView) findViewById(R.id.full_screen_viewer_ratings);

        if (noRate) {
            rateButton.setVisibility(View.GONE);
            ratingsView.setVisibility(View.GONE);
        }
        if (noShare) findViewById(R.id.full_screen_viewer_share).setVisibility(View.GONE);

        findViewById(R.id.full_screen_viewer_share).setOnClickListener(this);
        rateButton.setOnClickListener(this);
        ratingsView.setOnClickListener(this);

        // A zero count hides the label; it appears again when a rating raises the count.
        if (ratingCount > 0) ratingsView.setText(Integer.toString(ratingCount));
        else ratingsView.setVisibility(View.GONE);

        if (rated) {
            Drawable buttonImage = getResources().getDrawable(R.mipmap.starbig);
            rateButton.setImageDrawable(buttonImage);
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving the bitmap's
        // memory. The return skips the download path below.
        if (imageUri != null && !imageUri.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bm = BitmapFactory.decodeFile(imageUri, options);
            imageView.setImageBitmap(bm);
            return;
        }

        // no local file yet: wait for the download broadcast
        IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD_MEDIA");
        // The receiver is registered before requestPicture so that a completion broadcast cannot
        // arrive before it exists. On Android 13 and later, RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        downloadReceiver = new DownloadCompleteReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(downloadReceiver, intentFilter);

        // The dialog stays up until the receiver gets a path or the activity is destroyed.
        loadingDialog = new ProgressDialog(this, R.style.transparentDialog);
        loadingDialog.show();
        SyncRequests syncRequests = new SyncRequests(this, RouteUtils.baseUrl, 0);
        syncRequests.requestPicture(entityHash);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so the activity consumes all menu selections.
        return true;
    }

    @Override
    public void onPause() {

        // Written on every pause, so leaving without a tap sets needsReload back to false.
        BaseCommentsActivity.needsReload = rateChanged;
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Unregisters here as well in case no download broadcast arrived. IllegalArgumentException
        // is caught because onReceive may already have unregistered the receiver. Clearing the
        // static field stops it from holding the receiver after this activity is gone.
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            downloadReceiver = null;
        }
        if (loadingDialog != null) loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Set in onCreate only when the picture must be downloaded first.
     */
    static ACFullScreenViewer.DownloadCompleteReceiver downloadReceiver;
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The delivered path replaces imageUri, so sharing works afterwards. The receiver then
            // unregisters itself because it handles a single delivery.
            imageUri = intent.getStringExtra("com.postas.android.melnetia.EXTRA");

            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (loadingDialog != null) loadingDialog.dismiss();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bm = BitmapFactory.decodeFile(imageUri, options);
            imageView.setImageBitmap(bm);

        }
    }

}
