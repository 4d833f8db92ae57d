/*
 * Drives a RecyclerView that edits a user profile held as one flat list of mixed objects: a top
 * panel, category headers, editable category elements (phone, email, extension) and "add" rows.
 * getItemViewType maps each object's class, and for elements its type, to a view-type constant;
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder sends each holder to a
 * configure method that copies model data into views and attaches listeners. Edits flow back into
 * the same shared list: text watchers write job titles and element data into the model objects,
 * the type dialog rewrites element titles, and add and remove taps insert or delete list entries
 * and notify the adapter. The hosting context must implement IUserProfileEdit, which receives
 * avatar-change requests.
 */
package io.summa.coligo.softphone.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.adapter.container.Category;
import io.summa.coligo.softphone.adapter.container.CategoryAddElement;
import io.summa.coligo.softphone.adapter.container.CategoryElement;
import io.summa.coligo.softphone.adapter.container.TopPanel;
import io.summa.coligo.softphone.adapter.viewholder.CategoryItemAddViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.CategoryItemEditViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.CategoryViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.DefaultItemViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.TopPanelEditViewHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.widget.UserProfileEditText;

import java.util.List;

public class UserEditProfileRecycleViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    public static final String TAG = UserEditProfileRecycleViewAdapter.class.getSimpleName();

    /**
     * View-type constants returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. TOP_PANEL (0) is also what getItemViewType returns for an object of an
     * unrecognised class; such a row gets a top panel holder, and configureTopPanelView then sets
     * nothing because its instanceof check fails.
     */
    private final int TOP_PANEL = 0;
    private final int CATEGORY = 1;
    private final int CATEGORY_ELEMENT = 2;
    private final int CATEGORY_ADD_ELEMENT = 3;
    private final int CATEGORY_EXTENSION_ELEMENT = 4;

    /**
     * Maximum character counts enforced by checkValueForValidLength, which deletes anything typed
     * past them and shows a toast naming the limit.
     */
    private final int PHONE_NUMBER_LENGTH_LIMIT = 15;
    private final int EMAIL_LENGTH_LIMIT = 255;
    /**
     * The constructor stores the caller's list reference directly, so the caller and getItemList
     * see every insert, removal and field update made here. Positions in this list are the adapter
     * positions.
     */
    private List<Object> items;
    private Context mContext;
    private IUserProfileEdit mEditUserProfile;

    public UserEditProfileRecycleViewAdapter(List<Object> items, Context context) {
        this.items = items;
        mContext = context;
        // The cast throws ClassCastException at construction if the context does not implement
        // IUserProfileEdit; the avatar click handler relies on this reference.
        mEditUserProfile = (IUserProfileEdit) context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case TOP_PANEL:
                View topPanelView = inflater.inflate(R.layout.user_profile_edit_top_layout, viewGroup, false);
                viewHolder = new TopPanelEditViewHolder(topPanelView);
                break;
            case CATEGORY:
                View categoryView = inflater.inflate(R.layout.user_profile_category_layout, viewGroup, false);
                viewHolder = new CategoryViewHolder(categoryView);
                break;
            case CATEGORY_ELEMENT:
                View categoryElementView = inflater.inflate(R.layout.user_profile_edit_category_item, viewGroup, false);
                viewHolder = new CategoryItemEditViewHolder(categoryElementView);
                break;
            case CATEGORY_EXTENSION_ELEMENT:
                View extensionElementView = inflater.inflate(R.layout.user_profile_edit_extension_category_item, viewGroup, false);
                viewHolder = new CategoryItemEditViewHolder(extensionElementView);
                break;
            case CATEGORY_ADD_ELEMENT:
                View addElementView = inflater.inflate(R.layout.user_profile_edit_category_add_item, viewGroup, false);
                viewHolder = new CategoryItemAddViewHolder(addElementView);
                break;
            default:
                View defaultView = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
                viewHolder = new DefaultItemViewHolder(defaultView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {

        switch (viewHolder.getItemViewType()) {
            case TOP_PANEL:
                if (viewHolder instanceof TopPanelEditViewHolder) {
                    configureTopPanelView((TopPanelEditViewHolder) viewHolder, position);
                }
                break;
            case CATEGORY:
                if (viewHolder instanceof CategoryViewHolder)
                    configureCategoryView((CategoryViewHolder) viewHolder);
                break;
            case CATEGORY_EXTENSION_ELEMENT:
            case CATEGORY_ELEMENT:
                if (viewHolder instanceof CategoryItemEditViewHolder)
                    configureCategoryItemView((CategoryItemEditViewHolder) viewHolder, position);
                break;
            case CATEGORY_ADD_ELEMENT:
                if (viewHolder instanceof CategoryItemAddViewHolder)
                    configureCategoryAddItemView((CategoryItemAddViewHolder) viewHolder);
                break;
            default:
                if (viewHolder instanceof DefaultItemViewHolder)
                    configureDefaultItem((DefaultItemViewHolder) viewHolder, position);
                break;
        }
    }

    /**
     * Copies TopPanel fields into the header views and wires the avatar and job-title input. Each
     * text field is written only when its view exists and the model value is non-empty; otherwise
     * the view keeps its current text.
     */
    private void configureTopPanelView(TopPanelEditViewHolder holder, final int position) {

        if (items.get(position) instanceof TopPanel) {
            TopPanel topPanel = (TopPanel) items.get(position);
            TextView name = holder.getUserName();
            UserProfileEditText position_input = holder.getUserPosition();
            TextView company = holder.getUserCompany();
            final ImageView overlay = holder.getUserAvatarOverlay();
            final ImageView avatar = holder.getUserAvatar();

            if (name != null && !TextUtils.isEmpty(topPanel.getUserName())) {
                name.setText(topPanel.getUserName());
            }

            if (avatar != null) {
                // The stored avatar value is a relative path. When AvatarProvider has avatar
                // state, its download link is prepended, e.g. link "P/" and path "a.png" load
                // "P/a.png"; without state the bare path is passed to Glide and a warning is
                // logged.
                String avatarUrl = topPanel.getAvatarURL();
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Avatar avatarState = AvatarProvider.INSTANCE.getAvatar();
                    if (avatarState != null) {
                        avatarUrl = avatarState.getDownloadLink() + topPanel.getAvatarURL();
                    } else {
                        Log.w(TAG, "We can't obtain avatar download link.");
                    }
                }
                // Loads the avatar into a circle with the placeholder shown while loading and on
                // error. The listener hides the overlay icon when loading fails and shows it once
                // an image is ready; returning false lets Glide still apply its normal handling,
                // such as setting the error drawable or the loaded image on the view.
                Glide.with(avatar.getContext())
                        .load(avatarUrl)
                        .placeholder(R.drawable.avatar_placeholder)
                        .error(R.drawable.avatar_placeholder)
                        .transform(new CircleTransform(avatar.getContext()))
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                overlay.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                overlay.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(avatar);

                // Tapping the avatar hands the change to the host through
                // IUserProfileEdit.updateAvatar; this adapter does not change the avatar itself.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mEditUserProfile.updateAvatar();
                    }
                });
            }

            if (position_input != null && !TextUtils.isEmpty(topPanel.getJobTitle())) {
                position_input.setText(topPanel.getJobTitle());
            }

            if (company != null && !TextUtils.isEmpty(topPanel.getCompany())) {
                company.setText(topPanel.getCompany());
            }
            // The watcher is attached after the job title text has been set above, so filling the
            // field during bind does not call this new watcher or write back to the model.
            setTopPanelTextEditListener(holder, position);
        }
    }

    /**
     * Captures the bind position in the watcher. Each text change writes the full current text as
     * the job title of the TopPanel at that position, provided the list is still long enough and
     * the object there is still a TopPanel.
     */
    private void setTopPanelTextEditListener(final TopPanelEditViewHolder topPanel, final int position) {

        if (topPanel.getUserPosition() != null) {
            topPanel.getUserPosition().clearTextChangedListeners();
            topPanel.getUserPosition().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The list can shrink after binding (rows are removed elsewhere in this
                    // adapter), so an out-of-range captured position is ignored instead of
                    // throwing.
                    if (items.size() <= position) {
                        return;
                    }
                    if (items.get(position) instanceof TopPanel) {
                        ((TopPanel) items.get(position)).setJobTitle(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Reads the model through the holder's current adapter position and shows the category title
     * in upper case.
     */
    private void configureCategoryView(CategoryViewHolder category) {

        if (items.get(category.getAdapterPosition()) instanceof Category) {
            Category categoryItem = (Category) items.get(category.getAdapterPosition());
            category.getCategoryTitle().setText(categoryItem.getCategoryTitle().toUpperCase());
        }
    }

    /**
     * Binds one category element. For UserProfileEditText fields the old watchers are cleared
     * before the stored data is set, so setText does not trigger trimming, validation or model
     * writes from an earlier binding. Phone and email fields then get a matching keyboard and an
     * immediate validity check so the alert icon reflects the stored value.
     */
    private void configureCategoryItemView(final CategoryItemEditViewHolder categoryItem, final int position) {
        if (items == null || items.size() <= position) {
            return;
        }
        if (items.get(position) instanceof CategoryElement) {
            CategoryElement category = (CategoryElement) items.get(categoryItem.getAdapterPosition());
            if (categoryItem.getCategoryItemData() instanceof UserProfileEditText) {
                UserProfileEditText categoryEdit = (UserProfileEditText) categoryItem.getCategoryItemData();
                categoryEdit.clearTextChangedListeners();
                categoryItem.getCategoryItemData().setText(category.getData());
                // Only PHONE and EMAIL change the input type; any other element type keeps the
                // input type from its layout and gets no validity check here.
                switch (category.getType()) {
                    case Profile.PHONE:
                        categoryEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                        performPhoneCheck(categoryEdit);
                        break;
                    case Profile.EMAIL:
                        categoryEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        performEmailCheck(categoryEdit);
                        break;

                }

            } else {
                categoryItem.getCategoryItemData().setText(category.getData());
            }
            categoryItem.getCategoryItemTitle().setText(category.getTitle());

            prepareTitleClickListener(categoryItem, category);

            // Extension elements get data and title but no remove, edit or title-click handling.
            // For the rest, an element whose text is empty grabs focus and asks for the soft
            // keyboard; this is how a blank element inserted by the add row becomes ready for
            // typing as soon as it is bound.
            if (category.getType() != Profile.EXTENSION) {
                setRemoveItemListener(categoryItem);
                setTextEditListener(categoryItem);

                if (categoryItem.getCategoryItemData().getText().toString().isEmpty()) {
                    categoryItem.getCategoryItemData().requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
                }
            }
        }
    }

    /**
     * Lets the user change an element's subtype by tapping its title. The dialog opens with the
     * current title preselected; on OK the checked index is turned into a type value by
     * getElementType, and that value back into a display label, which is stored as the element's
     * title. Extension elements return early and keep any listener the title already has.
     */
    private void prepareTitleClickListener(final CategoryItemEditViewHolder categoryItem, final CategoryElement category) {
        if (category.getType() == Profile.EXTENSION) {
            return;
        }
        categoryItem.getCategoryItemTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryTypeDialog(category.getType(), getItemSelected(category), new DialogCategoryTypeCallback() {
                    @Override
                    public void onSuccess(int selected) {
                        Log.d(TAG, "categoryTypeDialog(): onSuccess() called with: selected = [" + selected + "]");
                        // The label is written both to the element captured at bind time and,
                        // through setItemList, to whatever element now sits at the holder's
                        // position; notifyItemChanged then rebinds that row so the new title
                        // appears.
                        setViewHolderTitle(category, getElementType(category.getType(), selected));
                        String type = getElementType(category.getType(), selected);
                        setItemList(categoryItem, type, category);
                        notifyItemChanged(categoryItem.getAdapterPosition());
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "categoryTypeDialog(): onError() called");
                    }
                });
            }
        });
    }

    /**
     * EMAIL elements get email labels; every other element type, not just PHONE, gets phone
     * labels.
     */
    private void setViewHolderTitle(CategoryElement element, String type) {
        if (element.getType() == Profile.EMAIL) {
            element.setTitle(getEmailLabel(type));
        } else {
            element.setTitle(getPhoneLabel(type));
        }
    }

    /**
     * Same EMAIL-versus-everything-else rule as setViewHolderTitle, but returns the label for a
     * category id instead of storing it, for elements that do not exist yet.
     */
    private String getViewHolderTitle(int categoryId, String type) {
        if (categoryId == Profile.EMAIL) {
            return getEmailLabel(type);
        } else {
            return getPhoneLabel(type);
        }
    }

    /**
     * Skips the update when the holder is detached (NO_POSITION) or its position no longer holds a
     * CategoryElement, so a late dialog answer cannot write onto another kind of row.
     */
    private void setItemList(CategoryItemEditViewHolder categoryItem, String type, CategoryElement category) {
        if (categoryItem.getAdapterPosition() != RecyclerView.NO_POSITION && items.get(categoryItem.getAdapterPosition()) instanceof CategoryElement) {
            if (category.getType() == Profile.EMAIL) {
                ((CategoryElement) items.get(categoryItem.getAdapterPosition())).setTitle(getEmailLabel(type));
            } else {
                ((CategoryElement) items.get(categoryItem.getAdapterPosition())).setTitle(getPhoneLabel(type));
            }
        }
    }

    /**
     * Turns a dialog index into a stored type value: index to dialog label via the resource array,
     * then label to value. For example, if the phone array's entry at the chosen index equals the
     * user_profile_mobile_office string, the result is "mobile_work"; getPhoneLabel("mobile_work")
     * maps that back to the same label.
     */
    private String getElementType(int categoryId, int selected) {
        String[] itemList = getDialogItemList(categoryId);
        String type = getSelectedItem(itemList, selected);
        if (categoryId == Profile.EMAIL) {
            return getEmailTypeValues(type);
        } else {
            return getPhoneTypeValues(type);
        }
    }

    private String getDialogTitle(int categoryId) {
        if (categoryId == Profile.EMAIL) {
            return mContext.getString(R.string.user_profile_edit_email_dialog_title);
        } else {
            return mContext.getString(R.string.user_profile_edit_phone_dialog_title);
        }
    }

    /**
     * The choice list comes from string-array resources: the email array for EMAIL and the phone
     * array for any other category id. getSelectableItem and getElementType both index into this
     * array, so they must use the same category id.
     */
    private String[] getDialogItemList(int categoryId) {
        if (categoryId == Profile.EMAIL) {
            return mContext.getResources().getStringArray(R.array.user_profile_email_type);
        } else {
            return mContext.getResources().getStringArray(R.array.user_profile_phone_type);
        }
    }

    /**
     * The single-choice list has no item listener, so tapping an entry only moves the check mark;
     * the checked position is read from the dialog's ListView when OK is pressed and passed to
     * onSuccess. Cancel reports onError.
     */
    private void categoryTypeDialog(int categoryId, int selectedIndex, final DialogCategoryTypeCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getDialogTitle(categoryId))
                .setSingleChoiceItems(getDialogItemList(categoryId), selectedIndex, null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        int selectedItemPosition = alertDialog.getListView().getCheckedItemPosition();
                        if (callback != null) {
                            callback.onSuccess(selectedItemPosition);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onError();
                    }
                })
                .show();
    }

    /**
     * Both branches compute the same thing: the index of the element's current title within the
     * dialog list for its type, used to preselect the dialog.
     */
    private int getItemSelected(CategoryElement category) {
        int selectedItem;
        if (category.getType() == Profile.EMAIL) {
            selectedItem = getSelectableItem(category, getDialogItemList(category.getType()));
        } else {
            selectedItem = getSelectableItem(category, getDialogItemList(category.getType()));
        }

        return selectedItem;
    }

    /**
     * An index at or past the end of the list yields the literal "work" instead of an array entry.
     */
    private String getSelectedItem(String[] list, int position) {
        if (list.length > position) {
            return list[position];
        } else {
            return "work";
        }
    }

    /**
     * Linear search for the first dialog label equal to the element title, e.g. a title matching
     * the third label gives 2. A title matching no label gives 0, so the first option is
     * preselected.
     */
    private int getSelectableItem(CategoryElement category, String[] stringArrayList) {
        int position = 0;
        for (String type : stringArrayList) {
            if (type.equals(category.getTitle())) {
                return position;
            }
            position++;
        }

        return 0;
    }

    /**
     * The add row's visible text is its data string; setAddListener later compares that same
     * string with the add-phone and add-email resource strings to decide which kind of element to
     * create.
     */
    private void configureCategoryAddItemView(final CategoryItemAddViewHolder categoryItem) {
        if (items.get(categoryItem.getAdapterPosition()) instanceof CategoryAddElement) {
            CategoryAddElement addElement = (CategoryAddElement) items.get(categoryItem.getAdapterPosition());
            categoryItem.getTvAddCategoryText().setText(addElement.getData());

            setAddListener(categoryItem);
        }
    }

    /**
     * Captures the bind position and consumes every touch on the row, since each path returns
     * true. Only an ACTION_UP whose x lies left of the label's right edge can start an add; taps
     * further right do nothing.
     */
    private void setAddListener(final CategoryItemAddViewHolder categoryItem) {
        final int position = categoryItem.getAdapterPosition();
        categoryItem.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // only react to taps that end left of the right edge of the "add" label
                    float touchPoint = categoryItem.getTvAddCategoryText().getX() + categoryItem.getTvAddCategoryText().getWidth();
                    if (event.getX() < touchPoint) {
                        if (!(items.get(position) instanceof CategoryAddElement)) {
                            return true;
                        }
                        // Adding is refused while any category element anywhere in the list still
                        // has empty data, so a new blank row cannot be added while another is
                        // still blank.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) instanceof CategoryElement) {
                                if (((CategoryElement) items.get(i)).getData().isEmpty()) {
                                    return true;
                                }
                            }
                        }

                        final CategoryAddElement categoryElement = (CategoryAddElement) items.get(position);

                        if (categoryElement != null) {
                            final String categoryData = categoryElement.getData();
                            if (TextUtils.isEmpty(categoryData)) {
                                return true;
                            }

                            if (position > 1 && items.get(position - 1) instanceof CategoryElement) {
                                if (((CategoryElement) items.get(position - 1)).getData().isEmpty()) {
                                    return true;
                                }
                            }

                            if (mContext != null) {
                                // The type dialog for a new element always opens with the first
                                // option checked.
                                categoryTypeDialog(categoryElement.getType(), 0, new DialogCategoryTypeCallback() {
                                    @Override
                                    public void onSuccess(int selected) {
                                        Log.d(TAG, "categoryTypeDialog(): onSuccess() called with: selected = [" + selected + "]");
                                        int categoryId;
                                        // The category of the new element comes from matching the
                                        // add row's label text against the add-phone and add-email
                                        // strings, not from the add element's type.
                                        if (categoryData.equals(mContext.getString(R.string.user_profile_edit_add_phone))) {
                                            categoryId = Profile.PHONE;
                                        } else if (categoryData.equals(mContext.getString(R.string.user_profile_edit_add_email))) {
                                            categoryId = Profile.EMAIL;
                                        } else {
                                            categoryId = 1;
                                        }
                                        // Inserting at the add row's own position places the new
                                        // blank element directly above it and shifts the add row
                                        // down by one, e.g. an add row at 7 moves to 8. Its empty
                                        // data makes configureCategoryItemView focus it and open
                                        // the keyboard when bound.
                                        items.add(position, new CategoryElement(getViewHolderTitle(categoryId, getElementType(categoryId, selected)), "", categoryId));
                                        notifyItemInserted(position);
                                        notifyItemRangeChanged(position, getItemCount());
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError() {
                                        Log.d(TAG, "categoryTypeDialog(): onError() called");
                                    }
                                });
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
        });
    }

    private void configureDefaultItem(final DefaultItemViewHolder defaultViewHolder, int position) {

    }

    private void setRemoveItemListener(final CategoryItemEditViewHolder categoryItem) {
        // The position is read when the button is clicked, not at bind time, so it reflects rows
        // inserted or removed since binding.
        categoryItem.getCategoryRemove().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.get(categoryItem.getAdapterPosition()) instanceof CategoryElement) {
                    CategoryElement categoryElement = items.get(categoryItem.getAdapterPosition()) != null ? (CategoryElement) items.get(categoryItem.getAdapterPosition()) : null;
                    if (categoryElement != null) {
                        items.remove(categoryItem.getAdapterPosition());
                        notifyItemRemoved(categoryItem.getAdapterPosition());
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Adds the data watcher for an editable element: while text changes it enforces the length
     * limit, and after each change it refreshes the validity icon and copies the final text into
     * the element's data. configureCategoryItemView clears older watchers before calling this, so
     * each field has one such watcher per binding.
     */
    private void setTextEditListener(final CategoryItemEditViewHolder categoryItem) {
        if (categoryItem.getCategoryItemData() instanceof UserProfileEditText) {
            final UserProfileEditText categoryEdit = (UserProfileEditText) categoryItem.getCategoryItemData();
            categoryEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Guards against the list shrinking below the holder's position between
                    // binding and typing.
                    if (items.size() <= categoryItem.getAdapterPosition()) {
                        return;
                    }
                    // Trimming edits the Editable from inside the watcher, which raises a new
                    // change with the shortened text. Pasting 20 digits into a phone field deletes
                    // characters 15 to 20, shows a toast with the limit 15, and the repeated call
                    // finds 15 characters and does nothing.
                    checkValueForValidLength(categoryItem, s.toString(), categoryEdit);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after any trimming, so the validity check and the stored data both see
                    // the final, length-limited text.
                    checkIfValueIsValid(categoryItem, editable.toString(), categoryEdit);
                    ((CategoryElement) items.get(categoryItem.getAdapterPosition())).setData(editable.toString());
                }
            });
        }
    }

    /**
     * Element types other than PHONE and EMAIL count as valid, so their field always shows the
     * default icon.
     */
    private void checkIfValueIsValid(final ViewHolder categoryItem, String data, EditText categoryEdit) {

        if (items.get(categoryItem.getAdapterPosition()) instanceof CategoryElement && categoryEdit instanceof UserProfileEditText) {
            int type = ((CategoryElement) items.get(categoryItem.getAdapterPosition())).getType();
            boolean isValueValid = true;
            switch (type) {
                case Profile.PHONE:
                    isValueValid = ProfileActivity.isValidPhone(data);
                    break;
                case Profile.EMAIL:
                    isValueValid = ProfileActivity.isValidEmail(data);
                    break;
            }
            setAlertOnEditView(categoryEdit, !isValueValid);
        }
    }

    /**
     * Limits apply only to PHONE (15) and EMAIL (255) elements; other types are not trimmed.
     */
    private void checkValueForValidLength(final ViewHolder categoryItem, String data, EditText categoryEdit) {
        if (items.get(categoryItem.getAdapterPosition()) instanceof CategoryElement && categoryEdit instanceof UserProfileEditText) {
            int type = ((CategoryElement) items.get(categoryItem.getAdapterPosition())).getType();
            switch (type) {
                case Profile.PHONE:
                    int phoneLimit = PHONE_NUMBER_LENGTH_LIMIT;
                    if (data.length() > phoneLimit) {
                        // Deleting from the limit to the end keeps exactly the first limit
                        // characters, e.g. 258 email characters are cut to 255.
                        categoryEdit.getText().delete(phoneLimit, data.length());
                        Toast.makeText(mContext, mContext.getString(R.string.user_profile_phone_max_char, phoneLimit), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Profile.EMAIL:
                    int emailLimit = EMAIL_LENGTH_LIMIT;
                    if (data.length() > emailLimit) {
                        categoryEdit.getText().delete(emailLimit, data.length());
                        Toast.makeText(mContext, mContext.getString(R.string.user_profile_email_max_char, emailLimit), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        if (items.get(position) instanceof TopPanel) {
            return TOP_PANEL;
        } else if (items.get(position) instanceof Category) {
            return CATEGORY;
        } else if (items.get(position) instanceof CategoryElement) {
            if (((CategoryElement) items.get(position)).getType() == Profile.EXTENSION) {
                return CATEGORY_EXTENSION_ELEMENT;
            } else {
                return CATEGORY_ELEMENT;
            }
        } else if (items.get(position) instanceof CategoryAddElement) {
            return CATEGORY_ADD_ELEMENT;
        }

        return 0;
    }

    /**
     * Returns the live list, so a caller saving the profile reads the job title, element data and
     * titles as edited through this adapter.
     */
    public List<Object> getItemList() {
        return items;
    }

    /**
     * Maps a stored phone type value to its display label. An empty or unknown value falls back to
     * the office label.
     */
    private String getPhoneLabel(String phoneType) {
        String label = mContext.getString(R.string.user_profile_office); // default label
        if (!TextUtils.isEmpty(phoneType)) {
            switch (phoneType) {
                case "mobile_work":
                    label = mContext.getString(R.string.user_profile_mobile_office);
                    break;
                case "fix_work":
                    label = mContext.getString(R.string.user_profile_office);
                    break;
                case "fix_private":
                    label = mContext.getString(R.string.user_profile_home);
                    break;
                case "mobile_private":
                    label = mContext.getString(R.string.user_profile_mobile_home);
                    break;
            }
        }
        return label;
    }

    /**
     * Inverse of getPhoneLabel: compares a display label with each phone label string. An empty or
     * unmatched label gives "fix_private", unlike getPhoneLabel, whose fallback is the office
     * label.
     */
    private String getPhoneTypeValues(String phoneTypeLabel) {
        String type = "fix_private";
        if (TextUtils.isEmpty(phoneTypeLabel)) {
            return type;
        }
        if (phoneTypeLabel.equals(mContext.getString(R.string.user_profile_mobile_office))) {
            type = "mobile_work";
        } else if (phoneTypeLabel.equals(mContext.getString(R.string.user_profile_office))) {
            type = "fix_work";
        } else if (phoneTypeLabel.equals(mContext.getString(R.string.user_profile_home))) {
            type = "fix_private";
        } else if (phoneTypeLabel.equals(mContext.getString(R.string.user_profile_mobile_home))) {
            type = "mobile_private";
        }
        return type;
    }


    /**
     * Maps an email type value to its label; empty or unknown values fall back to the office
     * label, the same string used for "work".
     */
    private String getEmailLabel(String emailType) {
        String label = mContext.getString(R.string.user_profile_office); // default label
        if (!TextUtils.isEmpty(emailType)) {
            switch (emailType) {
                case "work":
                    label = mContext.getString(R.string.user_profile_office);
                    break;
                case "private":
                    label = mContext.getString(R.string.user_profile_personal);
                    break;
            }
        }
        return label;
    }

    /**
     * Inverse of getEmailLabel; an empty or unmatched label gives "private".
     */
    private String getEmailTypeValues(String emailTypeLabel) {
        String type = "private";
        if (TextUtils.isEmpty(emailTypeLabel)) {
            return type;
        }
        if (emailTypeLabel.equals(mContext.getString(R.string.user_profile_office))) {
            type = "work";
        } else if (emailTypeLabel.equals(mContext.getString(R.string.user_profile_personal))) {
            type = "private";
        }
        return type;
    }

    /**
     * Validates the text already in the field at bind time so a stored invalid number shows the
     * alert icon before any typing.
     */
    private void performPhoneCheck(EditText currentPhoneNumber) {
        setAlertOnEditView(currentPhoneNumber, !ProfileActivity.isValidPhone(currentPhoneNumber.getText().toString()));
    }

    private void performEmailCheck(EditText currentEmail) {
        setAlertOnEditView(currentEmail, !ProfileActivity.isValidEmail(currentEmail.getText().toString()));
    }

    /**
     * An invalid value shows the alert icon and always shows the clear icon; a valid value
     * restores the default icon and shows the clear icon only while the field has focus. Plain
     * EditText fields are left unchanged.
     */
    private void setAlertOnEditView(EditText currentPhoneNumber, boolean isInvalid) {
        if (currentPhoneNumber instanceof UserProfileEditText) {
            UserProfileEditText phone = (UserProfileEditText) currentPhoneNumber;
            if (isInvalid) {
                phone.setAlertIcon();
                phone.setClearIconVisibility(true);
            } else {
                phone.setDefaultIcon();
                phone.setClearIconVisibility(phone.hasFocus());
            }
        }
    }

    /**
     * Result of categoryTypeDialog: onSuccess receives the checked list index when OK is pressed,
     * and onError is called when Cancel is pressed.
     */
    interface DialogCategoryTypeCallback {
        void onSuccess(int selected);

        void onError();
    }
}
