/*
 * Shows the grade votes for one route as a list read from the local voting table, grouped per
 * climber and newest first. reloadComments binds each row through a SimpleCursorAdapter whose
 * ViewBinder colours the voted grade and any differing suggested grade, and formats dates and
 * counters. It also shows the like state and the latest report with its author. Avatars and
 * nicknames come from the local climbers table, with loadAvatar and loadNickname used when the
 * climber is missing. Tapping a row opens the comment thread for the matching ClimbRecord.
 */
package com.melnetia.melnetia;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class ACSeeVotes extends BaseCommentsActivity {
    /**
     * Server path for fetching votes; getContentUri names the table that reloadComments reads
     * back.
     */
    @Override String getRequestPath() {return "/getvotes/";}
    @Override Uri getContentUri() {return ACContentProvider.VOTING_URI;}

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tap at position i opens the ClimbRecord at index i of comments, with true passed to
        // openComments.
        commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                openComments((ClimbRecord) comments.get(i), true);
            }});}

    @Override EntityType getEntityType() {return EntityType.VOTE;}

    /**
     * Runs the base class with the same issueRequest flag first, then builds a fresh adapter and
     * returns the number of rows found.
     */
    @Override int reloadComments(boolean issueRequest) {
        super.reloadComments(issueRequest);
        // The selection is the base class's getSelection followed by the grouping suffix from
        // getExtraSelection, with no selection arguments, ordered by date descending.
        Cursor cursor = getContentResolver().query(getContentUri(),null,
                getSelection()+getExtraSelection(),null,"date DESC");
        // from and to pair up by position, fourteen columns to fourteen views. votegrade2,
        // lastreporter and lastreport each feed two views, so their branches check view ids to
        // tell the targets apart.
        String[] from = {"climberid", "climbernick", "date",
                "votegrade1", "votegrade2", "votegrade2",
                "res1real", "res2real", "res2int",
                "lastreport", "lastreporter", "lastreporter",
                "lastreportdate", "lastreport"};
        int[] to = {R.id.votes_list_avatar, R.id.votes_list_vote_author, R.id.votes_list_vote_date,
                R.id.votes_list_grade1, R.id.votes_list_grade2, R.id.votes_list_separator,
                R.id.votes_list_rates, R.id.votes_list_comments, R.id.votes_list_rate_button,
                R.id.votes_list_comment_view, R.id.votes_sublist_avatar, R.id.votes_list_report_author,
                R.id.votes_list_report_date, R.id.votes_list_last_comment };
        // Flags 0 registers no content observer, so the list only changes when reloadComments runs
        // again.
        adapter = new SimpleCursorAdapter(context,R.layout.route_votes_list_layout,cursor,from,to,0);
        adapter.notifyDataSetChanged();
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // i is the cursor column index of the bound column, so every numeric branch below
            // depends on the voting table's column order. Returning false leaves the view to
            // SimpleCursorAdapter's default binding.
            @Override public boolean setViewValue(View view, Cursor cursor, int i) {
                if (i==1) {
                    // The placeholder avatar is set first so a reused row view never keeps an
                    // earlier picture. A stored avatar path is decoded when present, and
                    // loadAvatar is used only when the climber has no local row.
                    ImageView imageView = (ImageView) view;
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
                    return true;
                }
                else if (i==4) {
                    // The voted grade gets its label and its background colour from the primary
                    // grade system. Text is black on the route_2grade and route_4grade colours and
                    // white on any other colour.
                    TextView gradeView = (TextView) view;
                    int grade = cursor.getInt(cursor.getColumnIndex("votegrade1"));
                    int gradeColorResourceID = new ColorHelper(context).primarySystem.getGradeColor(grade);
                    String gradeString = new GradeLabels(context, 3).getLabel(grade);
                    gradeView.setText(gradeString);
                    gradeView.setBackgroundColor(context.getResources().getColor(gradeColorResourceID));
                    if (gradeColorResourceID == R.color.route_2grade ||
                            gradeColorResourceID == R.color.route_4grade)
                        gradeView.setTextColor(context.getResources().getColor(R.color.black_color));
                    else gradeView.setTextColor(context.getResources().getColor(R.color.white_color));
                    return true; }
                else if (i==5) {
                    // A suggested grade is shown only when it is positive and differs from the
                    // voted grade. With voted 10 and suggested 12, both the separator and the
                    // suggested label appear; with suggested 0 or 10, both are hidden.
                    TextView gradeView = (TextView) view;
                    int suggestedGrade = cursor.getInt(cursor.getColumnIndex("votegrade2"));
                    int realGrade = cursor.getInt(cursor.getColumnIndex("votegrade1"));
                    if (suggestedGrade > 0 && suggestedGrade != realGrade) {
                        gradeView.setVisibility(TextView.VISIBLE);
                        // The separator is bound to the same column but only needs to be made
                        // visible, so it returns here before any label or colour is applied.
                        if (gradeView.getId()==R.id.votes_list_separator) return true;
                        int gradeColorResourceID = new ColorHelper(context).primarySystem.getGradeColor(suggestedGrade);
                        String gradeString = new GradeLabels(context, 3).getLabel(suggestedGrade);
                        gradeView.setText(gradeString);
                        gradeView.setBackgroundColor(context.getResources().getColor(gradeColorResourceID));
                        if (gradeColorResourceID == R.color.route_2grade ||
                                gradeColorResourceID == R.color.route_4grade)
                            gradeView.setTextColor(context.getResources().getColor(R.color.black_color));
                        else gradeView.setTextColor(context.getResources().getColor(R.color.white_color));
                    }else gradeView.setVisibility(TextView.GONE);
                    return true; }

                else if (i==9) {
                    // The value-2 bit of res2int marks a like: 6 & 2 = 2 shows the blue icon, and
                    // 4 & 2 = 0 shows the plain icon with a white colour filter.
                    boolean liked = (cursor.getInt(cursor.getColumnIndex("res2int")) & 2)!=0;
                    ImageView imageView = (ImageView) view;
                    if (liked) {
                        imageView.setImageDrawable(context.getResources().getDrawable(R.mipmap.infosector_rate_blue)); }
                    else {
                        Drawable drawable = context.getResources().getDrawable(R.mipmap.infosector_rate);
                        drawable.setColorFilter(context.getResources().getColor(R.color.white_color), PorterDuff.Mode.DST);
                        imageView.setImageDrawable(drawable); }
                    return true; }

                else if (i==6) {
                    // date holds epoch milliseconds, shown as day, abbreviated month and
                    // four-digit year in the default locale.
                    Calendar calendar = Calendar.getInstance();
                    TextView textView = (TextView) view;
                    calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date")));
                    textView.setText(new SimpleDateFormat("d MMM, yyyy")
                            .format(calendar.getTime()));
                    return true; }
                else if (i==10) {
                    // The rate count is stored as a real and truncated toward zero, so 2.5
                    // displays as 2.
                    TextView ratesview = (TextView) view;
                    ratesview.setText(Integer.toString((int) cursor.getFloat(cursor.getColumnIndex("res1real"))));
                    return true;
                }
                else if (i==11) {
                    TextView commentsview = (TextView) view;
                    commentsview.setText(Integer.toString((int) cursor.getFloat(cursor.getColumnIndex("res2real"))));
                    return true; }
                else if (i==20) {
                    // The comment container is hidden for a null or empty report, and the other
                    // view bound to lastreport shows the text.
                    String lastReport = cursor.getString(cursor.getColumnIndex("lastreport"));
                    if (view.getId()==R.id.votes_list_comment_view) {
                        if (lastReport==null||lastReport.isEmpty()) view.setVisibility(View.GONE);
                        else view.setVisibility(View.VISIBLE); }
                    else {
                        TextView lr = (TextView) view;
                        lr.setText(lastReport);}
                    return true; }
                else if (i==21) {
                    // Nothing is bound when the row has no report. Otherwise, one climbers lookup
                    // serves both the reporter avatar and the reporter name, and c is closed in
                    // each branch.
                    String lastReport = cursor.getString(cursor.getColumnIndex("lastreport"));
                    String lastReporter = cursor.getString(cursor.getColumnIndex("lastreporter"));
                    if (!(lastReport==null||lastReport.isEmpty())) {
                        Cursor c = getContentResolver().query(ACContentProvider.CLIMBERS_URI,null,
                                "climberid = ?",new String[]{String.valueOf(lastReporter)},null);
                        if (view.getId()==R.id.votes_sublist_avatar) {
                            ImageView lrAvatarView = (ImageView) view;
                            // Far black placeholder first, then the locally stored avatar file
                            // when it decodes; loadAvatar is used only when the reporter has no
                            // local row.
                            lrAvatarView.setImageDrawable(ImageFiles.createAvatarDrawable(context,
                                    null,R.color.far_black_color));
                            if (c.moveToFirst()) {
                                String res = c.getString(c.getColumnIndex("climberavatarpath"));
                                c.close();
                                if (!(res==null||res.isEmpty())) {
                                    Uri uri = Uri.parse(res);
                                    String path = uri.getPath();
                                    if (!(path == null || path.isEmpty())) {
                                        Bitmap bitmap = ImageFiles.decodeBitmapFile(path);
                                        if (bitmap != null)
                                            lrAvatarView.setImageDrawable(ImageFiles.createAvatarDrawable(context,
                                                    bitmap,R.color.far_black_color));
                                }}}
                            else {
                                c.close();
                                loadAvatar(lastReporter,lrAvatarView,cursor.getPosition(),R.color.darkest_grey_color);
                        }}
                        else {
                            // Unlike the ascents list, an empty stored nickname is treated like a
                            // missing reporter: the id is shown and loadNickname is asked for the
                            // name.
                            TextView lrAuthorView = (TextView) view;
                            if (c.moveToFirst()) {
                                String res = c.getString(c.getColumnIndex("climbernick"));
                                if (!(res==null||res.isEmpty())) lrAuthorView.setText(res);
                                else {lrAuthorView.setText(lastReporter);
                                    loadNickname(lastReporter,lrAuthorView,cursor.getPosition()); }}
                            else {lrAuthorView.setText(lastReporter);
                                loadNickname(lastReporter,lrAuthorView,cursor.getPosition()); }
                            c.close(); }
                    }
                    return true; }
                else if (i==22) {
                    // The report date comes from lastreportdate and is only written when a report
                    // exists.
                    String lastReport = cursor.getString(cursor.getColumnIndex("lastreport"));
                    if (!(lastReport==null||lastReport.isEmpty())) {
                        Calendar calendar = Calendar.getInstance();
                        TextView lrDateView = (TextView) view;
                        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("lastreportdate")));
                        lrDateView.setText(new SimpleDateFormat("d MMM, yyyy")
                                .format(calendar.getTime())); }
                return true; }

                return false;
            }
        });
        // Replaces the previous adapter. The returned count is the number of grouped rows, one per
        // climber, which can be zero.
        commentsList.setAdapter(adapter);
        commentsList.addOnLayoutChangeListener(layoutChangeListener);
        return cursor.getCount();
    }

    // Closes the selection's parentheses so that rows are grouped per climber
    @Override String getExtraSelection() {
        return ") GROUP BY (climberid";
    }
}
