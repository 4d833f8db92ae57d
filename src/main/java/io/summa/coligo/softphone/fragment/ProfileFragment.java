/*
 * Shows a user profile as a RecyclerView list built from the fragment arguments and a Profile the
 * host activity supplies. On resume, the "type" argument picks the mode: for type 2 the host is
 * asked for the own profile and the edit menu is shown, otherwise the list is built at once or the
 * host is asked for the profile of the given uid. The host answers through updateProfile, which
 * rebuilds the whole list: a top panel, a phone header with extension and phones, emails, and for
 * type 1 a meeting invite. The host must implement IUserProfileEdit, and views exist only between
 * onCreateView and onDestroyView.
 */
package io.summa.coligo.softphone.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.grid.model.ProfileGroupData;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.IUserProfileEdit;
import io.summa.coligo.softphone.adapter.UserProfileRecyclerViewAdapter;
import io.summa.coligo.softphone.adapter.container.Category;
import io.summa.coligo.softphone.adapter.container.CategoryElement;
import io.summa.coligo.softphone.adapter.container.MeetingInvite;
import io.summa.coligo.softphone.adapter.container.TopPanel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    public static final String TAG = "ProfileFragment";
    @BindView(R.id.rvProfileData)
    RecyclerView rvProfileData;
    @BindView(R.id.pbProgress)
    ProgressBar pbProgressBar;
    @BindView(R.id.llNoInternet)
    LinearLayout llNoInternet;
    private Unbinder unbinder;
    /**
     * Fragment arguments; stays null when none were given, and then getData never runs.
     */
    private Bundle bundle;
    private IUserProfileEdit mEditUserProfile;
    /**
     * Mode read from the "type" argument: 2 adds the edit menu and user settings, 1 adds a meeting
     * invite, 0 adds phonebook phones and emails.
     */
    private int profileType;
    private Profile profile;

    private UserProfileRecyclerViewAdapter profileAdapter;
    /**
     * Created once and reused; every rebuild clears it and refills it in display order.
     */
    private final ArrayList<Object> itemsForProfile;

    public ProfileFragment() {
        this.itemsForProfile = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment_layout, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        if (getArguments() != null){
            bundle = getArguments();
        }
        prepareItemDecoration();
        return rootView;
    }

    /**
     * The divider is added only when both a context and the drawable exist; otherwise the list has
     * no separators.
     */
    private void prepareItemDecoration() {
        if (getContext() != null) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            Drawable childDivider = ContextCompat.getDrawable(getContext(), R.drawable.divider);
            if (childDivider  != null) {
                itemDecoration.setDrawable(childDivider);
                rvProfileData.addItemDecoration(itemDecoration);
            }
        }
    }

    /**
     * Runs on every resume, so returning to the fragment asks for the profile again or rebuilds
     * the list.
     */
    private void getData(){
        if(bundle != null){
            Object type = bundle.get("type");
            // A missing or non-integer "type" leaves profileType unchanged and loads nothing.
            if (type instanceof Integer) {
                profileType = (int)type;
                if(profileType == 2){
                    mEditUserProfile.getProfile();
                    setHasOptionsMenu(true);
                }else{
                    setHasOptionsMenu(false);
                    String uid = (String) bundle.get("uid");
                    // Without a uid there is nothing to fetch, so the list is built from the
                    // arguments and any profile already set.
                    if(TextUtils.isEmpty(uid)){
                        setUpUserProfile();
                    }else{
                        mEditUserProfile.getProfile((String)bundle.get("uid"));
                    }
                }
            }
        }
    }

    /**
     * Entry point for the host once a profile has been fetched: stores it and rebuilds the list.
     */
    public void updateProfile(Profile profile){
        setProfile(profile);
        setUpUserProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(bundle!= null){
            getData();
        }
    }

    /**
     * Order of the helper calls sets the row order in the adapter: top panel, phone header,
     * extension, phones, emails, invite.
     */
    public void setUpUserProfile(){
        itemsForProfile.clear();
        prepareTopPanel();
        addCategories();
        prepareMeetingInvite();

        profileAdapter = new UserProfileRecyclerViewAdapter(itemsForProfile, getContext(), profileType);

        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Adapter attachment and progress hiding are posted to the UI thread, so this method
            // may be called from another thread.
            activity.runOnUiThread(() -> {
                // Null after unbind, so a post that arrives after the view is destroyed does
                // nothing.
                if (rvProfileData != null) {
                    rvProfileData.setAdapter(profileAdapter);
                    rvProfileData.setLayoutManager(new LinearLayoutManager(getContext()));
                    profileAdapter.notifyDataSetChanged();
                    pbProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void addCategories(){
        prepareCategory(Profile.PHONE);
        if(bundle != null){
            // The extension argument is a URI-style value; only the number parsed from it is
            // shown, and an empty value adds no row.
            String ext = bundle.getString("extension");
            if(!TextUtils.isEmpty(ext)){
                addExtension(UriHelper.parseNumberFromUri(ext));
            }
        }
        addPhones();
        addEmails();
    }

    private void prepareMeetingInvite() {
        // uid stays null when there are no arguments; the invite row is still added for type 1.
        String userUid = null;
        if (profileType == 1) {
            if (bundle != null) {
                userUid = bundle.getString("uid");
            }
            MeetingInvite meetingInvite = new MeetingInvite(userUid);
            itemsForProfile.add(meetingInvite);
        }
    }

    /**
     * "private" maps to the personal label; any other label, and an empty or null one, maps to
     * office.
     */
    private String getEmailLabel(String label) {
        if (!TextUtils.isEmpty(label)) {
            String type;
            if ("private".equals(label)) {
                type = getString(R.string.user_profile_personal);
            } else {
                type = getString(R.string.user_profile_office);
            }
            return type;
        } else {
            return getString(R.string.user_profile_office);
        }
    }

    private void addPhones() {
        // Profile phones come first; labels are mapped by getPhoneLabel, so an unknown label shows
        // as office.
        if (profile != null && profile.getPhoneObject() != null) {
            if (profile.getPhoneObject().size() > 0) {
                for (ProfileGroupData profileEntry : profile.getPhoneObject()) {
                    String label = profileEntry.getLabel();
                    String phoneType = getPhoneLabel(label);
                    CategoryElement phoneE = new CategoryElement(phoneType, profileEntry.getValue(), Profile.PHONE);
                    itemsForProfile.add(phoneE);
                }
            }
        }
        // Type 0 also appends phones from the "phone" argument after the profile phones.
        if (profileType == 0) {
            addPhonebookPhones();
        }
    }

    private void addEmails() {
        if (profile != null && profile.getEmailObject() != null) {
            // The email header is added only when the profile has at least one email.
            if (profile.getEmailObject().size() > 0) {
                prepareCategory(Profile.EMAIL);
                for (ProfileGroupData profileEntry : profile.getEmailObject()) {
                    String emailType = getEmailLabel(profileEntry.getLabel());
                    CategoryElement emailE = new CategoryElement(emailType, profileEntry.getValue(), Profile.EMAIL);
                    itemsForProfile.add(emailE);
                }
            }
        }
        if (profileType == 0) {
            addPhonebookEmails();
        }
    }

    /**
     * Expects the "phone" argument to be a JSON array of objects with "number" and
     * "contactNumberType", e.g. one object with type "Mobile" gives one phone row labelled
     * "Mobile".
     */
    private void addPhonebookPhones() {
        String phone = "";
        if(bundle!= null) {
            phone = bundle.getString("phone");
        }
        if (!TextUtils.isEmpty(phone)) {
            try {
                JSONArray phones = new JSONArray(phone);
                for(int i = 0; i < phones.length(); i++) {
                    JSONObject phoneObj = phones.getJSONObject(i);
                    String phoneValue = phoneObj.getString("number");
                    // The number is passed through PhonebookUtils.getE164Number before display.
                    String formattedNumber = PhonebookUtils.getE164Number(phoneValue, getContext(), true);
                    CategoryElement phoneE = new CategoryElement(phoneObj.getString("contactNumberType"), formattedNumber, Profile.PHONE);
                    itemsForProfile.add(phoneE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "addPhonebookPhones: ", e);
            }
        }
    }

    /**
     * Expects "APPENDICES_EMAIL_ADDRESSES" to be a JSON array of strings; each becomes a row
     * labelled "Email".
     */
    private void addPhonebookEmails() {
        String emails = "";
        if(bundle!= null) {
            emails = bundle.getString("APPENDICES_EMAIL_ADDRESSES");
        }
        if (!TextUtils.isEmpty(emails)) {
            try {
                Gson gson = new Gson();
                Type typeLinkedList = new TypeToken<LinkedList<String>>() {}.getType();
                // The TypeToken keeps the LinkedList<String> element type, which erasure would
                // otherwise hide from Gson.
                LinkedList<String> emailsList = gson.fromJson(emails, typeLinkedList);
                if (emailsList != null) {
                    for (String email: emailsList) {
                        Log.v(TAG, "Email: " + email);
                        CategoryElement emailE = new CategoryElement("Email", email, Profile.EMAIL);
                        itemsForProfile.add(emailE);
                    }
                } else {
                    Log.w(TAG, "Emails are null");
                }
            } catch (JsonSyntaxException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Maps the four known profile phone labels to display strings; empty and unknown labels fall
     * back to the office string.
     */
    private String getPhoneLabel(String label){
        if (!TextUtils.isEmpty(label)) {
            String type;
            switch (label) {
                case "mobile_work":
                    type = getString(R.string.user_profile_mobile_office);
                    break;
                case "fix_work":
                    type = getString(R.string.user_profile_office);
                    break;
                case "fix_private":
                    type = getString(R.string.user_profile_home);
                    break;
                case "mobile_private":
                    type = getString(R.string.user_profile_mobile_home);
                    break;
                default:
                    type = getString(R.string.user_profile_office);
                    break;
            }
            return type;
        } else {
            return getString(R.string.user_profile_office);
        }
    }

    private void addExtension(String ext){
        CategoryElement elem = new CategoryElement(getString(R.string.user_profile_extension),
                ext, Profile.EXTENSION);
        itemsForProfile.add(elem);
    }

    /**
     * Only PHONE and EMAIL produce a header row; any other type adds nothing.
     */
    private void prepareCategory(int type){
        switch (type){
            case Profile.PHONE:
                Category profilePhones = new Category(getString(R.string.user_profile_phone));
                itemsForProfile.add(profilePhones);
                break;
            case Profile.EMAIL:
                Category profileEmail = new Category(getString(R.string.user_profile_email));
                itemsForProfile.add(profileEmail);
                break;
        }
    }

    /**
     * Defaults apply when there are no arguments: empty strings, userType 1 and not a favourite.
     */
    private void prepareTopPanel(){
        String name = "";
        String position = "";
        String company = "";
        int userType = 1;
        String uid = "";
        String avatar = "";
        boolean favor = false;
        // For the own profile, job title and avatar come from the user settings held by the
        // connection manager.
        if(profileType == 2 && profile != null) {
            ConnectionManager connectionManager = (ConnectionManager) GridProvider
                    .INSTANCE
                    .obtain(getContext())
                    .getConnectionManager();

            SettingsState settingsState = connectionManager.getUserSettings();
            position = settingsState.getValue("job_title");
            avatar = settingsState.getValue(SettingsState.AVATAR);
        }



        if (bundle != null){
            // The job title from the arguments is used only when position is exactly the empty
            // string, which holds for every type other than 2.
            if(position != null && position.equals("")){
                position = bundle.getString("job_title");
            }
            company = bundle.getString("company");

            // The argument avatar is a fallback, used only when settings gave none.
            if(TextUtils.isEmpty(avatar)){
                avatar = bundle.getString("avatar");
            }
            name = bundle.getString("username");
            // Bundle.getInt returns 0 when "type" is missing.
            userType = bundle.getInt("type");
            uid = bundle.getString("uid");
            favor = bundle.getBoolean("favorite");
        }



        TopPanel panel = new TopPanel(name,position,company,avatar, userType, uid, favor);
        itemsForProfile.add(panel);

    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Needs bound views, so call it only between onCreateView and onDestroyView; online leaves the
     * progress bar as it is, offline hides it.
     */
    public void setConnectionState( boolean connectState){
        if(connectState){
            llNoInternet.setVisibility(View.GONE);
            rvProfileData.setVisibility(View.VISIBLE);
        }else{
            llNoInternet.setVisibility(View.VISIBLE);
            rvProfileData.setVisibility(View.GONE);
            pbProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views, which makes any pending UI-thread post from setUpUserProfile do
        // nothing.
        unbinder.unbind();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_edit:
                // The item is consumed even if no host is attached.
                if (mEditUserProfile != null) {
                    mEditUserProfile.setEditFragment();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement IUserProfileEdit; any other host is rejected with a
            // ClassCastException naming it.
            mEditUserProfile = (IUserProfileEdit) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString() + " must implement IUserProfileEdit");
        }
    }

}
