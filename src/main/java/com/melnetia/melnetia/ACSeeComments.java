/*
 * Displays comments for a route, for a single item or for followed news, and lets a signed-in user
 * post, edit and soft-delete them with picture and video attachments, all stored through
 * ACContentProvider tables. reloadComments queries the reports table using getSelection,
 * getExtraSelection and getSortOrder, then hands the records to CommentsAdapter. For each row,
 * getView loads attachments from the pictures and videos tables and fills thumbnails from the
 * shared thumbnailCache or from background tasks. Posting starts with the pickers, which call
 * addImageAttachment or addVideoAttachment to queue ContentValues in pendingAttachments. The send
 * branch of onClick then calls saveComment, updateReportCounts and a list reload. A long press on
 * one's own comment sets editingComment and writeMode, so the next send updates that row instead
 * of inserting one.
 */
package com.melnetia.melnetia;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The scope fields forHash, forEntity and regionHash decide which comments are listed and where a
 * new one is attached. commentInputActive, editingComment and pendingAttachments carry the compose
 * state between the focus listener, the pickers and onClick.
 */
public class ACSeeComments extends BaseCommentsActivity implements View.OnClickListener {

	/**
	 * Passes resource id 0 to ArrayAdapter because getView inflates getItemLayoutId() itself and
	 * never uses the adapter's default view.
	 */
	class CommentsAdapter extends ArrayAdapter<ClimbRecord> {
		public CommentsAdapter(Context context, ArrayList<ClimbRecord> climbRecords) {
			super(context, 0, climbRecords);
		}

		/**
		 * Builds every row from a freshly inflated layout and ignores convertView. This matters
		 * because the score table is inflated into the comment's parent with attachToRoot, so a
		 * reused row would collect one extra table per bind. Thumbnails that are not cached are
		 * fetched on background tasks. Each task later finds its picture by view id, and only
		 * while the row is still on screen.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			final ClimbRecord record = getItem(position);
			// Inflate a fresh view for every row
			convertView = LayoutInflater.from(getContext()).inflate(getItemLayoutId(), parent, false);
			// Lookup view for data population
			ImageView rateButton = (ImageView) convertView.findViewById(R.id.comments_list_rate_button);
			// flagTwo picks the blue rating icon; otherwise the plain icon is used with a white
			// colour filter.
			if (record.flagTwo) {
				rateButton.setImageDrawable(context.getResources().getDrawable(R.mipmap.infosector_rate_blue));
			} else {
				Drawable drawable = context.getResources().getDrawable(R.mipmap.infosector_rate);
				drawable.setColorFilter(context.getResources().getColor(R.color.white_color), PorterDuff.Mode.DST);
				rateButton.setImageDrawable(drawable);
			}

			TextView rates = (TextView) convertView.findViewById(R.id.comments_list_rates);
			// The number next to the rating icon is the record's primaryValue, printed as a
			// decimal string.
			rates.setText(Integer.toString(record.primaryValue));
			TextView title = (TextView) convertView.findViewById(R.id.comments_list_title);
			// A missing or empty extraText hides the title with GONE, so it takes no space in the
			// row.
			if (record.extraText != null && !record.extraText.isEmpty()) {
				title.setVisibility(View.VISIBLE);
				title.setText(record.extraText);
			} else {
				title.setVisibility(View.GONE);
			}
			final TextView comment = (TextView) convertView.findViewById(R.id.comments_list_comment);
			// A null body gives an empty comment view, and no table is built.
			if (record.reportText == null) {
				comment.setText("");
			} else {
				String[] lines = record.reportText.split("\n");
				// A first line matching one of these report headers makes the rest of the text
				// render as a name/score table. The "\r" variants cover CRLF text, because the
				// split is on "\n" only. The contains() test accepts any first line holding the
				// shared fragment. A following line without ':' gets an empty score.
				if (lines[0].equals(" Итоговый протокол") || lines[0].equals("Итоговый протокол\r") || lines[0].contains("ый протокол") ||
					lines[0].equals(" Промежуточный протокол") || lines[0].equals("Промежуточный протокол\r")) {
					// Only the header line stays in the comment view; the remaining lines go to
					// the table inflated below it.
					comment.setText(lines[0]);
					TextView reportName, reportScore;
				/* That's what we see
				- - - - - - - - - - - - - - - - - - - - - - - - - -
				| Participant 1 | 0                                 |
				| Participant 2 | 0                                 |
				- - - - - - - - - - - - - - - - - - - - - - - - - - */
					LinearLayout layout = (LinearLayout)comment.getParent();
					// With attachToRoot true, inflate returns the parent that was passed in, not
					// the table, so the two lookups below search the comment's parent for the
					// table's name and score views.
					layout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.report_table_view, layout, true);
					reportName = (TextView)layout.findViewById(R.id.report_table_name);
					reportScore = (TextView)layout.findViewById(R.id.report_table_score);
					String names = "", scores = "";
					String name, score;
					int i;
					// Worked example: after the header, the lines "Ann: 12 5" and "Bob" give names
					// "Ann:\nBob:\n" and scores "125\n\n", because whitespace inside a score is
					// removed. "Ann: 12:30" keeps only "12", since parts after the second colon
					// are dropped.
					for (i = 1; i < lines.length; i++) {
						String[] parts = lines[i].split(":");
						name = parts.length > 0 ? parts[0] : "";
						score = parts.length > 1 ? parts[1].replaceAll("\\s+","") : "";
						names += name + ":\n";
						scores += score + "\n";
					}
					// Each entry in both strings ends in exactly one newline, so the name column
					// and the score column line up row by row.
					reportName.setText(names);
					reportScore.setText(scores);
				} else {
					// Text without a report header is shown unchanged, including any line breaks.
					comment.setText(record.reportText == null ? "" : record.reportText);
				}
			}
			// Only the author of a non-news comment gets the long-press edit/delete menu.
			// Authorship is matched against RouteUtils.sessionToken.
			if (forEntity != EntityType.NEWS.ordinal()) {
				// A null climberId never matches, so such rows get no menu; the comparison is
				// against the current session token.
				if (record.climberId != null && record.climberId.equals(RouteUtils.sessionToken)) {
					comment.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// The menu offers Edit as the positive button, Delete as the neutral
							// one and Cancel as the negative one.
							final MaterialDialog.Builder deleteDialog = new MaterialDialog.Builder(context);
							deleteDialog.title(R.string.modify).content(R.string.edit_comment).positiveText(R.string.edit).neutralText(R.string.delete).negativeText(R.string.cancel).
							onPositive((dialog, which) -> {
								// Edit fills the input with the old text, sets writeMode and
								// editingComment, and calls onResume directly so that its
								// writeMode branch focuses the input and opens the keyboard. The
								// next send then updates this record instead of inserting a new
								// one.
								commentInput.setText(record.reportText);
								writeMode = true;
								editingComment = record;
								onResume();
							}).
							onNeutral((dialog, which) -> {
								// Delete needs a second confirmation before markCommentDeleted
								// soft-deletes the row.
								final MaterialDialog.Builder confirmDialog = new MaterialDialog.Builder(context);
								confirmDialog.title(R.string.delete_comment).content(R.string.delete_comment_text).positiveText(R.string.delete).negativeText(R.string.cancel).
										onPositive((dialog2, which2) -> {
											markCommentDeleted(record);
									}).
									show();
							}).show();
							return true;
						}
					});
				}
			}
			LinearLayout picturesLayout = (LinearLayout) convertView.findViewById(R.id.comments_list_pictures_container);
			// The container is cleared before attachments are added, and it gets the 5-pixel
			// margins only when at least one picture or video exists.
			picturesLayout.removeAllViews();
			LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			pictureParams.topMargin = 5;
			pictureParams.bottomMargin = 5;
			ContentResolver cr = getContentResolver();
			// Attachments are linked to a comment through their res2text column, which saveComment
			// fills with the comment's hash as reportId.
			Cursor reportPicsCursor = cr.query(ACContentProvider.PICTURES_URI, null, "res2text = ?", new String[]{String.valueOf(record.primaryText)}, null);
			Cursor videosCursor = cr.query(ACContentProvider.VIDEOS_URI, null, "res2text = ?", new String[]{String.valueOf(record.primaryText)}, null);
			if (reportPicsCursor.getCount() > 0 || videosCursor.getCount() > 0) {
				picturesLayout.setLayoutParams(pictureParams);
			}
			// pictureIndex keeps counting across the picture loop and the video loop, so every
			// attachment in a row gets a distinct view id.
			int newWidth, pictureIndex = 0;
			while (reportPicsCursor.moveToNext()) {
				final String localUri = reportPicsCursor.getString(reportPicsCursor.getColumnIndexOrThrow("localuri"));
				final String hashR = reportPicsCursor.getString(reportPicsCursor.getColumnIndexOrThrow("res1text"));
				// Attachments fill the screen width minus 32 dp, and their height follows the
				// stored aspect ratio.
				newWidth = ScreenUtils.getScreenWidth(context) - (int) DimensionUtil.dpToPx(context, 32);
				final ClimbImageView picture = new ClimbImageView(context, hashR);
				// These fields carry the row's data to AttachmentClickListener: subtitle holds the
				// full-size globaluri, selected and count come from res1int and res2int, and owner
				// and label identify the comment.
				picture.title = localUri;
				picture.subtitle = reportPicsCursor.getString(reportPicsCursor.getColumnIndexOrThrow("globaluri"));
				picture.selected = reportPicsCursor.getInt(reportPicsCursor.getColumnIndexOrThrow("res1int")) != 0;
				picture.count = reportPicsCursor.getInt(reportPicsCursor.getColumnIndexOrThrow("res2int"));
				picture.owner = record.resolvedKind;
				// index is the lat column truncated to an int; the value 1 makes a click open
				// globaluri outside the app instead of in the viewer.
				picture.index = (int)reportPicsCursor.getDouble(reportPicsCursor.getColumnIndexOrThrow("lat"));
				picture.label = record.primaryText;

				double rlW = reportPicsCursor.getDouble(reportPicsCursor.getColumnIndexOrThrow("res1real"));
				double rlH = reportPicsCursor.getDouble(reportPicsCursor.getColumnIndexOrThrow("res2real"));
				// Example: position 2 with pictureIndex 1 gives 10000 × 27 + 10 = 270010.
				// onPostExecute uses this id to find the view again.
				final int viewId = 10000 * (position + 25) + pictureIndex * 10;
				picture.setId(viewId);
				pictureIndex++;
				// Example: a 1048-pixel width with a stored size of 1920 × 1080 gives 1048 / 1920
				// × 1080 = 589.5, which is truncated to 589.
				int newHeight = (int) ((double) newWidth/rlW * rlH);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
				params.gravity = Gravity.LEFT;
				params.topMargin = 5;
				params.bottomMargin = 5;
				picture.setLayoutParams(params);
				picture.setAdjustViewBounds(true);
				// Try to find this thumbnail in cache
				Bitmap bitmap = (Bitmap) thumbnailCache.get(hashR);
				if (bitmap != null) {
					picture.setImageBitmap(bitmap);
				} else {
					// The placeholder stays until a task replaces it. A hash that is null, empty
					// or the text "null" (String.valueOf of a null hash) has nothing to fetch, so
					// no task is started.
					picture.setImageDrawable(context.getResources().getDrawable(R.drawable.loop_back_image));
					if (hashR == null || hashR.isEmpty() || hashR.equals("null")) {
						continue;
					}
					// THREAD_POOL_EXECUTOR lets several thumbnails load in parallel instead of one
					// after another on AsyncTask's default serial executor.
					new android.os.AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params) {
							String localPath = localUri;
							// The network is tried only when the row has no stored local thumbnail
							// path.
							if (localPath == null || localPath.isEmpty()) {
								NetworkChecker networkChecker = new NetworkChecker(context);
								// put returns the previous value, so null means this task is the
								// first to claim the hash. A concurrent task for the same hash
								// skips the download and falls through to the local fallback path.
								if (networkChecker.isConnected() && loadingThumbnails.put(hashR, 1) == null) {
									SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
									TextPair textPair;
									// retryLimit is a static setting, set to 0 for this single
									// fetch and reset to 2 afterwards. Both fetch blocks in this
									// class lock RouteUtils.class, so one fetch cannot reset the
									// value while another is running.
									synchronized (RouteUtils.class) {
										RouteUtils.retryLimit = 0;
										textPair = syncRequests.fetchPicture(hashR);
										RouteUtils.retryLimit = 2;
									}
									// A null reply or a malformed URL leaves url null, and the
									// download call below still receives it.
									URL url = null;
									if (textPair != null) {
										try {
											url = new URL(textPair.key);
										} catch (MalformedURLException e) {
											e.printStackTrace();
										}
									}
									ContentResolver cr = context.getContentResolver();
									ContentValues cv = new ContentValues();
									// The scaled image is saved under the "small" folder as hash +
									// ".jpg". Its path is written back to localuri, so later binds
									// of this attachment read the file instead of downloading it.
									localPath = ImageFiles.downloadScaledImage(getApplicationContext(), url, hashR + ".jpg", "small", 60, 1.0);
									cv.put("localuri", localPath);
									cr.update(ACContentProvider.PICTURES_URI, cv, "res1text = ?", new String[]{hashR});
								}
							}
							// Without a downloaded path, the expected thumbnail location for this
							// hash inside the storage folder is used.
							if (localPath == null || localPath.isEmpty()) {
								ImageFileInfo ifi = createNamedImageFileInfo(context, hashR);
								localPath = ifi.thumbnailPath;
							}
							BitmapFactory.Options options = new BitmapFactory.Options();
							// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and it
							// drops transparency.
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							Bitmap bitmap = BitmapFactory.decodeFile(localPath, options);
							// decodeFile returns null for a missing file. A stored null reads back
							// as a cache miss, so the fetch is tried again on a later bind.
							thumbnailCache.put(hashR, bitmap);
							return bitmap;
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							super.onPostExecute(bitmap);
							// This runs on the UI thread after the fetch. The visible range is
							// computed from the list; for example, first position 3 with 4
							// children covers positions 3 to 6, and position 5 maps to child 2.
							int firstListItemPosition = commentsList.getFirstVisiblePosition();
							int lastListItemPosition = firstListItemPosition + commentsList.getChildCount() - 1;
							if (position >= firstListItemPosition && position <= lastListItemPosition) {
								View listItem = commentsList.getChildAt(position - firstListItemPosition);
								LinearLayout picturesLayout = (LinearLayout) listItem.findViewById(R.id.comments_list_pictures_container);
								// The picture is looked up by the id set during binding. If the
								// row was rebuilt without that view, nothing is changed.
								ClimbImageView shownPicture = (ClimbImageView) picturesLayout.findViewById(viewId);
								if (shownPicture != null) {
									shownPicture.setImageBitmap(bitmap);
								}
							}
							// Releasing the claim lets a later bind start a new fetch for this
							// hash.
							loadingThumbnails.remove(hashR);
						}
					}.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
				}
				picture.setOnClickListener(new AttachmentClickListener());
				picturesLayout.addView(picture);
			}
			reportPicsCursor.close();
			// Videos use the thumbnail column as the local image path and localuri as the playable
			// file. They size themselves from sizex and sizey, and each one is wrapped in a
			// FrameLayout with a play icon.
			while (videosCursor.moveToNext()) {
				final String localUri = videosCursor.getString(videosCursor.getColumnIndex("thumbnail"));
				final String hashR = videosCursor.getString(videosCursor.getColumnIndex("res1text"));
				newWidth = ScreenUtils.getScreenWidth(context) - (int) DimensionUtil.dpToPx(context, 32);
				final ClimbImageView picture = new ClimbImageView(context, hashR);
				FrameLayout videoFrameLayout = new FrameLayout(context);
				picture.visible = true;
				picture.title = localUri;
				picture.subtitle = videosCursor.getString(videosCursor.getColumnIndexOrThrow("localuri"));
				picture.selected = videosCursor.getInt(videosCursor.getColumnIndexOrThrow("res1int")) != 0;
				picture.count = videosCursor.getInt(videosCursor.getColumnIndexOrThrow("res2int"));
				int sizeX = videosCursor.getInt(videosCursor.getColumnIndexOrThrow("sizex"));
				int sizeY = videosCursor.getInt(videosCursor.getColumnIndexOrThrow("sizey"));
				int viewId = 10000 * (position + 25) + pictureIndex * 10;
				picture.setId(viewId);
				pictureIndex++;
				// Example: sizex 720 and sizey 540 at a 1048-pixel width give a height of 1048 /
				// 720 × 540 = 786.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, (int) ((double) newWidth/sizeX * sizeY));
				params.gravity = Gravity.LEFT;
				params.topMargin = 5;
				params.bottomMargin = 5;
				videoFrameLayout.setLayoutParams(params);
				FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imageParams.gravity = Gravity.LEFT;
				imageParams.topMargin = 5;
				imageParams.bottomMargin = 5;
				picture.setLayoutParams(imageParams);
				picture.setAdjustViewBounds(true);
				// Same cache-or-fetch flow as for pictures, except that downloads go to the
				// "videothumb" folder and update the thumbnail column of the videos table.
				Bitmap bitmap = (Bitmap) thumbnailCache.get(hashR);
				if (bitmap != null) {
					picture.setImageBitmap(bitmap);
				} else {
					picture.setImageDrawable(context.getResources().getDrawable(R.drawable.loop_back_image));
					if (hashR == null || hashR.isEmpty() || hashR.equals("null")) {
						continue;
					}
					new android.os.AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params) {
							String localPath = localUri;
							if (localPath == null || localPath.isEmpty()) {
								NetworkChecker networkChecker = new NetworkChecker(context);
								if (networkChecker.isConnected() && loadingThumbnails.put(hashR, 1) == null) {
									SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
									TextPair textPair;
									synchronized (RouteUtils.class) {
										RouteUtils.retryLimit = 0;
										textPair = syncRequests.fetchVideo(hashR);
										RouteUtils.retryLimit = 2;
									}
									URL url = null;
									if (textPair != null) {
										try {
											url = new URL(textPair.key);
										} catch (MalformedURLException e) {
											e.printStackTrace();
										}
									}
									ContentResolver cr = context.getContentResolver();
									ContentValues cv = new ContentValues();
									// The video's thumbnail image, not the video itself, is
									// downloaded and scaled here.
									localPath = ImageFiles.downloadScaledImage(getApplicationContext(), url, hashR + ".jpg", "videothumb", 60, 1.0);
									cv.put("thumbnail", localPath);
									cr.update(ACContentProvider.VIDEOS_URI, cv, "res1text = ?", new String[]{hashR});
								}
							}
							if (localPath == null || localPath.isEmpty()) {
								ImageFileInfo ifi = createNamedImageFileInfo(context, hashR);
								localPath = ifi.thumbnailPath;
							}
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							Bitmap bitmap = BitmapFactory.decodeFile(localPath, options);
							thumbnailCache.put(hashR, bitmap);
							return bitmap;
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							super.onPostExecute(bitmap);
							int firstListItemPosition = commentsList.getFirstVisiblePosition();
							int lastListItemPosition = firstListItemPosition + commentsList.getChildCount() - 1;
							if (position >= firstListItemPosition && position <= lastListItemPosition) {
								View listItem = commentsList.getChildAt(position - firstListItemPosition);
								LinearLayout picturesLayout = (LinearLayout) listItem.findViewById(R.id.comments_list_pictures_container);
								ClimbImageView shownPicture = (ClimbImageView) picturesLayout.findViewById(viewId);
								if (shownPicture != null) {
									shownPicture.setImageBitmap(bitmap);
								}
							}
							loadingThumbnails.remove(hashR);
						}
					}.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
				}
				// The click listener sits on the thumbnail, which fills the frame under the play
				// icon.
				picture.setOnClickListener(new VideoClickListener());
				videoFrameLayout.addView(picture);
				// A FrameLayout draws later children on top, so the 86 dp play icon added after
				// the thumbnail appears centred over it.
				Drawable originalDrawable = getResources().getDrawable(R.mipmap.playbutton);
				ImageView playButton = new ImageView(context);
				playButton.setImageDrawable(originalDrawable);
				FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams((int) DimensionUtil.dpToPx(context, 86), (int) DimensionUtil.dpToPx(context, 86));
				playButtonParams.gravity = Gravity.CENTER;
				playButton.setLayoutParams(playButtonParams);
				videoFrameLayout.addView(playButton);
				picturesLayout.addView(videoFrameLayout);
			}
			videosCursor.close();

			// An edited record shows extraLong with the edited prefix; any other record shows its
			// original date.
			Calendar calendar = Calendar.getInstance();
			TextView date = (TextView) convertView.findViewById(R.id.comments_list_comment_date);
			if (record.pending == false) {
				calendar.setTimeInMillis(record.date);
			} else {
				calendar.setTimeInMillis(record.extraLong);
			}
			// SimpleDateFormat uses the default locale, so month abbreviations follow the device
			// language.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM, yyyy");
			String dateString = sdf.format(calendar.getTime());
			date.setText(record.pending ? getResources().getString(R.string.edited_message) + " " + dateString : dateString);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.comments_list_avatar);
			// The default avatar is set first, so a row whose avatar cannot be decoded still shows
			// one.
			avatar.setImageDrawable(ImageFiles.createAvatarDrawable(context, null, R.color.darkest_grey_color));
			Cursor cursor = cr.query(ACContentProvider.CLIMBERS_URI, null, "climberid = ?", new String[]{String.valueOf(record.climberId)}, null);
			if (cursor.moveToFirst()) {
				String authorIconPath = cursor.getString(cursor.getColumnIndexOrThrow("climberavatarpath"));
				if (authorIconPath != null && !authorIconPath.isEmpty()) {
					// Uri.parse().getPath() turns a file URI into a plain path and leaves a plain
					// absolute path as it is.
					String reducedPath = Uri.parse(authorIconPath).getPath();
					if (reducedPath != null && !reducedPath.isEmpty()) {
						Bitmap bitmap = ImageFiles.decodeBitmapFile(reducedPath);
						if (bitmap != null) {
							avatar.setImageDrawable(ImageFiles.createAvatarDrawable(context, bitmap, R.color.darkest_grey_color));
						}
					}
				}
			} else {
				// A climber with no local row is handed to loadAvatar, which gets the row position
				// as well.
				loadAvatar(record.climberId, avatar, position, R.color.darkest_grey_color);
			}
			TextView username = (TextView) convertView.findViewById(R.id.comments_list_comment_author);
			username.setText(record.climberNick);
			cursor.close();
			// Return the completed view to render on screen
			return convertView;
		}
	}

	/**
	 * Opens what a tapped attachment points to. An ASCENT-owned picture opens the ascents of its
	 * route, an index of 1 opens the full-size URI outside the app, and anything else opens the
	 * full-screen viewer.
	 */
	class AttachmentClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The progress dialog is shown before the next screen starts, and onResume dismisses
			// it when this screen returns.
			progressDialog = new ProgressDialog(context, R.style.transparentDialog);
			progressDialog.show();
			ClimbImageView file = (ClimbImageView)v;
			String hash = file.id;
			String globalUri = file.subtitle;
			EntityType entityType = file.owner;
			String label = file.label;
			int index = file.index;
			// The report row is found through the picture's label, and its res4text to res9text
			// columns give the route's hashes and name. With no such row, control falls through to
			// the checks below.
			if (entityType != null) {
				switch (entityType) {
					case ASCENT:
						Cursor cursor = getContentResolver().query(ACContentProvider.REPORTS_URI, null, "res1text = ?", new String[]{String.valueOf(label)}, null);
						if (cursor.moveToFirst()) {
							Route route = new Route();
							route.hash = cursor.getString(cursor.getColumnIndexOrThrow("res7text"));
							route.sectorHash = cursor.getString(cursor.getColumnIndexOrThrow("res6text"));
							route.spotHash = cursor.getString(cursor.getColumnIndexOrThrow("res5text"));
							route.regionHash = cursor.getString(cursor.getColumnIndexOrThrow("res4text"));
							route.name = cursor.getString(cursor.getColumnIndexOrThrow("res9text"));
							Intent intent = new Intent(context, ACSeeAscents.class);
							intent.putExtra("spothash", route.spotHash);
							intent.putExtra("sectorhash", route.sectorHash);
							intent.putExtra("regionhash", route.regionHash);
							intent.putExtra("routehash", route.hash);
							intent.putExtra("routename", route.name);
							intent.putExtra("routeintname", route.intName);
							intent.putExtra("forentity", EntityType.ROUTE.ordinal());
							context.startActivity(intent);
							cursor.close();
							return;
						}
						cursor.close();
					default:
						break;
				}
			}
			// Besides opening the link, a non-empty res3real value on the report triggers
			// sendAdClick, but only while a network connection is reported.
			if (index == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(globalUri));
				startActivity(intent);
				Cursor cursor = getContentResolver().query(ACContentProvider.REPORTS_URI, null, "res1text = ?", new String[]{String.valueOf(label)}, null);
				if (cursor.moveToFirst()) {
					String link = cursor.getString(cursor.getColumnIndexOrThrow("res3real"));
					if (link != null && !link.isEmpty()) {
						NetworkChecker networkChecker = new NetworkChecker(context);
						if (networkChecker.isConnected()) {
							SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
							syncRequests.sendAdClick(link, false);
						}
					}
				}
				cursor.close();
				return;
			}
			// The viewer receives the hash, the full-size URI and the selected and count values
			// under the same column names used in the tables.
			boolean itemSelected = file.selected;
			int pointsClaimed = file.count;
			Intent intent = new Intent(context, ACFullScreenViewer.class);
			intent.putExtra("hash", hash);
			intent.putExtra("globaluri", globalUri);
			intent.putExtra("res1int", itemSelected);
			intent.putExtra("res2int", pointsClaimed);
			startActivity(intent);
		}
	};

	/**
	 * Opens the video viewer with the playable path and the thumbnail's measured pixel size.
	 */
	class VideoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ClimbImageView file = (ClimbImageView)v;
			String hash = file.id;
			String globalUri = file.subtitle;
			boolean itemSelected = file.selected;
			int pointsClaimed = file.count;
			Intent intent = new Intent(context, ACVideoViewer.class);
			intent.putExtra("hash", hash);
			intent.putExtra("localuri", globalUri);
			intent.putExtra("res1int", itemSelected);
			intent.putExtra("res2int", pointsClaimed);
			intent.putExtra("sizey", v.getMeasuredHeight());
			intent.putExtra("sizex", v.getMeasuredWidth());
			startActivity(intent);
		}
	};

	//////////////////////////////  MEMBERS   /////////////////////////////////
	private androidx.activity.result.ActivityResultLauncher<String> imagePickerLauncher;
	private androidx.activity.result.ActivityResultLauncher<String> videoPickerLauncher;
	/**
	 * Holds one ContentValues per picked attachment, in pick order. A removed attachment is set to
	 * null instead of being taken out, so slot index = chip view id − 1001 stays valid. After a
	 * post the list is replaced with a new one.
	 */
	ArrayList pendingAttachments = new ArrayList();
	/**
	 * Maps an attachment hash to its decoded Bitmap. It is synchronized because background tasks
	 * write to it while the UI thread reads it.
	 */
	Map thumbnailCache = Collections.synchronizedMap(new HashMap());
	/**
	 * Holds hash → 1 while a network fetch for that hash is claimed; onPostExecute removes the
	 * entry.
	 */
	Map loadingThumbnails = Collections.synchronizedMap(new HashMap());
	EditText commentInput;
	private ImageView sendButton;
	LinearLayout attachmentsLayout;
	/**
	 * True while the input is expanded; onBackPressed and the home button collapse the input first
	 * when it is set.
	 */
	boolean commentInputActive;
	/**
	 * When this is non-null, the next send updates this comment and keeps its hash and original
	 * date.
	 */
	ClimbRecord editingComment = null;
	private AlertDialog progressDialog;
	/**
	 * When set, saving or deleting registers that fragment's updateReceiver for the download
	 * broadcast.
	 */
	static SectorInfoFragment mainActivityRef;

	/**
	 * Example: "a/b.dat" gives "dat". A string without a dot comes back whole, because lastIndexOf
	 * returns −1; a null string lands in the catch and gives "".
	 */
	private String getFileExtension(String s) {
		try {
			String ext = s.substring(s.lastIndexOf(".") + 1);
			return ext;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * The storage folder comes from the "storagepath" preference, or else from the app's external
	 * Pictures folder. If that folder is unavailable, the NullPointerException shows a toast and
	 * an info with all fields null is returned.
	 */
	static ImageFileInfo createNewImageFileInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		String pathName = prefs.getString("storagepath", "");

		try {
			if (pathName.isEmpty()) {
				pathName = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
			}
		} catch (NullPointerException ex) {
			Toast.makeText(context, context.getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
			return new ImageFileInfo(null, null, null);
		}

		long timestamp = Calendar.getInstance().getTimeInMillis();
		File fileDir = new File("");
		File thmbDir = new File("");
		String timeHash = "", thumbPath;
		try {
			// The file name is Sha1Hasher's hash of the current millisecond timestamp plus ".jpg".
			// The thumbnail uses the same name inside the "small" subfolder.
			timeHash = new Sha1Hasher().hash(Long.toString(timestamp)).toString() + ".jpg";
			thumbPath = timeHash;
			File dir = new File(pathName);
			fileDir = new File(pathName + File.separator + timeHash);
			thmbDir = new File(pathName + File.separator + "small" + File.separator + thumbPath);
			dir = new File(pathName + File.separator + "small");
			// mkdirs on "small" also creates the storage folder above it. If hashing fails, the
			// name and both paths stay "" because of the new File("") defaults.
			dir.mkdirs();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return new ImageFileInfo(timeHash, fileDir.toString(), thmbDir.toString());
	}

	/**
	 * Like createNewImageFileInfo, but it uses the given name instead of a timestamp hash. getView
	 * uses it to find where a thumbnail for a known hash would be stored.
	 */
	static ImageFileInfo createNamedImageFileInfo(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		String pathName = prefs.getString("storagepath", "");

		try {
			if (pathName.isEmpty()) {
				pathName = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
			}
		} catch (NullPointerException ex) {
			Toast.makeText(context, context.getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
			return new ImageFileInfo(null, null, null);
		}

		File fileDir = new File("");
		File thmbDir = new File("");
		String timeHash = name, thumbPath;

		long timestamp = Calendar.getInstance().getTimeInMillis();
		timeHash += ".jpg";
		thumbPath = timeHash;
		File dir = new File(pathName);
		fileDir = new File(pathName + File.separator + timeHash);
		thmbDir = new File(pathName + File.separator + "small" + File.separator + thumbPath);
		dir = new File(pathName + File.separator + "small");
		dir.mkdirs();
		return new ImageFileInfo(timeHash, fileDir.toString(), thmbDir.toString());
	}

	/**
	 * Names the video hash + ".mp4" in the storage folder and its thumbnail hash + ".jpg" under
	 * "videothumb". Missing storage and hash failure are handled as for images.
	 */
	static ImageFileInfo createNewVideoFileInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		String pathName = prefs.getString("storagepath", "");
		String timeHash = "";

		try {
			if (pathName.isEmpty()) {
				pathName = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
			}
		} catch (NullPointerException ex) {
			Toast.makeText(context, context.getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
			return new ImageFileInfo(null, null, null);
		}

		long timestamp = Calendar.getInstance().getTimeInMillis();
		File fileDir = new File("");
		File thmbDir = new File("");
		String thumbPath;
		try {
			timeHash = new Sha1Hasher().hash(Long.toString(timestamp)).toString();
			thumbPath = timeHash + "." + "jpg";
			timeHash += ".mp4";
			File dir = new File(pathName);
			fileDir = new File(pathName + File.separator + timeHash);
			thmbDir = new File(pathName + File.separator + "videothumb" + File.separator + thumbPath);
			dir = new File(pathName + File.separator + "videothumb");
			dir.mkdirs();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return new ImageFileInfo(timeHash, fileDir.toString(), thmbDir.toString());
	}

	/**
	 * Without an item hash (route scope), rows are sorted by res7int descending first, and the
	 * base order only breaks ties.
	 */
	@Override
	String getSortOrder() {
		if (forHash == null || forHash.isEmpty()) {
			return "res7int DESC, " + super.getSortOrder();
		}
		return super.getSortOrder();
	}

	/**
	 * Route scope uses the route reports path; an item hash uses the item reports path.
	 */
	@Override
	String getRequestPath() {
		if (forHash == null || forHash.isEmpty()) {
			return "/getroutereports/";
		}
		return "/getitemreports/";
	}

	@Override
	Uri getContentUri() {
		return ACContentProvider.REPORTS_URI;
	}

	/**
	 * Quotes the value for direct inclusion in SQL; for example, ab'c becomes 'ab''c'. A null
	 * value becomes the quoted text 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Builds one of three selections: report scope matches the row's own hash or its parent hash,
	 * any other item scope matches the parent hash only, and route scope matches all four location
	 * hashes.
	 */
	@Override
	String getSelection() {
		String selection;
		if (forHash != null && !forHash.isEmpty()) {
			if (forEntity == EntityType.REPORT.ordinal()) {
				// A REPORT item matches rows whose res1text or whose res2text equals the hash.
				selection = "(res1text = " + sqlLiteral(forHash) + " OR res2text = " + sqlLiteral(forHash) + ")";
			} else {
				selection = "res2text = " + sqlLiteral(forHash);
			}
		} else {
			// In route scope a null hash becomes 'null' through sqlLiteral, so only rows that
			// store that exact text match.
			selection = "regionhash = " + sqlLiteral(regionHash) + " AND spothash = " + sqlLiteral(spotHash) + " AND sectorhash = " + sqlLiteral(sectorHash) + " AND routehash = " + sqlLiteral(routeHash);
		}
		// Soft-deleted rows (dirty = -1, set by markCommentDeleted) are excluded from every branch.
		selection += " AND dirty != -1";
		return selection;
	}

	// Copy existing File src to new location file dst.
	public void copyFile(File src, File dst) throws IOException {
		// transferTo copies the whole source from offset 0 in a single call, and the destination
		// is created or truncated.
		FileInputStream inputStream = new FileInputStream(src);
		FileOutputStream outputStream = new FileOutputStream(dst);
		FileChannel inChannel = inputStream.getChannel();
		FileChannel outChannel = outputStream.getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inputStream.close();
		outputStream.close();
	}

	/**
	 * After the soft delete the list reloads. If that reports false (offline) while a region is
	 * set, a download broadcast makes the sector screen reload its routes.
	 */
	void markCommentDeleted(ClimbRecord comment) {
		// The row is kept and only marked with dirty = -1. getSelection filters out such rows, so
		// the reload below leaves it out.
		ContentResolver cr = getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("dirty", -1);
		cr.update(ACContentProvider.REPORTS_URI, cv, "res1text = ?", new String[]{String.valueOf(comment.primaryText)});
		// Registering the receiver here lets the sector screen react to the download broadcast
		// that follows.
		if (mainActivityRef != null) {
			IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mainActivityRef.getActivity().registerReceiver(mainActivityRef.updateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
			} else {
				mainActivityRef.getActivity().registerReceiver(mainActivityRef.updateReceiver, intentFilter);
			}
		}
		// reloadComments rebuilds the list at once and passes its row count to loadComments.
		boolean reloaded = loadComments(reloadComments(false), false, false, false);
		// Offline no download follows, so the broadcast is sent here. It carries the download
		// counts, so a download receiver still registered reads the real progress.
		if (!reloaded) {
			if (regionHash != null && !regionHash.isEmpty()) {
				SharedPreferences prefs = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				sendBroadcast(new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD").putExtra("com.postas.android.melnetia.HASH", prefs.getInt("downloaded", 0))
						.putExtra("com.postas.android.melnetia.EXTRA", prefs.getInt("tobedownloaded", 0)));
			}
		}
	}

	// Receives an URI for a video and copies its content into a temporary file
	// so that we can be sure we have a data path for the video.
	public String copyUriToTempFile(Uri uri) throws IOException {
		// The copy gets a ".dat" temporary name, which addVideoAttachment recognises and copies
		// again under an ".mp4" name.
		ContentResolver cr = context.getContentResolver();

		InputStream iStream = cr.openInputStream(uri);
		if (iStream == null) {
			throw new RuntimeException("stream is null");
		}

		File tempFile = File.createTempFile("mediaplayertmp", ".dat");
		// deleteOnExit removes the copy only when the virtual machine ends, so the file lives on
		// while the app runs.
		tempFile.deleteOnExit();
		String tempFilename = tempFile.getAbsolutePath();

		OutputStream output = new FileOutputStream(tempFile);

		int read;
		// Copies in 128-byte chunks until read returns −1 at the end of the stream.
		byte[] buffer = new byte[128];
		while ((read = iStream.read(buffer)) > 0) {
			output.write(buffer, 0, read);
		}

		try {
			iStream.close();
			output.close();
		} catch (IOException e) {}

		return tempFilename;
	}

	/**
	 * Returns null when the query yields no cursor, no DATA column or no row.
	 */
	public String getRealPathFromUri(Uri contentUri) {
		// managedQuery is an Activity method whose cursor is managed by the activity, which is why
		// it is not closed here.
		String ret = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery( contentUri, proj, null, null,null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				ret = cursor.getString(column_index);
			}
		}
		return ret;
	}

	/**
	 * A new comment is inserted. An edited one is updated by its res1text, which onClick sets to
	 * the hash of the comment being edited. Every queued attachment is then inserted and linked to
	 * reportId.
	 */
	void saveComment(ContentValues cv, String reportId) {
		ContentResolver cr = getContentResolver();
		if (editingComment == null) {
			cr.insert(ACContentProvider.REPORTS_URI, cv);
		} else {
			cr.update(ACContentProvider.REPORTS_URI, cv, "res1text = ?", new String[]{String.valueOf(cv.getAsString("res1text"))});
		}
		for (Object obj : pendingAttachments) {
			ContentValues cvAttach = (ContentValues) obj;
			if (cvAttach != null) {
				cvAttach.put("res2text", reportId);
				// A non-empty "thumbnail" value marks a video, since only addVideoAttachment sets
				// that key; everything else goes to the pictures table.
				if (cvAttach.getAsString("thumbnail") != null && !cvAttach.getAsString("thumbnail").isEmpty()) {
					cr.insert(ACContentProvider.VIDEOS_URI, cvAttach);
				} else {
					cr.insert(ACContentProvider.PICTURES_URI, cvAttach);
				}
			}
		}
	}

	/**
	 * Decodes the picked image with rotation applied, scales it, saves a full copy and a smaller
	 * thumbnail, queues their ContentValues and adds a removable preview chip. A decode failure
	 * leaves everything unchanged.
	 */
	void addImageAttachment(Uri imageUri) {
		Bitmap bitmap = null;
		try {
			bitmap = ImageFiles.decodeBitmapRotated(getContentResolver().openInputStream(imageUri), null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (bitmap != null) {
			// The longer side is capped at 1920. Example: 4000 × 3000 is landscape, so the height
			// becomes 3000 × 1920 / 4000 = 1440 and the width becomes 1920.
			int maxS = 1920;
			double rlY = bitmap.getHeight();
			double rlX = bitmap.getWidth();
			if (rlY >= rlX) {
				if (rlY > maxS) {
					rlX *= (double) maxS / rlY;
					rlY = maxS;
				}
			} else {
				if (rlX > maxS) {
					rlY *= (double) maxS / rlX;
					rlX = maxS;
				}
			}
			// Screens at least 1024 pixels wide get half-width thumbnails. Example: a 1080-pixel
			// screen gives 540 wide and 540 / 1920 × 1440 = 405 high.
			double zoom = (ScreenUtils.getScreenWidth(context) < 1024 ? 1.0 : 0.5);
			double coeff = ScreenUtils.getScreenWidth(context) * zoom;
			double newW = coeff;
			double newH = newW/rlX * rlY;
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)rlX, (int)rlY, true);
			// extractThumbnail scales and centre-crops to the exact size given; the 512 square
			// preview below is for the chip only.
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, (int)newW, (int)newH);
			maxS = 512;
			Bitmap previewThumbnail = ThumbnailUtils.extractThumbnail(bitmap, maxS, maxS);
			ImageFileInfo ifi = createNewImageFileInfo(this);
			// The full image is saved at quality 70 and the thumbnail at quality 50. The chip and
			// the queued row are added only when the full image was saved.
			Boolean success = ImageFiles.saveBitmapToFileQuality(bitmap, ifi.filePath, 70);
			if (success) {
				success = ImageFiles.saveBitmapToFileQuality(thumbnail, ifi.thumbnailPath, 50);
				getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put("pictype", EntityType.REPORT.ordinal());
				cv.put("dirty", 0);
				cv.put("res1text", ifi.fileName);
				cv.put("localuri", ifi.thumbnailPath);
				cv.put("globaluri", ifi.filePath);
				cv.put("res1int", thumbnail.getWidth());
				// res1real and res2real store the scaled size, which getView reads back to compute
				// the display height.
				cv.put("res1real", rlX);
				cv.put("res2real", rlY);
				pendingAttachments.add(cv);

				FrameLayout headerLayout = new FrameLayout(this);
				ImageView image = new ImageView(this);
				image.setImageBitmap(previewThumbnail);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.topMargin = 5;
				params.bottomMargin = 5;
				params.rightMargin = 5;
				headerLayout.setLayoutParams(params);
				headerLayout.addView(image);
				ImageView deleteButton = new ImageView(this);
				deleteButton.setImageDrawable(getResources().getDrawable(R.mipmap.menu_exit));
				FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
				deleteParams.gravity = Gravity.CENTER;
				deleteButton.setLayoutParams(deleteParams);
				headerLayout.addView(deleteButton);
				// The id is 1000 plus the list size after the add, so the first chip is 1001. The
				// default branch of onClick turns that id back into slot index 0.
				headerLayout.setId(1000 + pendingAttachments.size());
				headerLayout.setOnClickListener(this);
				attachmentsLayout.addView(headerLayout);
				// The send icon is enabled even with empty text, because a comment made only of
				// attachments can be posted.
				sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send));
			}
		}
	}

	/**
	 * Resolves a file path for the picked video, copying its content to a temporary file when no
	 * path is found. It then builds a thumbnail, queues the video's ContentValues and adds a chip
	 * the same way images do.
	 */
	void addVideoAttachment(Uri videoUri) {
		String videoPath = getRealPathFromUri(videoUri);
		if (videoPath == null || videoPath.isEmpty()) {
			try {
				videoPath = copyUriToTempFile(videoUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (videoPath != null && !videoPath.isEmpty()) {
			Log.i("### ", videoPath);
			Bitmap source = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
			if (source != null) {
				int maxS = 1920;
				// Display sizes are scaled so the longer side is 720. Example: a 320 × 240
				// thumbnail is landscape, so sizey = 720 / 320 × 240 = 540 and sizex stays 720.
				int sizeXV = 720, sizeYV = 720;
				double rlY = source.getHeight();
				double rlX = source.getWidth();
				if (rlY >= rlX) {
					sizeXV = (int)(sizeXV/rlY * rlX);
					if (rlY > maxS) {
						rlX *= (double) maxS / rlY;
						rlY = maxS;
					}
				} else {
					sizeYV = (int)(sizeYV/rlX * rlY);
					if (rlX > maxS) {
						rlY *= (double) maxS / rlX;
						rlX = maxS;
					}
				}
				double zoom = (ScreenUtils.getScreenWidth(context) < 1024 ? 1.0 : 0.5);
				double coeff = ScreenUtils.getScreenWidth(context) * zoom;
				double newW = coeff;
				double newH = newW/rlX * rlY;
				source = Bitmap.createScaledBitmap(source, (int)rlX, (int)rlY, true);
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source, (int)newW, (int)newH);
				maxS = 512;
				Bitmap previewThumbnail = ThumbnailUtils.extractThumbnail(source, maxS, maxS);
				ImageFileInfo vfi = createNewVideoFileInfo(this);
				// A temporary ".dat" copy is copied again to the same path plus ".mp4", and that
				// path is stored. If the copy fails, the ".dat" path is kept.
				if (getFileExtension(videoPath).contains("dat")) {
					Log.i("!!!!!!!!!", "DAT file detected!");
					try {
						copyFile(new File(videoPath), new File(videoPath + ".mp4"));
						videoPath = videoPath + ".mp4";
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				ImageFiles.saveBitmapToFileQuality(thumbnail, vfi.thumbnailPath, 50);
				getContentResolver();
				ContentValues cv = new ContentValues();
				// Setting the "thumbnail" key marks this entry as a video in saveComment and in
				// the chip-removal branch of onClick.
				cv.put("isactive", EntityType.REPORT.ordinal());
				cv.put("dirty", 0);
				cv.put("res1text", vfi.fileName);
				cv.put("res4text", vfi.fileName);
				cv.put("res3text", vfi.filePath);
				cv.put("thumbnail", vfi.thumbnailPath);
				cv.put("localuri", videoPath);
				cv.put("sizex", sizeXV);
				cv.put("sizey", sizeYV);
				pendingAttachments.add(cv);

				FrameLayout headerLayout = new FrameLayout(this);
				ImageView image = new ImageView(this);
				image.setImageBitmap(previewThumbnail);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.topMargin = 5;
				params.bottomMargin = 5;
				params.rightMargin = 5;
				headerLayout.setLayoutParams(params);
				headerLayout.addView(image);
				ImageView deleteButton = new ImageView(this);
				deleteButton.setImageDrawable(getResources().getDrawable(R.mipmap.menu_exit));
				FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
				deleteParams.gravity = Gravity.CENTER;
				deleteButton.setLayoutParams(deleteParams);
				headerLayout.addView(deleteButton);
				headerLayout.setId(1000 + pendingAttachments.size());
				headerLayout.setOnClickListener(this);
				attachmentsLayout.addView(headerLayout);
				sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send));
			}
		}
	}

	/**
	 * Returns the input to one line with a 40 dp left margin. The attachment and send buttons
	 * become INVISIBLE, so they keep their layout space.
	 */
	void collapseCommentInput() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) DimensionUtil.dpToPx(context, 40);
		params.topMargin = (int) DimensionUtil.dpToPx(context, 8);
		params.rightMargin = (int) DimensionUtil.dpToPx(context, 8);
		commentInput.setLayoutParams(params);
		commentInput.setMinLines(1);
		commentInput.setMaxLines(1);
		findViewById(R.id.comments_add_video_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.comments_add_image_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.comments_post_comment_button).setVisibility(View.INVISIBLE);
		// The flag is cleared before clearFocus, so the focus listener's lost-focus branch sees
		// false and does not collapse again.
		commentInputActive = false;
		commentInput.clearFocus();
	}

	/**
	 * Bumps the reply counter and the last-comment details on the row the comment belongs to. The
	 * table is chosen from forEntity, and any type not listed uses the reports table.
	 */
	void updateReportCounts(String reportText, long timestamp) {
		ContentResolver cr = getContentResolver();
		Uri uri;
		// forEntity must be a valid EntityType ordinal; any other value makes values()[...] throw
		// ArrayIndexOutOfBoundsException.
		switch (EntityType.values()[forEntity]) {
			case ASCENT:
				uri = ACContentProvider.ONSIGHTS_URI;
				break;
			case VOTE:
				uri = ACContentProvider.VOTING_URI;
				break;
			case REPORT:
				uri = ACContentProvider.REPORTS_URI;
				break;
			case ROUTE:
				uri = ACContentProvider.ROUTES_URI;
				break;
			default:
				uri = ACContentProvider.REPORTS_URI;
		}
		// Route scope: the row is matched by all four hashes, res5int is incremented, and the last
		// text, nickname, session token and time are stored.
		if (regionHash != null && !regionHash.isEmpty()) {
			String selection = "regionhash = ? AND spothash = ? AND sectorhash = ? AND hash = ?";
			String[] selectionArgs = {String.valueOf(regionHash), String.valueOf(spotHash), String.valueOf(sectorHash), String.valueOf(routeHash)};
			Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				ContentValues cv = new ContentValues();
				cv.put("res1text", reportText);
				int res5int = cursor.getInt(cursor.getColumnIndex("res5int"));
				res5int += 1;
				cv.put("res5int", res5int);
				cv.put("res2text", RouteUtils.ownNickname);
				cv.put("res4text", RouteUtils.sessionToken);
				// Milliseconds are stored as seconds; for example, 1500 ms becomes 1.5.
				cv.put("res2real", timestamp / 1000.0);
				cr.update(uri, cv, selection, selectionArgs);
			}
			cursor.close();
			if (mainActivityRef != null) {
				IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					mainActivityRef.getActivity().registerReceiver(mainActivityRef.updateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
				} else {
					mainActivityRef.getActivity().registerReceiver(mainActivityRef.updateReceiver, intentFilter);
				}
			}
		} else {
			// Item scope: needsReload is set, the row is matched by res1text = forHash, res2real
			// is incremented, and the last report fields keep the timestamp in milliseconds.
			needsReload = true;
			String selection = "res1text = ?";
			String[] selectionArgs = {String.valueOf(forHash)};
			Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				ContentValues cv = new ContentValues();
				double res2real = cursor.getFloat(cursor.getColumnIndex("res2real"));
				res2real += 1;
				cv.put("res2real", res2real);
				cv.put("lastreport", reportText);
				cv.put("lastreporter", RouteUtils.sessionToken);
				cv.put("lastreportdate", timestamp);
				cr.update(uri, cv, selection, selectionArgs);
			}
			cursor.close();
		}
	}

	//////////////////////////////  METHODS  /////////////////////////////////

	/* Back collapses an active comment input instead of leaving the screen */
	@Override
	public void onBackPressed() {
		// A second back press, made after collapse has cleared the flag, leaves the screen.
		if (commentInputActive) {
			collapseCommentInput();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pickers are registered in onCreate, which the ActivityResult API requires before the
		// activity starts. A cancelled pick delivers a null URI, and that is ignored.
		imagePickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.GetContent(), uri -> {
			if (uri != null) {
				addImageAttachment(uri);
			}
		});
		videoPickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.GetContent(), uri -> {
			if (uri != null) {
				addVideoAttachment(uri);
			}
		});
		final SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		commentInput = (EditText) findViewById(R.id.comments_post_comment);
		commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Without a nickname, focusing the input shows the login prompt and collapses
					// the input again at once.
					if (prefs.getInt("userhasnick", 0) < 1) {
						LoginPrompt loginPrompt = new LoginPrompt(context);
						loginPrompt.show();
						collapseCommentInput();
						return;
					}
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
					params.leftMargin = (int) DimensionUtil.dpToPx(context, 0);
					// The 44 dp top margin leaves a row above the expanded input for the
					// attachment and send buttons.
					params.topMargin = (int) DimensionUtil.dpToPx(context, 44);
					params.rightMargin = (int) DimensionUtil.dpToPx(context, 8);
					params.bottomMargin = (int) DimensionUtil.dpToPx(context, 8);
					commentInput.setLayoutParams(params);
					commentInput.setMinLines(3);
					commentInput.setMaxLines(6);
					findViewById(R.id.comments_add_video_button).setVisibility(View.VISIBLE);
					findViewById(R.id.comments_add_image_button).setVisibility(View.VISIBLE);
					findViewById(R.id.comments_post_comment_button).setVisibility(View.VISIBLE);
					commentInputActive = true;
				} else {
					if (commentInputActive) {
						collapseCommentInput();
					}
				}
			}
		});
		findViewById(R.id.comments_add_video_button).setOnClickListener(this);
		findViewById(R.id.comments_add_image_button).setOnClickListener(this);
		sendButton = (ImageView)findViewById(R.id.comments_post_comment_button);
		sendButton.setOnClickListener(this);
		sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send_d));
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send icon reflects only the text; the attachment methods enable it
				// separately when something is queued.
				if (!s.toString().isEmpty()) {
					sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send));
				} else {
					sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send_d));
				}
			}
		});

		SharedPreferences.Editor editor = prefs.edit();
		// The tips dialog is shown once, on the first open of a non-news list, and the preference
		// is committed right away so it does not appear again.
		if (!prefs.getBoolean("editcommentfirstdescription", false)) {
			if (forEntity != EntityType.NEWS.ordinal()) {
				Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar) {
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// Any touch on the full-screen dialog closes it.
						dismiss();
						return true;
					}
				};
				dialog.setContentView(R.layout.first_time_edit_comment_description_dialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
				dialog.setCancelable(true);
				dialog.show();
				editor.putBoolean("editcommentfirstdescription", true);
				editor.commit();
			}
		}
	}

	/* Home collapses an active comment input and toggles the keyboard before going back */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (commentInputActive) {
					collapseCommentInput();
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				// Collapsing first clears commentInputActive, so this onBackPressed leaves the
				// screen.
				this.onBackPressed();
		}
		// true is returned for every item, handled or not.
		return true;
	}

	@Override
	public void onResume() {
		// attachmentsLayout is looked up again on every resume, so the attachment methods and
		// onClick rely on onResume having run at least once.
		attachmentsLayout = (LinearLayout) findViewById(R.id.comments_post_comment_layout);
		// Load userpic
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(ACContentProvider.CLIMBERS_URI, null, "climberid = ?", new String[]{String.valueOf(RouteUtils.sessionToken)}, null);
		// The own avatar is refreshed only when the session's climber row exists; a stored path is
		// decoded in RGB_565.
		if (cursor.moveToFirst()) {
			String authorIconPath = cursor.getString(cursor.getColumnIndexOrThrow("climberavatarpath"));
			if (authorIconPath != null && !authorIconPath.isEmpty()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmap = BitmapFactory.decodeFile(authorIconPath, options);
				((ImageView) findViewById(R.id.comments_author_avatar)).setImageDrawable(ImageFiles.createAvatarDrawable(context, bitmap, R.color.far_black_color));
			} else {
				((ImageView) findViewById(R.id.comments_author_avatar)).setImageDrawable(ImageFiles.createAvatarDrawable(context, null, R.color.far_black_color));
			}
		}
		cursor.close();
		super.onResume();
		if (forEntity != EntityType.NEWS.ordinal()) {
			// Write mode focuses the input and forces the keyboard open, but only for non-news
			// lists and when the session token lacks the marker text.
			if (!RouteUtils.sessionToken.contains("Andronymous")) {
				if (writeMode && commentInput != null) {
					commentInput.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					commentInputActive = true;
				}
			}
		}
		// This closes the dialog that AttachmentClickListener showed before it opened another
		// screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Handles the picker buttons, the send button and taps on attachment chips. Every click is
	 * refused with a login prompt while the user has no nickname.
	 */
	@Override
	public void onClick(View view) {
		final Animation animation;
		animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
		animation.reset();
		Context context = this.context;
		final SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		if (prefs.getInt("userhasnick", 0) < 1) {
			LoginPrompt loginPrompt = new LoginPrompt(context);
			loginPrompt.show();
			return;
		}

		switch (view.getId()) {
			case R.id.comments_add_image_button:
				view.clearAnimation();
				view.startAnimation(animation);
				imagePickerLauncher.launch("image/*");
				break;
			case R.id.comments_add_video_button:
				view.clearAnimation();
				view.startAnimation(animation);
				videoPickerLauncher.launch("video/*");
				break;
			case R.id.comments_post_comment_button:
				String reportText = commentInput.getText().toString();
				// Empty text is posted as a single space when at least one non-null attachment is
				// queued; with neither, nothing happens.
				if (reportText.isEmpty()) {
					int itemCount = 0;
					for (int i = 0; i < pendingAttachments.size(); i++) {
						if (pendingAttachments.get(i) != null) {
							itemCount++;
						}
					}
					if (itemCount > 0) {
						reportText = " ";
					} else {
						break;
					}
				}
				view.clearAnimation();
				view.startAnimation(animation);
				final long timestamp;
				String reportHash;
				long editTs = 0;
				int editDirty = 0;
				// A new comment hashes the current time. An edit keeps the original date and hash
				// and records the edit time in res9int, with res8int = 1.
				if (editingComment == null) {
					timestamp = Calendar.getInstance().getTimeInMillis();
					try {
						reportHash = new Sha1Hasher().hash(Long.toString(timestamp)).toString();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						reportHash = "";
					}
				} else {
					timestamp = editingComment.date;
					reportHash = editingComment.primaryText;
					editTs = Calendar.getInstance().getTimeInMillis();
					editDirty = 1;
				}
				ContentResolver cr = getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put("reporttext", reportText);
				cv.put("res1text", reportHash);
				cv.put("date", timestamp);
				cv.put("res8int", editDirty);
				cv.put("res9int", editTs);
				cv.put("dirty", 0);
				// The author id comes from the "account" preference.
				cv.put("climberid", prefs.getString("account", ""));
				if (regionHash != null && !regionHash.isEmpty()) {
					cv.put("regionhash", regionHash);
					cv.put("spothash", spotHash);
					cv.put("sectorhash", sectorHash);
					cv.put("routehash", routeHash);
					cv.put("res1int", EntityType.ROUTE.ordinal());

					// Record the route/spot relation for new comments only
					if (editingComment == null) {
						ContentValues cvM = new ContentValues();
						cvM.put("climberid", routeHash + "&" + spotHash);		// Compound key of route and spot hashes
						cvM.put("isactive", EntityType.ROUTE.ordinal());
						cvM.put("res1text", spotHash);
						cvM.put("res2text", routeHash);
						String selectionM = "climberid = ?";
						String[] selectionArgsM = {routeHash + "&" + spotHash};
						// An update that touches 0 rows means the relation is new, so it is
						// inserted; this keeps a single row per route and spot pair.
						if (cr.update(ACContentProvider.RELATIONS_URI, cvM, selectionM, selectionArgsM) == 0) {
							cr.insert(ACContentProvider.RELATIONS_URI, cvM);
						}
					}

					saveComment(cv, reportHash);
					editingComment = null;
				} else if (forHash != null && !forHash.isEmpty()) {
					cv.put("res2text", forHash);
					cv.put("res1int", forEntity);
					saveComment(cv, reportHash);
					editingComment = null;
				} else if (getForHashes().length == 0) {
					break;
				} else {
					cv.put("res1int", EntityType.NEWS.ordinal());
					cv.put("res3int", 1);
					String regionsStr = "";
					for (String s : getForHashes()) {
						regionsStr += s + " ";
					}
					// News comments list every hash from getForHashes() separated by spaces, for
					// example {"a","b"} gives "a b", and the first hash goes into res2text. With no
					// hash (nothing followed) nothing is posted.
					cv.put("res3text", regionsStr.substring(0, regionsStr.length() - 1));
					cv.put("res2text", getForHashes()[0]);
					saveComment(cv, reportHash);
					editingComment = null;
				}
				commentInput.setText("");
				// A new list restarts chip ids at 1001, which matches the cleared
				// attachmentsLayout.
				pendingAttachments = new ArrayList();
				attachmentsLayout.removeAllViews();
				collapseCommentInput();
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// An edit is no new comment, so the counts stay.
				if (editDirty == 0) updateReportCounts(reportText, timestamp);
				boolean reloaded = loadComments(reloadComments(false), false, false, false);
				// As in markCommentDeleted: offline, the sector screen reloads its routes.
				if (!reloaded) {
					if (regionHash != null && !regionHash.isEmpty()) {
						sendBroadcast(new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD").putExtra("com.postas.android.melnetia.HASH", prefs.getInt("downloaded", 0))
								.putExtra("com.postas.android.melnetia.EXTRA", prefs.getInt("tobedownloaded", 0)));
					}
				}
				break;
			default:
				Boolean meta = false;
				int cId = view.getId();
				// Chip ids 1001 to 1255 map to slot indexes; for example, id 1003 gives index 2.
				// The slot is set to null so that later chips keep their indexes.
				if (cId > 1000 && cId < 1256) {
					int index = cId - 1001;
					if (index < pendingAttachments.size()) {
						String uri = ((ContentValues)pendingAttachments.get(index)).getAsString("localuri");
						String globalUri = ((ContentValues)pendingAttachments.get(index)).getAsString("globaluri");
						// A video has no globaluri, so its thumbnail and its localuri file are
						// taken instead. With meta set, the video file itself is not deleted.
						if (globalUri == null) {
							uri = ((ContentValues)pendingAttachments.get(index)).getAsString("thumbnail");
							globalUri = ((ContentValues)pendingAttachments.get(index)).getAsString("localuri");
							meta = true;
						}
						pendingAttachments.set(index, null);
						FrameLayout holder = (FrameLayout) attachmentsLayout.findViewById(cId);
						attachmentsLayout.removeView(holder);
						File file = new File(uri), file2 = new File(globalUri);
						if (file.exists()) {
							file.delete();
						}
						if (file2.exists() && !meta) {
							file2.delete();
						}
						int itemCount = 0;
						for (int i = 0; i < pendingAttachments.size(); i++) {
							if (pendingAttachments.get(i) != null) {
								itemCount++;
							}
						}
						String commentText = commentInput.getText().toString();
						// The send icon is disabled again only when no attachment is left and the
						// text is empty.
						if (itemCount == 0 && commentText.isEmpty()) {
							sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send_d));
						}
					}
				}
		}
	}

	@Override
	int getLayoutId() {
		// The layout contains the list, the input, the attachment and send buttons, the chip row
		// and the author avatar.
		return R.layout.activity_comments_textedit_list;
	}

	@Override
	EntityType getEntityType() {
		return EntityType.REPORT;
	}

	@Override
	String getExtraSelection() {
		// Appended after getSelection's text, this fragment closes the selection's parenthesis and
		// opens a new one. When the query layer wraps the selection in parentheses, the result
		// groups rows by res1text, so rows sharing that hash appear once.
		return ") GROUP BY (res1text";
	}

	@Override
	int reloadComments(boolean clear) {
		// The list is rebuilt from the reports table on every call, and a new adapter is set on
		// commentsList. The return value is the number of rows matched.
		this.comments = new ArrayList<ClimbRecord>();
		ContentResolver cr = this.getContentResolver();
		String selection = getSelection();
		selection += getExtraSelection();
		String[] selectionArgs = getSelectionArgs();
		Cursor cursor = cr.query(ACContentProvider.REPORTS_URI, null, selection, selectionArgs, getSortOrder());
		while (cursor.moveToNext()) {
			new ClimbRecord(cursor, EntityType.REPORT, false);
			this.comments.add(new ClimbRecord(cursor, EntityType.REPORT, false));
		}
		this.arrayAdapter = new CommentsAdapter(context, this.comments);
		this.arrayAdapter.notifyDataSetChanged();
		this.commentsList.setAdapter(arrayAdapter);
		// A layout change listener is added on every call.
		this.commentsList.addOnLayoutChangeListener(this.layoutChangeListener);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
