/*
 * Edits a track's effects at one tick: volume, instrument, pitch bend, modulation, pan, reverb and
 * chorus, each with a checkbox that enables its control. onCreate loads the values, flags,
 * instrument name and bend bounds from the launching intent. Each numeric field gets an input
 * filter and a key listener that parses and clamps its text into the matching int field. The
 * instrument button opens InstSelect with request code 2, and onActivityResult stores the choice.
 * Save reruns all six listeners and returns every flag and value in a RESULT_OK bundle, while
 * cancel returns RESULT_CANCELED with no data.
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
import android.widget.TextView;

public class ViewTrackEffects extends Activity
{

    CheckBox volumeCB;
    EditText volumeET;
    
    CheckBox instCB;
    Button instB;
    
    CheckBox bendCB;
    EditText bendET;
    TextView bendTV;
    
    CheckBox modCB;
    EditText modET;
    
    CheckBox panCB;
    EditText panET;
    
    CheckBox revCB;
    EditText revET;
    
    CheckBox chorusCB;
    EditText chorusET;
    
    Button saveB;
    Button cancelB;
    
    final String FX = " FX";
    
    /**
     * Not edited here; trackNum and tick are echoed back in the result so the caller can tell
     * which track and tick the settings belong to.
     */
    int trackNum;
    int tick;
    
    /**
     * After its listener runs, each int holds its field's parsed and clamped text: volume, mod,
     * reverb and chorus in 0..127, pan in -64..63 and bend in bendMin..bendMax.
     */
    int volume;
    int bend;
    int mod;
    int pan;
    int rev;
    int chorus;
    
    /**
     * instNum is stored 1-based and changes only in onActivityResult; instName is used only as the
     * button label.
     */
    int instNum;
    String instName;
    
    /**
     * Bounds for editBendListener, supplied by the caller; if both keys are absent they read as 0
     * and every bend clamps to 0.
     */
    int bendMax;
    int bendMin;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_track_effects);
        
        // The launching intent must carry extras; getExtras() returns null otherwise and every
        // read below would throw.
        Bundle b = getIntent().getExtras();
        
        setTitle(b.getString("TRACK_FX_TRACK_NAME_KEY") + FX);
        
        trackNum = b.getInt("TRACK_FX_TRACK_NUM_KEY");
        tick = b.getInt("TRACK_FX_TICK_KEY");
        // Absent int extras read as 0. Incoming values are not clamped, so an out-of-range value
        // stays until a key event in that field, or the save, runs its listener.
        volume = b.getInt("TRACK_FX_VOL_VAL_KEY");
        bend = b.getInt("TRACK_FX_BEND_VAL_KEY");
        mod = b.getInt("TRACK_FX_MOD_VAL_KEY");
        pan = b.getInt("TRACK_FX_PAN_VAL_KEY");
        rev = b.getInt("TRACK_FX_REV_VAL_KEY");
        chorus = b.getInt("TRACK_FX_CHORUS_VAL_KEY");
        
        instNum = b.getInt("TRACK_FX_INST_NUM_KEY");
        instName = b.getString("TRACK_FX_INST_NAME_KEY");
        
        // The volume views are looked up by the StringFX ids, so the view_track_effects layout has
        // to contain views with those ids or findViewById returns null and the next line throws.
        volumeCB = (CheckBox) findViewById(R.id.StringFXVolumeCB);
        // Each box is set before its listener is attached, so setting it does not call into its
        // field or button, which is still null at this point; the same order holds for every box
        // below.
        volumeCB.setChecked(b.getBoolean("TRACK_FX_VOL_BOOL_KEY"));
        volumeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                volumeET.setEnabled(isChecked);
            }
        });
        
        volumeET = (EditText) findViewById(R.id.StringFXVolumeET);
        volumeET.setText(Integer.toString(volume));
        volumeET.setEnabled(volumeCB.isChecked());
        volumeET.setOnKeyListener(editVolListener);
        // Volume uses isNumeric, so no minus sign can be typed; a negative value can only arrive
        // in the bundle, and the listener then raises it to 0.
        volumeET.setFilters(new InputFilter[] {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return (isNumeric(source.toString()) || source.length() == 0)? null : dest.subSequence(dstart, dend);
            }
        }});
        
        instCB = (CheckBox) findViewById(R.id.TrackFXInstCB);
        instCB.setChecked(b.getBoolean("TRACK_FX_INST_BOOL_KEY"));
        instCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                instB.setEnabled(isChecked);
            }
        });
        
        instB = (Button) findViewById(R.id.TrackFXInstSelB);
        instB.setText(instName);
        // The button starts enabled only when the incoming instrument flag is set, and instCB's
        // listener toggles it afterwards.
        instB.setEnabled(instCB.isChecked());
        instB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                getInstrument();
            }
        });
        
        bendCB = (CheckBox) findViewById(R.id.TrackFXBendCB);
        bendCB.setChecked(b.getBoolean("TRACK_FX_BEND_BOOL_KEY"));
        bendCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                bendET.setEnabled(isChecked);
            }
        });
        
        bendET = (EditText) findViewById(R.id.TrackFXBendET);
        bendET.setText(Integer.toString(bend));
        bendET.setEnabled(bendCB.isChecked());
        bendET.setOnKeyListener(editBendListener);
        // Bend and pan use isNumericOrMinus because their ranges reach below zero; the other four
        // fields accept digits only.
        bendET.setFilters(new InputFilter[] {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return (isNumericOrMinus(source.toString()) || source.length() == 0)? null : dest.subSequence(dstart, dend);
            }
        }});
        
        // The bounds are read after bendET is set up but before any key can reach
        // editBendListener, the first code to use them.
        bendMin = b.getInt("TRACK_FX_BEND_MIN_KEY");
        bendMax = b.getInt("TRACK_FX_BEND_MAX_KEY");
        bendTV = (TextView) findViewById(R.id.TrackFXBendUnitTV);
        // Shows the allowed range; for example bendMin -200 and bendMax 200 give "[-200, 200]
        // cents".
        bendTV.setText("[" + Integer.toString(bendMin) + ", " + Integer.toString(bendMax) + "] cents");
        
        modCB = (CheckBox) findViewById(R.id.TrackFXModCB);
        modCB.setChecked(b.getBoolean("TRACK_FX_MOD_BOOL_KEY"));
        modCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                modET.setEnabled(isChecked);
            }
        });
        
        modET = (EditText) findViewById(R.id.TrackFXModET);
        modET.setText(Integer.toString(mod));
        modET.setEnabled(modCB.isChecked());
        modET.setOnKeyListener(editModListener);
        modET.setFilters(new InputFilter[] {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return (isNumeric(source.toString()) || source.length() == 0)? null : dest.subSequence(dstart, dend);
            }
        }});
        
        panCB = (CheckBox) findViewById(R.id.TrackFXPanCB);
        panCB.setChecked(b.getBoolean("TRACK_FX_PAN_BOOL_KEY"));
        panCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                panET.setEnabled(isChecked);
            }
        });
        
        panET = (EditText) findViewById(R.id.TrackFXPanET);
        panET.setText(Integer.toString(pan));
        panET.setEnabled(panCB.isChecked());
        panET.setOnKeyListener(editPanListener);
        panET.setFilters(new InputFilter[] {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return (isNumericOrMinus(source.toString()) || source.length() == 0)? null : dest.subSequence(dstart, dend);
            }
        }});
        
        revCB = (CheckBox) findViewById(R.id.TrackFXReverbCB);
        revCB.setChecked(b.getBoolean("TRACK_FX_REV_BOOL_KEY"));
        revCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                revET.setEnabled(isChecked);
            }
        });
        
        revET = (EditText) findViewById(R.id.TrackFXReverbET);
        revET.setText(Integer.toString(rev));
        revET.setEnabled(revCB.isChecked());
        revET.setOnKeyListener(editRevListener);
        revET.setFilters(new InputFilter[] {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return (isNumeric(source.toString()) || source.length() == 0)? null : dest.subSequence(dstart, dend);
            }
        }});
        
        chorusCB = (CheckBox) findViewById(R.id.TrackFXChorusCB);
        chorusCB.setChecked(b.getBoolean("TRACK_FX_CHORUS_BOOL_KEY"));
        chorusCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                chorusET.setEnabled(isChecked);
            }
        });
        
        chorusET = (EditText) findViewById(R.id.TrackFXChorusET);
        chorusET.setText(Integer.toString(chorus));
        chorusET.setEnabled(chorusCB.isChecked());
        chorusET.setOnKeyListener(editChorusListener);
        chorusET.setFilters(new InputFilter[] {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return (isNumeric(source.toString()) || source.length() == 0)? null : dest.subSequence(dstart, dend);
            }
        }});
        
        saveB = (Button) findViewById(R.id.TrackFXSaveB);
        saveB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                returnResult();
            }
        });
        
        cancelB = (Button) findViewById(R.id.TrackFXCancelB);
        cancelB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                cancel();
            }
        });
    }
    
    private void getInstrument()
    {
        Intent i = new Intent(this, InstSelect.class);
        // Forwards the int array received under INST_TUNS_KEY unchanged; if the launching intent
        // lacks it, null is put.
        i.putExtra("INST_TUNS_KEY", getIntent().getIntArrayExtra("INST_TUNS_KEY"));
        // Request code 2 is the value onActivityResult checks to pick out this reply.
        startActivityForResult(i, 2);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 2)
        {
            // resultCode is tested first and && short-circuits, so a cancelled reply never reaches
            // data.getExtras(); an INST_SEL of 0 or 1 leaves instNum, instName and the label
            // unchanged.
            if(resultCode == RESULT_OK && data.getExtras().getInt("INST_SEL") > 1)
            {
                // The code assumes an OK result always carries extras; if the extras bundle is
                // null, this throws.
                // Rows count CANCEL and Drum Set first, which leave the instrument as it was;
                // instruments are stored 1-based.
                instNum = data.getExtras().getInt("INST_SEL") - 1;
                // For example INST_SEL 5 stores instNum 4 and the returned INST_NAME becomes the
                // button label.
                instName = data.getExtras().getString("INST_NAME");
                // instCB is left as it is, so a chosen instrument is still sent on save with
                // whatever flag the box shows.
                instB.setText(instName);
            }
        }
    }
    
    /**
     * No data goes back, so every edit on this screen, including a chosen instrument, is dropped.
     */
    private void cancel()
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * Every value and flag is sent whether or not its box is checked. Each field is read again as
     * a key does, so edits without key events count too.
     */
    private void returnResult()
    {
        // All six fields are read before packing, so each int matches the final text, and any
        // clamp is written back to its field before the screen closes.
        editVolListener.onKey(volumeET, 0, null);
        editBendListener.onKey(bendET, 0, null);
        editModListener.onKey(modET, 0, null);
        editPanListener.onKey(panET, 0, null);
        editRevListener.onKey(revET, 0, null);
        editChorusListener.onKey(chorusET, 0, null);
        // Create Intent to send back results
        Intent data = new Intent();
        Bundle b = new Bundle();
        
        // Pack up data to return
        b.putInt("TRACK_FX_TRACK_NUM_KEY", trackNum);
        // trackNum and tick go back unchanged and are the only values not paired with a flag.
        b.putInt("TRACK_FX_TICK_KEY", tick);
        
        b.putBoolean("TRACK_FX_VOL_BOOL_KEY", volumeCB.isChecked());
        b.putInt("TRACK_FX_VOL_VAL_KEY", volume);
        
        b.putBoolean("TRACK_FX_INST_BOOL_KEY", instCB.isChecked());
        // This is the incoming number unless a reply from InstSelect replaced it.
        b.putInt("TRACK_FX_INST_NUM_KEY", instNum);
        
        b.putBoolean("TRACK_FX_BEND_BOOL_KEY", bendCB.isChecked());
        b.putInt("TRACK_FX_BEND_VAL_KEY", bend);
        
        b.putBoolean("TRACK_FX_MOD_BOOL_KEY", modCB.isChecked());
        b.putInt("TRACK_FX_MOD_VAL_KEY", mod);
        
        b.putBoolean("TRACK_FX_PAN_BOOL_KEY", panCB.isChecked());
        b.putInt("TRACK_FX_PAN_VAL_KEY", pan);
        
        b.putBoolean("TRACK_FX_REV_BOOL_KEY", revCB.isChecked());
        b.putInt("TRACK_FX_REV_VAL_KEY", rev);
        
        b.putBoolean("TRACK_FX_CHORUS_BOOL_KEY", chorusCB.isChecked());
        b.putInt("TRACK_FX_CHORUS_VAL_KEY", chorus);
        
        // Load up intent
        data.putExtras(b);
        
        // Send back result with intent
        setResult(RESULT_OK, data);
        
        // Close current screen
        finish();
    }
    
  //Validates input in volume edit text
    private View.OnKeyListener editVolListener = new View.OnKeyListener()
    {
        // The listener runs before the EditText applies the key and runs for both key down and key
        // up, so the key-down read lacks the character being typed; returning false lets the
        // EditText still process the key.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            try {
                volume = Integer.parseInt(volumeET.getText().toString());
            } catch(Exception e)
            {
                // Empty text or a number too large for int fails to parse and becomes 0; for
                // example "3000000000" gives 0, not 127.
                volume = 0;
            }
            
            // For example 200 becomes 127; the text is rewritten only when the value was clamped.
            if(volume > 127)
            {
                volume = 127;
                volumeET.setText(Integer.toString(volume));
            } else if(volume < 0) {
                volume = 0;
                volumeET.setText(Integer.toString(volume));
            }
            return false;
        }  
    }; 
    
    //Validates input in bend edit text
    private View.OnKeyListener editBendListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            try {
                bend = Integer.parseInt(bendET.getText().toString());
            } catch(Exception e)
            {
                bend = 0;
            }
            
            // With bounds -200 and 200, "-500" becomes -200; a failed parse gives 0 first, and
            // that 0 is then raised to bendMin whenever bendMin is above 0.
            if(bend > bendMax)
            {
                bend = bendMax;
                bendET.setText(Integer.toString(bend));
            } else if(bend < bendMin) {
                bend = bendMin;
                bendET.setText(Integer.toString(bend));
            }
            return false;
        }  
    }; 
    
    //Validates input in mod edit text
    private View.OnKeyListener editModListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            try {
                mod = Integer.parseInt(modET.getText().toString());
            } catch(Exception e)
            {
                mod = 0;
            }
            
            // Same 0..127 clamp as volume; a value from the bundle below 0 becomes 0 on the first
            // read.
            if(mod > 127)
            {
                mod = 127;
                modET.setText(Integer.toString(mod));
            } else if(mod < 0) {
                mod = 0;
                modET.setText(Integer.toString(mod));
            }
            return false;
        }  
    }; 
    
    //Validates input in pan edit text
    private View.OnKeyListener editPanListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            try {
                pan = Integer.parseInt(panET.getText().toString());
            } catch(Exception e)
            {
                pan = 0;
            }
            
            // For example "-100" becomes -64 and "80" becomes 63, while a lone "-" fails to parse
            // and gives 0, which is in range.
            if(pan > 63)
            {
                pan = 63;
                panET.setText(Integer.toString(pan));
            } else if(pan < -64) {
                pan = -64;
                panET.setText(Integer.toString(pan));
            }
            return false;
        }  
    }; 
    
    //Validates input in reverb edit text
    private View.OnKeyListener editRevListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            try {
                rev = Integer.parseInt(revET.getText().toString());
            } catch(Exception e)
            {
                rev = 0;
            }
            
            // Reverb keeps the same 0..127 bounds; only digits can be typed, so the lower clamp
            // only matters for a negative incoming value.
            if(rev > 127)
            {
                rev = 127;
                revET.setText(Integer.toString(rev));
            } else if(rev < 0) {
                rev = 0;
                revET.setText(Integer.toString(rev));
            }
            return false;
        }  
    }; 
    
    //Validates input in chorus edit text
    private View.OnKeyListener editChorusListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            try {
                chorus = Integer.parseInt(chorusET.getText().toString());
            } catch(Exception e)
            {
                chorus = 0;
            }
            
            // Chorus is clamped like reverb, and the field is rewritten with the stored value only
            // when a bound was applied.
            if(chorus > 127)
            {
                chorus = 127;
                chorusET.setText(Integer.toString(chorus));
            } else if(chorus < 0) {
                chorus = 0;
                chorusET.setText(Integer.toString(chorus));
            }
            return false;
        }  
    }; 
    
    
    /**
     * True when each character is a digit or '-', wherever the minus sits; "" returns true, and
     * "1-2" passes even though the listener then parses it to 0.
     */
    private boolean isNumericOrMinus(String str)
    {  
        char[] nums = str.toCharArray();
        
        for(int x = 0; x < nums.length; x++)
        {
            if(!(nums[x] >= '0' && nums[x] <= '9') && !(nums[x] == '-'))
            {
                return false;  
            }
        }
        
        return true;
    }
    
    /**
     * Digits only, and "" returns true; the filters pass the whole source text, so one bad
     * character, as in pasting "12a", cancels the entire insertion.
     */
    private boolean isNumeric(String str)
    {  
        char[] nums = str.toCharArray();
        
        for(int x = 0; x < nums.length; x++)
        {
            if(!(nums[x] >= '0' && nums[x] <= '9'))
            {
                return false;  
            }
        }
        
        return true;
    }
}
