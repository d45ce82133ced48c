/*
 * Turns a list of Contact objects into list rows, reusing row views through a ViewHolder stored in
 * each view's tag. getView fills in the name and a subtitle that depends on sharedCloudState, the
 * phone number or group membership. It then sets the picture, a partial yellow and grey star bar
 * for the rating, and an icon showing app use, selection or an active call. Several values come
 * from XMPPTransfer lookups keyed by user id and a numeric field key, run for each row as it is
 * bound.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> {
    public ContactAdapter(Context context, int resource, List<Contact> items) {
        super(context, resource, items);
    }
    /**
     * Caches a row's child views so that a recycled row skips findViewById; it is created with the
     * row and kept in the row's tag.
     */
    public static class ViewHolder {
        public TextView name;
        public TextView subtitle;
        public ImageView contactPic;
        public ImageView stars5;
        public ImageView stars0;
        public ImageView appPic;
        public ImageView verifiedPic;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact p = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.contact_row, parent, false);
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.subtitle = convertView.findViewById(R.id.phonenumber);
            viewHolder.contactPic = convertView.findViewById(R.id.profile_pic);
            // Clipping to the outline lets the picture take the shape of the view's outline.
            viewHolder.contactPic.setClipToOutline(true);
            viewHolder.stars5 = convertView.findViewById(R.id.stars5);
            viewHolder.stars0 = convertView.findViewById(R.id.stars0);
            viewHolder.appPic = convertView.findViewById(R.id.uses_app);
            viewHolder.verifiedPic = convertView.findViewById(R.id.user_verified);

            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        // In a shared-cloud state an empty name falls back to the phone number and then to "?";
        // otherwise a null name becomes empty. Every name ends with ':'.
        if (p.sharedCloudState!=-1)
            viewHolder.name.setText(((p.displayName==null || p.displayName.length()==0) ?
                    (p.phoneNumber==null || p.phoneNumber.length()==0 ? "?" : p.phoneNumber) : p.displayName)+":");
        else
            viewHolder.name.setText((p.displayName==null ? "" : p.displayName)+":");

        // Spezialbehandlung SharedCloud
        switch (p.sharedCloudState) {
            // -1 marks a normal contact; states 1 to 5 pick a fixed status text and any other
            // value shows "?".
            case -1: {
                // Nonsharing-Normalbehandlung folgt unten
                break;
            }
            case 1: {
                // SharedCloudRequestSent
                viewHolder.subtitle.setText(App.getContext().getResources().getString(R.string.shareCloudReqSent));
                break;
            }
            case 2: {
                // SharedCloudRequestAccepted
                viewHolder.subtitle.setText(App.getContext().getResources().getString(R.string.shareCloudReqAccepted));
                break;
            }
            case 3: {
                // SharedCloudRequestDiscarded
                viewHolder.subtitle.setText(App.getContext().getResources().getString(R.string.shareCloudReqDiscarded));
                break;
            }
            case 4: {
                // Delete-Request Sent
                viewHolder.subtitle.setText(App.getContext().getResources().getString(R.string.delShareCloudReqSent));
                break;
            }
            case 5: {
                // Shared Cloud was deleted
                viewHolder.subtitle.setText(App.getContext().getResources().getString(R.string.sharedCloudDeleted));
                break;
            }
            default: {
                // unknown state
                viewHolder.subtitle.setText("?");
                break;
            }
        }

        // Normalbehandlung
        if (p.sharedCloudState==-1) {
            // Only in the normal state: a phone number comes first, then a group's member list,
            // and otherwise the subtitle is empty.
            if (p.phoneNumber!=null && p.phoneNumber.length()>0)
                viewHolder.subtitle.setText(App.XMPPGlobals.getPhoneNrToShow(p.phoneNumber));
            else if (p.isGroup) {
                new XMPPTransfer(true);

                XMPPTransfer.GroupMember[] groupMembers = XMPPTransfer.getChatGroupUsers(p.userId);
                if (groupMembers == null || groupMembers.length==0)
                    viewHolder.subtitle.setText("");
                else {
                    String concat="";

                    // Each member name comes from key 30, falls back to key 3, and becomes "?"
                    // when both are empty. Once the text passes 88 characters, the loop appends
                    // "..." after the separator and stops, so a 90-character list ends in ", ...".
                    for (int n = 0; n < groupMembers.length; n++) {
                        String name=XMPPTransfer.getStringFromContactDBbyUserid(groupMembers[n].userid, 30);
                        if (name==null || name.equals(""))
                            name=XMPPTransfer.getStringFromContactDBbyUserid(groupMembers[n].userid, 3);

                        if (n>0)
                            concat+=", ";

                        if (concat.length()>88) {
                            concat += "...";
                            break;
                        }

                        concat+=(name!=null && name.length() > 0) ? name : "?";
                    }

                    viewHolder.subtitle.setText(concat);
                }
            } else
                viewHolder.subtitle.setText(""); // leer, if !isGroup && phonenumber null
        }

        // blocked User
        if (p.blocked)
            viewHolder.contactPic.setImageResource(R.drawable.user_profile_blocked);
        else {
            // contact picture
            Uri uri = XMPPTransfer.getContactImageURIbyUserid( p.userId );
            // A null or empty URI uses the default group or person picture; a setImageURI that
            // throws falls back to the same picture.
            if (uri==null || uri.equals(Uri.EMPTY))
                viewHolder.contactPic.setImageResource(p.isGroup ? R.drawable.user_group : R.drawable.user_profile);
            else {
                // does it really exist or throw an exception?
                try {
                    viewHolder.contactPic.setImageURI(uri);
                } catch (Exception e) {
                    viewHolder.contactPic.setImageResource(p.isGroup ? R.drawable.user_group : R.drawable.user_profile);
                }
            }
        }

        //
        // my rating? (nur Kontakte, keine Gruppen)
        //
        // die 5max Sterne (gelb):
        LinearLayout.LayoutParams starLayout = new LinearLayout.LayoutParams((int) (p.rating * 16 * Resources.getSystem().getDisplayMetrics().density), (int) (16 * Resources.getSystem().getDisplayMetrics().density));
        // The yellow bar is rating×16 dp wide and scrolled by (rating−5)×8 dp; for rating 4.2 it
        // is 67.2 dp wide and scrolled −6.4 dp, cast to int pixels using the system display
        // density.
        viewHolder.stars5.setLayoutParams(starLayout);
        // (allein das stars5-Bild ist 5max Sterne breit. D.h. durch scrollen wird keine Verkürzung erreicht
        //  -> es sind also nicht p.rating Sterne zu sehen, sondern es wird ein Fenster der Breite rating
        //  geschoben.)
        // Je 1/10: (5-rating) Sterne Verschiebung, also bei rating=4,2 0,8 Schritte
        viewHolder.stars5.scrollTo((int) ((p.rating-5) * 8 * Resources.getSystem().getDisplayMetrics().density), 0);

        // die 5max Sterne (grau):
        starLayout = new LinearLayout.LayoutParams((int) ((5 - p.rating) * 16 * Resources.getSystem().getDisplayMetrics().density), (int) (16 * Resources.getSystem().getDisplayMetrics().density));
        // The grey bar covers the rest: it is (5−rating)×16 dp wide and scrolled rating×8 dp, so
        // rating 4.2 gives 12.8 dp wide, scrolled 33.6 dp.
        viewHolder.stars0.setLayoutParams(starLayout);
        // Je 1/10: rating Sterne Verschiebung
        viewHolder.stars0.scrollTo((int) (p.rating * 8 * Resources.getSystem().getDisplayMetrics().density), 0);

        //
        // App Pic and verified Pic
        // if not a user id then nothing to do (see group)
        //
        if (p.userId==null || p.userId.length()!=32 || p.isGroup) {
            // Rows without a 32-character user id, and all groups, get no app icon, stars or
            // verified mark.
            viewHolder.appPic.setImageDrawable(null);
            viewHolder.stars5.setVisibility(View.GONE);
            viewHolder.stars0.setVisibility(View.GONE);
            viewHolder.verifiedPic.setVisibility(View.GONE);
        } else {
            // Stars show only for a positive rating and when the phone number is none of the three
            // listed ones.
            if (p.rating>0 && !"55566727777877678".equals(p.phoneNumber) && !"55566727772265".equals(p.phoneNumber) && !"55515021502".equals(p.phoneNumber)) {
                viewHolder.stars5.setVisibility(View.VISIBLE);
                viewHolder.stars0.setVisibility(View.VISIBLE);
            } else {
                viewHolder.stars5.setVisibility(View.GONE);
                viewHolder.stars0.setVisibility(View.GONE);
            }

            // In ContactPicker Checkboxen anzeigen (Multiselect)
            if (ContactPickerActivity.multiSelect) {
                // In multi-select mode the app icon slot shows the checkbox state instead, and the
                // verified mark is hidden.
                viewHolder.appPic.setImageResource(p.checked ? R.drawable.btn_check_on : R.drawable.btn_check_off);
                viewHolder.verifiedPic.setVisibility(View.GONE);
            } else {
                // The key-22 lookup decides app use: a missing or empty first string gives the
                // unregistered cloud icon.
                String[] fullnameImage = XMPPTransfer.getStringsFromContactDBbyUserid(p.userId, 22);

                // ist automatisch Uses App?
                if (fullnameImage == null || fullnameImage[0] == null || fullnameImage[0].isEmpty())
                    viewHolder.appPic.setImageResource(R.drawable.cloud_g2c_unregistered);
                else {
                    viewHolder.appPic.setImageResource(R.drawable.cloud_g2c);

                    // welche App genau (normal oder add)
                    String xmppPhonenr= XMPPTransfer.getStringFromContactDBbyUserid(p.userId, 21);
                    // The key-21 number is compared with the user's own two numbers only when both
                    // are non-empty; a "555" prefix picks a five_ icon and any other prefix a sim_
                    // icon. A number matching neither keeps the plain cloud icon, and an active
                    // video chat with this user then overrides the icon.
                    if (xmppPhonenr!=null && xmppPhonenr.length() > 0 && App.XMPPGlobals.getMyXmppPhoneNr().length() > 0) {
                        if (xmppPhonenr.equals(App.XMPPGlobals.getMyXmppPhoneNr())) {
                            viewHolder.appPic.setImageResource(xmppPhonenr.startsWith("555")? R.drawable.five_1:R.drawable.sim_1);
                        } else if (xmppPhonenr.equals(App.XMPPGlobals.getMyXmppPhoneNrAdd())) {
                            viewHolder.appPic.setImageResource(xmppPhonenr.startsWith("555")? R.drawable.five_2:R.drawable.sim_2);
                        }
                    }

                    // im Anruf
                    if (App.mVideoChatIsActive && App.mVideoChatWith.equals(p.userId))
                        viewHolder.appPic.setImageResource(R.drawable.accept);
                }

                // verified User
                boolean verified=(int) XMPPTransfer.getIntFromContactDBbyUserid(p.userId, 33) > 0 && fullnameImage!=null && fullnameImage[0]!=null && !fullnameImage[0].isEmpty();
                // The verified mark needs a positive key-33 value and a non-empty key-22 name, so
                // an unregistered user is never shown as verified.
                viewHolder.verifiedPic.setVisibility(verified?View.VISIBLE:View.GONE);
            }
        }

        // Every child view is set on each path above, since a recycled row may still hold the
        // previous contact's values.
        return convertView;
    }

}
