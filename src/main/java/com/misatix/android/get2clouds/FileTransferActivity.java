/*
 * Builds one pending upload job, lets the user pick files and a receiver for it, and shows the
 * queue of submitted jobs. The draft lives in the static mTransferJob, so it survives between
 * instances of this screen. onCreate fills it from encoded preferences and from an optional
 * initial path list. The document picker, the file manager fallback and the contact picker fill in
 * files and receiver, and onActivityResult routes their results by request code. onStartUpload
 * checks the form with checkRequiredData, saves the entered values, adds the job to App.mJobPool
 * and starts a new draft copied from it. JobAdapter shows the pool in a RecyclerView, and
 * SwipeController turns horizontal swipes on its rows into START and DELETE buttons, drawn through
 * an item decoration. Static helpers map provider ids to names and images, and read or write
 * preferences; byte and string values are encoded with a key and salt cached in static fields.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misatix.android.get2clouds.job.TransferJob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileTransferActivity extends AppCompatActivity {

    /**
     * Set to true when the contact picker or the file chooser is launched, so a second tap cannot
     * open another one. It is set back to false when request 4564, 4562 or 4565 returns, and in
     * permission case 342507. onCloudLogo and the settings menu item do not check it.
     */
    public boolean pickerStarted = false;


    /**
     * Provider ids in this order. Each one has its own case in getCloudProviderName and
     * getCloudProviderImage. The storage ids -1, 8 and 9, which those switches also handle, are
     * not in this list.
     */
    public static final int[] CloudTypeChoices = new int[] {
            7,
            2,
            3,
            4,
            6,
            1,
            10
    };

    /**
     * Maps a provider id to its display name with a switch. Ids -1 and 8 share the app storage
     * string, and 9 gives the shared cloud string; those come from App.getContext(), while the
     * fallback for any other id, such as 0 or 5, uses the context passed in. getCloudProviderType
     * turns these names back into ids, but it recognises 9 by the storage string plus " shared",
     * not by the sharedCloud string.
     */
    public static String getCloudProviderName(Context context, int id) {
        int n = id;
        switch (n) {
            case -1:
            case 8:
                return App.getContext().getString(R.string.g2cStorage);
            case 1:
                return "SFTP (NAS)";
            case 2:
                return "Microsoft OneDrive";
            case 3:
                return "SugarSync";
            case 4:
                return "Box";
            case 6:
                return "Dropbox";
            case 7:
                return "Google Drive";
            case 10:
                return "Nextcloud";
            case 9:
                return App.getContext().getString(R.string.sharedCloud);
        }
        return context.getString(R.string.cloud_provider);
    }

    /**
     * Uses the same ids as getCloudProviderName but returns a drawable; any id without a case,
     * including 0, gives cloud_none. getSettings calls it with -1 when no profile is selected, so
     * the app storage logo is shown.
     */
    public static int getCloudProviderImage(int id) {
        switch (id) {
            case -1:
            case 8:
                return (R.drawable.cloud_g2c);
            case 1:
                return (R.drawable.cloud_sftp);
            case 2:
                return (R.drawable.cloud_microsoft);
            case 3:
                return (R.drawable.cloud_sugarsync);
            case 4:
                return (R.drawable.cloud_boxcom);
            case 6:
                return (R.drawable.cloud_dropbox);
            case 7:
                return (R.drawable.cloud_googledrive);
            case 10:
                return (R.drawable.cloud_nextcloud);
            case 9:
                return (R.drawable.bill_logo);
        }
        return (R.drawable.cloud_none);
    }

    /**
     * Reverse of getCloudProviderName, using exact, case-sensitive equals on the display name. The
     * storage string alone gives 8, never -1, and any name that does not match returns 0. provider
     * must not be null, because equals is called on it.
     */
    public static int getCloudProviderType(String provider) {

        if (provider.equals(App.getContext().getString(R.string.g2cStorage))) {
            return 8;
        }
        else if (provider.equals(App.getContext().getString(R.string.g2cStorage) + " shared")) {
            return 9;
        }
        else if (provider.equals("SFTP (NAS)")) {
            return 1;
        }
        else if (provider.equals("Microsoft OneDrive")) {
            return 2;
        }
        else if (provider.equals("SugarSync")) {
            return 3;
        }
        else if (provider.equals("Box")) {
            return 4;
        }
        else if (provider.equals("Dropbox")) {
            return 6;
        }
        else if (provider.equals("Google Drive")) {
            return 7;
        }
        else if (provider.equals("Nextcloud")) {
            return 10;
        }
        return 0;
    }


    /**
     * Key and salt cached for the whole process and shared by getSharedPreferences and
     * putSharedPreferences. The salt is always 16 bytes. A read of a value whose stored salt
     * differs replaces both fields, so later writes use that salt and key.
     */
    public static byte[] mSharedPrefsGet2CloudsEncKey = null;
    public static byte[] mSharedPrefsGet2CloudsSalt = null;

    /**
     * Created in the field initializer, so it posts to the looper of the thread that builds the
     * activity. updateJobPool uses it so the adapter refresh runs there even when called from
     * another thread.
     */
    public Handler myHandler = new Handler();

    /**
     * ItemTouchHelper callback that never lets a swipe finish. When the finger is lifted,
     * convertToAbsoluteDirection returns 0, so the row animates back. A long enough swipe instead
     * opens a button, tracked in buttonShowedState, and only a tap on that button runs startItem
     * or deleteItem through the adapter.
     */
    public class SwipeController extends ItemTouchHelper.Callback {

        public JobAdapter mAdapter;

        public SwipeController(JobAdapter adapter) {
            mAdapter = adapter;
        }

        /**
         * Set by the touch listener on ACTION_UP or ACTION_CANCEL and read once by
         * convertToAbsoluteDirection. It reports no direction, so ItemTouchHelper does not treat
         * the release as a completed swipe, and onSwiped is not reached from that release.
         */
        public boolean swipeBack = false;
        public ButtonsState buttonShowedState = ButtonsState.GONE;
        /**
         * How far, in pixels, an open row stays shifted. onChildDraw adds it to dX on the button
         * side, so an open row is still drawn 300 px from rest when the finger has not moved.
         */
        private static final float buttonWidth = 300;
        /**
         * Rectangle of the fully opened button in the last frame, used to hit-test taps in
         * setTouchListener. It is null whenever no button is fully open.
         */
        public RectF buttonInstance = null;
        public RecyclerView.ViewHolder currentItemViewHolder = null;
        /**
         * Shifted swipe offset from the last swipe frame. drawButtons uses its sign to pick a side
         * and its size as the button's width.
         */
        public float lastDx;

        /**
         * Handler for the START button. It first checks that position is inside the pool, because
         * the row may have moved or vanished since the tap began. While any transfer is running it
         * does not start anything: a queued job gets a "transfer running" message, any other job
         * brings the hidden progress display back. Otherwise it starts the job and rebinds that
         * single row.
         */
        public void onLeftClicked(int position) {
            if (position < 0) return;
            if (position >= App.mJobPool.getJobsSize()) return;
            TransferJob job = App.mJobPool.getJob(position);
            if (job == null) return;
            if (App.mRunningTransfers > 0) {
                if (job.mStatus == TransferJob.QUEUED) {
                    Thread tm = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
                        }
                    }, "ToastMessageBox");
                    tm.start();
                }
                else {
                    ProgressActivity.reshowHiddenProgress();
                }
                return;
            }
            mAdapter.startItem(position);
            mAdapter.notifyItemRangeChanged(position, 1);
        }

        /**
         * Item count before and after is compared because deleteItem may only ask the running
         * transfer to cancel and leave the job in place. Remove notifications are sent only when
         * the count really dropped, and rows from position onward are rebound so their positions
         * match the pool again.
         */
        public void onRightClicked(int position) {
            int countBefore = mAdapter.getItemCount();
            mAdapter.deleteItem(position);
            if (mAdapter.getItemCount() < countBefore) {
                mAdapter.notifyItemRemoved(position);
                mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Swiping is allowed both ways and dragging is not (first argument 0), so onMove is
            // never used to reorder.
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        /**
         * After a release swipeBack is true once; returning 0 here makes ItemTouchHelper find no
         * allowed direction and move the row back. The flag is cleared at once so the next call
         * uses the normal conversion.
         */
        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            if (swipeBack) {
                swipeBack = false;
                return 0;
            }
            return super.convertToAbsoluteDirection(flags, layoutDirection);
        }

        /**
         * Sets clickable on the views currently attached. The touch listener turns this on while a
         * button tap is in progress and off again after the action has run.
         */
        public final void setItemsClickable(RecyclerView recyclerView, boolean isClickable) {
            for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                recyclerView.getChildAt(i).setClickable(isClickable);
            }
        }

        /**
         * Empty, because rows are never removed or started by the swipe gesture itself; only a tap
         * on an opened button acts, from setTouchListener.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * Paints the button under the shifted row in one of four cases. With a button fully open
         * it draws it opaque (alpha 255) and stores its rectangle in buttonInstance for
         * hit-testing. During a drag it draws a translucent preview (alpha 192) on the side given
         * by the sign of lastDx, with no hit rectangle. For example, lastDx = 120 draws START from
         * left to left + 120, and lastDx = -120 draws DELETE from right - 120 to right. If lastDx
         * is 0 and no button is open, nothing is drawn.
         */
        public final void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
            View itemView = viewHolder.itemView;
            Paint p = new Paint();

            RectF leftButton = null;
            // Built before the branches because two of them use it; with a negative lastDx its
            // left edge lies inside the row, so the rectangle covers the strip the row has moved
            // away from.
            RectF rightButton = new RectF(itemView.getRight() + lastDx, itemView.getTop(), itemView.getRight(), itemView.getBottom());

            // Cleared on every frame so that, during a drag, a rectangle from an earlier open
            // state cannot take a tap.
            buttonInstance = null;
            if (buttonShowedState == ButtonsState.LEFT_VISIBLE) {
                leftButton = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + lastDx, itemView.getBottom());
                p.setColor(Color.BLUE);
                p.setAlpha(255);
                c.drawRoundRect(leftButton, 8, 8, p);
                drawText("START", c, leftButton, p);
                buttonInstance = leftButton;
                return;
            }
            else if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
                p.setColor(Color.RED);
                p.setAlpha(255);
                c.drawRoundRect(rightButton, 8, 8, p);
                drawText("DELETE", c, rightButton, p);
                buttonInstance = rightButton;
                return;
            }

            else if (lastDx > 0) {
                leftButton = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + lastDx, itemView.getBottom());
                p.setColor(Color.BLUE);
                p.setAlpha(192);
                c.drawRoundRect(leftButton, 8, 8, p);
                drawText("START", c, leftButton, p);
                return;
            }
            else if (lastDx < 0) {
                p.setColor(Color.RED);
                p.setAlpha(192);
                c.drawRoundRect(rightButton, 8, 8, p);
                drawText("DELETE", c, rightButton, p);
                return;
            }


        }

        /**
         * Centers the label horizontally by its measured width. The baseline is put at centerY
         * plus half the text size, so the text sits about in the middle. For a button from x 0 to
         * 300 and a measured width of 120, the text starts at 150 - 60 = 90. The same Paint is
         * reused, so it leaves white text settings on the caller's Paint.
         */
        public final void drawText(String text, Canvas c, RectF button, Paint p) {
            float textSize = 60;
            p.setColor(Color.WHITE);
            p.setAntiAlias(true);
            p.setTextSize(textSize);

            float textWidth = p.measureText(text);
            c.drawText(text, button.centerX()-(textWidth/2), button.centerY()+(textSize/2), p);
        }

        /**
         * While swiping with a button open, dX is shifted by buttonWidth so the row keeps its open
         * offset and any further drag adds to it. For example, with LEFT_VISIBLE and a finger
         * offset of -50, the row is drawn at 250. The shifted value is stored in lastDx, and the
         * touch listener is installed again with it on every frame, so the listener always sees
         * the latest offset.
         */
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                if (buttonShowedState != ButtonsState.GONE) {
                    if (buttonShowedState == ButtonsState.LEFT_VISIBLE) dX += buttonWidth;
                    if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) dX -= buttonWidth;
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                lastDx = dX;
                setTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            // With no button open the row just follows the finger. When a button is open the draw
            // already happened above, and outside a swipe the row is not redrawn here, so it stays
            // open.
            if (buttonShowedState == ButtonsState.GONE) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            // reset a previously swiped row when another row is drawn
            if (currentItemViewHolder != viewHolder && currentItemViewHolder != null) {
                // Passing 0, 0 puts the old row's view back at rest. The button state is cleared
                // because only one row at a time can show a button.
                super.onChildDraw(c, recyclerView, currentItemViewHolder, 0, 0, actionState, !isCurrentlyActive);
                buttonShowedState = ButtonsState.GONE;
            }
            // Remembered so onDraw, called through the item decoration, paints the buttons for
            // this row.
            currentItemViewHolder = viewHolder;
        }

        /**
         * Replaces the RecyclerView's single touch listener with one that holds this frame's dX,
         * dY and state. It returns false so ItemTouchHelper and the RecyclerView still get every
         * event. Once a button is open, the listener keeps handling taps even when no swipe frames
         * follow.
         */
        @SuppressLint("ClickableViewAccessibility")
        public final void setTouchListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {

            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release the state is decided from the shifted dX, with a threshold of
                    // more than 300 px. For example, from GONE, a release at -350 opens DELETE on
                    // the right, while a release at -200 changes nothing and the row springs back.
                    // With RIGHT_VISIBLE, a drag of 700 px to the right gives 700 - 300 = 400,
                    // which closes the button instead of opening START. A plain tap on an open
                    // button leaves dX at exactly ±300, which fails the strict comparisons, so the
                    // state is kept for the click check below.
                    swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                    if (swipeBack) {
                        if (dX < -300) {
                            buttonShowedState = buttonShowedState == ButtonsState.LEFT_VISIBLE ? ButtonsState.GONE : ButtonsState.RIGHT_VISIBLE;
                        }
                        else if (dX > 300) {
                            buttonShowedState = buttonShowedState == ButtonsState.RIGHT_VISIBLE ? ButtonsState.GONE : ButtonsState.LEFT_VISIBLE;
                        }
                    }

                    if (buttonShowedState != ButtonsState.GONE) {

                        // A press is armed only when it lands inside the open button's rectangle;
                        // a press elsewhere leaves clickStarted false, so the matching release
                        // does nothing.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if ((buttonInstance != null) && buttonInstance.contains(event.getX(), event.getY())) {
                                setItemsClickable(recyclerView, true);
                                clickStarted = true;
                            }
                        }

                        // The action runs only when both press and release fall inside the button.
                        // The row is first drawn back at offset 0, then the action runs, then
                        // every piece of swipe state is reset so the next frame draws no button.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (clickStarted) {
                                clickStarted = false;
                                if ((buttonInstance != null) && buttonInstance.contains(event.getX(), event.getY())) {
                                    FileTransferActivity.SwipeController.super.onChildDraw(c, recyclerView, viewHolder, 0, dY, actionState, isCurrentlyActive);
                                    if (buttonShowedState == ButtonsState.LEFT_VISIBLE) {
                                        // getAdapterPosition can return a negative value if the
                                        // row is no longer bound; onLeftClicked and deleteItem
                                        // both return early for negative positions.
                                        onLeftClicked(viewHolder.getAdapterPosition());
                                    } else if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
                                        onRightClicked(viewHolder.getAdapterPosition());
                                    }
                                    buttonShowedState = ButtonsState.GONE;
                                    currentItemViewHolder = null;
                                    buttonInstance = null;
                                    setItemsClickable(recyclerView, false);
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Called from ItemDecoration.onDraw, which paints before the item views. The button
         * therefore shows only in the strip the shifted row has uncovered.
         */
        public void onDraw(Canvas c) {
            if (currentItemViewHolder != null) {
                drawButtons(c, currentItemViewHolder);
            }
        }

        /**
         * True between a press and a release inside the open button; it ties those two events to a
         * single tap.
         */
        public boolean clickStarted = false;
    }


    /**
     * Keeps no list of its own: every count and bind reads App.mJobPool directly. So every change
     * to the pool has to be followed by a notify call, such as updateJobPool or the
     * notifyItemInserted in onStartUpload, or the view and the pool go out of step.
     */
    public class JobAdapter extends RecyclerView.Adapter<JobAdapter.MyViewHolder> {

        /**
         * Takes the job at position out of the pool, with one exception. If a transfer is running
         * and this job's mDownloadIdHash matches the current download id, it only sets the
         * progress cancel flag and leaves the job in the pool. onRightClicked notices this case
         * because the item count does not change.
         */
        public void deleteItem(int position) {
            if (position < 0) return;
            if (position >= App.mJobPool.getJobsSize()) return;
            TransferJob job = App.mJobPool.getJob(position);
            if (job == null) return;
            if (App.mFileTransferIsRunning) {
                if (job.mDownloadIdHash.equals(App.mCurrentFiletransferDownloadID)) {
                    ProgressActivity.mProgressCanceled = true; // cancel transfer to not end in locked state
                    return;
                }
            }
            App.mJobPool.removeJob(job);
        }

        /**
         * Calls the job's run() directly on the calling thread after the same bounds checks as
         * deleteItem. For swipe buttons and row taps, that is the UI thread.
         */
        public void startItem(int position) {
            if (position < 0) return;
            if (position >= App.mJobPool.getJobsSize()) return;
            TransferJob job = App.mJobPool.getJob(position);
            if (job == null) return;
            job.run();
        }

        @Override
        public JobAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout l = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.jobpool_row, parent, false);
            return new MyViewHolder(l);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            TextView t = (TextView) holder.cellLayout.findViewById(R.id.name);
            TransferJob job = App.mJobPool.getJob(position);
            if (job == null) return;
            String n = job.mNamesToUpload;
            if (n.isEmpty()) {
                n = job.mComment;
                n = n.split("\n")[0];
            }
            t.setText(n);
            ImageView imageView = (ImageView) holder.cellLayout.findViewById(R.id.image);
            String[] names = n.split(";");
            if (names.length > 1) {
                imageView.setImageResource(R.drawable.file_multi);
            }
            else {
                String fileExt = "";
                if (names[0].contains(".")) {
                    fileExt = names[0].substring(names[0].lastIndexOf(".") + 1);
                }
                imageView.setImageResource(App.imageFromFileExt(fileExt));
            }
            ImageView updown = (ImageView) holder.cellLayout.findViewById(R.id.updown);
            ProgressBar progressBar = (ProgressBar) holder.cellLayout.findViewById(R.id.progress);
            // Jobs of any type other than DOWNLOAD get the upload icon and progress style.
            if (job.mTransferType == TransferJob.DOWNLOAD) {
                updown.setImageResource(R.drawable.state_downloading);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.jobdown_progress));
            }
            else {
                updown.setImageResource(R.drawable.state_uploading);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.jobup_progress));
            }
            progressBar.setMax((int) job.mProgressMax);
            progressBar.setProgress((int) job.mProgress);
            // The bar and the "done / total" size text are shown only when mProgressMax is above
            // 0; for a new job both stay hidden and the size text is empty.
            progressBar.setVisibility((job.mProgressMax > 0) ? LinearLayout.VISIBLE : LinearLayout.GONE);

            TextView size = (TextView) holder.cellLayout.findViewById(R.id.size);
            size.setText((job.mProgressMax > 0) ? ToastActivity.humanReadableByteCount(job.mProgress) + " / " +
                    ToastActivity.humanReadableByteCount(job.mProgressMax) : "");

            // The job is looked up again at click time from getBindingAdapterPosition, not from
            // the bound position, so the click still finds the right job after earlier rows are
            // deleted. The running-transfer check matches onLeftClicked. When nothing is running,
            // a queued job gets the message rather than starting a second time, and any other job
            // is started.
            holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransferJob job = App.mJobPool.getJob(holder.getBindingAdapterPosition());
                    if (job == null) return;
                    if (App.mRunningTransfers > 0) {
                        if (job.mStatus == TransferJob.QUEUED) {
                            Thread tm = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
                                }
                            }, "ToastMessageBox");
                            tm.start();
                        }
                        else {
                            ProgressActivity.reshowHiddenProgress();
                        }
                        return;
                    }
                    if (job.mStatus != TransferJob.QUEUED) {
                        startItem(holder.getBindingAdapterPosition());
                    }
                    else {
                        Thread tm = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ToastActivity.ToastMessageBox(App.getContext().getString(R.string.filetransfer_running));
                            }
                        }, "ToastMessageBox");
                        tm.start();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return App.mJobPool.getJobsSize();
        }

        /**
         * Holds the inflated row layout; the child views are found by id on every bind.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout cellLayout;

            public MyViewHolder(LinearLayout v) {
                super(v);
                cellLayout = v;
            }
        }

    }

    /**
     * Rebuilds every row through myHandler, so it can be called from any thread. It relies on the
     * RecyclerView and the adapter that onCreate attached.
     */
    public void updateJobPool() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView v = findViewById(R.id.recyclerView);
                v.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Static draft job, so a selection made in one instance of this screen is kept in later ones.
     * onCreate reuses it when present and overwrites only status, id, type and the text fields
     * loaded from preferences; its file list is kept unless an initial path list is supplied.
     */
    public static TransferJob mTransferJob = null;

    /**
     * Receiver number whose contact lookup failed. While the number field still holds exactly this
     * text, checkRequiredData reports the form as incomplete; any edit of that field clears it.
     */
    public String mInvalidNumber = "";
    /**
     * Registers this activity with App, applies the inset padding and, once per process, closes
     * auth.mServer if it is open and bound. mServerClosed is set before close() so the attempt is
     * not repeated even when close throws.
     */
    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        fixEdge2Edge();
        if (auth.mServerClosed) return;
        if (auth.mServer != null) {
            if (!auth.mServer.isClosed()) {
                if (auth.mServer.isBound()) {
                    try {
                        auth.mServerClosed = true;
                        auth.mServer.close();
                    } catch (IOException e) {
                        e.toString();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fixEdge2Edge();
    }

    /**
     * On API 30 and later, pads the root layout by the system bar insets each time insets are
     * dispatched, so content does not sit under the status or navigation bar. Calling it again
     * replaces the listener with an identical one.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final LinearLayout q = findViewById(R.id.activity_oauth);
            if (q != null) {
                q.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        q.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                        return windowInsets;
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSharedPreferencesLong returns -1 for a missing key, so the first start stores 0
        // rather than 1, and each later start adds one.
        long numberOfFTStarts = getSharedPreferencesLong("numberOfFTStarts")+1;
        putSharedPreferencesLong("numberOfFTStarts", numberOfFTStarts);
        setContentView(R.layout.activity_oauth);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.fileTransfer);

        // Each onCreate makes the draft a fresh upload in CREATED state with a new time-based id.
        // Text fields read from preferences are empty strings when the key is missing or cannot be
        // decoded.
        if (mTransferJob == null) mTransferJob = new TransferJob();
        mTransferJob.mDebug = "FileTransferActivity->onCreate";
        mTransferJob.mStatus = TransferJob.CREATED;
        mTransferJob.mID = System.currentTimeMillis();
        mTransferJob.mTransferType = TransferJob.UPLOAD;
        mTransferJob.mSenderName = getSharedPreferencesString("senderName");
        mTransferJob.mReceiverName = getSharedPreferencesString("receiverName");
        mTransferJob.mSenderEmail = getSharedPreferencesString("senderEmail");
        mTransferJob.mReceiverEmail = getSharedPreferencesString("receiverEmail");
        mTransferJob.mReceiverId = getSharedPreferencesString("receiverId");
        mTransferJob.mComment = getSharedPreferencesString("comment");
        XMPPTransfer.writeCloudTransferToLogFile("FileTransferActivity, onCreate, new TransferJob, UPLOAD, mComment="+mTransferJob.mComment);


        // The device profile is read only when both sender fields are empty. ReadFromMeProfile may
        // request permissions and return at once; onRequestPermissionsResult then calls it again.
        if (mTransferJob.mSenderName.length()==0 && mTransferJob.mSenderEmail.length()==0) {
            ReadFromMeProfile();
        }

        // add a TextChangedListener

        EditText editName = findViewById(R.id.et_enterUploadfile);

        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // With offline true, checkRequiredData only removes red marks from fields that are
                // now filled and never adds new ones while the user is typing.
                checkRequiredData(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        EditText recvlv = findViewById(R.id.et_enterRecvNumber);
        recvlv.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The number has changed, so it is no longer the one that failed lookup.
                mInvalidNumber = "";
                checkRequiredData(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The preference stores 1 when automatic password generation is off. Any other value,
        // including -1 for a missing key, turns it on.
        if (getSharedPreferencesInt("dontautogenencpw") == 1) {
            mTransferJob.mAutoGenEncPW = false;
        }
        else {
            mTransferJob.mAutoGenEncPW = true;
        }

        CheckBox autogenenc = findViewById(R.id.autogenencpw);
        autogenenc.setChecked(mTransferJob.mAutoGenEncPW);

        // With certsCheck true this may open CloudSettingsActivity at once when the selected
        // profile has no provider.
        getSettings(true);

        Intent savedIntent = getIntent();
        if (savedIntent != null) {
            // ';'-separated file system paths passed in by the caller. Folders are expanded
            // recursively, with names relative to the folder's own name. Plain files add their URI
            // and last path segment, and their size only when above 0, so the size and name lists
            // can differ in count. For example, "/sdcard/a.jpg;/sdcard/Docs" holding x.txt gives
            // the names "a.jpg;Docs/x.txt".
            String list = savedIntent.getStringExtra("initialPathList");
            if (list != null) {
                mTransferJob.mUrisToUpload = new ArrayList<>();
                mTransferJob.mSizesToUpload = "";
                mTransferJob.mAllSizesToUpload = 0;
                mTransferJob.mNamesToUpload = "";
                String[] names = list.split(";");
                for (int i=0; i<names.length; i++) {
                    File file = new File(names[i]);
                    if (file.isDirectory()) {
                        Uri directoryUri = Uri.fromFile(file);
                        addFilesFromDir(directoryUri.getLastPathSegment(), mTransferJob, file);
                    }
                    else {
                        Uri uri = Uri.fromFile(file);
                        mTransferJob.mUrisToUpload.add(uri);
                        if (file.length() > 0) {
                            if (mTransferJob.mSizesToUpload.length() > 0) {
                                mTransferJob.mSizesToUpload += ";";
                            }
                            mTransferJob.mSizesToUpload += file.length();
                            mTransferJob.mAllSizesToUpload += file.length();
                        }
                        if (mTransferJob.mNamesToUpload.length() > 0) {
                            mTransferJob.mNamesToUpload += ";";
                        }
                        mTransferJob.mNamesToUpload += uri.getLastPathSegment();
                    }
                }
                mTransferJob.mPersistUris = true;
                EditText et = findViewById(R.id.et_enterUploadfile);
                et.setText(mTransferJob.mNamesToUpload);
            }
        }

        final RecyclerView xrecyclerView = findViewById(R.id.recyclerView);
        xrecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Both the swipe callback and the decoration work on this adapter. The decoration only
        // forwards onDraw, so the buttons are painted beneath the rows.
        final JobAdapter adapter = new JobAdapter();
        xrecyclerView.setAdapter(adapter);

        final SwipeController swipeController = new SwipeController(adapter);
        final ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(xrecyclerView);

        xrecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });
        // Registers this instance as the pool's viewer; a later onCreate replaces it.
        App.mJobPool.viewer = this;
        final ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        // Makes the action bar background transparent.
        getSupportActionBar().setBackgroundDrawable(cd);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns whether the form can be submitted. offline true only clears red marks on fields that
     * are filled; false also marks missing fields red. When the messenger section is visible it
     * needs a receiver name of at least 1 character or a number of at least 5, and the number must
     * not be the one that failed lookup. The upload field must not be empty. A selected profile
     * (index 0 or more) also needs a provider above 0; if it lacks one, the method returns false
     * at once and the cloud logo keeps its mark. A negative profile index means app storage, which
     * needs no provider.
     */
    public boolean checkRequiredData(boolean offline) {


        boolean complete = true;
        if (this.findViewById(R.id.messenger_part).getVisibility()==View.VISIBLE) {
            EditText nameView = findViewById(R.id.et_enterReceiver);
            String name = nameView.getText().toString();
            if (name.length() >= 1) {
                Drawable background = null;
                nameView.setBackgroundDrawable(background);
            }
            EditText nameView2 = findViewById(R.id.et_enterRecvNumber);
            String number = nameView2.getText().toString();
            if (number.length() >= 5) {
                Drawable background = null;
                nameView2.setBackgroundDrawable(background);
            }
            if ((name.length()<1 && number.length()<5) || mInvalidNumber.equals(number)) {
                if (!offline) {
                    nameView.setBackgroundResource(R.drawable.mark_red);
                    nameView2.setBackgroundResource(R.drawable.mark_red);
                }
                complete = false;
            }
        }
        EditText uriToUpload = findViewById(R.id.et_enterUploadfile);
        String uploadPath = uriToUpload.getText().toString();
        if (uploadPath.length() >= 1) {
            Drawable background = null;
            uriToUpload.setBackgroundDrawable(background);
        }
        else {
            if (!offline) {
                uriToUpload.setBackgroundResource(R.drawable.mark_red);
            }
            complete = false;
        }
        ImageView cloudLogo = findViewById(R.id.cloudLogo);

        int selectedProfileMode = getSharedPreferencesInt("cloudProfile");
        int cloudProvider = 0;
        if (selectedProfileMode >= 0) cloudProvider = getSharedPreferencesInt("cloudProvider" + selectedProfileMode);
        if (cloudProvider<1 && selectedProfileMode>=0) {
            if (!offline) {
                cloudLogo.setBackgroundResource(R.drawable.mark_red);
            }
            return false;
        }
        Drawable background = null;
        cloudLogo.setBackgroundDrawable(background);
        return complete;
    }

    /**
     * A negative profile index means no cloud profile, so the provider stays -1 and the storage
     * logo and name are shown. A profile without a provider, with certsCheck set, opens
     * CloudSettingsActivity for that profile with request 4563. Its result calls
     * getSettings(false), so that dialog cannot be opened again in a loop.
     */
    public void getSettings(boolean certsCheck) {
        int selectedProfileMode = getSharedPreferencesInt("cloudProfile");

        int cloudProvider = -1;
        if (selectedProfileMode >= 0) cloudProvider = getSharedPreferencesInt("cloudProvider" + selectedProfileMode);
        if (selectedProfileMode>=0 && cloudProvider<=0 && certsCheck) {
            Intent i = new Intent(FileTransferActivity.this, CloudSettingsActivity.class);
            i.putExtra("selectedProfile", selectedProfileMode);
            startActivityForResult(i, 4563);
            return;
        }

        ImageView cloudLogo = findViewById(R.id.cloudLogo);
        cloudLogo.setImageResource(getCloudProviderImage(cloudProvider));
        TextView profileName = findViewById(R.id.profileName);
        if (cloudProvider < 0) {
            profileName.setText(getString(R.string.g2cStorage));
        }
        else {
            profileName.setText(getSharedPreferencesString("profilename" + selectedProfileMode));
        }
    }


    /**
     * Stored values are Base64 text of a buffer whose first 16 bytes are the salt; the whole
     * buffer goes to XMPPTransfer.decodeBuffer with the key. The key is derived again only when
     * the cache is empty or this value's salt differs, so values that share a salt skip
     * derivation. Returns null for a missing key, stored as "", or when key derivation or decoding
     * throws.
     */
    public static byte[] getSharedPreferences(String key) {
        byte[] finalBuffer = null;
        String backupStr = App.getContext().getSharedPreferences("shared_preferences_get2clouds",
                0).getString(key, "");
        if (!backupStr.equals("")) {
            byte[] backup = Base64.decode(backupStr, android.util.Base64.DEFAULT);
            try {
                byte[] salt = Arrays.copyOfRange(backup, 0, 16);
                // The cache check, key derivation and decoding share one lock with
                // putSharedPreferences, so the key and salt are always read and replaced as a
                // pair.
                synchronized("ENC_PASSPHRASE_PLACEHOLDER") {
                    if (mSharedPrefsGet2CloudsEncKey == null || mSharedPrefsGet2CloudsSalt == null ||
                            !Arrays.equals(salt, mSharedPrefsGet2CloudsSalt)) {
                        mSharedPrefsGet2CloudsSalt = Arrays.copyOfRange(backup, 0, 16);
                        mSharedPrefsGet2CloudsEncKey =
                                XMPPTransfer.generateKey("ENC_PASSPHRASE_PLACEHOLDER", mSharedPrefsGet2CloudsSalt);
                    }
                    finalBuffer = XMPPTransfer.decodeBuffer(mSharedPrefsGet2CloudsEncKey, backup);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finalBuffer;
    }

    /**
     * Returns "" when the value is missing or cannot be decoded. The bytes are read with the
     * platform default charset, the same one putSharedPreferencesString uses to write them.
     */
    public static String getSharedPreferencesString(String key) {
        String str = "";
        byte[] b = getSharedPreferences(key);
        if (b != null) {
            str = new String(b);
        }
        return str;
    }

    /**
     * -1 means "missing". A value found only in the default preferences is moved into the named
     * file and removed from the default one, so the move happens once. For example, "cloudProfile"
     * = 2 held only in the default preferences returns 2 and is moved. A stored -1 cannot be told
     * apart from a missing key.
     */
    public static int getSharedPreferencesInt(String key) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("shared_preferences_get2clouds",
                0);
        int value = prefs.getInt(key, -1);
        if (value == -1) {
            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            value = prefs2.getInt(key, -1);
            if (value != -1) {
                prefs2.edit().remove(key).apply();
                putSharedPreferencesInt(key, value);
            }
        }
        return value;
    }

    /**
     * Same lookup and one-time move from the default preferences as getSharedPreferencesInt, for
     * long values.
     */
    public static long getSharedPreferencesLong(String key) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("shared_preferences_get2clouds",
                0);
        long value = prefs.getLong(key, -1);
        if (value == -1) {
            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            value = prefs2.getLong(key, -1);
            if (value != -1) {
                prefs2.edit().remove(key).apply();
                putSharedPreferencesLong(key, value);
            }
        }
        return value;
    }

    /**
     * The first write in a process with an empty cache creates a random 16-byte salt and derives
     * the key; later writes reuse the cached pair, which may have come from an earlier read. The
     * salt is passed to encodeBuffer so the reader can take it from the first 16 bytes. If
     * encoding fails, an empty string is stored, which getSharedPreferences treats as missing.
     */
    public static void putSharedPreferences(String key, byte[] value) {
        String backupStr = "";
        byte[] backup = null;
        try {
            synchronized("ENC_PASSPHRASE_PLACEHOLDER") {
                if (mSharedPrefsGet2CloudsEncKey == null || mSharedPrefsGet2CloudsSalt == null) {
                    mSharedPrefsGet2CloudsSalt =
                            SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
                    mSharedPrefsGet2CloudsEncKey =
                            XMPPTransfer.generateKey("ENC_PASSPHRASE_PLACEHOLDER", mSharedPrefsGet2CloudsSalt);
                }
                backup = XMPPTransfer.encodeBuffer(mSharedPrefsGet2CloudsEncKey,
                        mSharedPrefsGet2CloudsSalt, value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (backup != null) {
            backupStr = Base64.encodeToString(backup, android.util.Base64.NO_WRAP);
        }
        App.getContext().getSharedPreferences("shared_preferences_get2clouds",
                0).edit().putString(key, backupStr).apply();
    }

    public static void putSharedPreferencesString(String key, String value) {
        // The string is turned into bytes with the platform default charset, which
        // getSharedPreferencesString also uses.
        putSharedPreferences(key, value.getBytes());
    }

    /**
     * Ints and longs are stored plainly, without the encoding used for byte values.
     */
    public static void putSharedPreferencesInt(String key, int value) {
        App.getContext().getSharedPreferences("shared_preferences_get2clouds",
                0).edit().putInt(key, value).apply();
    }

    public static void putSharedPreferencesLong(String key, long value) {
        App.getContext().getSharedPreferences("shared_preferences_get2clouds",
                0).edit().putLong(key, value).apply();
    }

    /**
     * Removes the key from both stores, so the int and long getters cannot move an old
     * default-preferences value back.
     */
    public static void removeSharedPreferences(String key) {
        App.getContext().getSharedPreferences("shared_preferences_get2clouds",
                0).edit().remove(key).apply();
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().remove(key).apply();
    }


    /**
     * Returns the digest as 32 lowercase hex characters, or "" if the algorithm is unavailable.
     * Each byte is masked with 0xFF before formatting, so byte -1 gives "ff" and byte 10 gives
     * "0a".
     */
    public static String md5(final byte[] s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s);
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same hex encoding as md5, giving 64 characters for the 32-byte SHA-256 digest, or "" if the
     * algorithm is unavailable.
     */
    public static String sha256(byte[] s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(s);
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fills the draft's sender name from the device owner's profile. It needs both contacts
     * permissions; if either is missing it requests both with code 342508 and returns, and
     * onRequestPermissionsResult calls it again. Profile rows of the name, photo and phone types
     * are read, with primary rows first. The first structured-name row gives DATA2 (given name), a
     * space, then DATA3 (family name). If the query throws, the method returns and nothing
     * changes.
     */
    public void ReadFromMeProfile() {
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS},
                    342508);
            return;
        }
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                    342508);
            return;
        }


        Cursor c = null;
        try {
            c = this.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    new String[]{ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.DATA3,
                            ContactsContract.CommonDataKinds.Phone.DATA2 },
                    ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? OR " +
                            ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? OR " +
                            ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                    ContactsContract.Contacts.Data.IS_PRIMARY + " DESC" );
        }
        catch (Exception e) {

        }
        if (c == null) { return; }
        String myname = "";
        while (c.moveToNext()) {
            String mime = c.getString(0);
            if (mime != null) {
                // Only the first name row found is used; later rows are skipped once myname is
                // set.
                if (myname == null || myname.equals("")) {
                    if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        myname = c.getString(2) + " " + c.getString(1);
                    }
                }
            }
        }
        if (myname != null && !myname.equals("")) {
            mTransferJob.mSenderName = myname;
        }
        c.close();
    }

    /**
     * Opens the contact picker without groups; the result comes back in onActivityResult as
     * request 4564.
     */
    public void onReceiverContact(View v) {
        if (pickerStarted) return;
        pickerStarted = true;
        Intent i = new Intent(this, ContactPickerActivity.class);
        i.putExtra("allow_groups", false);
        startActivityForResult(i, 4564);
    }




    /**
     * Submits the draft. It refuses while a sync runs or while checkRequiredData(false) fails; the
     * second case also marks missing fields red. In messenger mode it may first need the user's
     * own number, or a background lookup of the receiver number that calls this method again. It
     * then builds the message comment, checks that files and a receiver are present, saves the
     * entered values, adds the job to the pool and starts a new draft.
     */
    public void onStartUpload(View v) {
        if (App.mSyncIsRunning) {
            Toast.makeText(App.getContext(), getString(R.string.syncRunning), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checkRequiredData(false)) {
            Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isMessenger = (this.findViewById(R.id.messenger_part).getVisibility()==View.VISIBLE);
        EditText receiverView = findViewById(R.id.et_enterReceiver);
        String receiverNumber = ((EditText)findViewById(R.id.et_enterRecvNumber)).getText().toString();

        EditText commentView = findViewById(R.id.et_enterComment);
        mTransferJob.mComment = commentView.getText().toString();

        // A messenger transfer to a chosen contact or a typed number needs the user's own phone
        // number; if it is unknown the user is asked, and the upload has to be started again
        // afterwards.
        if (isMessenger && (mTransferJob.mReceiverId.length()>0 || receiverNumber.length()>0) &&
                XMPPPhonenumber.ReadPhonenumber().equals("")) {
            XMPPPhonenumber.ReadPhonenumberOrAskUser(false,false);
            return;
        }

        if (isMessenger && receiverNumber.length()>0) {
            mInvalidNumber = "";
            final String compareNumber = receiverNumber;
            String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(compareNumber, 1);
            // An unknown number is looked up after a contact sync on a background thread. On
            // success it calls onStartUpload(null) on the UI thread, so the field clearing at the end is skipped.
            // On failure the number is remembered as invalid.
            if ((userid == null || userid.isEmpty())) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XMPPTransfer.SyncContact(true,false, true, compareNumber);
                        String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(compareNumber, 1);
                        if (userid == null || userid.isEmpty()) {
                            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
                            mInvalidNumber = compareNumber;
                            return;
                        }
                        mTransferJob.mReceiverId = userid;
                        final String username = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2);
                        mTransferJob.mReceiverName = username;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EditText receiverView = findViewById(R.id.et_enterReceiver);
                                receiverView.setText(username);
                                onStartUpload(null);
                            }
                        });
                    }
                }, "XMPP_gr_img");
                t.start();
                return;
            }
            // A number found in the contact database becomes the receiver id, and the stored name
            // replaces whatever is in the receiver field.
            mTransferJob.mReceiverId = userid;
            String username = XMPPTransfer.getStringFromContactDBbyUserid(mTransferJob.mReceiverId, 2);
            mTransferJob.mReceiverName = username;
            receiverView = (EditText)findViewById(R.id.et_enterReceiver);
            receiverView.setText(username);
        }

        // In messenger mode the comment becomes the typed text, the file names, a cut at 300
        // characters with "..." added, and then a line with the total size. For example, 320
        // characters of text and names keep the first 300 plus "...", 303 in all, before the size
        // line.
        String comment = mTransferJob.mComment;
        if (isMessenger) {
            if (!comment.isEmpty()) {
                comment += "\n";
            }
            comment += mTransferJob.mNamesToUpload;
            if (comment.length() > 300) {
                comment = comment.substring(0, 300) + "...";
            }
            comment += "\n" + ToastActivity.humanReadableByteCount(mTransferJob.mAllSizesToUpload);
        }

        CheckBox autogenencpw = findViewById(R.id.autogenencpw);
        mTransferJob.mAutoGenEncPW = autogenencpw.isChecked();



        List<Uri> src = mTransferJob.mUrisToUpload;
        // Returns without a message when no files are chosen, or when there is no receiver id and
        // the four sender and receiver name and email fields are not all filled.
        if (src == null || src.size() <= 0 || (mTransferJob.mReceiverId.length()<=0 &&
                !(mTransferJob.mSenderName.length()>0 && mTransferJob.mSenderEmail.length()>0 &&
                        mTransferJob.mReceiverName.length()>0 && mTransferJob.mReceiverEmail.length()>0))) {
            return;
        }
        // These values are saved while mComment still holds the typed text, so the "comment"
        // preference keeps what the user wrote; the built message comment is put on the job only
        // afterwards.
        putSharedPreferencesString("senderName", mTransferJob.mSenderName);
        putSharedPreferencesString("senderEmail", mTransferJob.mSenderEmail);
        putSharedPreferencesString("receiverName", mTransferJob.mReceiverName);
        putSharedPreferencesString("receiverEmail", mTransferJob.mReceiverEmail);
        putSharedPreferencesString("receiverId", mTransferJob.mReceiverId);
        putSharedPreferencesString("comment", mTransferJob.mComment);
        putSharedPreferencesString("receiverNumber", receiverNumber);
        mTransferJob.mComment = comment;
        putSharedPreferencesInt("dontautogenencpw", (!mTransferJob.mAutoGenEncPW) ? 1 : 0);

        int selectedProfile = getSharedPreferencesInt("cloudProfile");
        mTransferJob.mSelectedProfile = selectedProfile;
        mTransferJob.mRequestSelfie = false;
        mTransferJob.mUseMessenger = isMessenger;

        // A unique id for this job: the MD5 hex of ANDROID_ID followed by the current time in
        // milliseconds. deleteItem compares it with App.mCurrentFiletransferDownloadID to spot the
        // job that is transferring.
        String android_id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String unique_download_id = android_id + System.currentTimeMillis();
        mTransferJob.mDownloadIdHash = FileTransferActivity.md5(unique_download_id.getBytes());
        App.mJobPool.add(mTransferJob);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The job was appended, so its row is the last index, one below the new pool size.
        recyclerView.getAdapter().notifyItemInserted(App.mJobPool.getJobsSize()-1);
        // The queued job is kept in the pool, and the draft becomes a copy of it, so later edits
        // do not reach the queued job. The lines below then clear the receiver, comment and names
        // in that copy.
        mTransferJob = new TransferJob(mTransferJob);

        mTransferJob.mComment = "";
        putSharedPreferencesString("comment", mTransferJob.mComment);

        mTransferJob.mReceiverName = "";
        putSharedPreferencesString("receiverName", mTransferJob.mReceiverName);

        // The job's receiver id is cleared, but the "receiverId" preference keeps the value saved
        // above, and onCreate loads it from there.
        mTransferJob.mReceiverId = "";

        mTransferJob.mReceiverEmail = "";
        putSharedPreferencesString("receiverEmail", mTransferJob.mReceiverEmail);

        mTransferJob.mNamesToUpload = "";

        mInvalidNumber = "";
        if (v==null) return;
        commentView = (EditText)findViewById(R.id.et_enterComment);
        commentView.setText("");
        receiverView = (EditText)findViewById(R.id.et_enterReceiver);
        receiverView.setText("");
        EditText uriToUpload = findViewById(R.id.et_enterUploadfile);
        uriToUpload.setText("");
        EditText recvlv = findViewById(R.id.et_enterRecvNumber);
        recvlv.setText("");
    }

    /**
     * Opens the system document picker for several openable files of the listed MIME types, asking
     * for read and persistable grants; the result returns as 4562. If no activity can handle the
     * intent, the app's FileManagerActivity opens in pick mode on the download folder instead,
     * returning as 4565.
     */
    public void onShowFileChooser(View v) {

        if (pickerStarted) return;
        pickerStarted = true;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "image/*",
                "audio/*",
                "application/*",
                "text/*",
                "video/*"});

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"),
                    4562);
        } catch (ActivityNotFoundException ex) {
            Intent i = new Intent(this, FileManagerActivity.class);
            i.putExtra("folder", App.mDownloadFolder);
            i.putExtra("pickFile", true);
            startActivityForResult(i, 4565);
            return;

        }
    }

    /**
     * Opens the cloud picker for a transfer; its result (4563) refreshes the logo and profile name
     * through getSettings(false).
     */
    public void onCloudLogo(View v) {
        Intent i = new Intent(FileTransferActivity.this, CloudPickerActivity.class);
        i.setData(Uri.parse("transfer"));
        startActivityForResult(i, 4563);
    }


    /**
     * Walks the folder recursively and adds every non-empty file to the job's URI list, size list,
     * total and name list. Unlike single files chosen directly, zero-length files here are skipped
     * completely. Each name runs from the first match of startName in the path, so
     * "/sdcard/Docs/sub/x.txt" with startName "Docs" gives "Docs/sub/x.txt". If startName is not
     * found, only the file name is used. listFiles returning null, for example when the folder
     * cannot be read, ends that branch.
     */
    public static void addFilesFromDir(String startName, TransferJob job, File file)
    {
        File[] fileList = file.listFiles();
        if (fileList == null) return;
        for(File item:fileList)
        {
            if((item.isDirectory()))
            {
                addFilesFromDir(startName, job, item);
            }
            else {
                if (item.length() > 0) {
                    Uri uri = Uri.fromFile(item);
                    String end = uri.getPath();

                    if (end.length() > 0) {
                        job.mUrisToUpload.add(uri);
                        if (job.mSizesToUpload.length() > 0) {
                            job.mSizesToUpload += ";";
                        }
                        job.mSizesToUpload += item.length();
                        job.mAllSizesToUpload += item.length();


                        if (job.mNamesToUpload.length() > 0) {
                            job.mNamesToUpload += ";";
                        }
                        int index = end.indexOf(startName);
                        if (index != -1) {
                            job.mNamesToUpload += end.substring(index, end.length());
                        }
                        else {
                            job.mNamesToUpload += uri.getLastPathSegment();
                        }
                    }
                }
            }
        }
    }


    /**
     * Routes picker and settings results by request code: 4564 for contacts, 4563 for settings,
     * 4562 for the document picker and 4565 for the file manager. The two file results rebuild the
     * draft's selection from scratch, so a cancelled picker leaves the earlier selection as it
     * was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4564:
                // contact_data holds the contact id, whose length must be 32, then the name and
                // the number. With fewer than three entries the name is "Unknown" and the number
                // is empty, and an empty name falls back to the number. The contact is accepted if
                // it has a push id, or if it is a group with at least one member; otherwise a
                // "contact unavailable" toast is shown.
                if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                    String[] data2 = data.getStringArrayExtra("contact_data");
                    if (data2.length > 0) {
                        if (data2[0] != null && data2[0].length() == 32) {
                            String name = "Unknown";
                            String phonenumber = "";
                            if (data2.length > 2) {
                                name = data2[1];
                                if (name.isEmpty()) name = data2[2];
                                phonenumber = data2[2];
                            }
                            String pushid = XMPPTransfer.getStringFromContactDBbyUserid(data2[0], 6);
                            boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(data2[0], 19);
                            XMPPTransfer.GroupMember gm[] = XMPPTransfer.getChatGroupUsers(data2[0]);
                            if ((pushid == null || pushid.length()==0) && !isGroup) {
                                Toast.makeText(App.getContext(), getString(R.string.contactUnavailable), Toast.LENGTH_SHORT).show();
                            }
                            else if (isGroup && gm.length == 0) {
                                Toast.makeText(App.getContext(), getString(R.string.contactUnavailable), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                mTransferJob.mReceiverId = data2[0];
                                mTransferJob.mReceiverName = name;
                                EditText edit = findViewById(R.id.et_enterReceiver);
                                edit.setText(name);
                                edit = (EditText) findViewById(R.id.et_enterRecvNumber);
                                edit.setText(phonenumber);
                            }
                        }
                    }
                }
                pickerStarted = false;
                break;
            case 4563:
                // certsCheck false, so returning from settings only refreshes the display and
                // never opens settings again.
                getSettings(false);
                break;
            case 4562:
                if (resultCode == RESULT_OK && data != null) {
                    mTransferJob.mSizesToUpload = "";
                    mTransferJob.mNamesToUpload = "";
                    mTransferJob.mPersistUris = false;
                    mTransferJob.mAllSizesToUpload = 0;
                    mTransferJob.mUrisToUpload = new ArrayList<>();
                    // A single pick comes back in getData(), and several picks come back in
                    // ClipData.
                    Uri uri = data.getData();
                    if (uri == null) {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                uri = item.getUri();
                                mTransferJob.mUrisToUpload.add(uri);
                            }
                        }
                    }
                    else {
                        mTransferJob.mUrisToUpload.add(uri);
                    }
                    // Only the read flag is kept, so the flags asked for do not exceed the grant.
                    // A SecurityException on any URI leaves mPersistUris false, but the selection
                    // still goes ahead.
                    int takeFlags = data.getFlags();
                    try {
                        takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;

                        for (int i = 0; i < mTransferJob.mUrisToUpload.size(); i++) {
                            uri = mTransferJob.mUrisToUpload.get(i);
                            getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        }
                        mTransferJob.mPersistUris = true;
                    } catch (SecurityException se) {
                        se.printStackTrace();
                    }

                    // Each URI is checked for size and display name through OpenableColumns, and
                    // must open for reading. A URI that cannot be opened, or that has no name,
                    // stops the whole selection with an "unsupported source" toast; a size of 0
                    // stops it with "empty file". When stopped, the job keeps the new URI list but
                    // its size and name strings stay empty, and the upload field is left
                    // unchanged.
                    String sizes = "";
                    String names = "";
                    for (int i = 0; i < mTransferJob.mUrisToUpload.size(); i++) {
                        uri = mTransferJob.mUrisToUpload.get(i);
                        boolean existUri = false;
                        InputStream fin = null;
                        Cursor cursor = null;
                        long length = 0;
                        String name = null;
                        try {
                            cursor = getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                length = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                                if (length > 0) {
                                    if (sizes.length() > 0) {
                                        sizes += ";";
                                    }
                                    sizes += length;
                                    mTransferJob.mAllSizesToUpload += length;
                                }
                                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                if (name != null && name.length() > 0) {
                                    if (names.length() > 0) {
                                        names += ";";
                                    }
                                    names += name;
                                }
                                cursor.close();
                            }
                            fin = getContentResolver().openInputStream(uri);
                            existUri = true;
                            if (fin != null) {
                                fin.close();
                            }
                        } catch (Exception e) {
                        }
                        if (!existUri || fin == null || name == null) {
                            ToastActivity.ShowToast(getString(R.string.unsupportedSource), 0,null);
                            pickerStarted = false;
                            return;
                        }
                        if (length == 0) {
                            ToastActivity.ShowToast(getString(R.string.unsupportedEmpty), 0,null);
                            pickerStarted = false;
                            return;
                        }
                    }
                    // Sizes and names are set only after every URI passed, so they join in pick
                    // order, for example "1200;5300" and "a.jpg;b.pdf".
                    mTransferJob.mSizesToUpload = sizes;
                    mTransferJob.mNamesToUpload = names;

                    EditText in = findViewById(R.id.et_enterUploadfile);
                    in.setText(mTransferJob.mNamesToUpload);

                    String url = mTransferJob.mUrisToUpload.get(0).getPath();
                }
                pickerStarted = false;
                break;
            case 4565:
                // The file manager returns ';'-separated paths in the "file" extra, which are
                // expanded in the same way as initialPathList in onCreate.
                if (resultCode == RESULT_OK && data != null) {
                    mTransferJob.mSizesToUpload = "";
                    mTransferJob.mNamesToUpload = "";
                    mTransferJob.mPersistUris = false;
                    mTransferJob.mAllSizesToUpload = 0;
                    mTransferJob.mUrisToUpload = new ArrayList<>();
                    String []names = data.getStringExtra("file").split(";");
                    for (int i=0; i<names.length; i++) {
                        File file = new File(names[i]);
                        if (file.isDirectory()) {
                            Uri directoryUri = Uri.fromFile(file);
                            addFilesFromDir(directoryUri.getLastPathSegment(), mTransferJob, file);
                        }
                        else {
                            Uri uri = Uri.fromFile(file);
                            mTransferJob.mUrisToUpload.add(uri);
                            if (file.length() > 0) {
                                if (mTransferJob.mSizesToUpload.length() > 0) {
                                    mTransferJob.mSizesToUpload += ";";
                                }
                                mTransferJob.mSizesToUpload += file.length();
                                mTransferJob.mAllSizesToUpload += file.length();
                            }
                            if (mTransferJob.mNamesToUpload.length() > 0) {
                                mTransferJob.mNamesToUpload += ";";
                            }
                            mTransferJob.mNamesToUpload += uri.getLastPathSegment();
                        }
                    }
                    mTransferJob.mPersistUris = true;
                    EditText in = findViewById(R.id.et_enterUploadfile);
                    in.setText(mTransferJob.mNamesToUpload);
                    String url = "";
                    if (mTransferJob.mUrisToUpload.size() > 0) {
                        url = mTransferJob.mUrisToUpload.get(0).getPath();
                    }
                }
                pickerStarted = false;
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first result is checked, so a request is treated as granted when its first
        // permission was granted.
        if (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        switch (requestCode) {
            case 342508:
                // Contacts permission was granted from ReadFromMeProfile. The profile is read
                // again, and the first time in a process a contacts observer is created and system
                // contacts are copied into the messenger contact database.
                ReadFromMeProfile();
                if (App.XMPPGlobals.mXMPPContactsObserver == null) {
                    App.XMPPGlobals.mXMPPContactsObserver = new XMPPContactsObserver();
                    XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(true);
                }
                break;
            case 342507:
                // The picker flag is cleared before onShowFileChooser is called, because that
                // method returns early while it is set.
                pickerStarted = false;
                onShowFileChooser(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cloudsettings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.menu_settings) {
            Intent i = new Intent(FileTransferActivity.this, CloudPickerActivity.class);
            i.setData(Uri.parse("transfer"));
            startActivityForResult(i, 4563);
            return true;
        }
        else if (id == android.R.id.home) {
            // The up button closes this screen. If it was started with startedFromFC,
            // FunctionChoiceActivity is brought back to the front and the activities above it are
            // cleared.
            finish();
            if (getIntent().getBooleanExtra("startedFromFC",false)) {
                Intent i = new Intent(this, FunctionChoiceActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            return true;
        }
        return false;
    }

    /**
     * Swipe button state. GONE means no button is shown, LEFT_VISIBLE shows START on the left
     * after a swipe to the right, and RIGHT_VISIBLE shows DELETE on the right after a swipe to the
     * left.
     */
    public enum ButtonsState {
        GONE,
        LEFT_VISIBLE,
        RIGHT_VISIBLE
    }
}
