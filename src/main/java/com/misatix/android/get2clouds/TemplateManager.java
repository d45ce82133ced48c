/*
 * Keeps the in-memory catalogue of note-sheet templates and their categories, and fetches, caches
 * and loads the pictures and masks behind them. The static initializer runs reInit, which fills
 * the category list from a built-in text, measures the screen to set wantHD and maxLines, adds the
 * bundled templates, picks templatePath, and then merges cat.txt, pics.txt and flowerb.html from
 * that folder. downloadTemplate stores T<id>.png and T<id>_mask.png under templatePath, and
 * downscaleThisIfNeeded writes reduced "_opt" copies beside them for the bitmap loaders to read
 * back. All state is static, and most lookups fall back to the first template, so sheetTemplates
 * must be filled before any getter is called.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TemplateManager {
	
	/**
	 * One sheet template: either bundled, with drawable ids from DrawingHelpers, or listed in
	 * pics.txt with a url relative to the server's image folders; hue and the writable rectangle
	 * are handed out by the getters below.
	 */
	public static class Template {
		public int id, hue, writableAreaX, writableAreaY, writableAreaWidth, writableAreaHeight, resourceId, maskId;
		public String url;
		public String name;
		public boolean hasMask, hdAvailable, maskAvailable;
		/**
		 * Bundled template; hasMask follows from a non-zero mask resource id, and url and name
		 * stay empty, so downloadTemplate answers "Template URL unknown." until updatePics
		 * supplies a url.
		 */
		public Template(int id, int r, int m, int h, int x, int y, int w, int ht) {
			this.id = id;
			url = "";
			hasMask = (m != 0);
			hue = h;
			writableAreaX = x;
			writableAreaY = y;
			writableAreaWidth = w;
			writableAreaHeight = ht;
			resourceId = r;
			maskId = m;
			name = "";
		}
		/**
		 * Downloaded template; raises the shared sheetIdMaximum so it stays one above the largest
		 * id seen, e.g. id 900 with the counter at 880 sets it to 901. hasMask starts false and is
		 * settled later by downloadTemplate from the files on disk.
		 */
		public Template(int id2, String u, int h, int x, int y, int w, int ht, String n) {
			id = id2;
			if (id >= sheetIdMaximum)
				sheetIdMaximum = id + 1;
			url = u;
			hasMask = false;
			hue = h;
			writableAreaX = x;
			writableAreaY = y;
			writableAreaWidth = w;
			writableAreaHeight = ht;
			resourceId = 0;
			maskId = 0;
			// The field keeps the prefixes; only the local n is stripped while they are tested.
			name = n;
			// name prefixes: "+" is skipped, "*" marks an HD version, "." marks an available mask
			if (n.startsWith("+"))
				n = n.substring(1);
			// The checks run in sequence on the shrinking n, so order matters: "+*.Frame" sets
			// both flags, while ".*Frame" sets only maskAvailable because "*" is no longer at the
			// front once "." is reached.
			if (n.startsWith("*")) {
				this.hdAvailable = true;
				n = n.substring(1);
			}
			if (n.startsWith("."))
				this.maskAvailable = true;
		}
	}
	
	/**
	 * Category parsed from one line of a category list; sheets holds template ids in the order
	 * listed, and an empty url string is stored as null.
	 */
	public static class Category {
		public int id, resourceId;
		public String name, url;
		public List<Integer> sheets;
		public Category(int i, String n, String u, List<Integer> s) {
			id = i;
			name = n;
			if (u.length() == 0)
				url = null;
			else
				url = u;
			sheets = s;
			resourceId = 0;
		}
	}
	
	/**
	 * Next free template id; starts at the count of bundled sheet types and is raised by the
	 * downloaded-template constructor.
	 */
	public static int sheetIdMaximum = DrawingHelpers.numOfSheetTypes;
	
	public static ArrayList<Template> sheetTemplates;
	
	public static ArrayList<Category> sheetCategories;

	public static boolean networkError = false;
	
	public static boolean serverTaskRunning = false;

	public static boolean renderTaskRunning = false;

	/**
	 * Set by reInit when the shortest screen side exceeds 700 px; selects the full-size download
	 * paths and the HD width checks for pictures and masks.
	 */
	public static boolean wantHD;

	/**
	 * Height cap in pixels for cached pictures, used by downscaleThisIfNeeded; reInit replaces
	 * this default with a value chosen from the screen size.
	 */
	public static int maxLines = 407;

	/**
	 * Banner HTML; reInit replaces it with the contents of flowerb.html when that file ends with
	 * ">".
	 */
	public static String html1800flowers =
			"<center><a href=\"http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&offerid=216823.10003852&type=4&subid=0\"><IMG " +
			"alt=\"Save up to 30% on Valentine's Day Flowers & Gifts at 1800flowers.com\" border=\"0\" " +
			"src=\"http://www.opmpros.com/host/1800flowers/images/banners/promo_5_160x600.jpg\"></a>" +
			"<IMG border=\"0\" width=\"1\" height=\"1\" src=\"http://ad.linksynergy.com/fs-bin/show?id=YOUR_AFFILIATE_ID&bids=216823.10003852&type=4&subid=0\"></center>";
	
	static {
		// Runs when the class is first touched, so App.getContext() must already return a context
		// with a display and assets.
		reInit();
	}
	
	/**
	 * Keeps existing categories but always starts a fresh empty template list, so callers must add
	 * templates afterwards, as reInit does. If the text yields no category lines, the old
	 * categories (or an empty list on first use) stay.
	 */
	public static void buildCategories(String str) {
		if (sheetCategories == null)
			sheetCategories = new ArrayList<Category>();
		sheetTemplates = new ArrayList<Template>();
		updateCategories(str);
	}
	
	public static void updateCategories(String str) {
		// Runs of CR and LF split as one separator, so blank lines vanish. Each line is
		// "id,name,url,sheetId,..." and needs at least one sheet id to count, e.g.
		// "6,Invitation,,109" gives id 6, url null, sheets [109]. A non-numeric field throws
		// NumberFormatException out of the method with the old list untouched.
		String[] lines = str.split("[\\r\\n]+");
		ArrayList<Category> newCat = new ArrayList<Category>();
		for (String line : lines) {
			String sheetId[] = line.split(",");
			if (sheetId.length > 3) {
				int id = Integer.parseInt(sheetId[0]);
				List<Integer> ilist = new ArrayList<Integer>();
                for (int i = 3; i < sheetId.length; i++) {
                	ilist.add(Integer.parseInt(sheetId[i]));
                }
				newCat.add(new Category(id, sheetId[1], sheetId[2], ilist));
			}
		}
		// The list is replaced only when at least one line parsed, so empty or unusable text never
		// wipes the catalogue.
		if (newCat.size() > 0)
			sheetCategories = newCat;
	}
	
	/**
	 * Merges lines of exactly eight fields "id,url,hue,x,y,w,h,name" into sheetTemplates, which
	 * must already exist; other lines are ignored, and a bad number throws out of the loop,
	 * leaving earlier lines applied.
	 */
	public static void updatePics(String cat) {
		String[] lines = cat.split("[\\r\\n]+");
		for (String line : lines) {
			String sheetData[] = line.split(",");
			if (sheetData.length == 8) {
				int id = Integer.parseInt(sheetData[0]);
				Template tmpl = null;
				int resourceId = 0;
				int maskId = 0;
				for (int i = 0; i < sheetTemplates.size(); i++) {
					if (sheetTemplates.get(i).id == id) {
						tmpl = sheetTemplates.get(i);
						resourceId = tmpl.resourceId;
						maskId = tmpl.maskId;
						break;
					}
				}
				// An existing template is only patched (url and name) when it has no HD flag and
				// the new name contains no "." anywhere; otherwise it is rebuilt from the line.
				// Example: bundled id 46 with new name "Frame" is patched, but new name ".Frame"
				// replaces it.
				boolean already_downloaded = (tmpl != null && !tmpl.hdAvailable && !sheetData[7].contains("."));
				if (!already_downloaded) {
					if (tmpl != null)
						sheetTemplates.remove(tmpl);
					int hue = Integer.parseInt(sheetData[2].trim());
					int writableAreaX = Integer.parseInt(sheetData[3].trim());
					int writableAreaY = Integer.parseInt(sheetData[4].trim());
					int writableAreaWidth = Integer.parseInt(sheetData[5].trim());
					int writableAreaHeight = Integer.parseInt(sheetData[6].trim());
					// The rebuilt entry keeps the bundled resource and mask ids, so getSheetBitmap
					// can still fall back to the drawable; the name's prefixes set the HD and mask
					// flags in the constructor.
					tmpl = new Template(id, sheetData[1].trim(), hue, writableAreaX, writableAreaY, writableAreaWidth, writableAreaHeight, sheetData[7].trim());
					tmpl.resourceId = resourceId;
					tmpl.maskId = maskId;
					sheetTemplates.add(tmpl);
				}
				else {
					tmpl.url = sheetData[1].trim();
					tmpl.name = sheetData[7].trim();
				}
			}
		}
	}
	
	/**
	 * Rebuilds all static state; order matters because templates from pics.txt are merged over the
	 * bundled ones added just before, and templatePath must be set before any file is copied or
	 * read.
	 */
	public static void reInit() {
		String pakName = App.getContext().getPackageName();
		boolean isLoveNotes = pakName.contains("com.misatix.android.lovenotes");
		boolean isSelfiecheckr = pakName.contains("com.misatix.android.selfiecheckr");
		// The built-in category text depends on the package name: one list for the first package
		// tested, a single category for the second, and a third list otherwise. Lines use the
		// updateCategories format with an empty url field.
		buildCategories(isLoveNotes ? "3,Love,,1,0,7,29,45,5,6,8,14,20,956,21,957,15,22,119,16,23,864,24,865,2,866,44,3,52,53,4,129,169\n"
				+ "23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888\n"
				+ "64,Holidays,,642,643,809,810,811,812,813,814,815,816,817\n"
				+ "63,Miscellaneous,,637,638,881,882,883,884\n"
				+ "67,Flags,,829,830,831,832,833,834,835,836,837,838,839,840,841,842,843,844,845\n"
				+ "42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303\n"
				+ "47,Chinese New Year,,966,967,968,969,970,917,909,910,911,912,913,914,915,916,728,717,718,663,719,664,720,662,721,727,676,677,678,679,498,501,502,499,500,322,323,324\n"
				+ "10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335\n"
				+ "11,St. Patrick's Day,,934,933,922,923,924,925,926,347,346,348,349,350,351,352,353,354,359,360,361\n"
				+ "68,Mother's Day UK,,954,951,953,952,935,936,937,938,939,940,941,942,943,944,945,946,947,948,949,955\n"
				+ "62,St George's Day,,568,569\n"
				+ "37,Humor and fun,,193,195,197,199,202,204\n"
				+ "4,Birthday,,115,128,131,182,183,184,186,187,189\n"
				+ "28,Thank You,,146,171\n"
				+ "32,Get Well,,151,152\n"
				+ "34,I'm Sorry,,168\n"
				+ "6,Invitation,,109\n"
				+ "7,Congratulations,,110\n"
				+ "8,Good Luck,,114\n"
				+ "19,Engagement,,106\n"
				+ "20,Wedding,,107\n"
				+ "5,Anniversary,,108,133\n"
				+ "21,Photo,,111,120,121,138\n"
				+ "31,Astrology,,153,154,155,156,157,158,159,160,161,162,163,164\n"
				+ "55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482\n"
				+ "15,4th of July,,459,460,461,462,960,961,962,963,964,965\n"
				+ "66,Drinks,,782,783,784,785,786,787,788,789,790,791,792,793\n"
				+ "65,Summer,,759,760,761,762,763,764,765,766,767,768,769,807,808\n"
				+ "59,Foods,,506,507,508,510,512\n"
				+ "46,Animals,,314,317,319,365,880\n"
				+ "12,Easter,,932,927,930,931,929,928,542,541,59,60,58,56,57,61,62,63,380,381,382,383,384,385,386,387,54,55\n"
				+ "51,May 1st,,389,390,391,392\n"
				+ "13,Mother's Day,,64,65,66,67,68,69,368,369,370,371,374,375,376,377,378,393,394,395,396,403\n"
				+ "14,Father's Day,,72,73,74,75,76,77,78,79,452,453,454,455,456,457\n"
				+ "38,Canadian Thanksgiving,,206,207,208\n"
				+ "35,Yom Kippur,,177,178\n"
				+ "16,Halloween,,112,210,212,213,214,215,216,222,223,224,225,226,227,228,229,230,231,232\n"
				+ "57,Guy Fawke's Night,,487,488,489,490\n"
				+ "17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646\n"
				+ "56,All Saints Day,,483,484,485,486,491\n"
				+ "41,Hanukkah,,270,271\n"
				+ "18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301,9,10,287,288,289,290,291,292,293,298,299,283,284,285,286"				
				: isSelfiecheckr ? "58,SelfieCheckr,,1,46,0,170,167,134,136,135,43,49,51,173,50,137,166,48,47,379,886,887,888,282,298"
				: "40,Love Notes Promo,,238,239,240,241,242,243\n"
				+ "2,Plain Paper,,1,0,17,19,26,40,42,43,173,175,25,172,174,181,315,316,753,754,755,756,757,758\n"
				+ "23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888\n"
				+ "26,Todo lists,,18,27,41,132\n"
				+ "25,Reminders,,28,30,39,367\n"
				+ "42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303\n"
				+ "10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335\n"
				+ "50,St. Patrick's Day Notes,,355,356,357,358\n"
				+ "55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482\n"
				+ "59,Foods,,506,507,508,510,512\n"
				+ "60,Total Solar Eclipse,,538,539\n"
				+ "45,Animal shapes,,313,318,320,366\n"
				+ "36,Humor,,194,196,198,200,201,203\n"
				+ "52,Mother's Day Promo,,397,398,399,400,401\n"
				+ "39,Halloween Notes,,217,218,219,220,221\n"
				+ "57,Guy Fawke's Night,,487,488,489,490\n"
				+ "17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646\n"
				+ "56,All Saints Day,,483,484,485,486,491\n"
				+ "18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301,9,10,287,288,289,290,291,292,293,298,299,283,284,285,286\n"
				+ "61,Powered by,,543,544,545,546,547,549,550,551,552,553,554,555,556,557,558,559,560,561,562,563,564,565,566,567,571,572,574,575,576,577,578,579,580,581,582,583,584,585,586,587,588,589,590,591,593,594,595,596,597,598,599,600,601,602,603,604,605,606,607,608,609,610,611,612,613,614,615,616,617,618,619,620,621,622,623,624,625,626,627,628,629,630,631,632,633,634,635,636,647,648,649,650,651,652,653,654,655,656,657,658,659,660,661,666,667,668,669,670,671,672,673,674,680,681,682,683,684,685,686,687,688,689,690,691,692,693,694,695,696,697,698,699,706,707,708,709,710,711,712,713,714,715,716,722,723,724,725,726,729,730,736,737,738,739,740,741,742,743,744,745,746,747,748,749,750,751,752,771,772,773,774,775,776,777,778,779,780,781,795,796,797,798,799,800,801,802,803,804,805,806,818,819,820,821,822,823,824,825,826,827,828,847,848,849,850,851,852,853,854,855,856,857,858,859,860,861,862,863,867,868,869,870,871,872,873,874,875,876,877,878,879");
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		Point outSize = new Point();
		// Taking the shorter of the two display sides makes the result independent of orientation.
		wm.getDefaultDisplay().getSize(outSize);
		int sw = Math.min(outSize.x, outSize.y);
		wantHD = (sw > 700);
		 
		// Example: a 1080 x 1920 screen gives sw 1080, hence maxLines 789 and wantHD true; sw 720
		// gives 490 with wantHD still true, and sw 700 gives 407 with wantHD false.
		if (sw >= 1200)
			maxLines = 937;
		else if (sw >= 1080)
			maxLines = 789;
		else if (sw >= 750)
			maxLines = 570;
		else if (sw >= 720)
			maxLines = 490;
		else
			maxLines = 407;
		// Each DrawingHelpers.templates row is read as resource, mask, hue, x, y, width, height;
		// rows with a zero resource are skipped, and the row index becomes the template id.
		for (int i = 0; i < DrawingHelpers.templates.length; i++) {
			int resId[] = DrawingHelpers.templates[i]; 
			if (resId[0] == 0)
				continue;
			sheetTemplates.add(new Template(i, resId[0], resId[1], resId[2], resId[3], resId[4], resId[5], resId[6]));
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		pref.edit().remove("templatePath");
		// A stored approved path wins unless it is missing or ends with "emulated", in which case
		// a folder is picked again.
		templatePath = pref.getString("approvedTemplatePath", null);
		if (templatePath == null || templatePath.endsWith("emulated")) {
			StatFs fsInternal = new StatFs(App.getContext().getFilesDir().getPath());
			// Available blocks divided by 4096 times block size divided by 256 is roughly the free
			// space in MiB, so the test below means under about 50 MiB free internally. An
			// internal card folder is preferred, the external card is used only when internal
			// space is that low, and the app files folder otherwise.
			long freeSpace = ((fsInternal.getAvailableBlocksLong() >> 12) * (fsInternal.getBlockSizeLong() >> 8));
			if (DataAdapter.internalSdcard != null)
				templatePath = DataAdapter.internalSdcard + File.separator + "bothermenotes";
			else if (DataAdapter.externalSdcard != null && freeSpace < 50)
				templatePath = DataAdapter.externalSdcard + File.separator + "bothermenotes";
			else
				templatePath = App.getContext().getFilesDir().getPath();
		}
		try {
			new File(templatePath).mkdirs();
			StatFs fs = new StatFs(templatePath);
			fs.getAvailableBlocksLong();
			fs.getBlockSizeLong();
		}
		catch (Exception e) { e.toString(); }
		// A .nomedia file in the folder keeps Android's media scanner from indexing the template
		// pictures.
		File nomediaFile = new File(templatePath + "/.nomedia");
		if (nomediaFile.exists() == false) {
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
			}
		}
		// The lists ship with the app (assets) and are put where they are read when missing.
		for (String name : new String[] { "cat.txt", "pics.txt", "flowerb.html" })
			copyAssetIfMissing(name);
		// Each file is read with one read call into a char buffer sized by its byte length; an
		// empty file makes read return -1, which Math.max turns into an empty string.
		String content = "";
		File catFile = new File(templatePath + "/cat.txt");
		if (catFile.exists()) {
			try {
				FileReader fileReader = new FileReader(catFile);
				char[] buff = new char[(int)catFile.length()];
				BufferedReader bfReader = new BufferedReader(fileReader, 8192);
				int count = bfReader.read(buff);
				bfReader.close();
				content = new String(buff, 0, Math.max(count, 0));
			}
			catch (Exception e) {
				e.toString();
			}
		}
		// Text containing "<" is skipped, so markup saved in place of the list is never parsed; if
		// parsing throws, the file is deleted and the next start copies the asset again.
		if (content.length() > 0 && !content.contains("<")) {
			try {
				updateCategories(content);
			}
			catch (Exception e) {
				catFile.delete();
			}
		}
		content = "";
		File picsFile = new File(templatePath + "/pics.txt");
		if (picsFile.exists()) {
			try {
				FileReader fileReader = new FileReader(picsFile);
				char[] buff = new char[(int)picsFile.length()];
				BufferedReader bfReader = new BufferedReader(fileReader, 8192);
				int count = bfReader.read(buff);
				bfReader.close();
				content = new String(buff, 0, Math.max(count, 0));
			}
			catch (Exception e) {
				e.toString();
			}
		}
		// Only a leading "<" rejects pics.txt, unlike the cat.txt test above; a parse failure
		// deletes the file, while lines merged before the failure stay in sheetTemplates.
		if (content.length() > 0 && !content.startsWith("<")) {
			try {
				updatePics(content);
			}
			catch (Exception e) {
				picsFile.delete();
			}
		}
		content = "";
		File flowerFile = new File(templatePath + "/flowerb.html");
		if (flowerFile.exists()) {
			try {
				FileReader fileReader = new FileReader(flowerFile);
				char[] buff = new char[(int)flowerFile.length()];
				BufferedReader bfReader = new BufferedReader(fileReader, 8192);
				int count = bfReader.read(buff);
				bfReader.close();
				content = new String(buff, 0, Math.max(count, 0));
			}
			catch (Exception e) {
				e.toString();
			}
		}
		// Only non-empty content whose last character is ">" replaces the banner, so a trailing
		// newline keeps the built-in one.
		if (content.length() > 0 && content.endsWith(">"))
			html1800flowers = content;
	}
	
	/**
	 * A file already in the folder is never overwritten, so it survives restarts. The asset stream
	 * opens first, so a missing asset throws before any empty output file is created; IO errors
	 * are swallowed.
	 */
	static void copyAssetIfMissing(String name) {
		File file = new File(templatePath, name);
		if (file.exists())
			return;
		try (InputStream in = App.getContext().getAssets().open(name); FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
		}
		catch (IOException e) {
			e.toString();
		}
	}

	/**
	 * Returns a bitmap no taller than maxLines. A null bitmap, or one narrower than masterSize[0],
	 * is replaced by a decode of imgFile; a result within the cap is returned as is, and a failed
	 * decode returns null.
	 */
	public static Bitmap downscaleThisIfNeeded(Bitmap bitmapOrg, File imgFile) {
		if (bitmapOrg == null || bitmapOrg.getWidth() < DrawingHelpers.masterSize[0])
			bitmapOrg = BitmapFactory.decodeFile(imgFile.getPath());
		if (bitmapOrg == null || bitmapOrg.getHeight() <= maxLines)
			return bitmapOrg;
        // Width and height use the same factor: with maxLines 789, a picture 1200 wide and 1600
        // high gets about 0.493, giving roughly 592 x 789.
        float scaleHeight = ((float) maxLines) / bitmapOrg.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleHeight, scaleHeight);
        Bitmap scaled = Bitmap.createBitmap(bitmapOrg, 0, 0,
        		bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
        // cache the scaled copy next to the original as "_opt.png"
        File outImgFile = new File(imgFile.getPath().replace(".png", "_opt.png"));
        try (FileOutputStream out = new FileOutputStream(outImgFile)) {
        	scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e) {
        	e.toString();
        }
        return scaled;
	}
	
	/**
	 * Returns null on success, when the picture is already cached, or when a failure comes after
	 * the picture was saved; only an unknown id, an empty url, or an error before the picture is
	 * fully written yields a message string.
	 */
	public static String downloadTemplate(int i) {
		boolean failed = true;
		String exc = null;
		Template tmpl = null;
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get(j).id != i)
				continue;
			tmpl = sheetTemplates.get( j );
			break;
		}
		if (tmpl == null || tmpl.url == null || tmpl.url.length() <= 0)
			return "Template URL unknown.";
		File maskFile =  new File(templatePath + "/T" + i + "_mask.png");
		try {
			// hasMask first reflects whether a mask is already cached, which decides below whether
			// one is fetched.
			tmpl.hasMask = maskFile.exists();
			File file = new File( templatePath + "/T" + i + ".png" );
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			// a cached picture narrower than 916 px is not the HD version; drop it so it gets downloaded again
			if (tmpl.hdAvailable && wantHD && file.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				InputStream inputStream = null;
				try {
					// inJustDecodeBounds reads only the header, so outWidth is known without
					// loading pixels; a file whose header cannot be read also fails the width test
					// and is deleted.
					options.inJustDecodeBounds = true;
					inputStream = new FileInputStream(file);
					BitmapFactory.decodeStream(inputStream, null, options);
				} catch (Throwable e) {
					e.toString();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
				if (options.outWidth < 916) {
					file.delete();
				}
			}
			// Everything from here, mask handling included, runs only when the picture is missing;
			// an already cached picture returns null without checking or fetching its mask.
			if (!file.exists()) {
				URL detailsUrl = new URL("https://www.cardtemplates.example/templates/images/joomgallery/details/" + tmpl.url);
				URL originalsUrl = new URL("https://www.cardtemplates.example/templates/images/joomgallery/originals/" + tmpl.url);
				// HD devices fetch from the originals path, others from the details path, both
				// followed by the template url; the 8 s timeouts apply to connecting and to each
				// read.
				HttpURLConnection c = (HttpURLConnection) (wantHD ? originalsUrl : detailsUrl).openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.setConnectTimeout(8000);
				c.setReadTimeout(8000);
				c.connect();
				InputStream fisToWrite = c.getInputStream();
				FileOutputStream fos = null;
				byte[] buffer = new byte[8192];
				int in;
				try {
					fos = new FileOutputStream(file);
					while ((in = fisToWrite.read(buffer)) != -1) {
						fos.write(buffer, 0, in);
					}
				}
				finally {
					// The file is closed before the network stream, and the connection is released
					// even when the copy throws; that exception then reaches the outer catch with
					// failed still true.
					try {
						if (fos != null)
							fos.close();
					}
					finally {
						fisToWrite.close();
						c.disconnect();
					}
				}
				// From here on the picture counts as saved, so later errors are swallowed and the
				// method still returns null.
				failed = false;
				if (wantHD && file.exists()) {
					try {
						// Writes the T<id>_opt.png copy when the download is taller than maxLines;
						// the returned bitmap is discarded.
						downscaleThisIfNeeded(null, file);
					}
					catch (Throwable t) {
						t.toString();
					}
				}
				// Same path as maskFile; a cached mask narrower than 916 px is dropped when an HD
				// mask can be had, which makes the fetch below run.
				File htmlFile = new File( templatePath + "/T" + i + "_mask.png" );
				if ((tmpl.maskAvailable && wantHD && tmpl.hdAvailable) && htmlFile.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					InputStream inputStream = null;
					try {
						options.inJustDecodeBounds = true;
						inputStream = new FileInputStream(htmlFile);
						BitmapFactory.decodeStream(inputStream, null, options);
					} catch (Throwable e) {
						e.toString();							
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
						    }
						}
					}
					if (options.outWidth < 916) {
						htmlFile.delete();
						tmpl.hasMask = false;
					}
				}
				// Fetched only when the name marked a mask and none is cached; HD devices use the
				// framemaskshd path.
				if ((tmpl.hasMask == false) && tmpl.maskAvailable) {
					URL framemasksUrl = new URL("https://www.cardtemplates.example/templates/images/joomgallery/framemasks/" + tmpl.url);
					URL framemaskshdUrl = new URL("https://www.cardtemplates.example/templates/images/joomgallery/framemaskshd/" + tmpl.url);
					c = (HttpURLConnection) (wantHD ? framemaskshdUrl : framemasksUrl).openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(true);
					c.setConnectTimeout(8000);
					c.setReadTimeout(8000);
					c.connect();
					fisToWrite = c.getInputStream();
					int totalRead = 0;
					try (FileOutputStream maskOut = new FileOutputStream(htmlFile)) {
						while ((in = fisToWrite.read(buffer)) != -1) {
							maskOut.write(buffer, 0, in);
							totalRead += in;
						}
					}
					finally {
						fisToWrite.close();
						c.disconnect();
					}
					// responses under 100 bytes are not a valid mask image
					if (totalRead >= 100)
						tmpl.hasMask = true;
					else
						maskFile.delete();
				}
				// Caches a mask copy capped at maxLines, as done for the picture.
				if (wantHD && maskFile.exists()) {
					try {
						downscaleThisIfNeeded(null, maskFile);
					}
					catch (Throwable t) {
						t.toString();
					}
				}
			}
		} catch (Exception e) {
			e.toString();
			if (failed)
				exc = "Unable to download a template: " + e;
		}
		return exc;
	}

	public static String templatePath;
	
	/**
	 * True when the id is known and either its bundled drawable, measured for density 240 from the
	 * header only, is at least masterSize[0] wide (twice that with scaleHD), or T<id>.png exists.
	 * For example, a 500-wide drawable with masterSize[0] of 500 passes without HD, but with HD
	 * falls through to the file check.
	 */
	public static boolean isSheetAvailable(Context context, int i, boolean scaleHD) {
		Template tmpl = null;
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if ( sheetTemplates.get( j ).id != i )
				continue;
			tmpl = sheetTemplates.get( j );
			break;
		}
		if (tmpl == null)
			return false;
		if (tmpl.resourceId != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTargetDensity = 240;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), tmpl.resourceId, options);
			if (options.outWidth >= DrawingHelpers.masterSize[0] * (scaleHD ? 2 : 1)) {
				return true;
			}
		}
		return (new File(templatePath + "/T" + i + ".png")).exists();
	}
	
	public static Bitmap getSheetBitmap(Context context, int i) {
		return getSheetBitmap(context, i, false);
	}
	
	/**
	 * An id of -1 means template 0. With allowScale a missing or too-small sheet is downloaded
	 * first and its error string ignored; an unknown id falls back to the first template, so the
	 * list must not be empty.
	 */
	public static Bitmap getSheetBitmap(Context context, int i, boolean allowScale) {
		Bitmap bitmap = null;
		if (i == -1)
			i = 0;

		if (allowScale) {
			if (!isSheetAvailable(context, i, wantHD))
				downloadTemplate(i);
		}
		
		Template tmpl = sheetTemplates.get(0);
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get( j ).id != i)
				continue;
			tmpl = sheetTemplates.get( j );
			break;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = 240;
		
		File imgFile = null;
		
		// Sources in priority: the cached _opt copy, then the bundled drawable, then
		// downscaleThisIfNeeded, which decodes T<id>.png when nothing, or only a bitmap narrower
		// than masterSize[0], was loaded.
		if ((imgFile = new File(templatePath + "/T" + tmpl.id + "_opt.png")).exists())
			try {
				bitmap = BitmapFactory.decodeFile(templatePath + "/T" + tmpl.id + "_opt.png", options);
			}
			catch (Throwable t) {
			}
		
		if (bitmap == null && tmpl.resourceId != 0)
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), tmpl.resourceId, options);
			} catch (Throwable t) {
			}
		
		imgFile = new File(templatePath + "/T" + tmpl.id + ".png");
		try {
			bitmap = downscaleThisIfNeeded(bitmap, imgFile);
		}
		catch (Throwable t) {
		}

		// When no source produced a bitmap, T<id>.png is deleted, so a later call with allowScale
		// downloads it again.
		if (bitmap == null) {
			imgFile.delete();
		}
		
		return bitmap;
	}
	
	/**
	 * Returns null when the template has neither a bundled mask nor a readable downloaded one; an
	 * unknown id uses the first template.
	 */
	public static Bitmap getMaskBitmap(Context context, int i) {
		Bitmap bitmap = null;
		Template tmpl = sheetTemplates.get(0);
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get( j ).id != i)
				continue;
			tmpl = sheetTemplates.get( j );
			break;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = 240;
		if (tmpl.maskId != 0) {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), tmpl.maskId, options);
			} catch (Throwable t) {
			}
		}
		// fall back to the downloaded mask when there is no bundled one or it is too small for HD
		if (bitmap == null || (wantHD && bitmap.getWidth() <= 458)) {
			try {
				File htmlFile = new File(templatePath + "/T" + tmpl.id + "_mask.png");
				if (htmlFile.exists()) {
					// The _mask_opt copy is preferred over the full mask; if the chosen file fails
					// to decode, the full mask file is deleted.
					if ((new File(templatePath + "/T" + tmpl.id + "_mask_opt.png")).exists())
						bitmap = BitmapFactory.decodeFile(templatePath + "/T" + tmpl.id + "_mask_opt.png", options);
					else
						bitmap = BitmapFactory.decodeFile(templatePath + "/T" + tmpl.id + "_mask.png", options);
					if (bitmap == null)
						htmlFile.delete();
				}
			} catch (Throwable t) {
			}
		}
		try {
			// A null bitmap, or one narrower than masterSize[0], is replaced by a fresh decode of
			// T<id>_mask.png; a taller result is capped at maxLines and may leave a _mask_opt
			// copy.
			bitmap = downscaleThisIfNeeded(bitmap, new File(templatePath + "/T" + tmpl.id + "_mask.png"));
		}
		catch (Throwable t) {
		}
		return bitmap;
	}
	
	/**
	 * Scans by id and falls back to the first template's value, so an empty sheetTemplates throws
	 * IndexOutOfBoundsException; the getters below share this lookup.
	 */
	public static int getWritableAreaX(int i) {
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get( j ).id != i)
				continue;
			return sheetTemplates.get( j ).writableAreaX;
		}
		return sheetTemplates.get( 0 ).writableAreaX;
	}
	
	/**
	 * Same lookup and fallback, returning the top edge of the writable area.
	 */
	public static int getWritableAreaY(int i) {
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get( j ).id != i)
				continue;
			return sheetTemplates.get( j ).writableAreaY;
		}
		return sheetTemplates.get( 0 ).writableAreaY;
	}
	
	/**
	 * Same lookup and fallback, returning the writable width.
	 */
	public static int getWritableAreaWidth(int i) {
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get( j ).id != i)
				continue;
			return sheetTemplates.get( j ).writableAreaWidth;
		}
		return sheetTemplates.get( 0 ).writableAreaWidth;
	}
	
	/**
	 * Same lookup and fallback, returning the writable height.
	 */
	public static int getWritableAreaHeight(int i) {
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get( j ).id != i)
				continue;
			return sheetTemplates.get( j ).writableAreaHeight;
		}
		return sheetTemplates.get( 0 ).writableAreaHeight;
	}
	
	/**
	 * Hue comes from the third pics.txt field or the bundled row; same lookup and fallback as the
	 * writable-area getters.
	 */
	public static int getHueValue(int i) {
		for (int j = 0; j < sheetTemplates.size(); j++) {
			if (sheetTemplates.get( j ).id != i)
				continue;
			return sheetTemplates.get( j ).hue;
		}
		return sheetTemplates.get( 0 ).hue;
	}
	
}
