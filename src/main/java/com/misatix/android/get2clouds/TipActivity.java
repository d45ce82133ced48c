/*
 * Offers dollar tips paid with offline cash coins from the app wallet. reEvaluate refreshes the
 * BTC/USD spot rate on a worker thread, sorts unshown coins into five dollar baskets, and sets
 * which tip buttons are visible. Each button calls showTip, which either shows an existing coin in
 * CoinActivity or buys a new coin from the coinage server and then shows it. The arrays coinIndex,
 * coinValue and coinFixedValue are shared between worker threads and UI callbacks.
 * needsReEvaluation makes onResume rebuild the baskets after a coin was handed out.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class TipActivity extends AppCompatActivity
    {
    /**
     * Per basket (up to 1, 1 to 2, 2 to 5, 5 to 10, over 10 dollars), the cashCoins index of the
     * chosen coin, or -1 when there is none.
     */
    public int[] coinIndex = new int[5];
    /**
     * Dollar value of that coin; 0.0 means the basket is empty, and showTip then buys a coin
     * instead.
     */
    public double[] coinValue = new double[5];
    /**
     * Dollar amount to buy per basket when no coin exists; slot 4 is the custom amount, which
     * stays 0 until the user types one.
     */
    public double[] coinFixedValue = new double[] {1,2,5,10,0};
    /**
     * Set while a purchase thread or the custom amount dialog is pending, so further taps are
     * ignored.
     */
    public boolean buyingInProgress;
    /**
     * Set after a coin was handed to CoinActivity, so onResume rebuilds the baskets; that coin now
     * has a show time and is skipped.
     */
    public boolean needsReEvaluation = false;

    public void onStart()
        {
        super.onStart();
        App.setCurrentActivity(this);
        // Runs here, after onCreate's setContentView, so the top layout already exists.
        fixEdge2Edge();
        }

    public void fixEdge2Edge()
        {
        // On Android 11 and later the top layout is padded by the system bar insets, so content is
        // not drawn under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
            final LinearLayout top = findViewById(R.id.top);
            if (top!=null)
                {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
                    {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets)
                        {
                        Insets sysBars = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(sysBars.left,sysBars.top,sysBars.right,sysBars.bottom);
                        return windowInsets;
                        }
                    });
                }
            }
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.tip);

        // Baskets are built once here; later rebuilds happen only from onResume when
        // needsReEvaluation is set.
        reEvaluate();
        }

    public void onResume()
        {
        super.onResume();
        if (needsReEvaluation)
            {
            // Cleared before rebuilding, so the next resume does nothing unless another coin has
            // been shown.
            needsReEvaluation = false;
            reEvaluate();
            }
        }

    public void reEvaluate()
        {
        // Clears every basket and the custom amount before the worker thread fills them again.
        for (int i=0;i < 5;i++)
            {
            coinIndex[i] = -1;
            coinValue[i] = 0.0;
            }
        coinFixedValue[4] = 0.0;

        Thread thread = new Thread(new Runnable()
            {
            public void run()
                {
                // get the current bitcoin value
                if (XMPPTransfer.isInternetReachable(true,true))
                    {
                    try
                        {
                        int HTTP_TIMEOUT = 7000;
                        // The response is JSON whose data.amount string holds the USD price.
                        URL url = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                        BufferedReader bufferedReader = null;
                        try
                            {
                        conn.setAllowUserInteraction(false);
                        conn.setInstanceFollowRedirects(true);
                        conn.setUseCaches(false);
                        conn.setConnectTimeout(HTTP_TIMEOUT);
                        conn.setReadTimeout(HTTP_TIMEOUT);
                        conn.setRequestMethod("GET");

                        conn.connect();
                        int httpResponseCode = conn.getResponseCode();

                        String result = "";

                        // Error responses are read from the error stream, so the body is drained
                        // either way; only a 200 updates the rate.
                        if (httpResponseCode>=400)
                            bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        else
                            bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null)
                            stringBuilder.append(line);
                        bufferedReader.close();
                        result = stringBuilder.toString();

                        if (httpResponseCode==200)
                            {
                            JSONObject jsonObj = new JSONObject(result);
                            JSONObject jsonObj2 = (JSONObject) jsonObj.get("data");
                            App.btcRate = Double.parseDouble(jsonObj2.getString("amount"));
                            // The rate time is local time shifted by the server offset, which the
                            // multiplication by 1000 treats as seconds.
                            App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                            // The rate is persisted as whole cents in a long; for example 43210.57
                            // is stored as 4321057.
                            FileTransferActivity.putSharedPreferencesLong("btcRate",(long)(App.btcRate*100.0));
                            FileTransferActivity.putSharedPreferencesLong("btcRateTime",App.btcRateTime);
                            }
                            }
                        finally
                            {
                            if (bufferedReader!=null)
                                bufferedReader.close();
                            conn.disconnect();
                            }
                        }
                    catch(Exception e)
                        {
                        // do nothing
                        }
                    // Any failure to fetch or parse the rate leaves App.btcRate at its previous
                    // value.
                    final long total = App.wallet.getTotal();
                    // oAmount is one dollar in wallet units, since dollars = units × 1e-12 × rate;
                    // at a rate of 50000 it is 1e12/50000 = 20,000,000 units.
                    final long oAmount = (long)(1000000000000d / App.btcRate);

                    // Takes the fast path when the total is worth at least one cent (1e10/rate
                    // units, which is 200,000 at a rate of 50000). coinValue stays 0.0 here, so
                    // every visible button makes showTip buy a coin rather than show one.
                    if (total >= (long)(10000000000d / App.btcRate))
                        {
                        // we clearly have enough coins, so we can just display the buttons
                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                Button button = null;
                                button = (Button) findViewById(R.id.tip1);
                                // The fixed buttons need a total of at least 1, 2, 5 or 10
                                // dollars; a total worth 3 dollars shows only tip1 and tip2, plus
                                // the custom button. Button texts keep their layout values.
                                button.setVisibility(total >= oAmount ? View.VISIBLE : View.GONE);
                                button = (Button) findViewById(R.id.tip2);
                                button.setVisibility(total >= 2*oAmount ? View.VISIBLE : View.GONE);
                                button = (Button)findViewById(R.id.tip5);
                                button.setVisibility(total >= 5*oAmount ? View.VISIBLE : View.GONE);
                                button = (Button)findViewById(R.id.tip10);
                                button.setVisibility(total >= 10*oAmount ? View.VISIBLE : View.GONE);
                                button = (Button)findViewById(R.id.tipCustom);
                                button.setVisibility(View.VISIBLE);
                                }
                            });
                        // Returning here skips the coin basket scan below.
                        return;
                        }
                    }

                // we may not have enough coins, so do the following
                for (int i=0;i < App.wallet.cashCoins.size();i++)
                    {
                    // Slow path: each spendable coin is priced in dollars and kept if it is the
                    // largest so far within its basket.
                    byte[] coin = App.wallet.cashCoins.get(i);
                    double dollar = 0.000000000001d * Wallet.getCoinValue(coin) * App.btcRate;
                    long showTime = Wallet.getCoinShowTime(coin);

                    // skip coins in state 1 and coins that already have a show time
                    if (Wallet.getCoinState(coin)==1 || showTime != 0)
                        continue;

                    // Baskets include their upper bound, so a coin worth exactly 1.00 goes to
                    // basket 0 and one worth 1.01 to basket 1. Coins worth 0 or less never beat
                    // the initial 0.0 and are never picked. Coins worth 0.40 and 0.90 leave basket
                    // 0 holding 0.90.
                    if (dollar <= 1)
                        {
                        if (dollar > coinValue[0])
                            {
                            coinIndex[0] = i;
                            coinValue[0] = dollar;
                            }
                        }
                    if (dollar <= 2 && dollar > 1)
                        {
                        if (dollar > coinValue[1])
                            {
                            coinIndex[1] = i;
                            coinValue[1] = dollar;
                            }
                        }
                    if (dollar <= 5 && dollar > 2)
                        {
                        if (dollar > coinValue[2])
                            {
                            coinIndex[2] = i;
                            coinValue[2] = dollar;
                            }
                        }
                    if (dollar <= 10 && dollar > 5)
                        {
                        if (dollar > coinValue[3])
                            {
                            coinIndex[3] = i;
                            coinValue[3] = dollar;
                            }
                        }
                    if (dollar > 10)
                        {
                        if (dollar > coinValue[4])
                            {
                            coinIndex[4] = i;
                            coinValue[4] = dollar;
                            }
                        }
                    }

                // The UI pass shows only the non-empty baskets and labels each button with its
                // coin's value to two decimals.
                runOnUiThread(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        Button button = null;
                        int displayedButtons = 0;
                        button = (Button) findViewById(R.id.tip1);
                        button.setVisibility(coinValue[0] > 0.0 ? View.VISIBLE : View.GONE);
                        if (coinValue[0] > 0.0)
                            {
                            displayedButtons++;
                            button.setText(String.format("%.2f $",coinValue[0]));
                            }
                        button = (Button)findViewById(R.id.tip2);
                        button.setVisibility(coinValue[1] > 0.0 ? View.VISIBLE : View.GONE);
                        if (coinValue[1] > 0.0)
                            {
                            displayedButtons++;
                            button.setText(String.format("%.2f $",coinValue[1]));
                            }
                        button = (Button)findViewById(R.id.tip5);
                        button.setVisibility(coinValue[2] > 0.0 ? View.VISIBLE : View.GONE);
                        if (coinValue[2] > 0.0)
                            {
                            displayedButtons++;
                            button.setText(String.format("%.2f $",coinValue[2]));
                            }
                        button = (Button)findViewById(R.id.tip10);
                        button.setVisibility(coinValue[3] > 0.0 ? View.VISIBLE : View.GONE);
                        if (coinValue[3] > 0.0)
                            {
                            displayedButtons++;
                            button.setText(String.format("%.2f $",coinValue[3]));
                            }
                        button = (Button)findViewById(R.id.tipCustom);
                        button.setVisibility(coinValue[4] > 0.0 ? View.VISIBLE : View.GONE);
                        if (coinValue[4] > 0.0)
                            {
                            displayedButtons++;
                            button.setText(String.format("%.2f $",coinValue[4]));
                            }
                        // If no basket holds a spendable coin, the activity shows a notice and
                        // closes.
                        if (displayedButtons == 0)
                            {
                            Toast.makeText(App.getContext(),getString(R.string.noOfflineCash),Toast.LENGTH_SHORT).show();
                            finish();
                            }
                        }
                    });
                }
            });
        thread.start();
        }

    /**
     * The button handlers map tip1, tip2, tip5, tip10 and custom to baskets 0 to 4.
     */
    public void onTip1(View v)
        {
        showTip(0);
        }

    public void onTip2(View v)
        {
        showTip(1);
        }

    public void onTip5(View v)
        {
        showTip(2);
        }

    public void onTip10(View v)
        {
        showTip(3);
        }

    public void onTipCustom(View v)
        {
        showTip(4);
        }

    public void showTip(int basket)
        {
        // An existing coin in the basket is shown directly, with no network request or purchase.
        if (coinValue[basket]>0.0)
            {
            // we show the chosen coin in the coin activity
            int i = coinIndex[basket];
            // Stamping a show time marks the coin as handed out, so the rebuild triggered by
            // needsReEvaluation leaves it out.
            App.wallet.setCoinShowTime(i);
            App.wallet.save();
            App.wallet.userHandlesCash = true;

            Intent intent = new Intent(TipActivity.this,CoinActivity.class);
            intent.putExtra("coin",App.wallet.cashCoins.get(i));
            intent.putExtra("itIsATip",true);
            needsReEvaluation = true;
            startActivity(intent);
            return;
            }

        // Ignores taps while a purchase or the custom amount dialog is still pending.
        if (buyingInProgress)
            return;

        // create tip coins at the coinage server
        buyingInProgress = true;

        Thread thread = new Thread(new Runnable()
            {
            public void run()
                {
                // get the current bitcoin value
                try
                    {
                    // Fetches a fresh rate first so the purchase amount uses the current price; if
                    // that fails, the previous rate is used.
                    int HTTP_TIMEOUT = 7000;
                    URL url = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    BufferedReader bufferedReader = null;
                    try
                        {
                    conn.setAllowUserInteraction(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(HTTP_TIMEOUT);
                    conn.setReadTimeout(HTTP_TIMEOUT);
                    conn.setRequestMethod("GET");

                    conn.connect();
                    int httpResponseCode = conn.getResponseCode();

                    String result = "";

                    if (httpResponseCode>=400)
                        bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    else
                        bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                        stringBuilder.append(line);
                    bufferedReader.close();
                    result = stringBuilder.toString();

                    if (httpResponseCode==200)
                        {
                        JSONObject jsonObj = new JSONObject(result);
                        JSONObject jsonObj2 = (JSONObject) jsonObj.get("data");
                        App.btcRate = Double.parseDouble(jsonObj2.getString("amount"));
                        App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                        FileTransferActivity.putSharedPreferencesLong("btcRate",(long)(App.btcRate*100.0));
                        FileTransferActivity.putSharedPreferencesLong("btcRateTime",App.btcRateTime);
                        }
                        }
                    finally
                        {
                        if (bufferedReader!=null)
                            bufferedReader.close();
                        conn.disconnect();
                        }
                    }
                catch(Exception e)
                    {
                    // do nothing
                    }

                Sodium so = new SodiumAndroid();

                // sodium_bin2hex writes 64 hex characters for the 32-byte public key plus a
                // terminating NUL. The buffer is therefore 65 bytes, and the NUL is dropped from
                // the URL.
                byte[] encodedPubKey = new byte[65];
                so.sodium_bin2hex(encodedPubKey,encodedPubKey.length,App.wallet.pubKey,32);
                String tipUrl = "https://coinage.example/coinage/getcash.php?wallet=" + new String(encodedPubKey,0,encodedPubKey.length-1);

                // The request body is one command byte followed by the amount as an 8-byte
                // big-endian long, 9 bytes in total.
                ByteBuffer buf = ByteBuffer.allocate(9);
                buf.order(ByteOrder.BIG_ENDIAN);

                // Converts dollars to wallet units; 5 dollars at a rate of 50000 gives
                // 1e12×5/50000 = 100,000,000. A result of zero here means the custom basket has no
                // amount yet.
                final long tipAmount = (long)(1000000000000d * coinFixedValue[basket] / App.btcRate);
                if (tipAmount==0L)
                    {
                    // Asks for a custom dollar amount; buyingInProgress stays set until one of the
                    // dialog buttons clears it.
                    runOnUiThread(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            EditText edittext = new EditText(TipActivity.this);
                            // Input is limited to digits and both decimal separators; the text is
                            // parsed with the default locale's NumberFormat.
                            DigitsKeyListener keyListener = DigitsKeyListener.getInstance("0123456789.,");
                            edittext.setKeyListener(keyListener);

                            AlertDialog.Builder builder = new AlertDialog.Builder(TipActivity.this);
                            builder.setTitle(getString(R.string.tip));
                            builder.setMessage("$");
                            builder.setView(edittext);
                            builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener()
                                {
                                @Override
                                public void onClick(DialogInterface dialog,int which)
                                    {
                                    buyingInProgress = false;
                                    }
                                });
                            builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                    {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which)
                                        {
                                        coinFixedValue[4] = 0.0;
                                        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                                        try
                                            {
                                            // An entry that cannot be parsed leaves the amount at
                                            // 0.0, so onTipCustom opens this dialog again.
                                            Number parsedNumber = nf.parse(edittext.getText().toString());
                                            coinFixedValue[4] = parsedNumber.doubleValue();
                                            }
                                        catch(Exception e)
                                            {
                                            // do nothing
                                            }
                                        buyingInProgress = false;
                                        // Re-enters showTip(4); with coinValue[4] still zero, it
                                        // goes on to the purchase path using the new amount.
                                        onTipCustom(null);
                                        }
                                    });
                            Dialog dlg = builder.create();
                            dlg.show();
                            App.fixDlgStyle(dlg);
                            }
                        });
                    return;
                    }

                // A purchase cannot exceed the wallet total.
                if (tipAmount>App.wallet.getTotal())
                    {
                    buyingInProgress = false;
                    runOnUiThread(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            Toast.makeText(App.getContext(),getString(R.string.notEnoughCredit),Toast.LENGTH_SHORT).show();
                            }
                        });
                    return;
                    }

                // Rejects amounts worth less than one cent. For 0.005 dollars at a rate of 50000,
                // tipAmount is 100,000 units, and (100,001)×1e-12×50000 ≈ 0.005, which is below
                // 0.01.
                if ((tipAmount + 1)*0.000000000001d * App.btcRate < 0.01000000000f)
                    {
                    buyingInProgress = false;
                    runOnUiThread(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            Toast.makeText(App.getContext(),getString(R.string.amountTooSmall),Toast.LENGTH_SHORT).show();
                            }
                        });
                    return;
                    }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TipActivity.this);
                // A confirmation showing the dollar amount comes before the first purchase only;
                // the flag is stored only after a yes, which is answer 1.
                boolean buyHintShown = preferences.getBoolean("tipBuyHintShown",false);
                if (!buyHintShown)
                    {
                    String dollarStr = String.format("%.2f",tipAmount*0.000000000001d * App.btcRate);
                    int answ = ToastActivity.YesNoMessageBox(getString(R.string.tipBuyHint).
                        replace("%DOLLAR%",dollarStr));
                    // Declining also clears the custom amount, so the next custom tap asks for it
                    // again.
                    if (answ!=1)
                        {
                        coinFixedValue[4] = 0.0;
                        buyingInProgress = false;
                        return;
                        }
                    preferences.edit().putBoolean("tipBuyHintShown",true).apply();
                    }

                buf.put((byte)1); // command = buy
                buf.putLong(tipAmount);

                // dataPlusWallet4Coinage wraps the 9-byte command with the wallet data sent to the
                // coinage server.
                byte[] message = App.wallet.dataPlusWallet4Coinage(buf.array());

                try
                    {
                    App.HttpsResponse hr = Wallet.SendCoinageHttpsRequest(tipUrl,message);

                    // The reply is a 24-byte nonce followed by a crypto_box message whose 16-byte
                    // MAC is removed on opening; requiring more than 40 bytes ensures both fit.
                    if (hr.statusCode==200 && hr.retData.length>40)
                        {
                        byte[] nonce = Arrays.copyOf(hr.retData,24);
                        byte[] msg = Arrays.copyOfRange(hr.retData,24,hr.retData.length);
                        byte[] decrypted = new byte[msg.length-16];
                        // Opening uses the coinage server's public key and the wallet's private
                        // key; a return of zero means the reply was authenticated.
                        if (so.crypto_box_open_easy(decrypted,msg,msg.length,nonce,App.coinagePubkey,App.wallet.privKey)==0)
                            {
                            // we received the requested coins! We add them to our wallet, following the server's instructions

                            // first we get the transaction id
                            byte[] transactionId = Arrays.copyOfRange(decrypted,0,16);

                            List<byte[]> addOrgCoins = new ArrayList<byte[]>();
                            List<byte[]> addCoins = new ArrayList<byte[]>();

                            // The coin after the 16-byte transaction id becomes the changed purse
                            // coin. It is widened to CASHCOINSIZE, and its trailing fields are
                            // copied from fixed offsets in the decrypted data.
                            byte[] purseChangeCoin = new byte[Wallet.CASHCOINSIZE];
                            System.arraycopy(decrypted,16,purseChangeCoin,0,Wallet.COINSIZE);
                            // correct anonymity
                            System.arraycopy(decrypted,32,purseChangeCoin,Wallet.COINSIZE,8);
                            // correct showRemRangeStart
                            System.arraycopy(decrypted,40,purseChangeCoin,Wallet.COINSIZE+8,8);
                            // correct countOfUses
                            System.arraycopy(decrypted,16,purseChangeCoin,Wallet.COINSIZE+16,16);
                            // correct countOfTransferMoneyUses
                            System.arraycopy(decrypted,48,purseChangeCoin,Wallet.COINSIZE+32,16);

                            // add this to the to be added original coins
                            addOrgCoins.add(purseChangeCoin);

                            // get pure new coins
                            int coinCount = (msg.length-32-Wallet.COINSIZE)/Wallet.COINSIZE;
                            // New coins follow at offsets i×COINSIZE+16 for i from 1. coinCount is
                            // the decrypted length minus the id and the purse coin, divided by
                            // COINSIZE; msg.length still includes the 16-byte MAC, hence the 32.
                            for (int i=1;i <= coinCount;i++)
                                {
                                // this coin shall be added to the wallet
                                addCoins.add(Arrays.copyOfRange(decrypted,i*Wallet.COINSIZE+16,(i+1)*Wallet.COINSIZE+16));
                                }

                            // we now finally add these coins to the wallet (meaning: first add to the changed coins and then take care of this in the transaction system)
                            String comment = getString(R.string.cashBought);
                            // A type 5 transaction records the new coins and the changed purse
                            // coin; the new coin is shown only when the transaction both starts
                            // and finishes.
                            if (App.wallet.transactionStarted(5,transactionId,null,addCoins,addOrgCoins,null,null,comment,0))
                                if (App.wallet.tryFinishingTransaction(false))
                                    {
                                    buyingInProgress = false;
                                    needsReEvaluation = true;
                                    runOnUiThread(new Runnable()
                                        {
                                        @Override
                                        public void run()
                                            {
                                            // The last cash coin is taken as the one just bought
                                            // and is shown the same way as an existing coin.
                                            int index = App.wallet.cashCoins.size()-1;
                                            App.wallet.setCoinShowTime(index);
                                            App.wallet.save();
                                            App.wallet.userHandlesCash = true;

                                            Intent intent = new Intent(TipActivity.this,CoinActivity.class);
                                            intent.putExtra("coin",App.wallet.cashCoins.get(index));
                                            intent.putExtra("itIsATip",true);
                                            startActivity(intent);
                                            }
                                        });
                                    return;
                                    }
                            }
                        }
                    }
                catch (Exception e)
                    {
                    }
                // Reached after an HTTP error, a failed decryption, an unfinished transaction or a
                // swallowed exception.
                buyingInProgress = false;
                runOnUiThread(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        Toast.makeText(App.getContext(),getString(R.string.transactionNotPossible),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        thread.start();
        }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
        {
        // Back finishes the activity only on the first press, ignoring auto-repeat.
        if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
            {
            finish(); // this closes the current activity
            return true; // this consumes the event
            }
        return super.onKeyDown(keyCode,event);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        int id = item.getItemId();
        switch (id)
            {
            // The action bar up arrow, enabled in onCreate, just closes the activity.
            case android.R.id.home:
                finish(); // this closes the current activity
                return true;
            }
        return super.onOptionsItemSelected(item);
        }
    }
