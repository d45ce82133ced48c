package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	public Context					parentActivity;
	public IconMenuAdapter			menuAdapter;
	public int						itemCount;
	public IconContextMenuOnClickListener	clickHandler;
	public int						iconHeight;
	public int						iconWidth;
	public int						largestIconWidth;

	public
	IconContextMenu(final Context parentActivity) {
		this.menuAdapter = null;
		this.itemCount = 0;
		this.iconWidth = 96;
		this.iconHeight = 96;
		this.largestIconWidth = 0;
		this.clickHandler = null;
		this.parentActivity = parentActivity;
		this.menuAdapter = new IconMenuAdapter(this.parentActivity);
	}

	/**
	 * Add a menu item to this context menu.
	 * @param caption - resource id of the text to display in the menu item
	 * @param icon - resource id of icon to display in the menu item
	 * @param actionTag - action tag for this item
	 * @param checked - marks menu item as checked; only if checked a symbol is shown
	 */
	public void
	addItem(final int caption, final int icon, final int actionTag, boolean checked) {
		Resources res = this.parentActivity.getResources();
		this.menuAdapter.addItem(new IconContextMenuItem(res, caption, icon, actionTag, checked));
		itemCount++;
	}

	/**
	 * Add a menu item to this context menu.
	 * @param caption - text to display in the menu item
	 * @param icon - resource id of icon to display in the menu item
	 * @param actionTag - action tag for this item
	 */
	public void
	addItem(final String caption, final int icon, final int actionTag) {
		Resources res = this.parentActivity.getResources();
		this.menuAdapter.addItem(new IconContextMenuItem(res, caption, icon, actionTag, false));
		itemCount++;
	}

	public int
	size() {
		return itemCount;
	}

	/**
	 * Set a listener for when menu items are clicked.
	 * @param clickHandler - listener to be notified
	 */
	public void
	setOnClickListener(final IconContextMenuOnClickListener clickHandler) {
		this.clickHandler = clickHandler;
	}

	/**
	 * Creates the dialog for this menu.
	 * @param title - Title of dialog; can be null
	 * @param icon - Resource id of the icon to display in the dialog; 0 for none
	 * @return the dialog it creates
	 */
	public Dialog
	createMenu(String title, int icon) {
		AlertDialog.Builder menu = new AlertDialog.Builder(parentActivity);
		if (title != null && title.length() > 0) {
			menu.setTitle(title);
		}
		if (icon != 0) {
			menu.setIcon(icon);
		}
		menu.setAdapter(menuAdapter, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IconContextMenuItem notes =
						(IconContextMenuItem) menuAdapter.getItem(which);
				if (clickHandler != null) {
					clickHandler.onClick(notes.actionTag);
				}
			}
		});

		menu.setInverseBackgroundForced(true);
		final Dialog d = menu.create();
		d.setOnCancelListener(this);
		d.setOnDismissListener(this);
		return d;
	}

	/**
	 * Called when the menu is canceled.
	 * Dismisses the menu.
	 */
	@Override
	public void
	onCancel(final DialogInterface dialog) {
		try {
			dialog.dismiss();
		}
		catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Called when the menu is dismissed; notifies the listener.
	 */
	@Override
	public void
	onDismiss(final DialogInterface arg0) {
		if (clickHandler != null) {
			clickHandler.onDismiss();
		}
	}

	/**
	 * An adapter used by the internal icon context menu.
	 * It shows each item as a TextView with its icon on the left.
	 */
	public class
	IconMenuAdapter extends BaseAdapter
	{
		public Context	context;

		public ArrayList<IconContextMenuItem> mItems;

		public
		IconMenuAdapter(final Context context) {
			this.context = null;
			mItems = new ArrayList<IconContextMenuItem>();
			this.context = context;
		}

		public void
		addItem(final IconContextMenuItem item)	{
			mItems.add(item);
		}

		@Override
		public int
		getCount() {
			return this.mItems.size();
		}

		@Override
		public Object
		getItem(int position) {
			return this.mItems.get(position);
		}

		@Override
		public long
		getItemId(int position)	{
			IconContextMenuItem item = (IconContextMenuItem) getItem(position);
			return item.actionTag;
		}

		@Override
		public View
		getView(int position, View convertView, ViewGroup parent) {
			final IconContextMenuItem item = (IconContextMenuItem) getItem(position);

			TextView result;

			Resources res = IconContextMenu.this.parentActivity.getResources();

			if (convertView == null) {
				result = new TextView(this.context);
				result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				result.setPadding((int) toPixel(res, 5), (int) toPixel(res, 5), (int) toPixel(res, 5), (int) toPixel(res, 5));
				result.setGravity(Gravity.CENTER_VERTICAL);
				if (largestIconWidth != 0) {
					int IconWidth = item.image != null ? item.image.getIntrinsicWidth() : 0;
					if (IconWidth < largestIconWidth) {
						int deltaWidth = largestIconWidth - IconWidth;
						result.setCompoundDrawablePadding(25 + deltaWidth);
					}
					else {
						result.setCompoundDrawablePadding(25);
					}
				}
				else {
					result.setCompoundDrawablePadding((int) toPixel(res, 14));
				}
			}
			else {
				result = (TextView) convertView;
			}

			// only show heart in bigger size
			if (item.text.toString().contains("\u2764"))
				result.setTextSize(28);
			else
				result.setTextSize(18);
			result.setTag(item);
			result.setText(item.text);
			if (item.text.toString().contains(" \u2713"))
				result.setTypeface(Typeface.DEFAULT_BOLD);
			else
				result.setTypeface(Typeface.DEFAULT);
			result.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);

			return result;
		}

		public final float
		toPixel(Resources res, int value) {
			float pix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
			return pix;
		}
	}

	public class
	IconContextMenuItem {

		public final CharSequence text;

		public Drawable	image;

		public final int actionTag;

		public
		IconContextMenuItem(final Resources res, final int text, final int icon, final int actionTag, boolean checked) {
			if (checked)
				this.text = res.getString(text) + " \u2713";
			else
				this.text = res.getString(text);

			if (icon != -1) {
				image = res.getDrawable(icon);
				int iconHeight = image.getIntrinsicHeight();
				int iconWidth = image.getIntrinsicWidth();
				if (iconHeight > IconContextMenu.this.iconHeight) {
					double fact = (double) iconHeight / (double) IconContextMenu.this.iconHeight;
					iconWidth = (int) ((double) iconWidth / fact);
					iconHeight = (int) ((double) iconHeight / fact);
					Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
					bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, true);
					image = new BitmapDrawable(res, bitmap);
					if (iconWidth > IconContextMenu.this.iconWidth) {
						if (iconWidth > largestIconWidth) {
							largestIconWidth = iconWidth;
						}
					}
				}
				else if (image.getIntrinsicWidth() > IconContextMenu.this.iconWidth) {
					Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
					bitmap = Bitmap.createScaledBitmap(bitmap, IconContextMenu.this.iconWidth, IconContextMenu.this.iconHeight, true);
					image = new BitmapDrawable(res, bitmap);
				}
			}
			else {
				image = null;
			}

			this.actionTag = actionTag;
		}

		public
		IconContextMenuItem(final Resources res, final String text, final int icon, final int actionTag, boolean checked) {
			if (checked)
				this.text = text + " \u2713";
			else
				this.text = text;

			if (icon != -1) {
				image = res.getDrawable(icon);
				int iconHeight = image.getIntrinsicHeight();
				int iconWidth = image.getIntrinsicWidth();
				if (iconHeight > IconContextMenu.this.iconHeight) {
					double fact = (double) iconHeight / (double) IconContextMenu.this.iconHeight;
					iconWidth = (int) ((double) iconWidth / fact);
					iconHeight = (int) ((double) iconHeight / fact);
					Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
					bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, true);
					image = new BitmapDrawable(res, bitmap);
					if (iconWidth > IconContextMenu.this.iconWidth) {
						if (iconWidth > largestIconWidth) {
							largestIconWidth = iconWidth;
						}
					}
				}
				else if (image.getIntrinsicWidth() > IconContextMenu.this.iconWidth) {
					Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
					bitmap = Bitmap.createScaledBitmap(bitmap, IconContextMenu.this.iconWidth, IconContextMenu.this.iconHeight, true);
					image = new BitmapDrawable(res, bitmap);
				}
			}
			else {
				image = null;
			}

			this.actionTag = actionTag;
		}
	}

	public interface IconContextMenuOnClickListener
	{
		void onClick(int menuId);
		default void onDismiss() {}
	}
}
