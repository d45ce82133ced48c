/*
 * Handles the confirm button of an offer dialog in the chat screen, either accepting an offer or
 * paying for it. For type 0 it sends an "offer accepted" admin message and stamps the note as
 * accepted. For other types, the int that getIntFromContactDBbyUserid returns for the sender with
 * 20 decides between two paths: 0 opens RequestPaymentActivity for a direct transfer, and any
 * other value starts a cloud payment on a background thread. The cloud payment asks an HTTPS
 * endpoint for coins, decrypts them, posts a group note carrying them and starts a wallet
 * transaction. Offer state lives in the note text: ";b=1" marks it pending and is replaced by
 * ";acc=<seconds>" once accepted, and everything after ";d=" is the description.
 */
package com.misatix.android.get2clouds;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.goterl.lazysodium.SodiumAndroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class OfferConfirmHandler implements DialogInterface.OnClickListener {
    /**
     * Chat screen whose buttonHandlingRunning flag is cleared once handling ends, and whose
     * mChatWith names the recipient.
     */
    final ChatViewActivity chatActivity;

    /**
     * Offer note whose text carries the state flags and the description.
     */
    final DataAdapter.BotherMeNoteInfo info;
    /**
     * Amount in minor units: for display it is divided by 10^12 when currency is 0 and by 10^6
     * otherwise. For cloud payments it is sent as an 8-byte big-endian number.
     */
    final long finalOAmount;
    /**
     * 0 accepts an offer; any other value pays, and 1 also opens the description as a link after a
     * cloud payment succeeds.
     */
    final int finalType;
    final int finalCurrency;

    /**
     * Only stores its arguments; nothing runs until the dialog button is clicked.
     */
    public OfferConfirmHandler(final ChatViewActivity activity, final int finalType, final DataAdapter.BotherMeNoteInfo info, final int finalCurrency, final long finalOAmount) {
        this.chatActivity = activity;
        this.finalType = finalType;
        this.info = info;
        this.finalCurrency = finalCurrency;
        this.finalOAmount = finalOAmount;
    }

    // accept offer or start payment
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Type 0 needs no payment, only the acceptance message and the note update.
        if(finalType == 0) {
            // offer acceptance
            new XMPPTransfer(true).SendAdminXMPPMsg(info.getMsgSenderJid(), "offer accepted", info.getIdent(), false);
            // mark offer as accepted if not done already
            if(info.getText().indexOf(";b=1") > 0) {
                final DataAdapter noteAdapter = new DataAdapter();
                noteAdapter.open(false);
                // The acceptance time is in seconds, shifted by App.mDiffNosServerTimeVsLocalTime.
                // For a local time of 1000 s and a difference of 5, ";b=1" becomes ";acc=1005".
                info.setText(info.getText().replace(";b=1", String.format(";acc=%d", (System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime)));
                noteAdapter.updateBotherMeNote(info);
                noteAdapter.close();
                // Asks App to refresh the current activity after the note change.
                App.updateCurrentActivity();
            }
            chatActivity.buttonHandlingRunning = false;

        } else {

            final String description;
            // The description is everything after the first ";d="; for "x;b=1;d=Lunch" it is
            // "Lunch".
            final int descIdx = info.getText().indexOf(";d=");
            description = info.getText().substring(descIdx + 3);

            int acc = (int) XMPPTransfer.getIntFromContactDBbyUserid(info.getMsgFrom(), 20);
            switch (acc) {
                case 0:
                    // direct transfer
                    String designatedDesc = description;
                    if(finalCurrency == 0) {
                        // With currency 0 the amount gets 8 decimals plus a dollar estimate from
                        // App.btcRate, so 100000000000 shows as 0.10000000. For any other
                        // currency, 2500000 becomes 2.50 $.
                        designatedDesc += String.format(" %.8f ₿ (~%.2f $)", finalOAmount * 1e-12, finalOAmount * 1e-12 * App.btcRate);
                    } else {
                        designatedDesc += String.format(" %.2f $", finalOAmount * 1e-6);
                    }

                    // clear pending flag if still set
                    if(info.getText().indexOf(";b=1") > 0) {
                        final DataAdapter noteAdapter = new DataAdapter();
                        noteAdapter.open(false);
                        // On this path the pending flag is removed outright, not replaced with an
                        // acceptance time.
                        info.setText(info.getText().replace(";b=1", ""));
                        noteAdapter.updateBotherMeNote(info);
                        noteAdapter.close();
                        App.updateCurrentActivity();
                    }
                    // The payment screen receives the amount only as part of the formatted
                    // description text.
                    final Intent reqPaymentIntent = new Intent(chatActivity, RequestPaymentActivity.class);
                    reqPaymentIntent.putExtra("isRequest", false);
                    reqPaymentIntent.putExtra("chatWith", chatActivity.mChatWith);
                    reqPaymentIntent.putExtra("description", designatedDesc);
                    reqPaymentIntent.putExtra("currency", finalCurrency);
                    reqPaymentIntent.putExtra("type", finalType);
                    chatActivity.startActivity(reqPaymentIntent);
                    chatActivity.buttonHandlingRunning = false;

                    break;
                case 1:
                default:
                    // cloud payment
                    final SodiumAndroid sodium = new SodiumAndroid();
                    // The wallet's 32-byte public key becomes 64 hex characters. The buffer holds
                    // one more byte because sodium_bin2hex writes a terminating zero, and new
                    // String drops it by taking only 64 bytes.
                    final byte[] hex = new byte[65];
                    sodium.sodium_bin2hex(hex, hex.length, App.wallet.pubKey, 32);
                    final String url = "https://coinage.example/coinage/pay.php?wallet=" + new String(hex, 0, 64) + "&currency=" +
                            finalCurrency;
                    // Network and database work runs off the UI thread; toasts and the invoice
                    // link are posted back through runOnUiThread.
                    final Thread thread = new Thread(new Runnable() {
                        public void run() {
                            // The amount goes out as 8 big-endian bytes; for example, 2500000
                            // becomes 00 00 00 00 00 26 25 A0.
                            final ByteBuffer bb = ByteBuffer.allocate(8);
                            bb.order(ByteOrder.BIG_ENDIAN);
                            bb.putLong(finalOAmount);
                            byte[] amount = bb.array();
                            byte[] data = App.wallet.dataPlusWallet4Coinage(amount);
                            final App.HttpsResponse response;
                            try {
                                response = Wallet.SendCoinageHttpsRequest(url, data);
                                if (response.statusCode == 200) {
                                    // 24 byte nonce plus 16 byte box overhead
                                    if(response.retData.length > 24 + 16) {
                                        byte[] nonce = Arrays.copyOf(response.retData, 24);
                                        byte[] encCoin = Arrays.copyOfRange(response.retData, 24, response.retData.length);
                                        byte[] coins = new byte[encCoin.length - 16];
                                        // crypto_box_open_easy returns 0 only when the box
                                        // authenticates with the server key and the wallet's
                                        // private key; the plaintext is 16 bytes shorter than the
                                        // box.
                                        if(sodium.crypto_box_open_easy(coins, encCoin,encCoin.length, nonce, App.coinagePubkey,
                                                App.wallet.privKey) == 0) {
                                            // Plaintext layout: a 16-byte wallet instance id, one
                                            // COINSIZE block with the totals, then the selected
                                            // coins, each COINSIZE bytes long.
                                            byte[] walletinstanceident = Arrays.copyOfRange(coins, 0, 16);
                                            byte[] totalCoins = Arrays.copyOfRange(coins, 16,
                                                    16 + Wallet.COINSIZE);
                                            long gt = (System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime;
                                            final ArrayList<byte[]> selectedCoins = new ArrayList<>();
                                            // The coin count is the bytes after the id and totals,
                                            // divided by COINSIZE. With 16 + 3*COINSIZE bytes
                                            // there are two coins, starting at 16 + COINSIZE and
                                            // 16 + 2*COINSIZE.
                                            for(int i = 0; i < (coins.length - 16 - Wallet.COINSIZE) /
                                                    Wallet.COINSIZE; i++) {
                                                selectedCoins.add( Arrays.copyOfRange(coins,
                                                        16 + (i + 1) * Wallet.COINSIZE,
                                                        16 + (i + 2) * Wallet.COINSIZE));
                                            }

                                            // The note expires seven days ahead. gtime and etime
                                            // are in milliseconds shifted by the server time
                                            // difference, while gt above is in seconds.
                                            final Calendar paid = Calendar.getInstance();
                                            paid.add(Calendar.DAY_OF_YEAR, 7);
                                            final long gtime = System.currentTimeMillis() +
                                                (App.mDiffNosServerTimeVsLocalTime *1000L);
                                            final long etime = paid.getTimeInMillis() +
                                                    (App.mDiffNosServerTimeVsLocalTime *1000L);

                                            final DataAdapter noteAdapter = new DataAdapter();
                                            final DataAdapter.BotherMeNoteInfo btmSend = new DataAdapter.BotherMeNoteInfo(65536, gtime, etime, -1);
                                            // The note text holds the id and totals in Base64,
                                            // followed by the pending flag and the description, so
                                            // receivers can parse it like an offer.
                                            btmSend.setText(Base64.encodeToString(Arrays.copyOf(coins, Wallet.COINSIZE + 16), Base64.NO_WRAP).trim() + ";b=1;d=" + description);
                                            btmSend.setMsgTo(chatActivity.mChatWith);
                                            btmSend.setMsgGroup(chatActivity.mChatWith);
                                            btmSend.setBugMeMode(2); // group chat
                                            btmSend.setSelfieCheck(false);
                                            btmSend.setSendState(4); // only message UI stuff
                                            // The note is stored before the transaction starts
                                            // because it is passed to transactionStarted; if that
                                            // call returns false, the note is deleted again below.
                                            noteAdapter.open(false);
                                            noteAdapter.createBotherMeNote(btmSend);
                                            noteAdapter.close();
                                            App.updateCurrentActivity();

                                            // On success, the offer is stamped accepted with gt,
                                            // the note is sent to the group, the wallet is asked
                                            // to finish the transaction, and the method returns
                                            // before reaching the failure toast.
                                            if(App.wallet.transactionStarted(2, walletinstanceident,
                                                    null, selectedCoins, null, null, btmSend, description,
                                                    Wallet.getCoinCurrency(totalCoins))) {
                                                // mark offer as accepted if not done already
                                                if(info.getText().indexOf(";b=1") > 0) {
                                                    final DataAdapter infoAdapter = new DataAdapter();
                                                    infoAdapter.open(false);
                                                    info.setText(info.getText().replace(";b=1", String.format(";acc=%d", gt)));
                                                    infoAdapter.updateBotherMeNote(info);
                                                    infoAdapter.close();
                                                    App.updateCurrentActivity();
                                                }

                                                new XMPPTransfer(true).SendGroupNote(btmSend, chatActivity.mChatWith,
                                                        null);
                                                // Type 1 opens the description as a URL in a
                                                // browsable app; clearing the component and selector
                                                // leaves the choice of app to the system.
                                                if(finalType == 1) {
                                                    chatActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Intent invoiceIntent = new Intent(Intent.ACTION_VIEW,
                                                                    Uri.parse(description));
                                                            invoiceIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                            invoiceIntent.setComponent(null);
                                                            invoiceIntent.setSelector(null);
                                                            invoiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            chatActivity.startActivity(invoiceIntent);
                                                        }
                                                    });

                                                }
                                                chatActivity.buttonHandlingRunning = false;
                                                App.wallet.tryFinishingTransaction(false);
                                                return;
                                            }
                                            // The transaction did not start, so the local note is
                                            // removed.
                                            noteAdapter.open(false);
                                            noteAdapter.deleteBotherMeNote(btmSend.getId());
                                            noteAdapter.close();
                                            App.updateCurrentActivity();
                                        }
                                    }
                                }
                                // Reached after a non-200 status, a reply too short to hold a box,
                                // a box that fails to open, or a refused transaction.
                                chatActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(App.getContext(), chatActivity.getString(R.string.transactionNotPossible),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                chatActivity.buttonHandlingRunning = false;
                            } catch (Exception e) {
                                // An exception anywhere on this thread ends the same way: the
                                // failure toast, then the chat flag is cleared.
                                chatActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(App.getContext(), chatActivity.getString(R.string.transactionNotPossible),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                chatActivity.buttonHandlingRunning = false;
                            }
                        }
                    });
                    thread.start();
                    break;
            }
        }
    }
}
