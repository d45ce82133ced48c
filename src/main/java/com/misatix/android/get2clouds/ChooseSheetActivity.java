package com.misatix.android.get2clouds;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a note's sheet: first one of TemplateManager's categories, then one of its templates. The
 * chosen template is downloaded when it is not here yet (TemplateManager.getSheetBitmap) and goes
 * back as the result code, like the colour choosers' values. With EXTRA_ID the note takes the
 * sheet and its hue at once and its cached sheet picture is dropped, so the note screen renders
 * the new one.
 */
public class ChooseSheetActivity extends AppCompatActivity {

	public long idFromIntent = -1;
	/** The category whose templates are listed, null while the categories are. */
	public TemplateManager.Category category = null;
	public final List<TemplateManager.Template> templates = new ArrayList<>();
	public ArrayAdapter<String> names;
	public ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_sheet);
		idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);
		names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list = findViewById(R.id.sheetList);
		list.setAdapter(names);
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (category == null)
				showTemplates(TemplateManager.sheetCategories.get(position));
			else
				choose(templates.get(position));
		});
		showCategories();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
	}

	public void showCategories() {
		category = null;
		names.clear();
		for (TemplateManager.Category c : TemplateManager.sheetCategories)
			names.add(c.name);
	}

	/** The category's templates that are known (bundled or listed in pics.txt), in its order. */
	public void showTemplates(TemplateManager.Category c) {
		category = c;
		templates.clear();
		names.clear();
		for (int id : c.sheets)
			for (TemplateManager.Template t : TemplateManager.sheetTemplates)
				if (t.id == id) {
					templates.add(t);
					// the name without its "+", "*" and "." marks
					String name = t.name.replaceFirst("^\\+?\\*?\\.?", "");
					names.add(name.isEmpty() ? String.valueOf(t.id) : name);
				}
	}

	public void choose(final TemplateManager.Template template) {
		list.setEnabled(false);
		new Thread(() -> {
			final Bitmap sheet = TemplateManager.getSheetBitmap(App.getContext(), template.id, true);
			runOnUiThread(() -> chosen(template, sheet != null));
		}, "ChooseSheet").start();
	}

	public void chosen(TemplateManager.Template template, boolean available) {
		list.setEnabled(true);
		if (!available) {
			Toast.makeText(App.getContext(), R.string.sheetNotAvailable, Toast.LENGTH_LONG).show();
			return;
		}
		if (idFromIntent >= 0) {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(idFromIntent);
			if (note != null) {
				note.setSheetType(template.id);
				note.setHueValue(template.hue);
				note.setSolidColor(false);
				dataAdapter.updateBotherMeNote(note);
				try {
					dataAdapter.getSheetFile(idFromIntent).delete();
				} catch (Exception e) {
				}
			}
			dataAdapter.close();
		}
		setResult(template.id, new Intent(this, ChooseSheetActivity.class).putExtra("EXTRA_ID", idFromIntent));
		finish();
	}

	/** Up and back go from a category's templates to the categories, from there to the caller. */
	@Override
	public void onBackPressed() {
		if (category != null)
			showCategories();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
