/*
 * Puts three buttons (rate, comment, ascent) on a toolbar for one Route, which setRoute supplies;
 * every click handler reads that route, so setRoute must run before any click. A rate click adds
 * or marks off the current user's rating row. An ascent click opens a dialog that inserts an
 * ascent row, or offers to add another or mark the existing one deleted. A comment click opens the
 * comments screen. After each change, updateButtons recolours the icons from the route's dirty
 * fields, and updateRateCount or updateAscentCount write the new counters into the routes table
 * and rebind the host fragment's route info. The owner must set host and sectorView before rating,
 * ascent or share actions run, because those paths dereference both.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

public class RouteSocialBar extends LinearLayout implements View.OnClickListener {

    /**
     * The route on display. Its dirtyInRegion and dirtyClimbs fields record the user's rating and
     * ascent state, and the handlers change them in place on this same object, so the caller's
     * Route sees every update.
     */
    private Route route;
    private Context context;
    /**
     * Tint for the active buttons, set in setRoute: the grade colour, unless the route carries its
     * own colour.
     */
    private int routeColor;

    int pendingRequest;
    int pendingCode;

    /**
     * Owning fragment: its activity registers the download receiver, and its routeInfo is rebound
     * after any count changes.
     */
    SectorInfoFragment host;
    /**
     * View that getSectorBitmap renders when the sector row does not flag its own picture.
     */
    FrameLayout sectorView;

    /**
     * Inflates the toolbar into this view itself (attachToRoot true), so findViewById finds the
     * button ids among this bar's children, and all three buttons send their clicks to onClick.
     */
    public RouteSocialBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.route_social_toolbar, this, true);

        LinearLayout r = (LinearLayout)findViewById(R.id.route_rate_button);
        r.setOnClickListener(this);

        LinearLayout m = (LinearLayout)findViewById(R.id.route_comment_button);
        m.setOnClickListener(this);

        LinearLayout a = (LinearLayout)findViewById(R.id.route_ascent_button);
        a.setOnClickListener(this);
    }

    /**
     * Draws sectorView into a new ARGB_8888 bitmap of its current size, then also sets that bitmap
     * as the view's background. The view must already be laid out, since createBitmap throws on a
     * zero width or height.
     */
    private Bitmap getSectorBitmap(){
        Bitmap bitmap = Bitmap.createBitmap(sectorView.getWidth(), sectorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        sectorView.draw(canvas);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        sectorView.setBackgroundDrawable(drawable);

        return bitmap;
    }

    /**
     * Opens the chat screen with the share flag, the ascent type as an ordinal, the route and the
     * ascent time. It follows the same picture check as sendAscentReport, but passes on the saved
     * screenshot instead of storing a report.
     */
    private void shareAscent(AscentType ascent, long timestamp){

        ContentResolver provider = context.getContentResolver();
        Cursor sectorsData = provider.query(ACContentProvider.SECTORS_URI, null,
                "spothash = ? AND hash = ?", new String[]{route.spotHash, route.sectorHash}, null);

        boolean hasPicture = false;

        // With no matching sector row, hasPicture stays false and the sector view is captured
        // instead.
        if (sectorsData.moveToFirst()) {
            if (sectorsData.getInt(sectorsData.getColumnIndexOrThrow("res2int")) == 1) {
                hasPicture = true;
            }
        }
        sectorsData.close();

        Bitmap bitmap = null;
        if (!hasPicture){
            bitmap = getSectorBitmap();
        }

        Intent intent = new Intent(context, ACChats.class);
        intent.putExtra("share_ascent", 1);
        intent.putExtra("ascent", ascent.ordinal());
        intent.putExtra("route", route);
        intent.putExtra("date", timestamp);

        // Only the result of saving the screenshot is passed on, under the "bitmap" extra; a
        // sector with its own picture sends no image.
        if (bitmap != null)
            intent.putExtra("bitmap", ImageFiles.saveBitmapJpeg(context, bitmap, "temppics", "screenshot.jpg"));

        context.startActivity(intent);
    }

    /**
     * Tints each button from its dirty field. A value of 0 or 1 means an active entry: the icon is
     * multiplied by routeColor and the label takes the same colour. A negative value or 2 means
     * none: DST mode keeps the icon's own pixels and the label turns grey. Example: dirtyInRegion
     * -1 gives a grey rate button, and after a rating it becomes 0 and turns route-coloured.
     * Values above 2 match neither block and leave the drawable untinted.
     */
    private void updateButtons(Route route){
        Drawable rateDrawable = context.getResources().getDrawable(R.mipmap.infosector_rate);
        Drawable ascentDrawable = context.getResources().getDrawable(R.mipmap.infosector_ascent);

        if (route.dirtyInRegion == 1 || route.dirtyInRegion == 0){
            rateDrawable.setColorFilter(routeColor, PorterDuff.Mode.MULTIPLY);
            ((TextView)findViewById(R.id.rate_button_text)).setTextColor(routeColor);
            ((LinearLayout)findViewById(R.id.route_rate_button)).setOnClickListener(this);
        }

        if (route.dirtyInRegion < 0 || route.dirtyInRegion == 2) {
            rateDrawable.setColorFilter(context.getResources().getColor(R.color.white_color), PorterDuff.Mode.DST);
            ((TextView) findViewById(R.id.rate_button_text)).setTextColor(context.getResources().getColor(R.color.grey_color));
            ((LinearLayout)findViewById(R.id.route_rate_button)).setOnClickListener(this);
        }
        ((ImageView)findViewById(R.id.rate_button_image)).setImageDrawable(rateDrawable);

        // The ascent button follows the same 0/1 versus negative/2 rule, using dirtyClimbs.
        if (route.dirtyClimbs == 1 || route.dirtyClimbs == 0) {
            ascentDrawable.setColorFilter(routeColor, PorterDuff.Mode.MULTIPLY);
            ((TextView) findViewById(R.id.ascent_button_text)).setTextColor(routeColor);
            ((LinearLayout)findViewById(R.id.route_ascent_button)).setOnClickListener(this);
        }

        if (route.dirtyClimbs < 0 || route.dirtyClimbs == 2) {
            ascentDrawable.setColorFilter(context.getResources().getColor(R.color.white_color), PorterDuff.Mode.DST);
            ((TextView) findViewById(R.id.ascent_button_text)).setTextColor(context.getResources().getColor(R.color.grey_color));
            ((LinearLayout)findViewById(R.id.route_ascent_button)).setOnClickListener(this);
        }
        ((ImageView)findViewById(R.id.ascent_button_image)).setImageDrawable(ascentDrawable);
    }

    /**
     * Optionally plays the slide-up animation, then sets INVISIBLE, so the bar keeps its layout
     * space.
     */
    public void hide(boolean animate){
        if (animate)
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.social_up));
        setVisibility(View.INVISIBLE);
    }

    /**
     * Stores a report row, then, if a picture is given, scales it down, writes the full image and
     * a thumbnail, and inserts a picture row linked to the report. The report is inserted first,
     * so it exists even if the image save fails.
     */
    void savePhotoRecord(ContentValues reportData, Bitmap screen){
        ContentResolver provider = context.getContentResolver();
        provider.insert(ACContentProvider.REPORTS_URI, reportData);

        if (screen != null) {
            double scaledHeight = screen.getHeight();
            double scaledWidth = screen.getWidth();

            //reduce picture size to 1920px on any side
            if (scaledHeight >= scaledWidth){
                if (scaledHeight > 1920) {
                    scaledWidth = scaledWidth * (1920 / scaledHeight);
                    scaledHeight = 1920;
                }
            }else if (scaledWidth > 1920) {
                scaledHeight = scaledHeight * (1920 / scaledWidth);
                scaledWidth = 1920;
            }

            //thumb width is the full screen width on small screens, half of it otherwise
            double thumbWidth = ScreenUtils.getScreenWidth(context);
            if (ScreenUtils.getScreenWidth(context) < 1024)
                thumbWidth *= 1;
            else
                thumbWidth *= 0.5;

            // The thumbnail keeps the scaled aspect ratio. Example: a 1440 px wide screen gives a
            // 720 px thumb width, so a 1920x1280 picture gets a 480 px tall thumbnail.
            double thumbHeight = (thumbWidth/scaledWidth)*scaledHeight;

            // The double sizes are truncated to int here and in extractThumbnail.
            screen = Bitmap.createScaledBitmap(screen, (int)scaledWidth, (int)scaledHeight, true);

            Bitmap mThumbnail = ThumbnailUtils.extractThumbnail(screen,
                    (int)thumbWidth, (int)thumbHeight);

            ImageFileInfo storageInfo = createPhotoPaths();

            // Only when the full image saves are the thumbnail written and the picture row
            // inserted; the thumbnail's own save result is not checked.
            if (ImageFiles.saveBitmapToFileQuality(screen, storageInfo.filePath, 70)) {
                ImageFiles.saveBitmapToFileQuality(mThumbnail, storageInfo.thumbnailPath, 50);

                ContentValues picItem = new ContentValues();
                picItem.put("pictype", EntityType.REPORT.ordinal());
                picItem.put("dirty", 0);
                picItem.put("res1text", storageInfo.fileName);
                // res2text carries the report's res1text hash, which ties the picture to its
                // report.
                picItem.put("res2text", reportData.getAsString("res1text"));
                picItem.put("localuri", storageInfo.thumbnailPath);
                picItem.put("globaluri", storageInfo.filePath);
                // res1int holds the thumbnail width in pixels; res1real and res2real hold the
                // scaled full size.
                picItem.put("res1int", mThumbnail.getWidth());
                picItem.put("res1real", scaledWidth);
                picItem.put("res2real", scaledHeight);

                provider.insert(ACContentProvider.PICTURES_URI, picItem);
            }
        }
    }

    /**
     * Builds storage paths for a new photo. The directory is the "storagepath" preference, or the
     * app's external pictures directory when that preference is empty.
     */
    ImageFileInfo createPhotoPaths(){
        SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", context.MODE_PRIVATE);
        String storagePath = settings.getString("storagepath", "");
        try {
            // getExternalFilesDir returns null when external storage is not available, so toString
            // throws. The catch then shows a toast and returns info with all three fields null.
            if (storagePath.isEmpty())
                storagePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
        } catch (NullPointerException e) {
            Toast.makeText(context, context.getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
            return new ImageFileInfo(null, null, null);
        }

        File localDestination = new File("");
        File globalDestination = new File("");

        //generate hash
        long caltime = Calendar.getInstance().getTimeInMillis();
        String fileName = "";

        try {
            fileName = new Sha1Hasher().hash(Long.toString(caltime)).toString() + ".jpg";
            new File(storagePath);
            globalDestination = new File(storagePath + File.separator + fileName);
            localDestination = new File(storagePath + File.separator + "small" + File.separator + fileName);

            new File(storagePath + File.separator + "small").mkdirs();


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return new ImageFileInfo(fileName, globalDestination.toString(), localDestination.toString());
    }

    /**
     * Builds the ascent dialog around the report_ascent_dialog layout. All work happens in the
     * positive callback: it reads the type, date and share choice, inserts the ascent row, and
     * updates sync, buttons and counts.
     */
    void showAscentDialog(boolean addAscent){
        MaterialDialog.Builder dialogBuilder;
        SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", context.MODE_PRIVATE);

        dialogBuilder = new MaterialDialog.Builder(context);

        ContentResolver provider = context.getContentResolver();

        //create a new ascent item
        ContentValues newAscent = new ContentValues();

        dialogBuilder.title(R.string.report_ascent);
        dialogBuilder.positiveText(R.string.report);
        dialogBuilder.customView(R.layout.report_ascent_dialog, true);

        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action) {
                View dialogView = dialog.getCustomView();
                // REDPOINT is the default when no radio button is checked. retro_choice maps to
                // TOPROPE.
                AscentType type = AscentType.REDPOINT;

                if (((RadioButton) dialogView.findViewById(R.id.onsight_choice)).isChecked()) {
                    type = AscentType.ONSIGHT;
                }
                if (((RadioButton) dialogView.findViewById(R.id.flash_choice)).isChecked()) {
                    type = AscentType.FLASH;
                }
                if (((RadioButton) dialogView.findViewById(R.id.redpoint_choice)).isChecked()) {
                    type = AscentType.REDPOINT;
                }
                if (((RadioButton) dialogView.findViewById(R.id.retro_choice)).isChecked()) {
                    type = AscentType.TOPROPE;
                }

                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.ascent_date_picker);
                // Date takes the year minus 1900 and the zero-based month that DatePicker returns,
                // giving local midnight of the chosen day.
                Date date = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                long ascentDate = calendar.getTimeInMillis();

                boolean shouldShare = ((CheckBox) dialogView.findViewById(R.id.ascent_share)).isChecked();

                //ask user if he wants to share an ascent
                if (shouldShare) {
                    // The ascent row below is written whatever the user picks in this share
                    // dialog. The onPositive callback posts a report; the onNeutral one opens
                    // the chat share.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                    builder.title(R.string.share);
                    builder.content(R.string.share_ascent);
                    builder.positiveText(R.string.SHARE);
                    builder.neutralText(R.string.SENDTOFRIEND);
                    builder.negativeText(R.string.cancel);
                    // type is reassigned above, so a final copy is needed for the anonymous
                    // callbacks to capture it.
                    AscentType finalType = type;
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            sendAscentReport(finalType, ascentDate);
                        }
                    });

                    builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            shareAscent(finalType, ascentDate);
                        }
                    });
                    builder.show();
                }

                //write record to the database
                newAscent.put("regionhash", route.regionHash);
                newAscent.put("spothash", route.spotHash);
                newAscent.put("sectorhash", route.sectorHash);
                newAscent.put("routehash", route.hash);


                //assign grades
                newAscent.put("res3int", route.grade);
                newAscent.put("res4int", route.secondaryGrade);

                //assign route type
                newAscent.put("res2int", route.routeType);

                //generate hash
                Calendar calendar1 = Calendar.getInstance();
                long caltime = calendar1.getTimeInMillis();
                String fileHash = "";
                try {
                    fileHash = new Sha1Hasher().hash(Long.toString(ascentDate)).toString();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                newAscent.put("res1text", fileHash);
                newAscent.put("res3real", (double)caltime);

                //find spot name
                String fullRouteName = route.name;
                String secondaryName = "";
                if (route.intName != null && !route.intName.isEmpty()) {
                    secondaryName = route.intName;
                    fullRouteName = fullRouteName + " (" + secondaryName + ")";
                }

                // Looks up the spot name, then the region name, and stores them as "SpotName.
                // RegionName". Both lookups expect a matching row, since getString is called right
                // after moveToFirst.
                Cursor sectorsData = provider.query(ACContentProvider.SPOTS_URI, null,
                        "hash = ? AND regionhash = ?",
                        new String[]{route.spotHash, route.regionHash}, null);

                sectorsData.moveToFirst();
                String sectorName = sectorsData.getString(sectorsData.getColumnIndexOrThrow("name"));
                sectorsData.close();

                Cursor regionsData = provider.query(ACContentProvider.REGIONS_URI, null,
                        "hash = ?", new String[]{route.regionHash}, null);

                regionsData.moveToFirst();
                String regionName = sectorName + ". " + regionsData.getString(regionsData.getColumnIndexOrThrow("name"));
                regionsData.close();

                newAscent.put("res3text", fullRouteName);
                newAscent.put("res4text", regionName);
                // climberid comes from the "account" preference here, whereas sendAscentReport
                // uses RouteUtils.sessionToken.
                newAscent.put("climberid", settings.getString("account", ""));
                newAscent.put("res1int", type.ordinal());
                newAscent.put("date", ascentDate);
                newAscent.put("dirty", 0);

                provider.insert(ACContentProvider.ONSIGHTS_URI, newAscent);
                // Setting 0 makes updateButtons show the ascent button as active.
                route.dirtyClimbs = 0;

                //if online, download updates
                NetworkChecker checker = new NetworkChecker(context);
                // Online only: registers the host's updateReceiver for the download broadcast,
                // then starts a vote sync. From Android 13 (TIRAMISU), runtime receivers must
                // state an export flag, hence the two registerReceiver forms.
                if(checker.isConnected()) {
                    IntentFilter filter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        host.getActivity().registerReceiver(host.updateReceiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        host.getActivity().registerReceiver(host.updateReceiver, filter);
                    }

                    SyncRequests loader = new SyncRequests(context, RouteUtils.baseUrl, 0);
                    loader.syncRouteVotes();
                }
                updateButtons(route);
                // newAscent has dirty 0, so updateAscentCount takes its increment branch.
                updateAscentCount(route, newAscent);
            }
        });

        dialogBuilder.show();
    }

    /**
     * Creates a news report for an ascent and saves it with an optional sector screenshot. The
     * screenshot is taken only when the sector row does not flag its own picture.
     */
    void sendAscentReport(AscentType type, long timestamp){
        String friendString = "";
        ContentResolver provider = context.getContentResolver();

        //check whether the sector has its own picture
        Cursor sectorsData = provider.query(ACContentProvider.SECTORS_URI, null,
                "spothash = ? AND hash = ?", new String[]{route.spotHash, route.sectorHash}, null);

        boolean hasPicture = false;
        if (sectorsData.moveToFirst()) {
            if (sectorsData.getInt(sectorsData.getColumnIndexOrThrow("res2int")) == 1) {
                hasPicture = true;
            }
        }
        sectorsData.close();

        //take a screenshot of the sector view when it has no picture
        Bitmap bitmap = null;
        if (!hasPicture)
            bitmap = getSectorBitmap();

        Calendar calendar = Calendar.getInstance();

        //generate post hash
        String passedCode = "";
        try {
            passedCode = new Sha1Hasher().hash(Long.toString(calendar.getTimeInMillis()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //create report record
        ContentValues newReport = new ContentValues();
        newReport.put("res1text", passedCode);
        newReport.put("date", timestamp);

        newReport.put("reporttext", RouteUtils.buildAscentText(context, RouteUtils.ownNickname, route, type, timestamp));
        newReport.put("dirty", 0);
        newReport.put("climberid", RouteUtils.sessionToken);

        newReport.put("res4text", route.regionHash);
        newReport.put("res5text", route.spotHash);
        newReport.put("res6text", route.sectorHash);
        newReport.put("res7text", route.hash);

        newReport.put("res5int", type.ordinal());
        // The report stores the ascent type ordinal, ASCENT's ordinal plus one, and NEWS's ordinal
        // as its kind fields.
        newReport.put("res4int", EntityType.ASCENT.ordinal()+1);
        newReport.put("res1int", EntityType.NEWS.ordinal());
        newReport.put("res3int", 1);

        //put any friends
        RouteUtils.loadClimbers(context, true);
        for (String friend: RouteUtils.climberIds){
            friendString += friend + " ";
        }
        friendString = friendString.substring(0, friendString.length()-1);
        newReport.put("res3text", friendString);
        newReport.put("res2text", RouteUtils.climberIds.get(0));

        //save the report and its picture
        savePhotoRecord(newReport, bitmap);

    }

    /**
     * Optionally plays the slide-down animation, then makes the bar visible.
     */
    public void show(boolean animate){
        if (animate)
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.social_down));
        setVisibility(View.VISIBLE);
    }

    /**
     * Adjusts the route's ascent summary and copies it to the routes row that matches hash and
     * sectorhash. A dirty value below 2 counts as an added ascent: the counter goes up, and type,
     * date (stored in res3real as seconds, millis / 1000.0) and the session token are recorded.
     * Otherwise the counter goes down, never below 0, and those fields are cleared. Both callers
     * put "dirty" into newItem before calling. The add branch also reads res1int and date.
     */
    void updateAscentCount(Route route, ContentValues newItem){
        ContentValues item = new ContentValues();

        if (newItem.getAsInteger("dirty") < 2){
            route.extraInt6++;
            route.kind = AscentType.values()[newItem.getAsInteger("res1int")];
            route.extraTime3 = newItem.getAsLong("date");
            route.extraText5 = RouteUtils.sessionToken;

            item.put("res6int", route.extraInt6);
            item.put("res7int", newItem.getAsInteger("res1int"));
            item.put("res5text", RouteUtils.sessionToken);
            item.put("res3real", newItem.getAsLong("date") / 1000.0);
        }else{
            route.extraInt6--;
            if (route.extraInt6 < 0)
                route.extraInt6 = 0;
            route.kind = null;
            route.extraTime3 = 0;
            route.extraText5 = "";

            item.put("res6int", route.extraInt6);
            item.put("res7int", 0);
            item.put("res5text", "");
            item.put("res3real", 0);
        }

        String where = "hash = ? AND sectorhash = ?";

        context.getContentResolver().update(ACContentProvider.ROUTES_URI, item, where,
                new String[]{route.hash, route.sectorHash});
        host.routeInfo.bindRoute(route, true);
    }

    /**
     * Same pattern for ratings: dirty below 2 increments extraInt2, otherwise it decrements with a
     * floor of 0. The value is written to res2int, and the host's route info is rebound.
     */
    void updateRateCount(Route route, ContentValues newItem){
        ContentValues item = new ContentValues();

        if (newItem.getAsInteger("dirty") < 2){
            route.extraInt2++;
            item.put("res2int", route.extraInt2);
        }else{
            route.extraInt2--;
            if (route.extraInt2 < 0)
                route.extraInt2 = 0;
            item.put("res2int", route.extraInt2);
        }

        String where = "hash = ? AND sectorhash = ?";

        context.getContentResolver().update(ACContentProvider.ROUTES_URI, item, where,
                new String[]{route.hash, route.sectorHash});
        host.routeInfo.bindRoute(route, true);
    }

    @Override
    public void onClick(final View v) {
        // Plays a short scale animation on whichever button was tapped.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
        animation.reset();
        v.clearAnimation();
        v.startAnimation(animation);

        Intent intent;
        SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", context.MODE_PRIVATE);

        // Users whose "userhasnick" flag is below 1 only get the login prompt.
        if (settings.getInt("userhasnick", 0) < 1){
            new LoginPrompt(context).show();
            return;
        }

        ContentResolver provider = context.getContentResolver();
        //create a new item
        final ContentValues newItem = new ContentValues();
        // whereArgs select this user's rows for this route. The rate path and the ascent-delete
        // callback both use them.
        String where = "regionhash = ? AND spothash = ? AND sectorhash = ? AND routehash = ? AND climberid = ?";
        final String[] whereArgs = new String[]{route.regionHash, route.spotHash, route.sectorHash,
                route.hash, settings.getString("account", "")};


        final NetworkChecker checker = new NetworkChecker(context);

        switch (v.getId()){
            case R.id.route_rate_button:
                // Toggles the rating. With none active (negative or 2), a new row with rate 1 and
                // dirty 0 is inserted. Otherwise the user's existing rows are updated to dirty 2
                // rather than deleted. The dirty value left in newItem tells updateRateCount which
                // way to change the counter. Example: -1 gives an insert, the field becomes 0 and
                // the counter +1; tapping again gives dirty 2 and the counter -1.
                if (route.dirtyInRegion < 0 || route.dirtyInRegion == 2) {
                    newItem.put("regionhash", route.regionHash);
                    newItem.put("spothash", route.spotHash);
                    newItem.put("sectorhash", route.sectorHash);
                    newItem.put("routehash", route.hash);

                    newItem.put("climberid", settings.getString("account", ""));
                    newItem.put("rate", 1);

                    newItem.put("dirty", 0);
                    provider.insert(ACContentProvider.RATINGS_URI, newItem);
                    route.dirtyInRegion = 0;
                }else {
                    newItem.put("dirty", 2);
                    provider.update(ACContentProvider.RATINGS_URI, newItem, where, whereArgs);
                    route.dirtyInRegion = 2;
                }

                //if online, download updates
                if(checker.isConnected()) {
                    IntentFilter filter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        host.getActivity().registerReceiver(host.updateReceiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        host.getActivity().registerReceiver(host.updateReceiver, filter);
                    }

                    SyncRequests loader = new SyncRequests(context, RouteUtils.baseUrl, 0);
                    loader.syncRouteVotes();
                }
                updateButtons(route);
                updateRateCount(route, newItem);
                break;

            case R.id.route_ascent_button:
                // With no active ascent the dialog opens directly. Otherwise the user chooses to
                // add another ascent, delete, or cancel.
                if (route.dirtyClimbs < 0 || route.dirtyClimbs == 2) {
                    showAscentDialog(false);
                }else{
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                    builder.content(R.string.already_ascented);
                    builder.positiveText(R.string.add);
                    builder.negativeText(R.string.delete);
                    builder.neutralText(R.string.cancel);

                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            showAscentDialog(true);
                        }
                    });

                    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            //remove current record from the database
                            newItem.put("dirty", 2);
                            provider.update(ACContentProvider.ONSIGHTS_URI, newItem, where, whereArgs);
                            route.dirtyClimbs = 2;

                            //delete the related record of this route
                            String where = "climberid = ?";
                            provider.delete(ACContentProvider.RELATIONS_URI, where,
                                    new String[]{route.hash + "&" + route.spotHash});

                            //if online, download updates
                            if(checker.isConnected()) {
                                IntentFilter filter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                                filter.addCategory(Intent.CATEGORY_DEFAULT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    host.getActivity().registerReceiver(host.updateReceiver, filter, Context.RECEIVER_EXPORTED);
                                } else {
                                    host.getActivity().registerReceiver(host.updateReceiver, filter);
                                }

                                SyncRequests loader = new SyncRequests(context, RouteUtils.baseUrl, 0);
                                loader.syncRouteVotes();
                            }
                            updateButtons(route);
                            updateAscentCount(route, newItem);
                        }
                    });

                    builder.show();
                }
                break;
            case R.id.route_comment_button:
                // Passes the route's identifiers and names, and sets the static mainActivityRef to
                // the host before the comments screen starts.
                intent = new Intent(context, ACSeeComments.class);
                intent.putExtra("spothash", route.spotHash);
                intent.putExtra("sectorhash", route.sectorHash);
                intent.putExtra("regionhash", route.regionHash);
                intent.putExtra("routehash", route.hash);
                intent.putExtra("routename", route.name);
                intent.putExtra("routeintname", route.intName);
                intent.putExtra("forentity", EntityType.ROUTE.ordinal());

                ACSeeComments.mainActivityRef = host;
                context.startActivity(intent);
                break;

        }
    }

    /**
     * Must run before any click or update: it stores the route, picks the tint, and redraws the
     * buttons. getGradeColor supplies a colour resource id, which getColor resolves.
     */
    public void setRoute(Route route){
        this.route = route;
        this.routeColor = context.getResources().getColor(new ColorHelper(context).primarySystem.getGradeColor(route.grade));
        //-1 means the route has no own color
        if (route.color != -1)
            routeColor = route.color;

        updateButtons(route);
    }

}
