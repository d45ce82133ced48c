/*
 * Builds and drives the in-call control panel: onCreateView inflates the layout, keeps its widgets
 * in fields and wires each button to the host activity through the OnCallEvents callback stored in
 * onAttach. onStart then fills in the contact's name and picture from the fragment arguments and
 * decides which video controls show. The callback and the disconnect button are static, so hangUp
 * can end the call from any thread by posting a click on that button to the main looper. Without a
 * callback, the disconnect handler tears down the room and peer connection held in CallActivity's
 * static fields itself. Camera choice is tracked in cam and lastCam and applied on a worker thread
 * by repeated camera switches.
 */
package com.misatix.android.get2clouds.webrtc;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misatix.android.get2clouds.App;
import com.misatix.android.get2clouds.IconContextMenu;
import com.misatix.android.get2clouds.R;
import com.misatix.android.get2clouds.XMPPTransfer;

import java.util.Arrays;

import org.webrtc.CamName;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon.ScalingType;

/**
 * Fragment for call control.
 */
public class CallFragment extends Fragment {
  public TextView contactView;
  public ImageView profilePic;
  /**
   * Static so the static hangUp can reach it; hangUp nulls it after one click, so repeated hang-up
   * requests click it at most once.
   */
  public static ImageButton disconnectButton = null;
  public ImageButton cameraSwitchButton;
  public ImageButton detachCallButton;
  public ImageButton videoScalingButton;
  public ImageButton toggleMuteButton;
  public ImageButton toggleSpeakerButton;
  public TextView captureFormatText;
  public SeekBar captureFormatSlider;
  /**
   * Static; set in onAttach and cleared in onDestroy. Only the disconnect and detach handlers
   * check it for null before use.
   */
  public static OnCallEvents callEvents;
  public ScalingType scalingType;
  public boolean videoCallEnabled = true;
  /**
   * Set by hangUp and reset when a view is created and in onDestroy.
   */
  public static boolean hangupMsgReceived = false;
  /**
   * Selected menu entry: a camera index, -1 for no camera, or -2 until the menu is first opened,
   * when it takes the active camera's index.
   */
  public int cam = -2;
  /**
   * Index of the camera that was active when the menu was last opened; -1 if indexOf cannot find
   * its name in the list.
   */
  public int lastCam = 0;

  /**
   * Call control interface for container activity.
   */
  public interface OnCallEvents {
    void onCallHangUp();
    void onCameraSwitch();
    void onVideoScalingSwitch(ScalingType scalingType);
    void onCaptureFormatChange(int width, int height, int framerate);
    void onLeaveCall();
    boolean onToggleMic();
    boolean onToggleSpeaker();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reset here because the static flag may still be true from the previous call's hangUp.
    hangupMsgReceived = false;
    View controlView = inflater.inflate(R.layout.fragment_call, container, false);

    // Create UI controls.
    contactView = controlView.findViewById(R.id.contact_name_call);
    profilePic = controlView.findViewById(R.id.profile_pic);
    disconnectButton = controlView.findViewById(R.id.button_call_disconnect);
    cameraSwitchButton = controlView.findViewById(R.id.button_call_switch_camera);
    detachCallButton = controlView.findViewById(R.id.button_call_detach);
    videoScalingButton = controlView.findViewById(R.id.button_call_scaling_mode);
    toggleMuteButton = controlView.findViewById(R.id.button_call_toggle_mic);
    toggleSpeakerButton = controlView.findViewById(R.id.button_call_toggle_speaker);
    captureFormatText = controlView.findViewById(R.id.capture_format_text_call);
    captureFormatSlider = controlView.findViewById(R.id.capture_format_slider_call);

    // On API 30 and above, pushes the contact name down by the top system-bar inset. The insets
    // are returned unchanged so other views still receive them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      controlView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
          Insets ins = insets.getInsets(WindowInsets.Type.systemBars());
          LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contactView.getLayoutParams();
          layoutParams.topMargin = ins.top;
          return insets;
        }
      });
    }

    // Add buttons click events.
    disconnectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With an attached activity the hang-up is handed to it; otherwise the call state is torn
        // down here.
        if (callEvents != null) {
          App.mVideoChatIsActive = false;
          callEvents.onCallHangUp();
        }
        else {
          // Sent before App.mCurrentRoomName is nulled on the next line, because the message needs
          // the room name.
          XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 2, App.mCurrentRoomName, !App.mWithVideo, false, 0);
          App.mCurrentRoomName = null;
          CallActivity.callStartedTimeMs = 0;
          CallActivity.callStartTime = 0;
          App.mVideoChatIsActive = false;

          // Each client is released and then nulled, so a second pass finds nothing to close.
          if (CallActivity.appRtcClient != null) {
            CallActivity.appRtcClient.disconnectFromRoom();
            CallActivity.appRtcClient = null;
          }
          if (CallActivity.peerConnectionClient != null) {
            CallActivity.peerConnectionClient.close();
            CallActivity.peerConnectionClient = null;
          }
        }
      }
    });

    detachCallButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (callEvents != null) {
          callEvents.onLeaveCall();
        }
      }
    });

    cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The callback is cast to the activity the menu belongs to, so the callback must be the
        // host activity.
        IconContextMenu icm = new IconContextMenu((Activity) callEvents);
        CameraVideoCapturer capturer = (CameraVideoCapturer) CallActivity.peerConnectionClient.videoCapturer;
        if(capturer != null) {
          // add items
          String[] cams = CamName.getAllNames(capturer);
          String curName = CamName.getName(capturer);
          lastCam = Arrays.asList(cams).indexOf(curName);
          if(cam == -2)
            cam = lastCam;
          // Menu item ids equal indexes into cams, which lets the click listener test id <
          // cams.length. With two cameras the ids are 0 and 1, and the none entry gets i+1 = 3,
          // which fails 3 < 2 and takes the no-camera branch.
          int i = 0;
          for(String camN : cams) {
            boolean isF = CamName.isFrontFacing(capturer, camN);
            icm.addItem((isF ? R.string.front : R.string.back), (isF ? R.drawable.camera_front : R.drawable.camera_back), i, (cam == i));
            i++;
          }
          icm.addItem(R.string.none, R.drawable.camera_none, i+1, (cam == -1));

          // set listener
          icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            @Override
            public void onClick(int id) {
              if(id < cams.length) {
                // Leaving the no-camera state first restores capture to 1280x720 at 15 fps.
                if(cam == -1 )
                  callEvents.onCaptureFormatChange(1280, 720, 15);
                cam = id;
                // Switching runs on a worker thread because it waits in a loop with sleeps for
                // each switch to take effect.
                if(lastCam != id) {
                  new Thread(new Runnable() {
                    public void run() {
                      String camName = CamName.getName(capturer);

                      // switch cameras until the selected one is active
                      for(int i = Arrays.asList(cams).indexOf(camName); i != id; i = Arrays.asList(cams).indexOf(camName)) {
                        callEvents.onCameraSwitch();
                        int old = i;
                        // Polls the active name up to 10 times at 100 ms, about one second, until
                        // the index changes; if it never does, the outer loop requests another
                        // switch.
                        for(int w = 0; i == old && w < 10; w++) {
                          camName = CamName.getName(capturer);
                          i = Arrays.asList(cams).indexOf(camName);
                          try {
                            Thread.sleep(100);
                          } catch (InterruptedException e) {}
                        }
                        boolean isF = CamName.isFrontFacing(capturer, camName);
                        // The icon is a view, so it is updated on the main looper rather than on
                        // this worker thread.
                        new Handler(App.getContext().getMainLooper()).post(new Runnable() {
                          @Override
                          public void run() {
                            cameraSwitchButton.setBackgroundResource(isF ? R.drawable.camera_front : R.drawable.camera_back);
                          }
                        });
                      }
                    }
                  }).start();
                }
                else {
                  // The chosen camera is already active, for example when coming back from no
                  // camera, so only the icon needs restoring.
                  boolean isF = CamName.isFrontFacing(capturer, curName);
                  cameraSwitchButton.setBackgroundResource(isF ? R.drawable.camera_front : R.drawable.camera_back);
                }
              }
              else {
                // No camera: capture drops to 256x144 at 0 fps, and cam = -1 makes the next camera
                // choice restore 1280x720.
                cam = -1;
                callEvents.onCaptureFormatChange(256, 144, 0);
                cameraSwitchButton.setBackgroundResource(R.drawable.camera_none);
              }
            }
          });

          // The night-mode flag is passed to App.fixDlgStyle after the dialog is shown.
          int darkmode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
          Dialog dlg = icm.createMenu(null, 0);
          dlg.show();
          App.fixDlgStyle(dlg, (darkmode == Configuration.UI_MODE_NIGHT_YES), false);
        }
      }
    });

    // Add buttons click events.
    videoScalingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Toggles between fill and fit, changes the icon and reports the new mode to the activity.
        if (scalingType == ScalingType.SCALE_ASPECT_FILL) {
          videoScalingButton.setBackgroundResource(R.drawable.ic_action_full_screen);
          scalingType = ScalingType.SCALE_ASPECT_FIT;
        } else {
          videoScalingButton.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
          scalingType = ScalingType.SCALE_ASPECT_FILL;
        }
        callEvents.onVideoScalingSwitch(scalingType);
      }
    });
    // Starts in fill mode; the first tap switches to fit.
    scalingType = ScalingType.SCALE_ASPECT_FILL;

    // Add buttons click events.
    toggleMuteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The icon follows the mic state the activity returns, not the previous icon.
        boolean enabled = callEvents.onToggleMic();
        toggleMuteButton.setBackgroundResource(enabled ? R.drawable.mic_on : R.drawable.mic_off);
      }
    });

    // Add buttons click events.
    toggleSpeakerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The returned state is not used here; the icon is set by updateSpeakerButton.
        callEvents.onToggleSpeaker();
      }
    });

    return controlView;
  }

  /**
   * Can be called off the UI thread; the click is posted to the main looper so it takes the same
   * path as a user tap.
   */
  public static void hangUp() {
    hangupMsgReceived = true;
    new Handler(App.getContext().getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if(disconnectButton != null)
          disconnectButton.performClick();
        disconnectButton = null;
      }
    });
  }

  @Override
  public void onDestroy()
  {
    // With callEvents cleared, a later click on the disconnect button takes the direct teardown
    // branch.
    hangupMsgReceived = false;
    callEvents = null;
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();

    // The quality slider stays hidden unless arguments exist, video is on and the slider flag is
    // set.
    boolean captureSliderEnabled = false;
    Bundle args = getArguments();
    if (args != null) {
      String senderid = args.getString("SENDERID");
      // Name and group both come from the contact database by user id. A non-empty group gives
      // "Name (Group)", or the group alone when the name is empty.
      String contactName = XMPPTransfer.getStringFromContactDBbyUserid(senderid, 30);
      String contactGroup = XMPPTransfer.getStringFromContactDBbyUserid(senderid, 4);
      if((contactGroup != null) && (!contactGroup.isEmpty())) {
        if(contactName.isEmpty())
          contactName = contactGroup;
        else {
          contactName += " (";
          contactName += contactGroup;
          contactName += ")";
        }
      }
      contactView.setText(contactName);
      // A missing flag means a video call; audio-only calls show the profile picture instead.
      videoCallEnabled = args.getBoolean("VIDEO_CALL", true);
      profilePic.setVisibility(videoCallEnabled ? View.GONE : View.VISIBLE);
      profilePic.setClipToOutline(true);
      profilePic.setImageURI(XMPPTransfer.getContactImageURIbyUserid(senderid));
      captureSliderEnabled = videoCallEnabled
          && args.getBoolean("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
    }
    // Without arguments, videoCallEnabled keeps its default of true, so the video buttons stay
    // visible.
    if (!videoCallEnabled) {
      cameraSwitchButton.setVisibility(View.INVISIBLE);
      videoScalingButton.setVisibility(View.INVISIBLE);
    }
    if (captureSliderEnabled) {
      // The controller is given the callback as it stands at this point.
      captureFormatSlider.setOnSeekBarChangeListener(
          new CaptureQualityController(captureFormatText, callEvents));
    } else {
      captureFormatText.setVisibility(View.GONE);
      captureFormatSlider.setVisibility(View.GONE);
    }
    // Refreshes the speaker icon every time the fragment starts.
    updateSpeakerButton();
  }

  public void updateSpeakerButton()
  {
    AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
    // On API 31 and above, the icon follows the current communication device, if there is one. Device
    // types not listed leave the icon unchanged.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mAudioManager.getCommunicationDevice() != null) {
      AudioDeviceInfo device = mAudioManager.getCommunicationDevice();
      int val = device.getType();
      switch (val) {
        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: {
          // Bluetooth devices whose product name contains the given text get their own icon; other
          // Bluetooth devices get the generic one.
          String str = device.getProductName().toString();
          if (str.contains("AirPod"))
            toggleSpeakerButton.setBackgroundResource(R.drawable.airpods);
          else
            toggleSpeakerButton.setBackgroundResource(R.drawable.btspeaker);
          break;
        } case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: {
          toggleSpeakerButton.setBackgroundResource(R.drawable.phone);
          break;
        } case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: {
          toggleSpeakerButton.setBackgroundResource(R.drawable.speaker_on);
          break;
        }
      }
    }
    else {
      // Older versions, and no communication device, only know speakerphone on or off.
      boolean enabled = mAudioManager.isSpeakerphoneOn();
      toggleSpeakerButton.setBackgroundResource(enabled ? R.drawable.speaker_on : R.drawable.speaker_off);
    }
  }

  /**
   * The cast throws ClassCastException if the activity does not implement OnCallEvents.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    callEvents = (OnCallEvents) activity;
  }
}
