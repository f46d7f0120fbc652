/*
 * Lets the user set the MIDI note number of each string of one track, either by typing into one
 * numeric field per string or by picking a preset from the options menu. onCreate builds one field
 * and note-letter label per entry of the incoming tuning array. Key events and presets both write
 * into the shared tunings array and refresh the labels through letterFromMidiNum. Apply re-reads
 * every field and returns the track number and array to the caller; cancel returns no data.
 */
package com.cyraren.TabbyFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Class used to set open string MIDI notes for a track.  Provides
// several chooseable presets as well as manual entry.

public class ViewTrackTuning extends Activity
{
  EditText[] tuningETs;
  TextView[] tuningTVs;
  TextView hintTV;
  Button saveB, cancelB;
  /**
   * Track index received from the caller and sent back unchanged, so the caller knows which track
   * the values belong to.
   */
  int trackNum;
  /**
   * Shared working values: index i backs tuningETs[i] and tuningTVs[i], and the array itself is
   * what returnResult sends back.
   */
  int[] tunings;
  int numStrings;
  boolean drums;

  final String TUNING = " String Tuning";
  /**
   * Option-menu item ids, one per preset; they run from Menu.FIRST to Menu.FIRST+7, the range
   * onOptionsItemSelected checks.
   */
  final int standard_guitar = Menu.FIRST;
  final int drop_d_guitar = Menu.FIRST+1;
  final int four_bass = Menu.FIRST+2;
  final int five_bass = Menu.FIRST+3;
  final int six_bass = Menu.FIRST+4;
  final int drop_d_four_bass = Menu.FIRST+5;
  final int standard_drum = Menu.FIRST+6;
  final int zero_drum = Menu.FIRST+7;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle b = getIntent().getExtras();
    setTitle(b.getString("TRACK_FX_TRACK_NAME_KEY") + TUNING);
    drums = b.getBoolean("TRACK_IS_DRUMS_KEY");
    trackNum = b.getInt("TUNING_TRACK_NUM_KEY");
    tunings = b.getIntArray("TUNING_VALS_KEY");
    // The length of the incoming array sets how many field rows are built, so the caller decides
    // the string count.
    tuningETs = new EditText[tunings.length];
    tuningTVs = new TextView[tunings.length];

    LinearLayout ll = new LinearLayout(this);
    ll.setOrientation(LinearLayout.VERTICAL);
    hintTV = new TextView(this);
    hintTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    hintTV.setText("access the menu for preset tunings");
    hintTV.setOnTouchListener(new OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        // Tapping the hint opens the options panel directly, so presets can be reached without a
        // hardware menu key.
        getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return true;
      }
    });
    ll.addView(hintTV);
    for(int i=0; i < tunings.length; i++)
    {
      tuningETs[i] = new EditText(this);
      tuningETs[i].setText(Integer.toString(tunings[i]));
      tuningETs[i].setOnKeyListener(editValListener);
      tuningETs[i].setFilters(new InputFilter[]
      {
        new InputFilter()
        {
          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
          {
            // Any non-empty insertion that is not all ASCII digits is replaced by the text it
            // would overwrite, so the edit is rejected; returning null accepts it as typed. A
            // minus sign is rejected, so negatives cannot be typed.
            if(!isNumeric(source.toString()) && source.length() != 0) return dest.subSequence(dstart, dend);
            return null;
          }
        }
      });
      tuningTVs[i] = new TextView(this);
      tuningTVs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      tuningTVs[i].setText(letterFromMidiNum(tunings[i]));
      LinearLayout ll2 = new LinearLayout(this);
      ll2.setOrientation(LinearLayout.HORIZONTAL);
      ll2.addView(tuningETs[i]);
      ll2.addView(tuningTVs[i]);
      ll.addView(ll2);
    }
    saveB = new Button(this);
    saveB.setText("apply changes");
    saveB.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        returnResult();
      }
    });
    cancelB = new Button(this);
    cancelB.setText("cancel");
    cancelB.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        cancel();
      }
    });
    LinearLayout ll2 = new LinearLayout(this);
    ll2.setOrientation(LinearLayout.HORIZONTAL);
    ll2.addView(saveB);
    ll2.addView(cancelB);
    ll.addView(ll2);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(ll);
    setContentView(scroll);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu is about to show, so clearing first stops a second "preset tunings"
    // submenu from being added every time.
    menu.clear();
    SubMenu presetsMenu = menu.addSubMenu("preset tunings");
    if(drums)
    {
      presetsMenu.add(Menu.NONE, standard_drum, Menu.NONE, "bass-snare-closed hat-open hat-stick-crash");
      presetsMenu.add(Menu.NONE, zero_drum, Menu.NONE, "all zero");
    }
    else
    {
      presetsMenu.add(Menu.NONE, standard_guitar, Menu.NONE, "standard guitar");
      presetsMenu.add(Menu.NONE, drop_d_guitar, Menu.NONE, "Drop D guitar");
      presetsMenu.add(Menu.NONE, four_bass, Menu.NONE, "four-string bass");
      presetsMenu.add(Menu.NONE, drop_d_four_bass, Menu.NONE, "Drop D four-string bass");
      presetsMenu.add(Menu.NONE, five_bass, Menu.NONE, "five-string bass");
      presetsMenu.add(Menu.NONE, six_bass, Menu.NONE, "six-string bass");
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The submenu's own entry has no id (Menu.NONE is 0, below Menu.FIRST), so opening it does not
    // reach setTunings.
    if(item.getItemId() >= Menu.FIRST && item.getItemId() <= Menu.FIRST+7) setTunings(item.getItemId());
    return true;
  }

  private void setTunings(int tun)
  {
    if(tun == standard_guitar)
    {
      // Index 0 is the highest string; letterFromMidiNum turns 64 into "E" since 64 % 12 = 4.
      tunings[0] = 64;
      tunings[1] = 59;
      tunings[2] = 55;
      tunings[3] = 50;
      tunings[4] = 45;
      tunings[5] = 40;
    }
    else if(tun == drop_d_guitar)
    {
      tunings[0] = 64;
      tunings[1] = 59;
      tunings[2] = 55;
      tunings[3] = 50;
      tunings[4] = 45;
      // Same as standard except the last entry drops from 40 to 38.
      tunings[5] = 38;
    }
    else if(tun == four_bass)
    {
      tunings[0] = 52;
      tunings[1] = 47;
      tunings[2] = 43;
      tunings[3] = 38;
      tunings[4] = 33;
      tunings[5] = 28;
    }
    else if(tun == drop_d_four_bass)
    {
      tunings[0] = 52;
      tunings[1] = 47;
      tunings[2] = 43;
      tunings[3] = 38;
      tunings[4] = 33;
      tunings[5] = 26;
    }
    else if(tun == five_bass)
    {
      tunings[0] = 48;
      tunings[1] = 43;
      tunings[2] = 38;
      tunings[3] = 33;
      tunings[4] = 28;
      tunings[5] = 23;
    }
    else if(tun == six_bass)
    {
      tunings[0] = 48;
      tunings[1] = 43;
      tunings[2] = 38;
      tunings[3] = 33;
      tunings[4] = 28;
      tunings[5] = 23;
    }
    else if(tun == standard_drum)
    {
      tunings[0] = 49;
      tunings[1] = 37;
      tunings[2] = 46;
      tunings[3] = 42;
      tunings[4] = 38;
      tunings[5] = 35;
    }
    else if(tun == zero_drum)
    {
      // Assigns all six entries; after any preset the loop below rewrites every field and label
      // from the array.
      tunings[0] = 0;
      tunings[1] = 0;
      tunings[2] = 0;
      tunings[3] = 0;
      tunings[4] = 0;
      tunings[5] = 0;
    }
    for(int i=0; i < tunings.length; i++)
    {
      tuningETs[i].setText(Integer.toString(tunings[i]));
      tuningTVs[i].setText(letterFromMidiNum(tunings[i]));
    }
  }

  private void cancel()
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  private void returnResult()
  {
    Intent data = new Intent();
    Bundle b = new Bundle();
    b.putInt("TUNING_TRACK_NUM_KEY", trackNum);
    // Each field is read again as a key does, so values typed without key events count too.
    for(int i=0; i < tuningETs.length; i++)
      editValListener.onKey(tuningETs[i], 0, null);
    // Put after the re-read loop, so the bundle carries the values now shown in the fields.
    b.putIntArray("TUNING_VALS_KEY", tunings);
    data.putExtras(b);
    setResult(RESULT_OK, data);
    finish();
  }

  // called on each key event while editing a field; keeps the value within 0..100
  private OnKeyListener editValListener = new OnKeyListener()
  {
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
      int is = -1;
      // The view is found by identity among the fields; a view not in the array leaves is at -1
      // and nothing changes.
      for(int i=0; i < tuningETs.length; i++)
        if(view == tuningETs[i])
        {
          is = i;
          break;
        }
      if(is != -1)
      {
        try
        {
          tunings[is] = Integer.parseInt(((EditText) view).getText().toString());
          tuningTVs[is].setText(letterFromMidiNum(tunings[is]));
        }
        catch(Exception e)
        {
          // Parsing fails on an empty field or on digits too large for an int; the value becomes 0
          // and "0" is written back into the field.
          tunings[is] = 0;
          tuningETs[is].setText(Integer.toString(tunings[is]));
          tuningTVs[is].setText(letterFromMidiNum(tunings[is]));
        }
        // Example: typing "150" parses to 150, is cut to 100, and the field and label are set to
        // "100" and "E" (100 % 12 = 4).
        if(tunings[is] > 100)
        {
          tunings[is] = 100;
          ((EditText) view).setText(Integer.toString(tunings[is]));
          tuningTVs[is].setText(letterFromMidiNum(tunings[is]));
        }
        else if(tunings[is] < 0)
        {
          tunings[is] = 0;
          ((EditText) view).setText(Integer.toString(tunings[is]));
          tuningTVs[is].setText(letterFromMidiNum(tunings[is]));
        }
      }
      // Returning false leaves the key unconsumed, so the EditText still handles it itself.
      return false;
    }
  };

  // Converts a MIDI number to the note letter
  private String letterFromMidiNum(int midiNum)
  {
    String letter;
    // Negatives get "#"; the mod below would give a negative remainder that none of the branches
    // match.
    if(midiNum < 0)
      letter = "#";
    else
    {
      letter = null;
      // Octave is dropped: 40 and 64 both give 4, so both show "E".
      final int mn = midiNum%12;
      if(mn == 0) letter = "C";
      else if(mn == 1) letter = "C#";
      else if(mn == 2) letter = "D";
      else if(mn == 3) letter = "D#";
      else if(mn == 4) letter = "E";
      else if(mn == 5) letter = "F";
      else if(mn == 6) letter = "F#";
      else if(mn == 7) letter = "G";
      else if(mn == 8) letter = "G#";
      else if(mn == 9) letter = "A";
      else if(mn == 10) letter = "A#";
      else if(mn == 11) letter = "B";
    }
    return letter;
  }

  private boolean isNumeric(String s)
  {
    // Checks ASCII digits only; an empty string returns true, which is why the filter also tests
    // for length.
    char[] chars = s.toCharArray();
    for(int index = 0; index < chars.length; index++)
    {
      final char ch = chars[index];
      if(!(ch >= '0' && ch <= '9')) return false;
    }
    return true;
  }
}
