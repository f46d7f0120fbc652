/*
 * Edits one string's volume effect. onCreate reads the track, tick, string number, volume and its
 * on/off flag from the launching intent's extras, then fills a checkbox and a numeric field. The
 * key listener parses and clamps the field into the volume int. Save runs that listener once more
 * and returns every value in a RESULT_OK bundle. Cancel returns RESULT_CANCELED with no data.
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

public class ViewStringEffects extends Activity
{

    CheckBox volumeCB;
    EditText volumeET;
  
    Button saveB;
    Button cancelB;
    
    final String STRING_FX = " String FX";
    
    /**
     * trackNum, tick and string are never shown or edited here; they are only copied back into the
     * result so the caller can match the reply to what it sent.
     */
    int trackNum;
    int tick;
    int string;
    /**
     * Holds the raw incoming extra until the listener first runs, and from then on the parsed
     * value clamped to -128..127.
     */
    int volume;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_string_effects);
        
        // The launching intent must carry extras, since getExtras() returns null otherwise and the
        // reads below would throw; absent int keys read as 0 and an absent boolean as false.
        Bundle b = getIntent().getExtras();
        
        setTitle(b.getString("TRACK_FX_TRACK_NAME_KEY") + STRING_FX);
        
        trackNum = b.getInt("STRINGS_FX_TRACK_NUM_KEY");
        tick = b.getInt("STRINGS_FX_TICK_KEY");
        string = b.getInt("STRINGS_FX_STRING_NUM_KEY");
        volume = b.getInt("STRINGS_FX_VOL_VAL_KEY");
        
        volumeCB = (CheckBox) findViewById(R.id.StringFXVolumeCB);
        // The box is set before its listener is attached, so this call does not reach volumeET,
        // which is still null here; later taps run the listener only after volumeET is assigned
        // below.
        volumeCB.setChecked(b.getBoolean("STRINGS_FX_VOL_BOOL_KEY"));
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
        volumeET.setOnKeyListener(editValListener);
        // Returning null keeps the typed text, and returning the replaced slice of dest undoes it,
        // so one bad character cancels the whole insertion; deletions have an empty source and
        // always pass.
        volumeET.setFilters(new InputFilter[] {new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return (isNumericOrMinus(source.toString()) || source.length() == 0)? null : dest.subSequence(dstart, dend);
            }
        }});
        
        saveB = (Button) findViewById(R.id.StringFXSaveB);
        saveB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                returnResult();
            }
        });
        
        cancelB = (Button) findViewById(R.id.StringFXCancelB);
        cancelB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                cancel();
            }
        });
    }
    
    private void cancel()
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * The field is read again as a key does, so a change that raises no key event, such as a
     * paste, is saved too.
     */
    private void returnResult()
    {
        // The null event is harmless because the listener never reads its event; the call just
        // parses and clamps the current text.
        editValListener.onKey(volumeET, 0, null);
        // Create Intent to send back results
        Intent data = new Intent();
        Bundle b = new Bundle();
        
        // Pack up data to return
        b.putInt("STRINGS_FX_TRACK_NUM_KEY", trackNum);
        b.putInt("STRINGS_FX_TICK_KEY", tick);
        b.putInt("STRINGS_FX_STRING_NUM_KEY", string);
        // The value is sent even when the box is unchecked, so the caller gets both the flag and
        // the last value.
        b.putBoolean("STRINGS_FX_VOL_BOOL_KEY", volumeCB.isChecked());
        b.putInt("STRINGS_FX_VOL_VAL_KEY", volume);
        
        // Load up intent
        data.putExtras(b);
        
        // Send back result with intent
        setResult(RESULT_OK, data);
        
        // Close current screen
        finish();
    }
    
  //Validates input in volume edit text
    private View.OnKeyListener editValListener = new View.OnKeyListener()
    {
        // A key listener runs before the EditText applies the key, once on key down and once on
        // key up, so the key-down read misses the character being typed and the key-up read picks
        // it up; returning false lets the EditText still handle the key.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            try {
                volume = Integer.parseInt(volumeET.getText().toString());
            } catch(Exception e)
            {
                // Empty text, a lone minus, "1-2" and numbers beyond the int range all fail to
                // parse and give 0; for example "99999999999" becomes 0, not 127.
                volume = 0;
            }
            
            // For example 300 becomes 127 and -200 becomes -128, and the text is rewritten only in
            // these two cases so the field shows what is stored.
            if(volume > 127)
            {
                volume = 127;
                volumeET.setText(Integer.toString(volume));
            } else if(volume < -128) {
                volume = -128;
                volumeET.setText(Integer.toString(volume));
            }
            return false;
        }  
    }; 
    
    
    /**
     * True when every character is a digit or '-', wherever the minus sits; an empty string has no
     * characters and returns true.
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
}
