/*
 * Shows one wallet coin as a QR code with its amount, a 30-second countdown and delete and confirm
 * buttons. onCreate reads the coin bytes from the intent, picks a display format by currency and
 * draws the QR code. onResume starts a one-second Timer whose ticks run onCountdownTimer, which
 * updates the view on the UI thread and, after expiry, hands over to onDelete. deleteIt removes
 * the matching coin from App.wallet, saves the wallet, strikes through the amounts and redraws the
 * QR code from the changed wallet bytes. The deleteAndConfirm flag, set by deleteIt or by the
 * "deleteIt" extra, stops onResume from starting the countdown again.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.sql.Date;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CoinActivity extends AppCompatActivity {
	public byte[] mCoin = null; // Kopie der Usercoins
	/**
	 * Time the coin was shown, on the same seconds scale as now in onResume (milliseconds / 1000
	 * plus the server offset); 0 means no countdown.
	 */
	public long shown=0;
	/**
	 * Non-null only while a countdown runs; onStop and deleteIt cancel it and reset it to null so
	 * that onResume can start a fresh one.
	 */
	public Timer mCountdownTimer = null;
	public String mainFormat;
	public double mainFactor;
	/**
	 * Set once the coin is deleted or deletion is requested by intent; while it is true, onResume
	 * starts no countdown and onCancel skips the tip hint.
	 */
	public boolean deleteAndConfirm=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coin);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Intent intent = getIntent();
		// Without a "coin" extra there is nothing to show, so the activity closes before any view
		// is filled.
		if ((mCoin=intent.getByteArrayExtra("coin")) == null) {
			finish();
			return;
		}

		int currency=Wallet.getCoinCurrency(mCoin);

		// Currency 0 is shown in ₿ with 8 decimals and factor 1E-12, and other currencies in $
		// with 2 decimals and factor 1e-6; for example value 2500000 in currency 1 gives 2500000 ×
		// 1e-6 = "2.50 $".
		if (currency==0) {
			mainFormat = "%.8f ₿";
			mainFactor = 1E-12;
		} else {
			mainFormat = "%.2f $";
			mainFactor = 1e-6;
		}

		TextView cash=findViewById(R.id.cashLabel);
		cash.setText(String.format(mainFormat,Wallet.getCoinValue(mCoin)*mainFactor));

		// USD equivalent value at the last known BTC rate
		String dayTime="";
		// App.btcRateTime is read as milliseconds; its date and time are formatted in the device's
		// locale style and appended to the USD line.
		Date date = new Date(App.btcRateTime);
		dayTime=DateFormat.getDateFormat(this).format(date)+" ";
		dayTime+=DateFormat.getTimeFormat(this).format(date);

		TextView cashUSD=findViewById(R.id.cashUSD);
		cashUSD.setVisibility(currency==0? View.VISIBLE:View.GONE);
		if (currency==0)
			cashUSD.setText(String.format("%.2f $ (%s)",Wallet.getCoinValue(mCoin)*mainFactor*App.btcRate,dayTime));

		showQRCoin(mCoin);

		// An intent may ask for the coin to be deleted at once; onNewIntent handles the same extra
		// when the activity is reused.
		deleteAndConfirm=intent.getBooleanExtra("deleteIt", false);
		if (deleteAndConfirm)
			deleteIt();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		deleteAndConfirm=intent.getBooleanExtra("deleteIt", false);
		if (deleteAndConfirm)
			deleteIt();
	}

	@Override
	public void onStart() {
		super.onStart();

		App.setCurrentActivity(this);

		fixEdge2Edge();
	}

	public void fixEdge2Edge() {
		// WindowInsets.Type and getInsets exist only from API 30, so older devices keep the
		// default layout.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
			final LinearLayout top = findViewById(R.id.top);
			if (top==null) return;

			top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@RequiresApi(api = Build.VERSION_CODES.R)
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					Insets imeInsets=insets.getInsets(WindowInsets.Type.systemBars());
					// Pads the top layout by the system bar insets and returns the insets
					// unconsumed, so child views still receive them.
					top.setPadding(imeInsets.left, imeInsets.top, imeInsets.right, imeInsets.bottom);
					return insets;
				}
			});
		}
	}

	public void onResume() {
		super.onResume();

		// Reachability is probed on its own thread; showQRCoin reads mOnline to choose the
		// trailing marker byte.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mOnline = XMPPTransfer.isInternetReachable(true, true);
			}
		}).start();

		// The null check on the timer stops a second resume from scheduling a parallel countdown.
		if (mCoin!=null && !deleteAndConfirm) {
			if (mCountdownTimer == null) {
				shown=Wallet.getCoinShowTime(mCoin);
				long now=System.currentTimeMillis()/1000+App.mDiffNosServerTimeVsLocalTime;

				// Only a show time between 0 and 30 seconds ago starts the ticking timer;
				// otherwise onCountdownTimer runs once and takes the expired branch.
				if (shown!=0 && now-shown>=0 && now-shown<=30) {
					mCountdownTimer=new Timer();
					mCountdownTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							onCountdownTimer();
						}
					},0,1000);
				} else
					onCountdownTimer();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		App.wallet.userHandlesCash=false;

		if (mCountdownTimer!=null) {
			mCountdownTimer.cancel();
			mCountdownTimer = null;
		}
	}

	public boolean mOnline=false;

	public void onCountdownTimer() {
		// Computes now on the calling thread, which may be the Timer thread, and posts all view
		// changes to the UI thread.
		long now=System.currentTimeMillis()/1000+App.mDiffNosServerTimeVsLocalTime;

		final TextView countdown=findViewById(R.id.expire);
		final Button delete=findViewById(R.id.deleteButton);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Remaining seconds are shown+30-now, so shown=1000 and now=1012 displays 18; past
				// 30 seconds the timer is cancelled and onDelete is called.
				if (shown!=0 && now-shown>=0 && now-shown<=30) {
					countdown.setText(String.format("%d",shown+30-now));
					delete.setVisibility(View.VISIBLE);
				} else {
					countdown.setText(getString(R.string.expired)+" (for 24h)");
					countdown.setTextColor(Color.RED);
					delete.setVisibility(View.VISIBLE);
					if (mCountdownTimer!=null) {
						mCountdownTimer.cancel();
						mCountdownTimer = null;
					}

					onDelete(null);
				}


				Button confirm=findViewById(R.id.confirmButton);
				// The confirm button appears once at least 15 seconds have passed since the coin
				// was shown.
				if (shown!=0 && now-shown>=15)
					confirm.setVisibility(View.VISIBLE);

			}
		});
	}

	public void showQRCoin(byte[] coin) {
		// is BT or NFC active?
		if (App.nearField!=null) {
			// With near-field active the payload is the coin, the 32-byte wallet public key and
			// one marker byte ('b' when online, 'a' otherwise), so a 100-byte coin becomes 133
			// bytes; without near-field, only the online case appends 'x'.
			byte[] coinPlus=new byte[coin.length+32+1];
			System.arraycopy(coin, 0, coinPlus, 0, coin.length);
			System.arraycopy(App.wallet.pubKey, 0, coinPlus, coin.length, 32);
			coinPlus[coin.length+32]=( mOnline ? ((byte)'b' /*=online*/) : ((byte)'a'/*=local*/));

			coin=coinPlus;
		} else if (mOnline) {
			byte[] coinPlus=new byte[coin.length+1];
			System.arraycopy(coin, 0, coinPlus, 0, coin.length);
			coinPlus[coin.length]= 'x';

			coin=coinPlus;
		}
		// Base64url without padding
		String coinBase64= Base64.encodeToString(coin,Base64.NO_WRAP).replace('/','_').replace('+','-').replace("=","");

		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix bitMatrix;

		try {
			// Draws the 512×512 matrix pixel by pixel into an RGB_565 bitmap; if encoding throws,
			// the image and indicator keep their previous state.
			bitMatrix = writer.encode("https://qr-wallet.example/coin/"+coinBase64, BarcodeFormat.QR_CODE, 512, 512);
			final int width = bitMatrix.getWidth();
			final int height = bitMatrix.getHeight();
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}

			ImageView image = findViewById(R.id.qrImage);
			image.setImageBitmap(bmp);

			final ImageView bt=findViewById(R.id.btIndicator);
			if (App.nearField!=null)
				bt.setImageResource(App.nearField.connectedPeers.size()>0 ? R.drawable.bt_green:R.drawable.bt_blue);
			bt.setVisibility(App.nearField!=null? View.VISIBLE:View.GONE);
		} catch(WriterException e) { }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	public void deleteIt() {
		deleteAndConfirm=true;
		if (mCountdownTimer!=null) {
			mCountdownTimer.cancel();
			mCountdownTimer=null;
		}

		// Coin suchen und als deleted markieren:
		int i;
		// Searches backwards and compares only the first Wallet.COINSIZE bytes of each coin; i
		// ends at -1 when nothing matches.
		for (i=App.wallet.cashCoins.size()-1; i>=0; i--) {
			if (Arrays.equals(Arrays.copyOfRange(mCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(App.wallet.cashCoins.get(i), 0, Wallet.COINSIZE)))
				break;
		}

		if (i==-1) {
			// coin not found in the wallet
			finish();
			return;
		}

		byte[] wcoin=App.wallet.cashCoins.get(i);

		// Copies bytes 0–15 into bytes 128–143 of the wallet's array, so that array must be at
		// least 144 bytes long; this altered array is what the QR code shows after removal.
		for (int n=0; n<16; n++)
			wcoin[128+n]=wcoin[n];

		App.wallet.cashCoins.remove(i);
		App.wallet.save();

		TextView t=findViewById(R.id.cashLabel);
		// strikethrough:
		t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		t=findViewById(R.id.cashUSD);
		// strikethrough:
		t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		TextView countdown=findViewById(R.id.expire);
		countdown.setText(R.string.deleteConfirm);
		countdown.setTextColor(Color.RED);

		Button delete=findViewById(R.id.deleteButton);
		delete.setVisibility(View.GONE);

		Button confirm=findViewById(R.id.confirmButton);
		confirm.setVisibility(View.GONE);

		showQRCoin(wcoin);
	}

	public void onDelete(View v) {
		// Coins marked as coming from another user skip the dialog and return to CashActivity,
		// reusing an existing instance through CLEAR_TOP and SINGLE_TOP.
		boolean isTip=Wallet.getCoinFromOther(mCoin);

		if (isTip) {
			Intent i = new Intent(this, CashActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return;
		}

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		alertbox.setTitle(R.string.deleteCoin)
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(R.string.deleteCoinWarning)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Confirming runs deleteIt; cancel leaves the coin untouched.
						deleteIt();
					}
				});

		AlertDialog dlg = alertbox.create();

		// The dialog is shown only while the activity is not finishing, because onCountdownTimer
		// may call onDelete from a tick after expiry.
		if (!isFinishing()) {
			dlg.show();
			App.fixDlgStyle(dlg);
		}
	}

	public void onCancel(View v) {
		boolean itIsATip=getIntent().getBooleanExtra("itIsATip", false);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// The tip hint appears only for a tip that has not been deleted, and only until the user
		// answers 1 once; the stored preference then suppresses it.
		if (itIsATip && !sharedPref.getBoolean("tipCancelHintShown", false) && !deleteAndConfirm) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The USD amount always uses the ₿ factor 1e-12 times App.btcRate; the message
					// box runs on its own thread and returns the answer, and only answer 1
					// finishes the activity.
					String USDAmount = String.format("%.2f", Wallet.getCoinValue(mCoin) * 1e-12 * App.btcRate);
					int answer=ToastActivity.YesNoMessageBox(getString(R.string.tipCancelHint).replace("%DOLLAR%", USDAmount));

					if (answer != 1) return;

					sharedPref.edit().putBoolean("tipCancelHintShown", true).apply();

					finish();
				}
			},"tipCancelHint").start();
		} else
			finish();
	}

	public void onConfirm(View v) {
		// Hides confirm before calling deleteIt, which also hides both buttons.
		Button confirm=findViewById(R.id.confirmButton);
		confirm.setVisibility(View.GONE);

		deleteIt();
	}
}
