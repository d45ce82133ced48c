/*
 * Shows a swipeable, one-item-per-screen gallery of the media notes stored for one chat, titled
 * with the send time of the item in view. onCreate reads the chat and starting note from the
 * intent, and the adapter loads the matching notes from DataAdapter in sentTime order. A scroll
 * listener snaps each fling to whole pages and tracks the index of the visible item in the
 * adapter's mIndex, which updateTitle reads. Tapping an item hands its stored file to an external
 * viewer through a FileProvider content URI.
 */
package com.misatix.android.get2clouds;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URLConnection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

	/**
	 * Both fields come from the launching intent and must be set before MediaAdapter is
	 * constructed, because its query and starting index read them; a missing noteId defaults to 0.
	 */
	public String mChatWith;
	public long mNoteId;

	public void updateTitle() {
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		MediaAdapter adapter = (MediaAdapter) recyclerView.getAdapter();

		// Guards an empty list, where mIndex stays 0 and there is no item to take a title from.
		if (adapter.mIndex >= adapter.media.size())
			return;
		DataAdapter.BotherMeNoteInfo note = adapter.media.get(adapter.mIndex);

		long gallerySecs = note.getSentTime() / 1000;
		// Shifts the local clock by the App offset (added in seconds) so "now" lines up with the
		// server-based sentTime, which is in milliseconds.
		long nowSecs = (System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime;
		Date galleryDate = new Date(note.getSentTime());
		String nowDate2 = DateFormat.getDateFormat(GalleryActivity.this).format(new Date(nowSecs * 1000));
		String galleryDate2 = DateFormat.getDateFormat(GalleryActivity.this).format(galleryDate);

		String title;
		// For example, a note sent 45 seconds ago reads "just now"; one sent earlier today reads
		// "14:05"; an older one gets the locale's short date, then ", 14:05".
		if (nowSecs - gallerySecs < 60) { // 1 min
			title = getString(R.string.justNow);
		} else {
			SimpleDateFormat tformat = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);

			// Compares the formatted date strings rather than timestamps, so "today" means the
			// same calendar date in the device's date format.
			if (nowDate2.equals(galleryDate2))
				title = tformat.format(galleryDate);
			else {
				title = galleryDate2 + ", " + tformat.format(galleryDate);
			}
		}
		setTitle(title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mChatWith = getIntent().getStringExtra("chatWith");
		mNoteId = getIntent().getLongExtra("noteId", 0L);

		setContentView(R.layout.gallery);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		MediaAdapter mediaAdapter = new MediaAdapter();
		recyclerView.setAdapter(mediaAdapter);
		recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(10));

		// Opens on the note whose id matched noteId, or on the first item if none did.
		recyclerView.scrollToPosition(mediaAdapter.mIndex);

		updateTitle();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			// smoothScrollToPosition puts the list into SETTLING again, so this flag keeps that
			// settle from starting another snap until the scroll goes idle.
			public boolean jumpingToNext = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				int itemWidth = recyclerView.getWidth();

				if (newState == RecyclerView.SCROLL_STATE_SETTLING && !jumpingToNext) {

					jumpingToNext = true;

					// Each page is treated as one RecyclerView width; for example, with width 1080
					// an offset of 2600 leaves 440, under half, and snaps to position 2, while
					// 2700 leaves 540 and snaps to 3.
					int horizontalScroll = recyclerView.computeHorizontalScrollOffset();
					int toPosition;

					// if crossed middle on item width page, scroll to next
					if (horizontalScroll % itemWidth < itemWidth / 2) {
						// same position
						toPosition = horizontalScroll / itemWidth;
					} else {
						// next position
						toPosition = horizontalScroll / itemWidth + 1;
					}
					recyclerView.smoothScrollToPosition(toPosition);

				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					jumpingToNext = false;
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Uses the same half-page rule as the snapping code, so the title switches to the
				// next item once more than half of it is on screen.
				int itemWidth = recyclerView.getWidth();
				int horizontalScroll = recyclerView.computeHorizontalScrollOffset();
				int nowIndex;

				// if crossed middle on item width, the next item is the current one
				if (horizontalScroll % itemWidth < itemWidth / 2) {
					nowIndex = horizontalScroll / itemWidth;
				} else {
					nowIndex = horizontalScroll / itemWidth + 1;
				}

				if (nowIndex != mediaAdapter.mIndex) {
					mediaAdapter.mIndex = nowIndex;
					updateTitle();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
		fixEdge2Edge();
	}

	public void fixEdge2Edge() {
		// WindowInsets.Type only exists from API 30; older versions keep the layout's own padding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final LinearLayout top = findViewById(R.id.top);
			if (top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						Insets statusBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
						// Pads the top container by the system bar insets on every side; returning
						// the insets unconsumed lets other views receive them too.
						top.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, statusBarInsets.bottom);
						return insets;
					}
				});
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes; auto-repeat events from a held key fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public class MediaAdapter extends RecyclerView.Adapter<MyViewHolder> {

		public ArrayList<DataAdapter.BotherMeNoteInfo> media = new ArrayList<>();
		public int mIndex = 0;

		/**
		 * Loads every note for the chat once, ordered by sentTime, and records where the note with
		 * id mNoteId landed; if the id occurs more than once, the last match wins.
		 */
		public MediaAdapter() {

			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);

			// quotes doubled so the chat name stays inside the SQL literal
			String chatWith = mChatWith == null ? null : mChatWith.replace("'", "''");
			String where = "msgGroup LIKE '" + chatWith + "%' AND + (type & 10)>0";
			Cursor c = dataAdapter.fetchAllBotherMeNotes(where, "sentTime");
			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {

						DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);

						if (note.getId() == mNoteId) {
							mIndex = media.size();
						}

						media.add(note);

						c.moveToNext();
					}
				}
				c.close();
			}

			dataAdapter.close();
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.gallery_item, parent, false);
			return new MyViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final MyViewHolder holder, int position) {
			DataAdapter.BotherMeNoteInfo note = media.get(position);

			// Video notes show the play overlay and their preview image; other notes show their
			// photo file.
			holder.playOverlay.setVisibility(note.hasVideo() ? View.VISIBLE : View.GONE);

			final DataAdapter dataAdapter = new DataAdapter();

			File fileName = dataAdapter.getFileStreamPath(note.hasVideo() ? DataAdapter.getPreviewFileName(note.getId()) : DataAdapter.getPhotoFileName(note.getId()));
			Bitmap mainBm = BitmapFactory.decodeFile(fileName.getAbsolutePath());
			holder.mainImage.setImageBitmap(mainBm);

			holder.mainImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the holder's position at click time rather than the bound position, so
					// a recycled holder opens the item it currently shows.
					DataAdapter.BotherMeNoteInfo note = media.get(holder.getBindingAdapterPosition());

					File f = dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(note.getId()));
					if (note.hasVideo()) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						try {

							final String AUTHORITY = GalleryActivity.this.getPackageName() + ".fileprovider";
							// The authority must match the FileProvider declared for the package,
							// and the read grant lets the receiving app open the content URI.
							Uri uri = FileProvider.getUriForFile(GalleryActivity.this.getApplicationContext(), AUTHORITY, f);
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// The stored file ends in .dat, so the extension is swapped to let the
							// MIME type be guessed from the name, here as a video type.
							String mimeType = URLConnection.guessContentTypeFromName(f.getName().replace(".dat", ".mov"));

							intent.setDataAndType(uri, mimeType);
							// Starts the viewer only when some app can handle the intent; any
							// failure, such as the provider rejecting the path, is swallowed and
							// the tap does nothing.
							if (intent.resolveActivityInfo(GalleryActivity.this.getPackageManager(), 0) != null) {
								GalleryActivity.this.startActivity(intent);
							}

						} catch (Exception e) {
							// ignored
						}

					} else { // GIF

						Intent intent = new Intent(Intent.ACTION_VIEW);
						try {

							final String AUTHORITY = GalleryActivity.this.getPackageName() + ".fileprovider";
							Uri uri = FileProvider.getUriForFile(GalleryActivity.this.getApplicationContext(), AUTHORITY, f);
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// Same path as the video branch, but the name is given a .gif
							// extension before guessing the type.
							String mimeType = URLConnection.guessContentTypeFromName(f.getName().replace(".dat", ".gif"));

							intent.setDataAndType(uri, mimeType);
							if (intent.resolveActivityInfo(GalleryActivity.this.getPackageManager(), 0) != null) {
								GalleryActivity.this.startActivity(intent);
							}

						} catch (Exception e) {
							// ignored
						}
					}

				}
			});

		}

		@Override
		public int getItemCount() {
			return media.size();
		}

	}

	public class MyViewHolder extends RecyclerView.ViewHolder {
		public ImageView mainImage;
		public ImageView playOverlay;

		public MyViewHolder(View view) {
			super(view);
			mainImage = (ImageView) view.findViewById(R.id.mainImage);
			playOverlay = (ImageView) view.findViewById(R.id.playOverlay);
		}
	}

	public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

		public final int horizontalSpace;

		public HorizontalSpaceItemDecoration(int horizontalItemSpace) {
			this.horizontalSpace = horizontalItemSpace;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

			// Adds the gap to the right of every item except the last, so no space trails the
			// final page; onCreate passes 10 pixels.
			if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
				outRect.right = horizontalSpace;
			}
		}

	}

}
