/*
 * Lists ratings from the local ratings table, one entry per climber and newest first, each with
 * avatar, author and date. With an empty forHash, rows are chosen by the four route hashes and
 * fetched from the route ratings path. Otherwise, rows whose res2text equals forHash are shown and
 * the item ratings path is used. reloadComments appends getExtraSelection to getSelection to group
 * the rows by climber.
 */
package com.melnetia.melnetia;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class ACSeeRouteRatings extends BaseCommentsActivity {

    /**
     * A null or empty forHash selects the route endpoint, and any other value selects the item
     * endpoint, matching the two branches of getSelection.
     */
    @Override String getRequestPath() {
        if (forHash==null||forHash.isEmpty()) return "/getrouteratings/";
        else return "/getitemratings/";}
    @Override Uri getContentUri() {return ACContentProvider.RATINGS_URI;}

    /**
     * reloadComments passes no selection arguments, so the hash values are written straight into
     * the SQL text inside single quotes.
     */
    @Override String getSelection() {
        if (forHash==null||forHash.isEmpty())
            return "regionhash = '"+ regionHash +"' AND spothash = '"+ spotHash +"' AND sectorhash = '"+ sectorHash
                    +"' AND routehash = '"+ routeHash+"'";
        else return "res2text = '"+forHash+"'"; }

    @Override int reloadComments(boolean issueRequest) {
        super.reloadComments(issueRequest);
        // With forHash h, the final selection reads res2text = 'h') GROUP BY (climberid.
        String selection = getSelection()+getExtraSelection();
        Cursor cursor = getContentResolver().query(ACContentProvider.RATINGS_URI,null,
                        selection,null,"date DESC");
        String[] from = {"climberid", "climbernick", "date"};
        int[]    to   = {R.id.ratings_list_avatar, R.id.ratings_list_rating_author, R.id.ratings_list_rating_date};
        // Flags 0 means the adapter is rebuilt only by reloadComments, not requeried on data
        // changes.
        adapter = new SimpleCursorAdapter(context,R.layout.route_ratings_list_layout,cursor,from,to,0);
        adapter.notifyDataSetChanged();
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // i is the cursor column index. Only column index 1 gets a custom binding, an avatar
            // looked up by climberid, and column index 5 gets a formatted date. Every other column
            // returns false and falls back to default text binding.
            @Override public boolean setViewValue(View view, Cursor cursor, int i) {
                if (i==1) {
                    ImageView imageView = (ImageView) view;
                    // The placeholder is set before the lookup so a reused row view never shows
                    // the previous climber's avatar when no local file decodes.
                    imageView.setImageDrawable(ImageFiles.createAvatarDrawable(context,
                            null,R.color.darkest_grey_color));
                    Cursor cc;
                    String climberId = cursor.getString(cursor.getColumnIndex("climberid"));
                    cc = getContentResolver().query(ACContentProvider.CLIMBERS_URI,null,
                            "climberid = ?",new String[]{String.valueOf(climberId)},null);
                    if (cc.moveToFirst()){
                        String res = cc.getString(cc.getColumnIndex("climberavatarpath"));
                        cc.close();
                        if (!(res==null||res.isEmpty())) {
                            Uri uri = Uri.parse(res);
                            String path = uri.getPath();
                            if (!(path == null || path.isEmpty())) {
                                Bitmap bitmap = ImageFiles.decodeBitmapFile(path);
                                if (bitmap != null)
                                    imageView.setImageDrawable(ImageFiles.createAvatarDrawable(context,
                                            bitmap,R.color.darkest_grey_color));
                            }}}
                    else {
                        cc.close();
                        loadAvatar(climberId, imageView,cursor.getPosition(),R.color.darkest_grey_color);
                    }
                    return true; }

                else if (i==5) {
                    // Epoch milliseconds from date are shown as day, abbreviated month and
                    // four-digit year.
                    Calendar calendar = Calendar.getInstance();
                    TextView textView = (TextView) view;
                    calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date")));
                    textView.setText(new SimpleDateFormat("d MMM, yyyy")
                            .format(calendar.getTime()));
                    return true; }
                return false;
                }
        });
        commentsList.setAdapter(adapter);
        commentsList.addOnLayoutChangeListener(layoutChangeListener);
        // Returns the number of grouped rows, one per climber, or zero when none match.
        return cursor.getCount();
    }

    // Closes the selection's parentheses so that rows are grouped per climber
    @Override String getExtraSelection() {
        return ") GROUP BY (climberid";
    }
}
