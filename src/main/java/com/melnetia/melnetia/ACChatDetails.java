/*
 * Shows and edits the details of one chat: its name, avatar, a status checkbox and the member
 * list, with controls to add, remove or leave. onCreate loads the chat named by the "chat_hash"
 * extra and wires the listeners. Edits are saved to the chat at once, while the events for
 * renaming and changing the avatar are sent only when the user goes back. Results from the image
 * picker and the contact search come back through onActivityResult, keyed by their request codes.
 * The leave-button and name-field rules are repeated after each membership change, so these copies
 * must be kept in sync.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

public class ACChatDetails extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; dialogs, adapters and every NewsItem, ClimberInfo and
     * network helper here take it.
     */
    Context context;
    /**
     * The chat being edited. Every handler reads and saves this same object, so changes made by
     * one handler are seen by the others.
     */
    NewsItem chat;

    /**
     * Member ClimberInfo objects in the same order as chat.participants. removeMemberClick relies
     * on this order when it maps a list row back to a participant id.
     */
    ArrayList members;
    ACListView membersListView;
    ChatMembersAdapter membersAdapter;
    /**
     * Request code for the image picker started from the avatar click, checked in
     * onActivityResult. The contact search uses the literal 13363 instead.
     */
    final int avatarRequestCode = 13579;

    /**
     * Set when the name, avatar or status is changed and saved locally. onBackPressed reads them
     * to send the matching events, or to upload the chat, once per visit instead of on each edit.
     */
    private Boolean nameChanged = false;
    private Boolean avatarChanged = false;
    private Boolean statusChanged = false;


    /**
     * Builds a new .jpg path for the avatar in the stored "storagepath", or in the app's external
     * pictures folder if none is stored. The file name is a SHA-1 of chat.link plus the current
     * time in milliseconds, so each pick gets a new name. If getExternalFilesDir yields null, the
     * resulting NullPointerException is caught, a toast is shown and "" is returned. The file
     * itself is not created here.
     */
    private String createAvatarFile(){
        SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        String storagePath =  sharedPref.getString("storagepath","");
        try {
            if (storagePath.isEmpty()) {
                storagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
            }
        } catch (NullPointerException e) {
            //No File system...
            Toast.makeText(this, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
            return "";
        }
        File file = new File("");
        try {
            Calendar cal = Calendar.getInstance();
            Sha1Hasher hasher = new Sha1Hasher();
            // Adding the current time to the link makes a second avatar pick for the same chat
            // hash to a different name.
            String rhash = hasher.hash(chat.link + Long.toString(cal.getTimeInMillis())).toString();
            String fileName = rhash + ".jpg";
            File storageDir = new File(storagePath);
            file = new File(storagePath + File.separator + fileName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return file.toString();
    }

    /**
     * Reloads members from storage and refills the adapter. This is posted to the UI thread
     * because the adapter and list view may only be touched there. members is reassigned so that
     * the row-click listener indexes the fresh list.
     */
    private void refreshMembers(){
        runOnUiThread(new Runnable() {
            public void run() {
                members = loadMembers();
                membersAdapter.clear();
                membersAdapter.addAll(members);
                membersAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens the contact search in member-request mode. The chosen "climberid" comes back in
     * onActivityResult under request code 13363.
     */
    public void addMemberClick(View v){
        final Intent intent =  new Intent(context,ACContactSearch.class);
        intent.putExtra("REQUESTMEMBER",true);
        startActivityForResult(intent,
                13363);
    }

    /**
     * Asks for confirmation before the current account leaves the chat. The account comes from the
     * "account" preference, falling back to RouteUtils.sessionToken. When confirmed, the
     * participant is removed, the chat is saved and a LEAVE_CHAT event is logged. The result
     * Intent carries leaved=true so the caller can react, and the activity then finishes.
     */
    public void leaveChatClick(View v){
        SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        final ClimberInfo climber = new ClimberInfo(context,
                sharedPref.getString("account", RouteUtils.sessionToken));
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content(context.getResources().getString(R.string.leave_chat));
        builder.positiveText(R.string.leave);
        builder.negativeText(R.string.cancel);
        builder.onPositive(
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        chat.removeParticipant(context,climber);
                        chat.save(context,true);
                        // The climber is passed as null, so sendChatEvent only saves the message
                        // and does not call uploadChats.
                        sendChatEvent(R.string.leaved,null,RouteUtils.ChatEvent.LEAVE_CHAT);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("leaved", true);
                        setResult(RESULT_OK, resultIntent);

                        finish();
                    }
                }).show();
    }

        /**
         * Handles the two results this screen asks for. It does nothing unless resultCode is
         * RESULT_OK. For the avatar picker, the image is cropped to a 512x512 square, saved and
         * set as the chat's avatar. For the member search, it confirms the add and then refreshes
         * the screen.
         */
        @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == avatarRequestCode) {
                Bitmap decodedBitmap;
                Uri originalUri = data.getData();
                String realPath = null;

                // Chooses how to get a file path from the text of the returned Intent. If it
                // mentions neither "content:" nor "file:", realPath stays null and the image is
                // read from originalUri alone.
                if(data.toString().contains("content:")) {
                    realPath = ImageFiles.getRealPathFromUri(context,originalUri);
                }else if (data.toString().contains("file:")){
                    realPath = originalUri.getPath();
                }

                try {
                    decodedBitmap = ImageFiles.decodeBitmapRotated(
                            getContentResolver().openInputStream(originalUri),realPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    decodedBitmap = null;
                }
                // A missing or undecodable image leaves the chat unchanged.
                if (decodedBitmap == null) return; //No file...

                int imageHeight = decodedBitmap.getHeight();
                int imageWidth = decodedBitmap.getWidth();
                int thumbnailHeight = 512;
                int thumbnailWidth = 512;
                double scaleHeight;
                double scaleWidth;
                // Scales the shorter side to 512 and keeps the aspect ratio. For example, 1000
                // wide by 2000 high becomes 512 by 1024, and 3000 wide by 1500 high becomes 1024
                // by 512. extractThumbnail then center-crops this to 512x512.
                if (imageHeight >= imageWidth) {
                    scaleHeight = (double) imageHeight * ((double) thumbnailWidth / (double) imageWidth);
                    scaleWidth = thumbnailWidth;
                } else {
                    scaleHeight = thumbnailHeight;
                    scaleWidth = (double) imageWidth * ((double) thumbnailHeight / (double) imageHeight);
                }

                decodedBitmap = Bitmap.createScaledBitmap(
                        decodedBitmap, (int)scaleWidth, (int)scaleHeight, true);

                // OPTIONS_RECYCLE_INPUT frees the scaled bitmap after cropping, so decodedBitmap
                // must not be used after this line.
                Bitmap viewBitmap = ThumbnailUtils.extractThumbnail(
                        decodedBitmap, thumbnailWidth, thumbnailHeight,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                String avatarHash = createAvatarFile();

                // If saving fails, the chat keeps its old avatar and avatarChanged stays false.
                // The saved file path is stored in chat.routeHash, and getAvatarDrawable then
                // draws from it.
                if (!ImageFiles.saveBitmapToFile(viewBitmap,avatarHash)) return;
                chat.routeHash = avatarHash;
                ImageView avatar = findViewById(R.id.chat_details_avatar);
                avatar.setImageDrawable(
                        chat.getAvatarDrawable(context,R.color.far_black_color));
                chat.save(context,true);
                avatarChanged = true;
            }
            if (requestCode == 13363){
                // Member in group list if so return else join and update ui...
                String newClimberId = data.getStringExtra("climberid");
                // A climber who is already a participant is ignored, and no dialog is shown.
                for (String participant : (ArrayList<String>) chat.participants) {
                    if (participant.equals( newClimberId)) return;
                }
                final ClimberInfo climber = new ClimberInfo(context,newClimberId);
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                builder.content(context.getResources().getString(R.string.add_user_to_chat_start) +
                        " " + climber.nick + " " + context.getResources().getString(R.string.add_user_to_chat_end));
                builder.positiveText(R.string.add);
                builder.negativeText(R.string.cancel);
                builder.onPositive(
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The count is taken before join, because the rebuild below
                                // applies only when a non-group chat held exactly 2 people before
                                // this add.
                                int prevp = chat.participantCount;
                                chat.join(context,climber);
                                if (!chat.isGroup()){
                                    if (prevp == 2){
                                        // Turning a two-person chat into a group drops the avatar
                                        // and replaces the name with the participants' nicks. For
                                        // example, participants with nicks n1, n2 and n3 give "n1,
                                        // n2, n3".
                                        chat.routeHash = null;
                                        chat.text = "";
                                        for (String participant : (ArrayList<String>) chat.participants) {
                                            ClimberInfo climber = new ClimberInfo(context, participant);
                                            if (!chat.text.isEmpty()){
                                                chat.text += ", ";
                                            }
                                            chat.text += climber.nick;
                                        }
                                    }
                                }
                                chat.save(context,true);

                                ImageView avatar = findViewById(R.id.chat_details_avatar);
                                avatar.setImageDrawable(
                                        chat.getAvatarDrawable(context,R.color.far_black_color));
                                EditText nameEdit = findViewById(R.id.chat_details_name);
                                nameEdit.setText(chat.text);
                                TextView mcount = findViewById(R.id.chat_details_members);
                                mcount.setText(Integer.toString(chat.participantCount) + " " +
                                        getResources().getString(R.string.members));
                                // After saving, the avatar, name, member count and list are
                                // redrawn from the updated chat, and an ADDED_MEMBER event is
                                // logged. Because a climber is passed, sendChatEvent also uploads
                                // the chats when the device is online.
                                refreshMembers();
                                sendChatEvent(R.string.added_user,climber,RouteUtils.ChatEvent.ADDED_MEMBER);
                                // Same rules as in onCreate. Leave is offered when there are more
                                // than 2 participants or the link contains an underscore. The name
                                // can be edited only in a chat whose link has no underscore and
                                // that has more than 2 participants.
                                if (chat.participantCount > 2 ||
                                        chat.link.split("_").length > 1){
                                    findViewById(R.id.chat_details_leave_button).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.chat_details_leave_button).setVisibility(View.INVISIBLE);
                                }
                                if (chat.link.split("_").length >= 2 ||
                                        chat.participantCount <= 2){
                                    findViewById(R.id.chat_details_name).setEnabled(false);
                                }else {
                                    findViewById(R.id.chat_details_name).setEnabled(true);
                                }
                            }
                        }).show();
            }
        }

    }

    /**
     * Sends the deferred events before leaving. RENAME_CHAT and CHANGE_CHAT_AVATAR are logged as
     * chat messages, and a status change uploads the chat only if the device is online; offline,
     * the status is only saved locally. These run only when the user goes back, so leaving the
     * screen another way skips them.
     */
    @Override
    public void onBackPressed() {
        if (nameChanged){
            sendChatEvent(R.string.changed_name,null, RouteUtils.ChatEvent.RENAME_CHAT);
            InputMethodManager m = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard that the name edit may have left open. This uses the currently
            // focused view's window token.
            m.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (avatarChanged){
            sendChatEvent(R.string.changed_avatar,null, RouteUtils.ChatEvent.CHANGE_CHAT_AVATAR);
        }
        if (statusChanged) {
            NetworkChecker netChecker = new NetworkChecker(context);
            if (netChecker.isConnected()) {
                SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
                syncRequests.uploadChat(context, chat);
            }
        }
        super.onBackPressed();
    }

    /**
     * Loads the chat from the "chat_hash" extra and fills the header from it. It then wires
     * listeners that save changes as soon as they happen, applies the leave and rename rules, and
     * builds the member list. The orientation is locked to portrait.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_details);
        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actBar;
        actBar = getSupportActionBar();
        final String chatId = getIntent().getStringExtra("chat_hash");
        chat = new NewsItem(this,chatId);
        // Loading the last message here fills fields such as text and participantCount, which the
        // views below read.
        chat.loadLastMessage(context);

        actBar.setHomeButtonEnabled(true);
        actBar.setDisplayShowHomeEnabled(true);
        actBar.setDisplayHomeAsUpEnabled(true);
        ImageView avatar = findViewById(R.id.chat_details_avatar);
        avatar.setImageDrawable(
                chat.getAvatarDrawable(context,R.color.far_black_color));
        EditText nameEdit = findViewById(R.id.chat_details_name);
        nameEdit.setText(chat.text);
        TextView mcount = findViewById(R.id.chat_details_members);
        mcount.setText(Integer.toString(chat.participantCount) + " " +
                getResources().getString(R.string.members));

        final CheckBox status = findViewById(R.id.chat_details_status);
        // The box is checked when picId is 0. Unchecking it stores 1 and checking it stores 0. The
        // chat is saved at once, and the upload happens in onBackPressed.
        status.setChecked(chat.picId == 0);
        status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chat.picId = (!isChecked) ? 1 : 0;
                chat.save(context,true);
                statusChanged = true;
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The avatar cannot be changed when the chat has exactly 2 participants or its
                // link contains an underscore. The underscore case shows the public-chat message
                // and the other case the general one. Otherwise the image picker opens with
                // avatarRequestCode.
                if(chat.participantCount == 2 ||
                        chat.link.split("_").length > 1){
                    // Can't change avatar on direct chat or public...
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                    if (chat.link.split("_").length < 2){
                        builder.content(context.getResources().getString(R.string.cant_change_avatar));
                    }else {
                        builder.content(context.getResources().getString(R.string.cant_change_public_chat_avatar));
                    }
                    builder.positiveText(R.string.ok);
                    builder.show();
                    return;
                }

                final Intent intent= new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");

                startActivityForResult(intent, avatarRequestCode);
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            // Saves the name on every keystroke. An empty field is never saved, so clearing the
            // box keeps the last non-empty name. Text equal to chat.text, such as the setText
            // calls made when refreshing the screen, does not mark the name as changed.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if(s.toString().isEmpty()) return;
                if(!s.toString().equals(chat.text)){
                    // Changed
                    chat.text = s.toString();
                    chat.save(context,true);
                    nameChanged = true;
                }
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,
                                          int i,
                                          KeyEvent keyEvent) {
                // Treats Done, Next, Search or an Enter key-down as finishing the edit, unless
                // Shift is held. In that case the keyboard is hidden and the event is consumed by
                // returning true. Any other action returns false so the default handling runs.
                if (i == EditorInfo.IME_ACTION_SEARCH ||
                        i== EditorInfo.IME_ACTION_DONE ||
                        i== EditorInfo.IME_ACTION_NEXT ||
                        (keyEvent != null &&
                                keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    if (keyEvent == null|| !keyEvent.isShiftPressed()) {
                        // the user is done typing.
                        InputMethodManager m = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }
                }
                return false;
            }
        });

        if (chat.participantCount > 2 ||
                chat.link.split("_").length > 1){
            findViewById(R.id.chat_details_leave_button).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.chat_details_leave_button).setVisibility(View.INVISIBLE);
        }
        if (chat.link.split("_").length >= 2 ||
                chat.participantCount <= 2){
            findViewById(R.id.chat_details_name).setEnabled(false);
        }else {
            findViewById(R.id.chat_details_name).setEnabled(true);
        }

        // The members list must exist before refreshMembers or removeMemberClick run, since both
        // use membersAdapter or membersListView.
        membersListView = findViewById(R.id.chat_members_list);
        members = loadMembers();

        membersAdapter = new ChatMembersAdapter(context,members);
        membersListView.setAdapter(membersAdapter);

        membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes members, which follows participant order, and opens
                // that climber's profile by id.
                ClimberInfo climber = (ClimberInfo)members.get(position);
                Intent intent = new Intent(context, ACUserProfile.class);
                intent.putExtra("userid",climber.climberId );
                startActivity(intent);
            }
        });
    }

    /**
     * The toolbar home arrow goes through onBackPressed, so pending rename, avatar and status
     * events are sent here too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the participant shown in the row whose delete button was tapped. The row is found
     * from the button's parent view, and its position indexes chat.participants, which matches the
     * adapter's order. When confirmed, the DELETED_MEMBER event is logged while the climber is
     * still a participant, then the climber is removed and the chat is saved. The chat is uploaded
     * when the device is online, and the header, list, leave button and name field are refreshed.
     */
    public void removeMemberClick(View v){
        final int index = membersListView.getPositionForView((View) v.getParent());
        final ClimberInfo climber = new ClimberInfo(context,(String) chat.participants.get(index));
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content(context.getResources().getString(R.string.remove_user) + " " +
                climber.nick + " " +
                context.getResources().getString(R.string.from_chat));
        builder.positiveText(R.string.remove);
        builder.negativeText(R.string.cancel);
        builder.onPositive(
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        sendChatEvent(R.string.deleted_user,climber, RouteUtils.ChatEvent.DELETED_MEMBER);
                        chat.removeParticipant(context,climber);
                        if (!chat.isGroup())
                        {
                            // A non-group chat that drops back to 2 people becomes a one-to-one
                            // chat again, through resolveOtherParticipant.
                            if (chat.participantCount == 2){
                                //Break Group
                                chat.resolveOtherParticipant(context);
                            }
                        }
                        chat.save(context,true);
                        NetworkChecker netChecker = new NetworkChecker(context);
                        if (netChecker.isConnected()) {
                            SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
                            syncRequests.uploadChat(context, chat);
                        }
                        ImageView avatar = findViewById(R.id.chat_details_avatar);
                        avatar.setImageDrawable(
                                chat.getAvatarDrawable(context,R.color.far_black_color));
                        EditText nameEdit = findViewById(R.id.chat_details_name);
                        nameEdit.setText(chat.text);
                        TextView mcount = findViewById(R.id.chat_details_members);
                        mcount.setText(Integer.toString(chat.participantCount) + " " +
                                getResources().getString(R.string.members));
                        refreshMembers();
                        if (chat.participantCount > 2 ||
                                chat.link.split("_").length > 1){
                            findViewById(R.id.chat_details_leave_button).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.chat_details_leave_button).setVisibility(View.INVISIBLE);
                        }
                        if (chat.link.split("_").length >= 2 ||
                                chat.participantCount <= 2){
                            findViewById(R.id.chat_details_name).setEnabled(false);
                        }else {
                            findViewById(R.id.chat_details_name).setEnabled(true);
                        }
                    }
                }).show();
    }

    /**
     * Clearing detailsLoaded makes loadLastMessage and loadParticipants reread the chat instead of
     * reusing loaded details. One ClimberInfo is then built per participant id, in participant
     * order. An empty participant list gives an empty list.
     */
    ArrayList loadMembers(){
        ArrayList members = new ArrayList();
        // Force refresh so that full list is available
        chat.detailsLoaded = false;
        chat.loadLastMessage(context);
        chat.loadParticipants(context);
        for (String participant : (ArrayList<String>) chat.participants) {
            ClimberInfo climber =  new ClimberInfo(context,participant);
            members.add(climber);
        }
        return members;
    }

    /**
     * Renders each member row with its avatar and display name. The delete button is shown only
     * where removal is allowed.
     */
    private class ChatMembersAdapter extends ArrayAdapter {

        public ChatMembersAdapter(Context context, ArrayList users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ClimberInfo loadedClimber = (ClimberInfo) getItem(position);

            // A new row is inflated for each call and convertView is not reused, so every row
            // starts from the layout's default state.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_layout, parent, false);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.contact_avatar);
            Drawable avatar;

            avatar = loadedClimber.getAvatarDrawable(context,R.color.middle_black_color);

            icon.setImageDrawable(avatar);

            String cname = loadedClimber.nick;
            // The shown name falls back from nick to name to climberId; a climber not stored yet
            // has neither.
            if (cname == null || cname.isEmpty()) cname = loadedClimber.name;
            if (cname == null || cname.isEmpty()) cname = loadedClimber.climberId;

            TextView nameText = (TextView) convertView.findViewById(R.id.contact_name);
            nameText.setText(cname);

            SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
            String account = sharedPref.getString("account", RouteUtils.sessionToken);

            // Delete is offered only when the chat is owned, has more than 2 participants, and the
            // row is not the signed-in account. This prevents removing yourself, for which
            // leaveChatClick exists, and prevents shrinking a chat below a group here.
            if (chat.isOwn && chat.participantCount > 2 && !account.equals(loadedClimber.climberId)) {
                convertView.findViewById(R.id.contact_delete).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.contact_delete).setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Logs a chat event as a local message. The text is the resource string, followed by the
     * climber's nick when a climber is given. status is set to 0 and specialStatus stores the
     * event's ordinal, so reordering RouteUtils.ChatEvent would change the meaning of stored
     * values. Only events with a climber call uploadChats, and only when the device is online. The
     * rename, avatar and leave events are saved locally only here.
     */
    void sendChatEvent(int mtextRef, ClimberInfo climber, RouteUtils.ChatEvent event){
        String mtext = context.getResources().getString(mtextRef);
        if (climber != null){
            mtext += " " + climber.nick;
        }
        ChatMessage message = new ChatMessage(mtext,chat);
        message.status = 0;
        message.specialStatus = event.ordinal();
        message.save(context,true);
        if(climber != null) {
            NetworkChecker netChecker = new NetworkChecker(context);
            if (netChecker.isConnected()) {
                SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
                syncRequests.uploadChats();
            }
        }
    }
}
