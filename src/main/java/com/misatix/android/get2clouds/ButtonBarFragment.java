/*
 * Inflates a five-button navigation bar and moves the user to the screen for whichever button is
 * tapped. onCreateView makes the fragment itself the click listener for every button, and onClick
 * branches on the tapped view's id. Home always finishes the host activity and returns to
 * FunctionChoiceActivity. Each other button first checks whether the host activity is already its
 * target and does nothing in that case. Otherwise it finishes the current activity and starts the
 * target.
 */
package com.misatix.android.get2clouds;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ButtonBarFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.button_fragment, container, false);
        view.findViewById(R.id.onHome).setOnClickListener(this);
        view.findViewById(R.id.onMessenger).setOnClickListener(this);
        view.findViewById(R.id.onClouds).setOnClickListener(this);
        view.findViewById(R.id.onFileManager).setOnClickListener(this);
        view.findViewById(R.id.onSettings).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.onHome) {
            getActivity().finish();
            // Resets the stored "currentChatWith" preference to null whenever the user goes home.
            PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("currentChatWith", null).apply();
            Intent intent = new Intent(getActivity(), FunctionChoiceActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing FunctionChoiceActivity in the task and
            // removes the activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        } else if (id == R.id.onMessenger) {
            // Tapping the button for the screen already shown falls through without finishing or
            // starting anything.
            if (!getActivity().getClass().equals(ChatPickerActivity.class)) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), ChatPickerActivity.class));
                return;
            }
        } else if (id == R.id.onFileManager) {
            if (!getActivity().getClass().equals(FileManagerActivity.class)) {
                getActivity().finish();
                // Appending "/" and then taking getPath() hands the download folder to the file
                // manager as a plain path in the "folder" extra.
                Uri uri = Uri.parse(App.mDownloadFolder + "/");
                Intent intent = new Intent(getActivity(), FileManagerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("folder", uri.getPath());
                startActivity(intent);
                return;
            }
        } else if (id == R.id.onClouds) {
            if (!getActivity().getClass().equals(CloudFileManagerActivity.class)) {
                getActivity().finish();
                Intent intent = new Intent(getActivity(), CloudFileManagerActivity.class);
                // A missing or negative stored index, for example -1, is clamped to 0, so the
                // first cloud is opened.
                long defaultCloudIndex = FileTransferActivity.getSharedPreferencesInt("defaultCloudIndex");
                if (defaultCloudIndex < 0) {
                    defaultCloudIndex = 0;
                }
                // The index travels as the intent's data URI string, for example "0", rather than
                // as an extra.
                intent.setData(Uri.parse("" + defaultCloudIndex));
                startActivity(intent);
                return;
            }
        } else if (id == R.id.onSettings) {
            if (!getActivity().getClass().equals(MoreSettingsActivity.class)) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), MoreSettingsActivity.class));
                return;
            }
        }
    }
}
