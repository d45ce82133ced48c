package com.misatix.android.get2clouds;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Selfie check: the user takes a selfie and sends it to a chat as a photo note. Started by
 * ChatPickerActivity with EXTRA_CHAT_WITH for a new selfie check, whose note asks the partner for
 * a selfie back, and by NotificationService with EXTRA_INCOMING_NOTE and EXTRA_ID for a received
 * note that asks for one; that note is shown, and the selfie answers its chat. Both starters make
 * sure the CAMERA permission is granted.
 */
public class SelfieCheckActivity extends AppCompatActivity
{
    public static final int TAKE_SELFIE_REQUEST = 1907;
    public String mChatWith = "";
    public DataAdapter.BotherMeNoteInfo mIncomingNote = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfie_check);

        TextView noteView = findViewById(R.id.selfieCheckNote);
        if (getIntent().getBooleanExtra("EXTRA_INCOMING_NOTE", false))
        {
            DataAdapter dataAdapter = new DataAdapter();
            dataAdapter.open(true);
            mIncomingNote = dataAdapter.fetchBotherMeNote(getIntent().getLongExtra("EXTRA_ID", -1));
            // the sender's own selfie, when the note brought one
            if (mIncomingNote != null && mIncomingNote.hasPhoto())
            {
                try
                {
                    ((ImageView) findViewById(R.id.selfieCheckPhoto)).setImageBitmap(BitmapFactory.decodeFile(dataAdapter.getPhotoFile(mIncomingNote.getId()).getPath()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            dataAdapter.close();
            if (mIncomingNote == null)
            {
                finish();
                return;
            }
            mChatWith = mIncomingNote.getMsgGroup() != null && !mIncomingNote.getMsgGroup().isEmpty() ? mIncomingNote.getMsgGroup() : mIncomingNote.getMsgFrom();
            noteView.setText(getString(R.string.selfieCheckIncoming) + "\n\n" + App.textFromNote(mIncomingNote));
        }
        else
        {
            mChatWith = getIntent().getStringExtra("EXTRA_CHAT_WITH");
            noteView.setText(R.string.selfieCheckNew);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        App.setCurrentActivity(this);
    }

    public File getSelfieFile()
    {
        File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (path == null)
            path = getFilesDir();
        if (!path.exists())
            path.mkdirs();
        return new File(path, "selfie.jpg");
    }

    /**
     * The camera app writes the picture into getSelfieFile(); the front camera is asked for where
     * the camera app honours the hint.
     */
    public void onTakeSelfie(View view)
    {
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", getSelfieFile());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try
        {
            startActivityForResult(intent, TAKE_SELFIE_REQUEST);
        }
        catch (Exception e)
        {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_SELFIE_REQUEST && resultCode == RESULT_OK && getSelfieFile().exists())
        {
            sendSelfie();
            finish();
        }
    }

    /**
     * Stores the selfie as a photo note of the chat and sends it; a new check asks the partner for
     * a selfie in return.
     */
    public void sendSelfie()
    {
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.DAY_OF_YEAR, 7);
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
        DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, expires.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L, -1);
        note.setHasPhoto(true, 0);
        note.setMsgTo(mChatWith);
        note.setMsgGroup(mChatWith);
        note.setBugMeMode(2); // chat
        note.setSelfieCheck(mIncomingNote == null);
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        dataAdapter.createBotherMeNote(note);
        try (FileInputStream in = new FileInputStream(getSelfieFile()); FileOutputStream out = dataAdapter.openPhotoFileOutput(note.getId()))
        {
            MessSettingsActivity.copyFile(in, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            dataAdapter.deleteBotherMeNote(note.getId());
            dataAdapter.close();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        dataAdapter.close();
        App.updateCurrentActivity();
        new XMPPTransfer(true).SendGroupNote(note, mChatWith, null);
    }
}
