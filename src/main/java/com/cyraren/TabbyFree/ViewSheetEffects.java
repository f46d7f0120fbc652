/*
 * Edits the tempo effect at one tick of a sheet. The caller passes the tick, the tempo and whether
 * the effect is on; a checkbox enables the tempo field, which takes only digits. Save caps the
 * value at maxTempo, raises it to minTempo, and returns the tick, the checkbox state and the tempo
 * with RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package com.cyraren.TabbyFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class ViewSheetEffects extends Activity {
	final String TAB_FX = " Tab FX";
	CheckBox tempoCB;
	Button saveB, cancelB;
	EditText tempoET;
	int tick, tempo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sheet_effects);
		// All three keys should be present; a missing int reads as 0.
		Bundle b = getIntent().getExtras();
		setTitle(TAB_FX);
		tick = b.getInt("SHEET_FX_TICK_KEY");
		tempo = b.getInt("SHEET_FX_TEMPO_VAL_KEY");
		tempoCB = (CheckBox)findViewById(R.id.SheetFXTempoCB);
		tempoCB.setChecked(b.getBoolean("SHEET_FX_TEMPO_BOOL_KEY"));
		// setChecked ran before this listener was attached, so the callback cannot fire while
		// tempoET is still unassigned.
		tempoCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				tempoET.setEnabled(arg1);
			}
		});
		tempoET = (EditText)findViewById(R.id.SheetFXTempoET);
		tempoET.setText(Integer.toString(tempo));
		// The initial setChecked raised no callback, so the field's state is matched to the
		// checkbox here.
		tempoET.setEnabled(tempoCB.isChecked());
		tempoET.setOnKeyListener(editValListener);
	    tempoET.setFilters(new InputFilter[] {new InputFilter() {
	    		@Override
	    		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    			if (!isNumeric(source.toString()) && source.length() != 0) return dest.subSequence(dstart, dend);
	    			return null;
	    		}
	    	}
	    });
		saveB = (Button)findViewById(R.id.SheetFXSaveB);
		saveB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Reads the field as a key does, for text typed without key events; then
					// raises tempos under 30 to 30. Unparsable text gives 120, also on screen.
					editValListener.onKey(tempoET, 0, null);
					if (Integer.parseInt(tempoET.getText().toString()) < Tabby.minTempo) {
						tempo = Tabby.minTempo;
						tempoET.setText(Integer.toString(tempo));
					}
				} catch (Exception e) {
					tempoET.setText("120");//invalid tempo, fall back to the default
				}
				returnResult();
			}
		});
		cancelB = (Button)findViewById(R.id.SheetFXCancelB);
		cancelB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancel();
			}
		});
	}
	/**
	 * Reads the field into tempo on each key event, falling back to 120, and caps it at maxTempo,
	 * writing the cap back into the field. Returning false lets the EditText still handle the key.
	 */
	private View.OnKeyListener editValListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
			try {
				tempo = Integer.parseInt(tempoET.getText().toString());
			} catch (Exception e) {
				tempo = 120;
			}
			if (tempo > Tabby.maxTempo) {
				tempo = Tabby.maxTempo;
				tempoET.setText(Integer.toString(tempo));
			}
			return false;
		}
	};
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * The tick is returned unchanged, and the tempo is returned even when the checkbox is off.
	 */
	private void returnResult() {
		Intent data = new Intent();
		Bundle b = new Bundle();
		b.putInt("SHEET_FX_TICK_KEY", tick);
		b.putBoolean("SHEET_FX_TEMPO_BOOL_KEY", tempoCB.isChecked());
		b.putInt("SHEET_FX_TEMPO_VAL_KEY", tempo);
		data.putExtras(b);
		setResult(RESULT_OK, data);
		finish();
	}
	/**
	 * Accepts only the characters '0' to '9'; an empty string counts as numeric.
	 */
	private boolean isNumeric(String s) {
		char[] chars = s.toCharArray();
		for (int x = 0; x < chars.length; x++){
			char c = chars[x];
			if ((c < 48 || c > 57))//0-9
				return false;
		} 
		return true;
	}
}
