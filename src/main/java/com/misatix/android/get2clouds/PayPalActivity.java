/*
 * Shows the current user's payment wallet and keeps a local SQLite log of top-ups and payouts for
 * it. The activity shows the balance from App.wallet and lists the stored rows through
 * PaypalTransactionAdapter. Its menus start a top-up in FetchPayPalActivity or a payout in
 * PayoutPayPalActivity or PayoutBankActivity. Static helpers open a fresh PaymentsDatabaseHelper
 * under App.XMPPGlobals.mPaymentsDBlock for each read, insert, update or delete. Each successful
 * write reloads the shared static list mPaymentsForUserid, which the list rows, the click menu and
 * the counters read. finishPaypalTransactions resumes unfinished top-ups and payouts on a
 * background thread, guarded by mGetPaidCoinsNotReceivedIsRunning.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the deprecation warnings raised by PreferenceManager and startActivityForResult, both
 * used below. The activity also acts as the touch listener of the top layout so that a tap outside
 * an input field hides the soft keyboard.
 */
@SuppressWarnings("deprecation")
public class PayPalActivity  extends AppCompatActivity implements View.OnTouchListener
{
	/**
	 * One row of the payments table held in memory. Each field has the name of a column and is
	 * filled by column name in getPaymentsForUserid and getPaymentsForOrderid. A NULL column
	 * leaves a String field null and reads as 0 for the int and double fields.
	 */
	public static class Payment
	{
		public String orderid;
		/**
		 * Payment method code. The info dialog labels 1 as PayPal, 2 as Card, 3 as Google Pay and
		 * 4 as bank. Queries treat 0 as "any method", never as a stored value.
		 */
		public int type;
		public String userid;
		public double value;
		public String currencycode;
		/**
		 * 1 marks a top-up and 3 a payout. The info dialog and the delete action handle only these
		 * two values, and getPaymentsForOrderid only returns rows with purpose 1.
		 */
		public int purpose;
		/**
		 * Seconds since the epoch. The display code multiplies by 1000L to get milliseconds, so a
		 * time of 90 is formatted as 90000 ms.
		 */
		public int time;
		/**
		 * Local progress code. When the remote status is final, the list shows 0, 1 and 4 as
		 * pending, 2 and 6 as canceled, and 3 and 5 as completed. A COMPLETED top-up with 1, or a
		 * PENDING payout with 4, is picked up by finishPaypalTransactions.
		 */
		public int localStatus;
        /**
         * Remote status text such as COMPLETED, SUCCESS, RETURNED, FAILED or PENDING. It is always
         * compared as an exact, case-sensitive string.
         */
        public String payPalStatus;
        public String payer_id;
        public String capture_id;
        public double amount_value;
        public String amount_currency;
        public double gross_amount_value;
        public String gross_amount_currency;
        public double paypal_fee_value;
        public String paypal_fee_currency;
        public double net_amount_value;
        public String net_amount_currency;
        public double receivable_amount_value;
        public String receivable_amount_currency;
        public double exchange_rate_value;
        public String exchange_rate_source_currency;
        public String exchange_rate_target_currency;
        public double payout_from_amount_value;
        public String payout_from_amount_currency;
        public double payout_to_amount_value;
        public String payout_to_amount_currency;
        public String payer_email;
        public String payout_phone;
        public String purpose_string;
		public String payment_method_brand;
		public String payment_method_type;
		public String cardholder_name;
		public String transaction_id;
        /**
         * A non-empty value makes the list draw the row as a payout, with the recipient and a
         * negative amount. It is also the key for updatePaymentByPayoutID and for deleting
         * payouts.
         */
        public String payout_id;
	}

    /**
     * Read once when the class loads, so App.getContext() must be usable by then. A device
     * without an ANDROID_ID reads as "null".
     */
    public final static String androidId = String.valueOf(Settings.Secure.getString(App.getContext().getContentResolver(),
			  Settings.Secure.ANDROID_ID));

	/**
	 * Computed once when the class loads, from androidId. It is true only on a device whose
	 * ANDROID_ID equals one of the four listed values. The field is not final, so other code may
	 * reassign it at run time.
	 */
	public static boolean USE_SANDBOX =
                false
                || androidId.equals("57e3f8e4bc3d0372")
                        || androidId.equals("c88deab50ce2f43b")
                        || androidId.equals("8bd06a63c7cd4c24")
                        || androidId.equals("d74e35eec6510dc3")
			;

	/**
	 * Set to this activity in onCreate and used as the context of the delete confirmation dialog.
	 * It stays null when onCreate finishes early because payments are disabled.
	 */
	public Context mContext;
	/**
	 * The "VALUE" intent extra, passed unchanged to FetchPayPalActivity. The "" initialiser is
	 * overwritten in onCreate by getStringExtra, which returns null when the extra is absent.
	 */
	public String mValue = "";
    public ListView mListView;
	
	/**
	 * Opens payments.db at schema version 9. A new file gets the full table from onCreate, and an
	 * older file is brought up to date column by column in onUpgrade.
	 */
	public static class PaymentsDatabaseHelper extends SQLiteOpenHelper
	{
		public PaymentsDatabaseHelper(Context context)
		{
			// SQLiteOpenHelper calls onUpgrade only when the stored version is lower than this
			// number. A new column therefore needs three changes together: a higher number here, a
			// new step in onUpgrade, and the column in CREATE_SQL.
			super(context, "payments.db", null, 9 );
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The table has no primary key and no unique constraint, so the same orderid or
			// payout_id can be stored twice. The NOT NULL numeric columns are always supplied,
			// because insertPaymentInDB takes them as primitives.
			String CREATE_SQL =
					("create table " + "payments" + " ("
							+ "orderid" + " text, "
							+ "type" + " integer not null, "
							+ "userid" + " text, "
							+ "value" + " real not null, "
							+ "currencycode" + " text, "
							+ "purpose" + " integer not null, "
							+ "time" + " integer not null, "
							+ "localStatus" + " integer not null, "
							+ "payPalStatus" + " text, "
							+ "payer_id" + " text, "
							+ "capture_id" + " text, "
							+ "amount_value" + " real not null, "
							+ "amount_currency" + " text, "
							+ "gross_amount_value" + " real not null, "
							+ "gross_amount_currency" + " text, "
							+ "paypal_fee_value" + " real not null, "
							+ "paypal_fee_currency" + " text, "
							+ "net_amount_value" + " real not null, "
							+ "net_amount_currency" + " text, "
							+ "receivable_amount_value" + " real not null, "
							+ "receivable_amount_currency" + " text, "
							+ "exchange_rate_value" + " real not null, "
							+ "exchange_rate_source_currency" + " text, "
							+ "exchange_rate_target_currency" + " text, "
							+ "payout_from_amount_value" + " real not null, "
							+ "payout_from_amount_currency" + " text, "
							+ "payout_to_amount_value" + " real not null, "
							+ "payout_to_amount_currency" + " text, "
							+ "payer_email" + " text, "
							+ "payout_phone" + " text, "
							+ "purpose_string" + " text, "
							+ "payment_method_brand" + " text, "
							+ "payment_method_type" + " text, "
							+ "cardholder_name" + " text, "
							+ "transaction_id" + " text, "
							+ "payout_id" + " text)");
	
			db.execSQL(CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Each step runs when the stored version is at or below its starting version, so the
			// steps chain. For example, oldVersion 5 skips the first three blocks and then adds
			// the payout amount columns, payout_phone, the four version-8 columns and
			// transaction_id, in that order. If a statement fails, the exception reaches the open
			// call, and each caller in this class catches that and returns its empty result.
			if( oldVersion <= 2 && newVersion >= 3 )
			{
				// DEFAULT 0 makes rows that existed before the upgrade read localStatus 0 and
				// every new amount as 0. The info dialog hides zero amounts.
				String ALTER_SQL = "ALTER TABLE payments ADD COLUMN localStatus INTEGER DEFAULT 0";
				db.execSQL(ALTER_SQL);
				ALTER_SQL = "ALTER TABLE payments ADD COLUMN payPalStatus TEXT";
				db.execSQL(ALTER_SQL);
	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN payer_id TEXT";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN capture_id TEXT";
				db.execSQL(ALTER_SQL);	            
	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN amount_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN amount_currency TEXT";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN gross_amount_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN gross_amount_currency TEXT";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN paypal_fee_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN paypal_fee_currency TEXT";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN net_amount_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN net_amount_currency TEXT";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN receivable_amount_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN receivable_amount_currency TEXT";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN exchange_rate_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN exchange_rate_source_currency TEXT";
				db.execSQL(ALTER_SQL);	            
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN exchange_rate_target_currency TEXT";
				db.execSQL(ALTER_SQL);	            
			}
			// Each later block adds only the columns introduced at that version. ALTER TABLE
			// appends them at the end of the table, so an upgraded file has a different column
			// order from a freshly created one.
			if( oldVersion <= 3 && newVersion >= 4 )
			{
				String ALTER_SQL = "ALTER TABLE payments ADD COLUMN payer_email TEXT";
				db.execSQL(ALTER_SQL);
			}
			if( oldVersion <= 4 && newVersion >= 5 )
			{
				String ALTER_SQL = "ALTER TABLE payments ADD COLUMN payout_id TEXT";
				db.execSQL(ALTER_SQL);
			}
			if( oldVersion <= 5 && newVersion >= 6 )
			{
				String ALTER_SQL = "ALTER TABLE payments ADD COLUMN payout_from_amount_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);
				ALTER_SQL = "ALTER TABLE payments ADD COLUMN payout_from_amount_currency TEXT";
				db.execSQL(ALTER_SQL);
	            ALTER_SQL = "ALTER TABLE payments ADD COLUMN payout_to_amount_value REAL DEFAULT 0";
				db.execSQL(ALTER_SQL);
				ALTER_SQL = "ALTER TABLE payments ADD COLUMN payout_to_amount_currency TEXT";
				db.execSQL(ALTER_SQL);
			}
			if( oldVersion <= 6 && newVersion >= 7 )
			{
				String ALTER_SQL = "ALTER TABLE payments ADD COLUMN payout_phone TEXT";
				db.execSQL(ALTER_SQL);
			}
			if( oldVersion <= 7 && newVersion >= 8 )
			{
				String ALTER_SQL = "ALTER TABLE payments ADD COLUMN purpose_string TEXT";
				db.execSQL(ALTER_SQL);
				ALTER_SQL = "ALTER TABLE payments ADD COLUMN payment_method_brand TEXT";
				db.execSQL(ALTER_SQL);
				ALTER_SQL = "ALTER TABLE payments ADD COLUMN payment_method_type TEXT";
				db.execSQL(ALTER_SQL);
				ALTER_SQL = "ALTER TABLE payments ADD COLUMN cardholder_name TEXT";
				db.execSQL(ALTER_SQL);
			}
			if( oldVersion <= 8 && newVersion >= 9 )
			{
				String ALTER_SQL = "ALTER TABLE payments ADD COLUMN transaction_id TEXT";
				db.execSQL(ALTER_SQL);
			}
		}
		
		/**
		 * Runs each time a connection is opened, before onCreate or onUpgrade, so both settings
		 * apply to every helper created in this class.
		 */
		@Override
		public void onConfigure(SQLiteDatabase db)
		{
		    super.onConfigure(db);
		    // Set busy timeout to avoid "Database is Locked" exceptions under heavy load.
		    Cursor c = db.rawQuery("PRAGMA busy_timeout = 5000", null);
		    if( c != null )
		    {
		    	c.moveToFirst();
		    	c.close();
		    }
		    // Enable write-ahead logging.
		    db.enableWriteAheadLogging();
		}
	}
		
	/**
	 * Builds the screen, but only while the PayPalPaymentEnabled preference is true. It can also
	 * go straight into a top-up when a VALUE extra is given.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// When finish() is called inside onCreate, Android skips onStart and onResume and goes to
    	// onDestroy. Returning before setContentView is therefore enough, and the views and
    	// mContext stay unset.
    	if( !sp.getBoolean("PayPalPaymentEnabled", false) )
    	{
    		finish();
    		return;
    	}

	    mContext = this;

	    setContentView(R.layout.paypal_activity);

        setTitle( getString(R.string.paypalWallet) );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

	    ImageView profilePicture = findViewById(R.id.profilePicture);
	    // The stored path is relative to the app's files directory. A null or empty path falls
	    // back to the bundled user_profile drawable.
	    String filepath = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
	    if( filepath != null && filepath.length() > 0 )
	    {
	    	File file = new File(App.getContext().getFilesDir().getPath() + File.separator + filepath);
	    	profilePicture.setImageURI(Uri.fromFile(file));
	    }
	    else
	    {
	    	profilePicture.setImageResource( R.drawable.user_profile );
	    }
        // Clips the picture to the outline of the view, so the image takes the shape of the
        // background set in the layout.
        profilePicture.setClipToOutline(true);

        mListView = findViewById(R.id.list);
        // The adapter is created without items. Its getCount and bindView read mPaymentsForUserid
        // instead of the adapter's own array.
        PaypalTransactionAdapter adapter = new PaypalTransactionAdapter(this, R.layout.transaction);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		onListItemClick( (ListView) parent, view, position, id );        		
        	}
        });

		// Can be null. The length check below guards that case.
		mValue = getIntent().getStringExtra("VALUE");
	    LinearLayout layout = findViewById(R.id.top);
	    // Any touch on the top layout reaches onTouch, which hides the soft keyboard.
	    layout.setOnTouchListener(this);

	    // A non-empty VALUE opens FetchPayPalActivity immediately, with the same extra and
	    // REQUEST_CODE, without waiting for the user to press the fetch button.
	    if( mValue != null && mValue.length() > 0 )
	    {
		    Intent intent = new Intent(this, FetchPayPalActivity.class);
		    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		    intent.putExtra("VALUE", mValue);
		    startActivityForResult(intent, REQUEST_CODE);
	    }

	}

	/**
	 * The home (up) arrow only closes this activity. It does not navigate to a declared parent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Handle item selection
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    @Override  
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    /**
     * True while the thread started by finishPaypalTransactions is working. It stops a second run
     * from starting and makes update() show the progress indicator. Each return path inside the
     * thread sets it back to false.
     */
    public static boolean mGetPaidCoinsNotReceivedIsRunning = false;

	// Close the keyboard when touched outside the input field
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	    // The return value is false, so the touch is not consumed and other handlers still receive
	    // it.
	    final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    View view = this.getCurrentFocus();
	    if( view != null )  
	    {  
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }	    
		return false;
	}
	
    /**
     * Menu ids for the row context menu. They are kept distinct from the CONTEXT_BUY_* ids so one
     * click listener can tell the two menus apart.
     */
    private final static int CONTEXT_COPY_ORDER_ID = 6534741;	
    private final static int CONTEXT_DELETE_TRANSACTION = 6534742;

	/**
	 * Opens an info/delete menu for a row. Positions at or past the size of the cached list do
	 * nothing. For example, with no payments getCount reports one placeholder row at position 0,
	 * and 0 < 0 fails, so tapping it opens no menu.
	 */
	public void onListItemClick(ListView lv, View view, int position, long id)
	{
        if( position < mPaymentsForUserid.size() )
        {
        	final Payment payment = mPaymentsForUserid.get(position);
        	
            if( payment != null )
            {
                IconContextMenu cm = new IconContextMenu(this);
                cm.addItem(R.string.info, R.drawable.help, CONTEXT_COPY_ORDER_ID, false);
                cm.addItem(R.string.delete, R.drawable.delete, CONTEXT_DELETE_TRANSACTION, false);

                cm.setOnClickListener( new IconContextMenu.IconContextMenuOnClickListener()
                		{
							@Override
							public void onClick(int menuId)
							{
                                if( menuId == CONTEXT_COPY_ORDER_ID )
                                {
                                	String message = "";
                                	// The heading is added only for purpose 1 (top-up) and 3
                                	// (payout). Other purposes start directly with the date.
                                	if( payment.purpose == 1 )
                                	{
                                		message += getString(R.string.topUp) + ":\n";
                                	}
                                	else if( payment.purpose == 3 )
                                	{
                                		message += getString(R.string.payout) + ":\n";
                                	}

                                	// time holds seconds, so it is multiplied by 1000L before
                                	// formatting. The long literal keeps the product from
                                	// overflowing int for real timestamps.
                                	String dateAndTime = DateFormat.getDateFormat(PayPalActivity.this).format(payment.time*1000L) + " ";
                                    dateAndTime += DateFormat.getTimeFormat(PayPalActivity.this).format(payment.time*1000L);
                                	message += dateAndTime + "\n";
                                	if( payment.type == 1 )
                                	{
                                    	message += "PayPal\n";                                                                	
                                	}
                                	else if( payment.type == 2 )
                                	{
                                    	message += "Card\n";                                                                	
                                	}
                                	else if( payment.type == 3 )
                                	{
                                    	message += "Google Pay\n";                                                                	
                                	}
                                	else if( payment.type == 4 )
                                	{
                                    	message += getString(R.string.bank) + "\n";                                                                	
                                	}
                                	
                                	message += "\n";
                                	// The brand is printed only if it differs from the four method
                                	// labels already printed from type, so "PayPal" is not shown
                                	// twice.
                                	if( payment.payment_method_brand != null && !payment.payment_method_brand.isEmpty() )
                                	{
                                		if( !payment.payment_method_brand.equals("PayPal")
                                				&& !payment.payment_method_brand.equals("Card")
                                				&& !payment.payment_method_brand.equals("Google Pay") 
                                				&& !payment.payment_method_brand.equals(getString(R.string.bank)) )
                                		{
                                			message += payment.payment_method_brand + "\n";
                                		}
                                	}                                    		
                                	if( payment.payment_method_type != null && !payment.payment_method_type.isEmpty() )
                                	{
                                		message += payment.payment_method_type + "\n";
                                	}
                                    		
                                	if( payment.cardholder_name != null && !payment.cardholder_name.isEmpty() )
                                	{
                                		message += payment.cardholder_name + "\n";
                                	}
                                	if( payment.payer_email != null && !payment.payer_email.isEmpty() )
                                	{
                                		message += payment.payer_email + "\n";
                                	}

                                    message += "\n";
                                	if( payment.purpose_string != null && !payment.purpose_string.isEmpty() )
                                	{
                                		// purpose_string is skipped when it equals
                                		// payment_method_type, which was printed a few lines
                                		// above.
                                		if( payment.payment_method_type == null || !payment.payment_method_type.equals(payment.purpose_string) )	// for not doubling payment_method_type
                                		{
	                                		message += "\"" + payment.purpose_string +"\"\n";
                                			message += "\n";
	                                	}
	                                }
		                                    
                                	if( payment.payPalStatus != null && !payment.payPalStatus.isEmpty() )
                                    {
                                    	message += getString(R.string.status) + " " + payment.payPalStatus + "\n";
                                    	message += "\n";
                                    }
		                            // A zero amount is treated as absent and omitted, so a row
		                            // whose only non-zero amount is the net value prints a single
		                            // amount line. String.format uses the default locale, so the
		                            // decimal separator can be a comma.
		                            if( payment.amount_value != 0 )
		                            {
		                            	message += getString(R.string.amount) + " " + String.format("%.2f %s", payment.amount_value, payment.amount_currency) + "\n";
		                            }                                    			                                    
		                            if( payment.gross_amount_value != 0 )
		                            {
		                            	message += getString(R.string.gross_amount) + " " + String.format("%.2f %s", payment.gross_amount_value, payment.gross_amount_currency) + "\n";
		                            }                                    			                                    
		                            if( payment.paypal_fee_value != 0 )
		                            {
		                            	message += getString(R.string.fee) + ": " + String.format("%.2f %s", payment.paypal_fee_value, payment.paypal_fee_currency) + "\n";
		                            }                                    			                                    
		                            if( payment.net_amount_value != 0 )
		                            {
		                            	// The net line takes the plain amount label when
		                            	// amount_value is 0. For example, amount_value 0 with net
		                            	// 9.41 USD prints R.string.amount followed by "9.41 USD",
		                            	// and no separate amount line appears above it.
		                            	message += (payment.amount_value == 0 ? getString(R.string.amount) : getString(R.string.net_amount)) + " " + String.format("%.2f %s", payment.net_amount_value, payment.net_amount_currency) + "\n";
		                            }                                    			                                    
		                            if( payment.receivable_amount_value != 0 )
		                            {
		                            	message += getString(R.string.receivable_amount) + " " + String.format("%.2f %s", payment.receivable_amount_value, payment.receivable_amount_currency) + "\n";
		                            }                                    			                                    
		                            if( payment.exchange_rate_value != 0 )
		                            {
		                            	message += getString(R.string.exchange_rate) + " " + String.format("%.2f %s -> %s", payment.exchange_rate_value, payment.exchange_rate_source_currency, payment.exchange_rate_target_currency) + "\n";
		                            }                                    			                                    
                                    		
		                            XMPPAlertActivity.ShowAlert(message, false);
                                }
                                else if( menuId == CONTEXT_DELETE_TRANSACTION )
                                {
                                    AlertDialog.Builder deleteDlg = new AlertDialog.Builder(mContext);
                                    deleteDlg.setTitle(R.string.app_name);
                                    deleteDlg.setIcon(R.mipmap.ic_launcher);
                                    deleteDlg.setMessage(getString(R.string.deleteIt));
                                    deleteDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                    		// Top-ups are deleted by orderid and payouts by
                                    		// payout_id. Any other purpose deletes nothing and
                                    		// leaves the list as it is. On success deletePayment
                                    		// has already reloaded mPaymentsForUserid, so
                                    		// notifyDataSetChanged redraws from the new list.
                                    		int deletedRows =	( payment.purpose == 1 ? deletePayment(payment.userid, payment.orderid, null) : 
                                        		  					( payment.purpose == 3 ? deletePayment(payment.userid, null, payment.payout_id) : 
                                        		  						0 ) );
                                    		if( deletedRows > 0 )
                                    		{
                                				((PaypalTransactionAdapter)lv.getAdapter()).notifyDataSetChanged();								
                                    		}
                                        }
                                    });
                                    deleteDlg.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    });
                                    Dialog alertDialog = deleteDlg.create();
                                    alertDialog.show();
                                    App.fixDlgStyle(alertDialog);
									
                                }                        
							}
                		});
                
                // The menu is created with an empty title. App.fixDlgStyle is applied after
                // show(), on the dialog that is already displayed.
                Dialog dlg = cm.createMenu("", 0);
                dlg.show();
                App.fixDlgStyle(dlg);
            }
        }
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	/**
	 * Request code shared by both launches of FetchPayPalActivity, from onCreate and from onFetch.
	 */
	private final static int REQUEST_CODE = 15780;

	/**
	 * Returns the user's rows, newest first by time. Type 0 selects methods 1 to 4, and any other
	 * value selects just that type. A null or empty userid, or a database that fails to open,
	 * gives an empty list. An SQLiteException during reading returns only the rows collected
	 * before it.
	 */
	public static List<Payment> getPaymentsForUserid(int type, String userid)
	{
		List<Payment> result = new ArrayList<Payment>();
		
		if( userid == null || userid.isEmpty() )
			return result;
		
		// Every helper in this class takes this lock, so opening, reading or writing, and closing
		// never overlap between threads. Each call opens and closes its own helper.
		synchronized ( App.XMPPGlobals.mPaymentsDBlock )
		{
	        PaymentsDatabaseHelper paymentsDatabaseHelper = new PaymentsDatabaseHelper(App.getContext());
	        SQLiteDatabase paymentsDatabase = null;
	        try
	        {
	        	paymentsDatabase = paymentsDatabaseHelper.getReadableDatabase();
	        }
	        catch(Exception e)
	        {
	        	paymentsDatabaseHelper.close();
	        	return result;
	        }
			
			// Latest transaction first
			String CMD_SQL	= "SELECT * FROM payments WHERE userid = ? AND " + (type == 0 ? "(type = 1 OR type = 2 OR type = 3 OR type = 4)" : "type = " + type) + " ORDER BY time DESC";	
			try
			{ 
				Cursor cursor = paymentsDatabase.rawQuery(CMD_SQL, new String[] { userid });
				if( cursor.moveToFirst() )
				{
					do
					{
						Payment payment = new Payment();
						// Columns are matched by name rather than by position. This matters
						// because an upgraded file stores the ALTER-added columns in a different
						// order from a freshly created one.
						for( int column = 0; column < cursor.getColumnCount(); column++ )
						{
							String fieldName = cursor.getColumnName(column);
							if( fieldName.equals("orderid") )
							{
								payment.orderid = cursor.getString(column);
							}
							else if( fieldName.equals("type") )
							{
								payment.type = cursor.getInt(column);
							}
							else if( fieldName.equals("userid") )
							{
								payment.userid = cursor.getString(column);
							}
							else if( fieldName.equals("value") )
							{
								payment.value = cursor.getDouble(column);
							}
							else if( fieldName.equals("currencycode") )
							{
								payment.currencycode = cursor.getString(column);
							}
							else if( fieldName.equals("purpose") )
							{
                                payment.purpose = cursor.getInt(column);
							}
							else if( fieldName.equals("time") )
							{
								payment.time = cursor.getInt(column);
							}
							else if( fieldName.equals("localStatus") )
							{
								payment.localStatus = cursor.getInt(column);
							}
							else if( fieldName.equals("payPalStatus") )
							{
								payment.payPalStatus = cursor.getString(column);
							}
							else if( fieldName.equals("payer_id") )
							{
								payment.payer_id = cursor.getString(column);
							}
							else if( fieldName.equals("capture_id") )
							{
								payment.capture_id = cursor.getString(column);
							}
							else if( fieldName.equals("amount_value") )
							{
                                payment.amount_value = cursor.getDouble(column);
							}
		                    else if( fieldName.equals("amount_currency") )
							{
                                payment.amount_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("gross_amount_value") )
							{
                                payment.gross_amount_value = cursor.getDouble(column);
							}
	                        else if( fieldName.equals("gross_amount_currency") )
							{
                                payment.gross_amount_currency = cursor.getString(column);
							}
	                        else if( fieldName.equals("paypal_fee_value") )
							{
                                payment.paypal_fee_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("paypal_fee_currency") )
							{
                                payment.paypal_fee_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("net_amount_value") )
							{
                                payment.net_amount_value = cursor.getDouble(column);
							}
							else if( fieldName.equals("net_amount_currency") )
							{
                                payment.net_amount_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("receivable_amount_value") )
							{
                                payment.receivable_amount_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("receivable_amount_currency") )
							{
                                payment.receivable_amount_currency = cursor.getString(column);
							}
							else if( fieldName.equals("exchange_rate_value") )
							{
                                payment.exchange_rate_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("exchange_rate_source_currency") )
							{
                                payment.exchange_rate_source_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("exchange_rate_target_currency") )
							{
                                payment.exchange_rate_target_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("payout_from_amount_value") )
							{
                                payment.payout_from_amount_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("payout_from_amount_currency") )
							{
                                payment.payout_from_amount_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("payout_to_amount_value") )
							{
                                payment.payout_to_amount_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("payout_to_amount_currency") )
							{
                                payment.payout_to_amount_currency = cursor.getString(column);
							}
                            else if( fieldName.equals("payer_email") )
							{
                            	payment.payer_email = cursor.getString(column);
							}
                            else if( fieldName.equals("payout_phone") )
							{
                            	payment.payout_phone = cursor.getString(column);
							}
                            else if( fieldName.equals("payout_id") )
							{
                            	payment.payout_id = cursor.getString(column);
							}
                            else if( fieldName.equals("purpose_string") )
							{
                            	payment.purpose_string = cursor.getString(column);
							}
                            else if( fieldName.equals("payment_method_brand") )
							{
                            	payment.payment_method_brand = cursor.getString(column);
							}
                            else if( fieldName.equals("payment_method_type") )
							{
                            	payment.payment_method_type = cursor.getString(column);
							}
                            else if( fieldName.equals("cardholder_name") )
							{
                            	payment.cardholder_name = cursor.getString(column);
							}
                            else if( fieldName.equals("transaction_id") )
							{
                            	payment.transaction_id = cursor.getString(column);
							}
						}
						
						result.add(payment);
					} while (cursor.moveToNext());				
				}
				cursor.close();
			}		
			catch( SQLiteException e )
			{
				e.printStackTrace();
			}
			
			paymentsDatabase.close();
			paymentsDatabaseHelper.close();
		}
		return result;
	}

	/**
	 * Looks up top-up rows (purpose 1) by orderid, in no fixed order. Type 0 here covers only
	 * methods 1 to 3. String.valueOf turns a null orderid into the text "null", which matches only
	 * rows stored with that literal text.
	 */
	public static List<Payment> getPaymentsForOrderid(int type, String orderid)
	{
		List<Payment> result = new ArrayList<Payment>();
		
		synchronized ( App.XMPPGlobals.mPaymentsDBlock )
		{
	        PaymentsDatabaseHelper paymentsDatabaseHelper = new PaymentsDatabaseHelper(App.getContext());
	        SQLiteDatabase paymentsDatabase = null;
	        try
	        {
	        	paymentsDatabase = paymentsDatabaseHelper.getReadableDatabase();
	        }
	        catch(Exception e)
	        {
	        	paymentsDatabaseHelper.close();
	        	return result;
	        }
			
			String typeName = "type = " + type;
			if( type == 0 )
			{
				typeName = "(type = 1 OR type = 2 OR type = 3)"; 
			}
			
			// Only top-up payments
			String CMD_SQL	= "SELECT * FROM payments WHERE orderid = ? AND " + typeName + " AND purpose = 1";
			try
			{
				Cursor cursor = paymentsDatabase.rawQuery(CMD_SQL, new String[] { String.valueOf(orderid) });
				if( cursor.moveToFirst() )
				{
					do
					{
						Payment payment = new Payment();
						for( int column = 0; column < cursor.getColumnCount(); column++ )
						{
							String fieldName = cursor.getColumnName(column);
							if( fieldName.equals("orderid") )
							{
								payment.orderid = cursor.getString(column);
							}
							else if( fieldName.equals("type") )
							{
								payment.type = cursor.getInt(column);
							}
							else if( fieldName.equals("userid") )
							{
								payment.userid = cursor.getString(column);
							}
							else if( fieldName.equals("value") )
							{
								payment.value = cursor.getDouble(column);
							}
							else if( fieldName.equals("currencycode") )
							{
								payment.currencycode = cursor.getString(column);
							}
							else if( fieldName.equals("purpose") )
							{
                                payment.purpose = cursor.getInt(column);
							}
							else if( fieldName.equals("time") )
							{
								payment.time = cursor.getInt(column);
							}
							else if( fieldName.equals("localStatus") )
							{
								payment.localStatus = cursor.getInt(column);
							}
							else if( fieldName.equals("payPalStatus") )
							{
								payment.payPalStatus = cursor.getString(column);
							}
							else if( fieldName.equals("payer_id") )
							{
								payment.payer_id = cursor.getString(column);
							}
							else if( fieldName.equals("capture_id") )
							{
								payment.capture_id = cursor.getString(column);
							}
							else if( fieldName.equals("amount_value") )
							{
                                payment.amount_value = cursor.getDouble(column);
							}
		                    else if( fieldName.equals("amount_currency") )
							{
                                payment.amount_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("gross_amount_value") )
							{
                                payment.gross_amount_value = cursor.getDouble(column);
							}
	                        else if( fieldName.equals("gross_amount_currency") )
							{
                                payment.gross_amount_currency = cursor.getString(column);
							}
	                        else if( fieldName.equals("paypal_fee_value") )
							{
                                payment.paypal_fee_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("paypal_fee_currency") )
							{
                                payment.paypal_fee_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("net_amount_value") )
							{
                                payment.net_amount_value = cursor.getDouble(column);
							}
							else if( fieldName.equals("net_amount_currency") )
							{
                                payment.net_amount_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("receivable_amount_value") )
							{
                                payment.receivable_amount_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("receivable_amount_currency") )
							{
                                payment.receivable_amount_currency = cursor.getString(column);
							}
							else if( fieldName.equals("exchange_rate_value") )
							{
                                payment.exchange_rate_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("exchange_rate_source_currency") )
							{
                                payment.exchange_rate_source_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("exchange_rate_target_currency") )
							{
                                payment.exchange_rate_target_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("payout_from_amount_value") )
							{
                                payment.payout_from_amount_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("payout_from_amount_currency") )
							{
                                payment.payout_from_amount_currency = cursor.getString(column);
							}
			                else if( fieldName.equals("payout_to_amount_value") )
							{
                                payment.payout_to_amount_value = cursor.getDouble(column);
							}
			                else if( fieldName.equals("payout_to_amount_currency") )
							{
                                payment.payout_to_amount_currency = cursor.getString(column);
							}
                            else if( fieldName.equals("payer_email") )
							{
                            	payment.payer_email = cursor.getString(column);
							}
                            else if( fieldName.equals("payout_phone") )
							{
                            	payment.payout_phone = cursor.getString(column);
							}
                            else if( fieldName.equals("payout_id") )
							{
                            	payment.payout_id = cursor.getString(column);
							}
                            else if( fieldName.equals("purpose_string") )
							{
                            	payment.purpose_string = cursor.getString(column);
							}
                            else if( fieldName.equals("payment_method_brand") )
							{
                            	payment.payment_method_brand = cursor.getString(column);
							}
                            else if( fieldName.equals("payment_method_type") )
							{
                            	payment.payment_method_type = cursor.getString(column);
							}
                            else if( fieldName.equals("cardholder_name") )
							{
                            	payment.cardholder_name = cursor.getString(column);
							}
                            else if( fieldName.equals("transaction_id") )
							{
                            	payment.transaction_id = cursor.getString(column);
							}
						}
						
						result.add(payment);
					} while (cursor.moveToNext());				
				}
				cursor.close();
			}
			catch( SQLiteException e )
			{
				e.printStackTrace();
			}
			
			paymentsDatabase.close();
			paymentsDatabaseHelper.close();
		}
		return result;
	}
	
	/**
	 * Shared cache of the current user's rows, newest first. It is null until the first lazy load
	 * by getCount, bindView or the counters. Writes replace the whole list rather than changing
	 * it, so code already holding the old reference keeps iterating the old list.
	 */
	public static List<Payment> mPaymentsForUserid = null;

	/**
	 * Counts the rows that still need follow-up, using the same two tests finishPaypalTransactions
	 * acts on. For example, one COMPLETED top-up with localStatus 1 plus one PENDING payout with a
	 * payout_id and localStatus 4 gives 2. getMyXmppUserid must not return null, because isEmpty
	 * is called on it.
	 */
	public static int getNumberOfUnfinishedPaypalTransactions()
	{
		int result = 0;

		String userid = App.XMPPGlobals.getMyXmppUserid();
        if( userid.isEmpty() )
            return result;

		if( mPaymentsForUserid == null )
		{
			mPaymentsForUserid = getPaymentsForUserid(0, userid );
		}
		for( int payment_index=mPaymentsForUserid.size()-1; payment_index >= 0; payment_index-- )
		{
			Payment payment = mPaymentsForUserid.get(payment_index);
			
			// Completed top-up whose coins were not received yet
			if( payment.purpose == 1
					&& payment.payPalStatus != null && payment.payPalStatus.equals(PAYPAL_CAPTURE_PAYMENT_STATUS_COMPLETED) && payment.localStatus == 1 )
			{
				result++;
			}
			// Pending payout
			else if( payment.purpose == 3 )
			{
				if( payment.payPalStatus != null && payment.payPalStatus.equals(PAYPAL_PAYOUT_PAYMENT_STATUS_PENDING) && payment.payout_id != null && !payment.payout_id.isEmpty() && payment.localStatus == 4 )
				{
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Inserts one row and returns its row id, or 0 on failure. The payout amount columns are
	 * always written as 0 or "" and transaction_id as "". updatePaymentByPayoutID and
	 * updatePaymentByOrderid fill them in later. A null String argument is stored as NULL.
	 */
	public static long insertPaymentInDB( int type, String userid, String orderid, double value,
                                            String currencycode, int purpose, int time, String payPalStatus, int localStatus,
                                            String payer_id, String capture_id, double amount_value, String amount_currency, double gross_amount_value, 
                                            String gross_amount_currency, double paypal_fee_value, String paypal_fee_currency, double net_amount_value,
                                            String net_amount_currency, double receivable_amount_value, String receivable_amount_currency,
                                            double exchange_rate_value, String exchange_rate_source_currency, String exchange_rate_target_currency,
                                            String payer_email, String payout_phone, String payout_id, String purpose_string, String payment_method_brand, String payment_method_type, String cardholder_name )
	{
		long result = 0;
		synchronized ( App.XMPPGlobals.mPaymentsDBlock )
		{
	        PaymentsDatabaseHelper paymentsDatabaseHelper = new PaymentsDatabaseHelper(App.getContext());
	        SQLiteDatabase paymentsDatabase = null;
	        try
	        {
	        	paymentsDatabase = paymentsDatabaseHelper.getWritableDatabase();
	        }
	        catch(Exception e)
	        {
	        	paymentsDatabaseHelper.close();
	        	return result;
	        }
			
			final ContentValues values = new ContentValues();
			values.put("orderid", orderid);
			values.put("type", type);
			values.put("userid", userid);
			values.put("value", value);
			values.put("currencycode", currencycode);
			values.put("purpose", purpose);
			values.put("time", time);
			values.put("payPalStatus", payPalStatus);
			values.put("localStatus", localStatus);
			values.put("payer_id", payer_id);
			values.put("capture_id", capture_id);
			values.put("amount_value", amount_value);
			values.put("amount_currency", amount_currency);
			values.put("gross_amount_value", gross_amount_value);
			values.put("gross_amount_currency", gross_amount_currency);
			values.put("paypal_fee_value", paypal_fee_value);
			values.put("paypal_fee_currency", paypal_fee_currency);
			values.put("net_amount_value", net_amount_value);
			values.put("net_amount_currency", net_amount_currency);
			values.put("receivable_amount_value", receivable_amount_value);
			values.put("receivable_amount_currency", receivable_amount_currency);
			values.put("exchange_rate_value", exchange_rate_value);
			values.put("exchange_rate_source_currency", exchange_rate_source_currency);
			values.put("exchange_rate_target_currency", exchange_rate_target_currency);
			
			values.put("payer_email", payer_email);
			values.put("payout_id", payout_id);
			values.put("payout_phone", payout_phone);
			values.put("payout_from_amount_value", 0);
			values.put("payout_from_amount_currency", "");
			values.put("payout_to_amount_value", 0);
			values.put("payout_to_amount_currency", "");
            values.put("purpose_string", purpose_string);
			values.put("payment_method_brand", payment_method_brand);
			values.put("payment_method_type", payment_method_type);
			values.put("cardholder_name", cardholder_name);
			values.put("transaction_id", "");
			try
			{
				// insertOrThrow reports a failure as an exception instead of returning -1. The
				// catch turns that into 0, so callers only have to test for a value greater than
				// 0.
				result = paymentsDatabase.insertOrThrow("payments", null, values);
			}
			catch( SQLiteException e )
			{
				e.printStackTrace();
				result = 0;
			}
			paymentsDatabase.close();
			paymentsDatabaseHelper.close();
		}
		// After a successful insert the cache is reloaded for the userid passed in, so it now
		// holds that user's rows.
		if( result > 0 )
		{
			mPaymentsForUserid = getPaymentsForUserid(0, userid );
		}
		return result;				
	}
	
	/**
	 * Updates every row with this orderid, whoever it belongs to; userid only decides whose rows
	 * are reloaded into the cache. updateType 1 sets localStatus to arg2, and also payPalStatus to
	 * COMPLETED when arg2 is 3 or FAILED when arg2 is 2. updateType 2 sets purpose_string and 3
	 * sets transaction_id, both from arg1. Only types 1 to 3 put any value, and the update call
	 * needs at least one. Example: (id, user, 1, null, 3) marks the row completed, and the list
	 * then shows a green badge.
	 */
	public static long updatePaymentByOrderid( String orderid, String userid, int updateType, String arg1, int arg2 )
	{
		long result = 0;
		synchronized ( App.XMPPGlobals.mPaymentsDBlock )
		{
	        PaymentsDatabaseHelper paymentsDatabaseHelper = new PaymentsDatabaseHelper(App.getContext());
	        SQLiteDatabase paymentsDatabase = null;
	        try
	        {
	        	paymentsDatabase = paymentsDatabaseHelper.getReadableDatabase();
	        }
	        catch(Exception e)
	        {
	        	paymentsDatabaseHelper.close();
	        	return result;
	        }
			
			String whereclause = "orderid" + " = ?";
			final ContentValues values = new ContentValues();
			if( updateType == 1 )	// local status, with matching PayPal status for success (3) and failure (2)
			{
				values.put("localStatus", arg2);
				if( arg2 == 3 )
				{
					final String COMPLETED = "COMPLETED";
					values.put("payPalStatus", COMPLETED);
				}
				else if( arg2 == 2 )
				{
					final String FAILED = "FAILED";
					values.put("payPalStatus", FAILED);
				}				
			}
            else if( updateType == 2 )
            {
            	values.put("purpose_string", arg1);
            }
            else if( updateType == 3 )
            {
            	values.put("transaction_id", arg1);
            }
			try
			{
				result = paymentsDatabase.update("payments", values, whereclause, new String[] { orderid });
			}		
			catch( SQLiteException e )
			{
				result = 0;
			}
			paymentsDatabase.close();
			paymentsDatabaseHelper.close();	
		}
		if( result > 0 )
		{
			mPaymentsForUserid = getPaymentsForUserid(0, userid );
		}
		return result;				
	}

	/**
	 * Updates the rows with this payout_id. payPalStatus and localStatus are always written. Each
	 * other field is written only when its argument is non-empty or non-zero, so a later poll with
	 * partial data keeps the values already stored. Every String argument except payPalStatus must
	 * be non-null, because isEmpty is called on it.
	 */
	public static long updatePaymentByPayoutID(String payoutID, String userid, String payPalStatus,
                                               String payer_email, String payer_id, double amount_value, String amount_currency, double paypal_fee_value, String paypal_fee_currency,
                                               double payout_from_amount_value, String payout_from_amount_currency, double payout_to_amount_value, String payout_to_amount_currency, int localStatus, String transaction_id )
	{
		long result = 0;
		synchronized ( App.XMPPGlobals.mPaymentsDBlock )
		{
	        PaymentsDatabaseHelper paymentsDatabaseHelper = new PaymentsDatabaseHelper(App.getContext());
	        SQLiteDatabase paymentsDatabase = null;
	        try
	        {
	        	paymentsDatabase = paymentsDatabaseHelper.getReadableDatabase();
	        }
	        catch(Exception e)
	        {
	        	paymentsDatabaseHelper.close();
	        	return result;
	        }
			
			String whereclause = "payout_id" + " = ?";
			final ContentValues values = new ContentValues();
			values.put("payPalStatus", payPalStatus);
			values.put("localStatus", localStatus);
			// Only overwrite fields for which a value was given
			if( !payer_email.isEmpty() )
                values.put("payer_email", payer_email);
			if( !payer_id.isEmpty() )
	            values.put("payer_id", payer_id);
			if( amount_value != 0 )
                values.put("amount_value", amount_value);
            if( !amount_currency.isEmpty() )
                values.put("amount_currency", amount_currency);
            if( paypal_fee_value != 0 )
            	values.put("paypal_fee_value", paypal_fee_value);
            if( !paypal_fee_currency.isEmpty() )
                values.put("paypal_fee_currency", paypal_fee_currency);
            if( payout_from_amount_value != 0 )
				values.put("payout_from_amount_value", payout_from_amount_value);
            if( !payout_from_amount_currency.isEmpty() )
            	values.put("payout_from_amount_currency", payout_from_amount_currency);
            if( payout_to_amount_value != 0 )
				values.put("payout_to_amount_value", payout_to_amount_value);
            if( !payout_to_amount_currency.isEmpty() )
            	values.put("payout_to_amount_currency", payout_to_amount_currency);
            if( !transaction_id.isEmpty() )
            	values.put("transaction_id", transaction_id);
			try
			{
				result = paymentsDatabase.update("payments", values, whereclause, new String[] { payoutID });
			}		
			catch( SQLiteException e )
			{
				result = 0;
			}
			paymentsDatabase.close();
			paymentsDatabaseHelper.close();	
		}
		if( result > 0 )
		{
			mPaymentsForUserid = getPaymentsForUserid(0, userid );
		}
		return result;				
	}
	
	/**
	 * Deletes the user's rows by orderid, or by payout_id when orderid is null or empty; orderid
	 * wins when both are given. The method returns 0 without opening the database when userid is
	 * missing or both keys are empty. Matching on userid as well leaves other users' rows with the
	 * same key untouched.
	 */
	public static int deletePayment( String userid, String orderid, String payout_id )
	{
		if( userid == null || userid.isEmpty() || ( ( orderid == null || orderid.isEmpty() ) && ( payout_id == null || payout_id.isEmpty() ) ) )
			return 0;
		
		long result = 0;
		synchronized ( App.XMPPGlobals.mPaymentsDBlock )
		{
	        PaymentsDatabaseHelper paymentsDatabaseHelper = new PaymentsDatabaseHelper(App.getContext());
	        SQLiteDatabase paymentsDatabase = null;
	        try
	        {
	        	paymentsDatabase = paymentsDatabaseHelper.getWritableDatabase();
	        }
	        catch(Exception e)
	        {
	        	paymentsDatabaseHelper.close();
	        	return (int)result;
	        }
	        
	        if( orderid != null && !orderid.isEmpty() )
	        {
				result = paymentsDatabase.delete("payments", "userid = ? AND orderid = ?", new String[] { userid, orderid } );
	        }
	        else if( payout_id != null && !payout_id.isEmpty() )
	        {
	        	result = paymentsDatabase.delete("payments", "userid = ? AND payout_id = ?", new String[] { userid, payout_id } );
	        }
	        
	        paymentsDatabase.close();
	        paymentsDatabaseHelper.close();
		}
		if( result > 0 )
		{
			mPaymentsForUserid = getPaymentsForUserid(0, userid);
		}	
		return (int)result;
	}

	/**
	 * Remote status that, together with localStatus 1, marks a top-up whose coins are still to be
	 * collected.
	 */
	final static String PAYPAL_CAPTURE_PAYMENT_STATUS_COMPLETED = "COMPLETED";
	/**
	 * Returns at once on the calling thread when the user id is empty, payments are disabled or a
	 * run is already active. Otherwise it sets the running flag and starts the background thread
	 * "getUnreceivedPaidCoins". The thread first finishes a pending wallet transaction, then
	 * collects coins for completed top-ups, then for the stored card payment intent, and finally
	 * polls pending payouts. The first failed internet check clears the flag, shows a no-internet
	 * toast and abandons all remaining steps.
	 */
	public static void finishPaypalTransactions()
	{
        String userid = App.XMPPGlobals.getMyXmppUserid();
        if( userid.isEmpty() )
            return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		if (!preferences.getBoolean("PayPalPaymentEnabled", false) || mGetPaidCoinsNotReceivedIsRunning) return;
		mGetPaidCoinsNotReceivedIsRunning = true;
		final Thread finishPaypalTransactions_Thread = new Thread( new Runnable ()
		{		
			public void run()
			{
				// tryFinishingTransaction is called only when at least one of the two request-id
				// preferences is non-empty. Otherwise returnValues starts false. It becomes true
				// below whenever any step does work, and then triggers the final refresh.
				boolean returnValues = preferences.getString("transactRequestId", "").isEmpty() && preferences.getString("transact0RequestId", "").isEmpty() ? false :
						App.wallet.tryFinishingTransaction(false);

				if( mPaymentsForUserid == null )
				{
					mPaymentsForUserid = getPaymentsForUserid(0, userid );
				}
				
				// Completed top-ups whose coins were not received yet
				List<Payment> payments = mPaymentsForUserid;
				// Walks the captured list from its end. Because the list is newest first, this
				// handles the oldest top-up first. If a call below replaces the cache, this loop
				// still walks the list it started with.
				for( int payment_index=payments.size()-1; payment_index >= 0; payment_index-- )
				{
					Payment payment = payments.get(payment_index);
					
					if( payment.purpose == 1
							&& (payment.payPalStatus != null && payment.payPalStatus.equals(PAYPAL_CAPTURE_PAYMENT_STATUS_COMPLETED) && payment.localStatus == 1))
					{
						App.updateCurrentActivity();
						// The reachability check runs once for each matching row, right before
						// that row's request.
						if( !XMPPTransfer.isInternetReachable(true, false) )
						{
							mGetPaidCoinsNotReceivedIsRunning = false;
							ToastActivity.ShowToastNoInternet(App.getContext().getResources().getString(R.string.noInternet) + "\n" + App.getContext().getResources().getString(R.string.turnOnData) );
							return;								
						}
						FetchPayPalActivity.getPaidCoins(payment.orderid, true, false);
						returnValues = true;
					}
				}

				// Pending Stripe payment
				String currentStripePI = preferences.getString("currentStripePI", null);
				// The "currentStripePI" preference holds an id for a card payment that is still
				// pending. It is passed to getPaidCoins in the same way as a top-up orderid.
				if( currentStripePI != null )
				{
					App.updateCurrentActivity();
					try
					{
						// Waits one second before the reachability check. An interrupt only ends
						// the wait early.
						Thread.sleep(1000L);
					}
					catch (InterruptedException e)
					{
					}
					if( !XMPPTransfer.isInternetReachable(true, false) )
					{
						mGetPaidCoinsNotReceivedIsRunning = false;
						ToastActivity.ShowToastNoInternet(App.getContext().getResources().getString(R.string.noInternet) + "\n" + App.getContext().getResources().getString(R.string.turnOnData) );
						return;
					}
					FetchPayPalActivity.getPaidCoins(currentStripePI, true, false);
					returnValues = true;
				}

				// Pending payouts
				payments = mPaymentsForUserid;
				// Re-reads the cache, so rows that the top-up step changed or reloaded are seen
				// here. It then polls each payout that is PENDING with localStatus 4 and a
				// payout_id.
				for( int payment_index=payments.size()-1; payment_index >= 0; payment_index-- )
				{
					Payment payment = payments.get(payment_index);
					
					if( payment.purpose == 3
							&& payment.payPalStatus != null && payment.payPalStatus.equals(PAYPAL_PAYOUT_PAYMENT_STATUS_PENDING)
							&& payment.payout_id != null && !payment.payout_id.isEmpty() && payment.localStatus == 4 )
					{
						App.updateCurrentActivity();
						if( !XMPPTransfer.isInternetReachable(true, false) )
						{
							mGetPaidCoinsNotReceivedIsRunning = false;
							ToastActivity.ShowToastNoInternet(App.getContext().getResources().getString(R.string.noInternet) + "\n" + App.getContext().getResources().getString(R.string.turnOnData) );
							return;								
						}
						PayoutPayPalActivity.getPayoutStatus(payment.payout_id);
						returnValues = true;
					}						
				}
				// The flag is cleared before the final refresh. That way a refresh that reaches
				// update() sees it false, hides the indicator and rebinds the list.
				mGetPaidCoinsNotReceivedIsRunning = false;
				if (returnValues) App.updateCurrentActivity();
			}
		}, "getUnreceivedPaidCoins");
		finishPaypalTransactions_Thread.start();
	}
	
    @Override
    public void onStart() {

        super.onStart();

        // Registers this activity as the app's current activity for the App.updateCurrentActivity
        // calls made from the background thread.
        App.setCurrentActivity(this);

		fixEdge2Edge();
    }
	
	/**
	 * Each time the screen is shown, it refreshes the balance and starts the background sweep.
	 * When the wallet reports pending_type > 0 and the internet is reachable, it also calls
	 * tryFinishingTransaction on the UI thread.
	 */
	@Override 
    public void onResume(){

        super.onResume();

		updateWallet();

    	finishPaypalTransactions();
    	
        boolean gotRequest_transactRequestId = App.wallet.pending_type > 0 && XMPPTransfer.isInternetReachable(true, false);
        if( gotRequest_transactRequestId )
        {
        	App.wallet.tryFinishingTransaction(false);
        }
	}

	public void updateWallet() {
		TextView balanceLabel = findViewById(R.id.paypalLabel);
		// The total is scaled by 0.000001 for display. For example, getTotal(1) = 12,340,000 shows
		// "12.34 $".
		balanceLabel.setText(String.format("%.2f $", App.wallet.getTotal(1) * 0.000001));
	}

	/**
	 * Can be called from any thread, because the work is posted to the UI thread. When the running
	 * flag is true, the progress indicator is shown.
	 */
	public void update() {
		runOnUiThread(new Runnable() {
	        public void run() {

	        	PayPalActivity.this.updateWallet();

				ProgressBar imagePG1 = findViewById(R.id.indicator);

				// When the flag is false and the indicator is still visible, the indicator is
				// hidden and the same adapter is set again. That rebuilds every row from the
				// reloaded mPaymentsForUserid.
				if( mGetPaidCoinsNotReceivedIsRunning ) {
					imagePG1.setVisibility(View.VISIBLE);
					imagePG1.animate();

				}
				else if (imagePG1.getVisibility() == View.VISIBLE) {
					imagePG1.clearAnimation();
					imagePG1.setVisibility(View.GONE);
					ListView mListView = findViewById(R.id.list);
					PayPalActivity.PaypalTransactionAdapter adapter = (PayPalActivity.PaypalTransactionAdapter)mListView.getAdapter();
					mListView.setAdapter(adapter);
				}
	        }
	    });
	}

	/**
	 * Only on API 30 and above, where WindowInsets.Type exists. It pads the top layout by the
	 * system-bar insets so content does not sit under the status or navigation bars.
	 * setOnApplyWindowInsetsListener replaces any earlier listener, so repeated onStart calls do
	 * not stack them.
	 */
	public void fixEdge2Edge() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			LinearLayout top = findViewById(R.id.top);
			if (top != null)
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
						Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
						top.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
						return insets;
					}
				});
		}
	}
		
    /**
     * A stored pending card payment ("currentStripePI") blocks a new top-up with a toast. Only
     * users with the iAmMaster preference get the method menu; everyone else is asked to contact
     * support. Visa and Mastercard are always offered, and PayPal and Google Pay only while PayPal
     * payments are enabled.
     */
    public void onFetch( View view )
    {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

    	if (mySharedPrefs.getString("currentStripePI", null) != null) {
			Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
		} else if (mySharedPrefs.getBoolean("iAmMaster", false)) {

		IconContextMenu cm = new IconContextMenu(this);
		cm.addItem("Visa", R.drawable.visa, CONTEXT_BUY_STRIPE_VISA);
		cm.addItem("Mastercard", R.drawable.mastercard, CONTEXT_BUY_STRIPE_MASTERCARD);

		if (PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("PayPalPaymentEnabled", false)) {
			cm.addItem("PayPal", R.drawable.paypal, CONTEXT_BUY_PAYPAL);
			cm.addItem("Google Pay", R.drawable.gpay_acceptance_mark_800, CONTEXT_BUY_GOOGLE_PAY);
		}
		cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
		@Override
		public void onClick(int menuId) {
			// Stores the chosen method in the "paymentType" preference as 1 for PayPal, 2 for
			// either card brand or 3 for Google Pay, before FetchPayPalActivity starts. The
			// preference is written with apply().
			if (menuId == CONTEXT_BUY_PAYPAL)
				mySharedPrefs.edit().putInt("paymentType", 1).apply();
			else if (menuId == CONTEXT_BUY_STRIPE_VISA || menuId == CONTEXT_BUY_STRIPE_MASTERCARD)
				mySharedPrefs.edit().putInt("paymentType", 2).apply();
			else if (menuId == CONTEXT_BUY_GOOGLE_PAY)
				mySharedPrefs.edit().putInt("paymentType", 3).apply();

			Intent intent = new Intent(PayPalActivity.this, FetchPayPalActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("VALUE", mValue);
			startActivityForResult(intent, REQUEST_CODE);

		}
	});

		Dialog dlg = cm.createMenu(getString(R.string.fetchQuestion), 0);
		dlg.show();
		App.fixDlgStyle(dlg);
    } else {
		Toast.makeText(App.getContext(), R.string.contactSupport, Toast.LENGTH_SHORT).show();
	}
    }

    final static String PAYPAL_PAYOUT_PAYMENT_STATUS_PENDING = "PENDING";
    
    /**
     * Requires getTotal(1) to be at least 10000, which is 0.01 in the units shown by updateWallet
     * (10000 × 0.000001). After that, only iAmMaster users get a menu. A bank payout is always
     * offered and PayPal only when enabled. Payout screens start with startActivity, so no result
     * comes back here.
     */
    public void onPayout( View view )
    {
        if( App.wallet.getTotal(1) < 10000 )
        {
            Toast.makeText(App.getContext(), getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            return;
        }
        
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		
        if( mySharedPrefs.getBoolean("iAmMaster", false) )
        {
            IconContextMenu cm = new IconContextMenu(this);
            if( mySharedPrefs.getBoolean("PayPalPaymentEnabled", false) )
            {
            	cm.addItem("PayPal", R.drawable.paypal, CONTEXT_BUY_PAYPAL);
            }
            cm.addItem(R.string.bank, R.drawable.bank, CONTEXT_BUY_BANK, false);        	
            
            cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) 
				{
					if( menuId == CONTEXT_BUY_PAYPAL )
					{
                        Intent intent = new Intent(PayPalActivity.this, PayoutPayPalActivity.class);
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        startActivity(intent);
					}
                    else if( menuId == CONTEXT_BUY_BANK )
                    {
                        Intent intent = new Intent(PayPalActivity.this, PayoutBankActivity.class);
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        startActivity(intent);                        
                    }
				}
            	
            });
            
            Dialog dlg = cm.createMenu(getString(R.string.payoutQuestion), 0);
            dlg.show();
            App.fixDlgStyle(dlg);
        }
        else
        {
            Toast.makeText(App.getContext(), R.string.contactSupport, Toast.LENGTH_SHORT).show();
        }
    }


	/**
	 * Declared as an ArrayAdapter<String> but holds no strings. getCount and bindView read
	 * mPaymentsForUserid directly. It is an inner class because it uses the activity's layout
	 * inflater and date formats.
	 */
	public class PaypalTransactionAdapter extends ArrayAdapter<String>
	{
	    public PaypalTransactionAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }

	    /**
	     * Loads the cache on first use and never reports fewer than 1. With 0 payments it returns
	     * 1, so one placeholder row saying there are no transactions is drawn.
	     */
	    @Override
	    public int getCount() {

			String myXmppUserid = App.XMPPGlobals.getMyXmppUserid();
			if( mPaymentsForUserid == null )
			{
				mPaymentsForUserid = getPaymentsForUserid(0, myXmppUserid);
			}
            if( mPaymentsForUserid.size() > 0 )
                return mPaymentsForUserid.size();
            else
                return 1;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // A recycled row view is reused. Otherwise a new one is inflated from
	        // R.layout.transaction, and either way bindView fills it.
	        View view = convertView;

	        // maybe inflate the view here
	        if( view == null )
	        {
	            // inflate view
	            LayoutInflater inflater = getLayoutInflater();
	            view = inflater.inflate(R.layout.transaction, parent, false);
	        }

	        // bind the list item to the data
	        bindView(position, view);

	        return view;
	    }

	    /**
	     * Fills one row. The date, name, amount, status text and badge come from the cached
	     * payment at this position, or placeholder values when the position is past the end of the
	     * list.
	     */
	    public final void bindView(int position, View view) {
	        final TextView nameView = view.findViewById(R.id.nameView);
	        final TextView dateView = view.findViewById(R.id.dateView);
	        final TextView usageView = view.findViewById(R.id.usageView);
	        final Button stateView = view.findViewById(R.id.stateView);
	        final TextView amountView = view.findViewById(R.id.amountView);

			String myXmppUserid = App.XMPPGlobals.getMyXmppUserid();
			if( mPaymentsForUserid == null )
			{
				mPaymentsForUserid = getPaymentsForUserid(0, myXmppUserid);
			}
    		    		
    		if( position < mPaymentsForUserid.size() )
    		{
	    		Payment payment = mPaymentsForUserid.get(position);
	
	            String dateAndTime = DateFormat.getDateFormat(PayPalActivity.this).format(payment.time*1000L) + " ";
                dateAndTime += DateFormat.getTimeFormat(PayPalActivity.this).format(payment.time*1000L);
                dateView.setText( dateAndTime );
	            
                // Payout row: the name is the first non-empty of payer_email, cardholder_name and
                // payout_phone. The amount is shown negative, using amount_value or, when that is
                // 0, value. For example, amount_value 20.5 with currency USD shows "-20.50 USD".
                if (payment.payout_id != null && payment.payout_id.length() > 0) {
                    if (payment.payer_email != null && payment.payer_email.length() > 0) {
                        nameView.setText(payment.payer_email);
                    } else if (payment.cardholder_name != null && payment.cardholder_name.length() > 0) {
                        nameView.setText(payment.cardholder_name);
                    } else if (payment.payout_phone != null && payment.payout_phone.length() > 0) {
                        nameView.setText(payment.payout_phone);
                    } else {
                        nameView.setText("");
                    }

                    double exchangeValue = payment.amount_value != 0 ? payment.amount_value : payment.value;
                    amountView.setText( String.format("%.2f %s", -exchangeValue, payment.amount_currency) );

                } else {
                    // Top-up row: the name is the brand followed by ": ", then the first non-empty
                    // of payer_email, cardholder_name and payer_id. For example, brand B with no
                    // email and cardholder C shows "B: C".
                    String name = "";
                    if( payment.payment_method_brand != null && payment.payment_method_brand.length() > 0 )
                    {
                        name = payment.payment_method_brand + ": ";
                    }
                    if( payment.payer_email != null && payment.payer_email.length() > 0 )
                    {
                        name += payment.payer_email;
                    }
                    else if( payment.cardholder_name != null && payment.cardholder_name.length() > 0 )
                    {
                        name += payment.cardholder_name;
                    }
                    else if( payment.payer_id != null && payment.payer_id.length() > 0 )
                    {
                        name += payment.payer_id;
                    }
                    nameView.setText(name);

                    // Top-ups show the net amount after fees, not the gross value.
                    amountView.setText( String.format("%.2f %s", payment.net_amount_value, payment.net_amount_currency) );
                }

	            // The status word is shown only when it is neither COMPLETED nor SUCCESS. The fee
	            // is appended only when the fee is positive and the status is null, COMPLETED or
	            // SUCCESS. For example, COMPLETED with fee 0.59 USD gives "(" + fee label + ":
	            // 0.59 USD)".
	            String status = "";
	            if( payment.payPalStatus != null && !payment.payPalStatus.equals("COMPLETED") && !payment.payPalStatus.equals("SUCCESS") )
	            {
	                // Full status if not COMPLETED per default
	                status = payment.payPalStatus + " ";
	            }
	            if( payment.paypal_fee_value > 0 && (payment.payPalStatus == null || payment.payPalStatus.equals("COMPLETED") || payment.payPalStatus.equals("SUCCESS")) )
	            {
	                status += "(" + App.getContext().getString(R.string.fee) + ": " + String.format("%.2f %s", payment.paypal_fee_value, payment.paypal_fee_currency) + ")";
	            }	            
	            if( payment.purpose_string != null && payment.purpose_string.length() > 0 )
	            {
		            usageView.setText( status + " " + payment.purpose_string );
	            }
	            else
	            {
	            	usageView.setText( status );
	            }

	            // For a final remote status, the badge follows localStatus. Any other or null
	            // status always gives a gray pending badge. A localStatus outside the listed cases
	            // leaves the badge text and background as the recycled view last had them.
	            if( payment.payPalStatus != null && ( payment.payPalStatus.equals("COMPLETED") || payment.payPalStatus.equals("SUCCESS") || payment.payPalStatus.equals("RETURNED") || payment.payPalStatus.equals("FAILED")) )
	    		{	    			    			    		    		
		    		switch( payment.localStatus )
	    			{
		    			case 0:
		    			case 1:
		    			case 4:
		    			{
					        stateView.setText(R.string.pending);
				    		stateView.setBackgroundResource(R.drawable.round_yellow14);
		    			} break;
		    			case 2:
		    			case 6:
		    			{
					        stateView.setText(R.string.canceled);
				    		stateView.setBackgroundResource(R.drawable.round_red14);		    				
		    			} break;
		    			case 3:
		    			case 5:
		    			{
					        stateView.setText(R.string.completed);
				    		stateView.setBackgroundResource(R.drawable.round_green14);								    		    				
		    			} break;
		    			default:
		    				break;
	    			}
	    		}
	    		else
	    		{   
			        stateView.setText(R.string.pending);
		    		stateView.setBackgroundResource(R.drawable.round_gray14);		    			
	    		}
    		}
    		else
    		{		                                
	            nameView.setText("");
                // The placeholder row shows the current time shifted by the server offset in
                // seconds. For example, an offset of 30 adds 30000 ms to
                // System.currentTimeMillis().
                long time = System.currentTimeMillis()+App.mDiffNosServerTimeVsLocalTime*1000L;
                String dateAndTime = DateFormat.getDateFormat(PayPalActivity.this).format(time) + " ";
                dateAndTime += DateFormat.getTimeFormat(PayPalActivity.this).format(time);
	            dateView.setText( dateAndTime );
	            usageView.setText( R.string.noTransactions );
	            stateView.setText("");
		    	stateView.setBackgroundResource(R.drawable.round_banner14);
                amountView.setText( String.format("%.2f $", 0.0) );
    		}
	    }
	}

	/**
	 * Menu ids for the top-up and payout menus. CONTEXT_BUY_PAYPAL is used in both, and each menu
	 * has its own click listener, so the shared id never triggers the wrong action.
	 */
	private final static int CONTEXT_BUY_PAYPAL	= 1239844;
	private final static int CONTEXT_BUY_GOOGLE_PAY	= 1239847;
	private final static int CONTEXT_BUY_BANK	= 1239848;
	private final static int CONTEXT_BUY_STRIPE_VISA	= 1239842;
	private final static int CONTEXT_BUY_STRIPE_MASTERCARD	= 1239843;
}
