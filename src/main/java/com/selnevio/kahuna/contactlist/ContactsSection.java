/*
 * Shows one titled group of contacts inside a sectioned RecyclerView adapter. It keeps two lists:
 * contactList, the full set, and filteredList, the rows actually counted and bound.
 * updateContactList replaces both lists, and filter rebuilds filteredList from contactList. Both
 * methods set the section's visibility, so an empty group shows no header. Row and button taps are
 * passed to the ContactsViewInterface with a phone number read from filteredList.
 */
package com.selnevio.kahuna.contactlist;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.data.ContactWrapper;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ContactsSection extends StatelessSection implements FilterableSection{
    private Context mContext;
    /**
     * This is the list the caller passed in, not a copy, so the sort in the constructor and the
     * clear in updateContactList change the caller's list too.
     */
    private ArrayList<ContactWrapper> contactList;
    /**
     * Rows come only from this list; getContentItemsTotal and onBindItemViewHolder both index into
     * it.
     */
    private ArrayList<ContactWrapper> filteredList;
    private String headerTitle;
    private ContactsViewInterface view;

    public ContactsSection(Context context, ArrayList<ContactWrapper> contacts, String headerTitle,
                           ContactsViewInterface view) {
        super(new SectionParameters.Builder(R.layout.contact_section_item)
                .headerResourceId(R.layout.section_header_view)
                .build());
        this.mContext = context;
        this.contactList = contacts;
        // The filtered copy is taken before the sort below, so it is sorted on its own.
        this.filteredList = new ArrayList<>(contacts);
        this.headerTitle = headerTitle;
        this.view = view;
        Collections.sort(contacts, ContactManager.contactsComparator);
        Collections.sort(filteredList, ContactManager.contactsComparator);
        // With no contacts, the whole section, header included, is hidden from the adapter.
        if(contacts.size() < 1) {
            setVisible(false);
        }
    }

    /**
     * Refilling filteredList with every item drops any earlier query, so the section shows all
     * contacts until filter runs again.
     */
    public void updateContactList(Collection<ContactWrapper> data) {
        // Both lists are refilled in place and sorted.
        filteredList.clear();
        filteredList.addAll(data);
        contactList.clear();
        contactList.addAll(data);
        Collections.sort(contactList, ContactManager.contactsComparator);
        Collections.sort(filteredList, ContactManager.contactsComparator);
        if(data.size() < 1) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }
    @Override
    public int getContentItemsTotal() {
        // The row count follows the filter, so a query that matches 2 of 10 contacts gives 2 rows.
        return filteredList.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(final View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        itemHolder.contactName.setText(filteredList.get(position).getDisplayName());
        String photoUri = filteredList.get(position).getPhotoUri();
        // A contact with a photo shows the image and blank initials. One without a photo clears
        // the image and shows the result of getInitials, which can be null.
        if(photoUri != null) {
            itemHolder.circleImageView.setImageURI(Uri.parse(photoUri));
            itemHolder.contactInitials.setText("");
        } else {
            itemHolder.circleImageView.setImageURI(null);
            itemHolder.contactInitials.setText(filteredList.get(position).getInitials());
        }

        itemHolder.contactNumber.setText(null);
        itemHolder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        itemHolder.actionButton.setText(null);
        // Contacts not marked as app users get an invite button that passes the display number.
        // Marked users get a video call icon whose tap passes the normalized number.
        if(!filteredList.get(position).isSelnevioUser()) {
            itemHolder.contactNumber.setText(filteredList.get(position).getDisplayPhoneNumber());

            itemHolder.actionButton.setText(R.string.invite_text);
            // The listener looks up filteredList at tap time, using the position captured at bind
            // time, so it reports whichever contact sits at that index when tapped.
            itemHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.onInviteClicked(filteredList.get(position).getDisplayPhoneNumber());
                }
            });
        } else {
            itemHolder.contactNumber.setText(filteredList.get(position).getDisplayPhoneNumber());
            itemHolder.actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_video_call), null);
            itemHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.onCallClicked(filteredList.get(position).getNormalizedPhoneNumber());
                }
            });
        }
        // Tapping anywhere on the row reports the display number, whatever kind of contact it is.
        itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.onContactClicked(filteredList.get(position).getDisplayPhoneNumber());
            }
        });
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.sectionTitle.setText(headerTitle);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView sectionTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            sectionTitle = (TextView) itemView.findViewById(R.id.section_title);
        }
    }

    /**
     * Finds each child view once per holder, so binding only has to set values.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView contactName;
        private final TextView contactInitials;
        private final TextView contactNumber;
        private final LinearLayout itemLayout;
        private final CircleImageView circleImageView;
        private final Button actionButton;
        public ItemViewHolder(View itemView) {
            super(itemView);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.contact_item_layout);
            circleImageView = (CircleImageView) itemView.findViewById(R.id.contact_image);
            actionButton = (Button) itemView.findViewById(R.id.action_button);
            contactInitials = (TextView) itemView.findViewById(R.id.initials);

        }
    }

    /**
     * An empty or null query restores every contact and shows the section again if it has any.
     */
    @Override
    public void filter(String query) {
        if(TextUtils.isEmpty(query)) {
            filteredList = new ArrayList<ContactWrapper>(contactList);
            setVisible(!contactList.isEmpty());
        } else {
            filteredList.clear();
            for (ContactWrapper wrapper : contactList) {
                if(wrapper.getDisplayName() != null && wrapper.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(wrapper);
                } else if (wrapper.getDisplayPhoneNumber().contains(query)) {
                    filteredList.add(wrapper);
                }
            }
            // The section hides itself when no contact matches and reappears after a later query
            // that matches any.
            setVisible(!filteredList.isEmpty());
        }
    }
}
