/*
 * Full-screen player for one video identified by a hash, with share, rate and ratings-list
 * controls. onCreate reads the hash, the frame size and the rating state from the intent and looks
 * up a local file path in the videos provider. If no path is found, it registers a download
 * receiver, shows a loading dialog and requests the video from the server. Each onResume sizes the
 * SurfaceView and creates a new MediaPlayer. surfaceCreated attaches the player and prepares a
 * known file, the receiver prepares the file once its path arrives, and onPause releases the
 * player. Rating changes go to the local provider and are synced to the server only when a network
 * is available.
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
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class ACVideoViewer extends AppCompatActivity  implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Static, so these outlive the activity instance; each onCreate overwrites them, and the
     * download receiver also writes localUri.
     */
    private static String localUri, hash;
    /**
     * Video frame size from the intent extras (default 0), used in onResume to keep the aspect
     * ratio.
     */
    private static int sizeX, sizeY;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private Context context;
    private SeekBar progressBar;
    private ImageView rateButton, playButton, pauseButton;
    private TextView ratingsView;
    private AlertDialog loadingDialog;
    /**
     * Whether the current user has rated this video, taken from the boolean extra "res1int" and
     * flipped by the rate button.
     */
    boolean rated;
    private int ratingCount;
    /**
     * Copied into BaseCommentsActivity.needsReload at every onPause.
     */
    private boolean ratingChanged = false;
    /**
     * Non-null only while registered; onReceive and onDestroy both set it to null after
     * unregistering.
     */
    static ACVideoViewer.DownloadReceiver receiver;

    @Override
    public void onClick(final View v) {
        Integer iVal;
        // Every handled click, including a tap on the video surface, first plays the
        // scale_update_text animation on the clicked view.
        Animation a = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
        a.reset();
        v.clearAnimation();
        v.startAnimation(a);
        switch (v.getId()) {
            case R.id.full_screen_viewer_share:
                // Sharing needs a known local file, which is exposed through the FileProvider
                // authority with a temporary read grant for the receiving app.
                if (localUri!=null && !localUri.isEmpty()) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.melnetia.melnetia.provider", new File(localUri)));
                    sendIntent.setType("video/mp4");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sendIntent, "send"));
                }
                break;
            case R.id.full_screen_viewer_rate:
                NetworkChecker netCh = new NetworkChecker(context);
                ContentResolver contRes = getContentResolver();
                ContentValues cv = new ContentValues();
                ContentValues cvR = new ContentValues();
                ratingChanged = true;
                // The first rating inserts a ratings row keyed by hash, entity type and session
                // token. The video row then gets res1int 1 (rated) and res2int set to the new
                // count, the same two values onCreate reads from the intent.
                if (!rated) {
                    cvR.put("res2text", hash);
                    iVal = EntityType.VIDEO.ordinal();
                    cvR.put("res1int", iVal);
                    cvR.put("climberid", RouteUtils.sessionToken);
                    cvR.put("rate", 1);
                    iVal = 0; cvR.put("dirty", iVal);
                    contRes.insert(ACContentProvider.RATINGS_URI, cvR);
                    cv.put("res1int", 1);
                    iVal = ++ratingCount; cv.put("res2int", iVal);
                    contRes.update(ACContentProvider.VIDEOS_URI, cv , "res1text = ?", new String[]{String.valueOf(hash)});
                    rated = true;
                    ratingsView.setText(Integer.toString(ratingCount));
                    ratingsView.setVisibility(View.VISIBLE);
                    Drawable drawable = getResources().getDrawable(R.mipmap.starbig);
                    ((ImageView)v).setImageDrawable(drawable);
                } else {
                    // Unrating updates the user's existing row for this hash and token to dirty 2
                    // instead of deleting it.
                    iVal = 2; cvR.put("dirty", iVal);
                    iVal = EntityType.VIDEO.ordinal(); cvR.put("res1int", iVal);
                    contRes.update(ACContentProvider.RATINGS_URI, cvR, "res2text = ? AND climberid = ?", new String[]{String.valueOf(hash), RouteUtils.sessionToken});
                    // The count never goes below 0: a count of 0 decrements to -1 and is raised
                    // back to 0.
                    ratingCount = Math.max(0, --ratingCount); cv.put("res2int", ratingCount);
                    iVal = 0; cv.put("res1int", iVal);
                    contRes.update(ACContentProvider.VIDEOS_URI, cv , "res1text = ?", new String[]{String.valueOf(hash)});
                    rated = false;
                    ratingsView.setText(Integer.toString(ratingCount));
                    if (ratingCount == 0) ratingsView.setVisibility(View.GONE);
                    Drawable drawable = getResources().getDrawable(R.mipmap.starbigout);
                    ((ImageView)v).setImageDrawable(drawable);
                }
                // Offline, the change stays only in the provider rows written above.
                if (netCh.isConnected()) new SyncRequests(context, RouteUtils.baseUrl,0).syncRouteVotes();
                break;
            case R.id.full_screen_viewer_ratings:
                // Opens the ratings list for this video; the route name extras are sent empty
                // because no route is involved.
                Intent i = new Intent(context, ACSeeRouteRatings.class);
                i.putExtra("forhash", hash);
                i.putExtra("forentity", EntityType.VIDEO.ordinal());
                i.putExtra("routename", "");
                i.putExtra("routeintname", "");
                i.putExtra("routeintname", "");
                context.startActivity(i);
                break;
            case R.id.video_surface :
                // A tap on the video toggles playback. Pausing shows the seek bar at the current
                // position with the duration as its maximum, and resuming hides it.
                if (mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    progressBar.setMax(mediaPlayer.getDuration());
                    // The seek listener ignores fromUser, so this setProgress also seeks the
                    // player to the position it already has.
                    progressBar.setProgress(mediaPlayer.getCurrentPosition());
                    progressBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    a = AnimationUtils.loadAnimation(context, R.anim.scale_alpha_fade_in);
                    a.reset();
                    pauseButton.clearAnimation();
                    pauseButton.startAnimation(a);
                }else{
                    mediaPlayer.start();
                    progressBar.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    a = AnimationUtils.loadAnimation(context, R.anim.scale_alpha_fade_out);
                    a.reset();
                    // The play icon fades out and is hidden only when the animation ends, so it
                    // stays visible during the fade.
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            playButton.setVisibility(View.INVISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    playButton.clearAnimation();
                    playButton.startAnimation(a);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_viewer);
        context = this;
        Intent i = getIntent();
        hash = i.getStringExtra("hash");
        int iVal;
        sizeY = i.getIntExtra("sizey", 0);
        sizeX = i.getIntExtra("sizex", 0);
        Cursor cr = getContentResolver().query(ACContentProvider.VIDEOS_URI, null, "res1text = ?", new String[]{String.valueOf(hash)}, null);
        // A path stored in the provider takes priority; the intent's "localuri" is used only when
        // no video row matches the hash.
        if (cr.moveToFirst())localUri = cr.getString(cr.getColumnIndex("localuri"));
        else localUri = i.getStringExtra("localuri");
        cr.close();
        rated = i.getBooleanExtra("res1int", false);
        ratingCount = i.getIntExtra("res2int", 0);
        rateButton = findViewById(R.id.full_screen_viewer_rate);
        ratingsView = findViewById(R.id.full_screen_viewer_ratings);
        // If the layout has no share view, findViewById returns null and the resulting exception
        // is caught so the rest of setup continues.
        try{
            findViewById(R.id.full_screen_viewer_share).setOnClickListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        rateButton.setOnClickListener(this);
        ratingsView.setOnClickListener(this);
        iVal = ratingCount;
        // The count label appears only for a positive count.
        if (iVal > 0){
            ratingsView.setText(Integer.toString(iVal));
        }else ratingsView.setVisibility(View.GONE);
        if (rated) {
            Drawable drawable = getResources().getDrawable(R.mipmap.starbig);
            rateButton.setImageDrawable(drawable);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // With no local file, playback waits for the download broadcast, which carries the file
        // path in its extra.
        if (localUri == null || localUri.isEmpty()){
            IntentFilter filter = new IntentFilter ("com.postas.android.melnetia.BROADCAST_DOWNLOAD_MEDIA");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new ACVideoViewer.DownloadReceiver() ;
            // Android 13 and later require an exported flag for receivers registered at runtime;
            // this one accepts only broadcasts sent from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
            loadingDialog = new ProgressDialog(this, R.style.transparentDialog);
            loadingDialog.show();
            new SyncRequests(this, RouteUtils.baseUrl,0).requestVideo(hash);
        }
        progressBar = (SeekBar) findViewById(R.id.play_progress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks on any progress change, including programmatic ones from the pause
                // handler.
                if (mediaPlayer!=null) mediaPlayer.seekTo(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        playButton = findViewById(R.id.play_button);
        pauseButton = findViewById(R.id.pause_button);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow behaves like the back button.
            onBackPressed();
        }
        return true;

    }

    @Override
    public void onPause() {
        BaseCommentsActivity.needsReload = ratingChanged;
        super.onPause();
        // The player is released on every pause, and onResume creates a fresh one, so the two
        // calls must stay paired.
        mediaPlayer.release();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            // onReceive may already have unregistered it; unregistering twice throws
            // IllegalArgumentException, which is caught here.
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (loadingDialog != null) loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Surface setup runs on every resume because onPause released the previous player.
        surfaceView = (SurfaceView) findViewById(R.id.video_surface);
        surfaceView.setOnClickListener(this);
        surfaceHolder = surfaceView.getHolder();
        int w = ScreenUtils.getScreenWidth(context);
        int h = ScreenUtils.getScreenHeight(context);
        // In landscape, the surface keeps the video's aspect ratio at full height. For example, a
        // 720x1280 video on a 2340x1080 screen gets a width of 720*1080/1280 = 607.
        if (w > h){
            FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams((int)(sizeX*((double)h/sizeY)), ViewGroup.LayoutParams.MATCH_PARENT);
            prm.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(prm);
        }
        //ось тут нужно рассчитать размер по высоте
        surfaceHolder.setFixedSize(ScreenUtils.getScreenWidth(this), (int)(sizeY * ((double)w/sizeX)));
        // surfaceCreated runs later on the main thread, by which time the player created below
        // exists.
        surfaceHolder.addCallback(this);
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the player reports it is prepared.
                mp.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            mediaPlayer.setDisplay(holder);
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // With a known file, the video is prepared now; otherwise the download receiver prepares
        // it when the path arrives.
        if (localUri != null && !localUri.isEmpty()){
            prepareVideo();
        }
    }

    /**
     * Synchronous prepare on the calling thread. Errors are only printed, and the player then
     * stays unprepared.
     */
    void prepareVideo(){
        try {
            mediaPlayer.setDataSource(localUri);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override
    public void surfaceDestroyed(SurfaceHolder holder){}
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A one-shot receiver: it stores the path, unregisters itself and closes the loading
            // dialog.
            localUri = intent.getStringExtra("com.postas.android.melnetia.EXTRA");
            try{
                unregisterReceiver(receiver);
                receiver = null;
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            if (loadingDialog != null) loadingDialog.dismiss();
            try {
                mediaPlayer.setDataSource(localUri);
                mediaPlayer.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
