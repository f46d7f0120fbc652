/*
 * Save-as screen: lists the names of existing files with their last extension removed and takes a
 * new name in a text box. Tapping a listed name copies it into the box. Save checks the typed name
 * and either shows an alert or returns it under "FILE_NAME" with RESULT_OK; cancel returns
 * RESULT_CANCELED with no data.
 */
package com.cyraren.TabbyFree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// Called when the user saves a file.  Provides a list of the existing files and a text entry box
// for the name to save under.

public class inputString extends ListActivity
{
  /**
   * Display names; positions match the list rows, because fill builds the adapter from this list.
   */
  private List<String> mylist = new ArrayList<String>();
  private TextView dirNameTV;
  private TextView saveAsTV;
  private EditText myText;
  private Button saveB;
  private Button cancelB;
  private Context context = this;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.input_string);

    final Bundle b = getIntent().getExtras();
    final String[] fileNames = b.getStringArray("FILES_LIST");
    for(int i=0; i < fileNames.length; i++)
    {
      String addFile = "";
      // Splitting on "." and joining all pieces but the last removes only the final extension:
      // "song.v2.tab" becomes "song.v2", a name with no dot stays whole, and ".tab" becomes an
      // empty entry.
      if(fileNames[i].split("\\.").length > 1)
        for(int j=0; j < fileNames[i].split("\\.").length - 1; j++) // everything but the extension
        {   
          if(j > 0) addFile += ".";
          addFile += fileNames[i].split("\\.")[j];
        }
      else
        addFile = fileNames[i];
      mylist.add(addFile);
    }
    saveAsTV = (TextView)findViewById(R.id.saveas_tv);
    saveAsTV.setText(b.getString("SAVE_AS"));
    myText = (EditText) findViewById(R.id.in_string);
    saveB = (Button)findViewById(R.id.confirm_file_name);
    saveB.setOnClickListener(saveListener);
    cancelB = (Button)findViewById(R.id.cancel_save);
    cancelB.setOnClickListener(cancelListener);
    dirNameTV = (TextView)findViewById(R.id.dir_name);
    dirNameTV.setText(b.getString("DIR_NAME") + ":");
    // With no files no adapter is set, and the directory label instead gets the empty-folder text
    // appended.
    if(mylist.size() > 0) fill();
    else dirNameTV.setText(dirNameTV.getText().toString() + " " + getResources().getString(R.string.empty_folder));
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int pos, long id)
  {
    String selFile = mylist.get(pos);
    myText.setText(selFile);
  }

  private boolean isAlphaNumeric(String text)
  {
    char[] chars = text.toCharArray();
    for(int index = 0; index < chars.length; index++)
    {
      char ch = chars[index];
      // Only ASCII letters and digits count; an empty string passes here and is caught by the
      // length check in saveListener.
      if(!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')))
        return false;
    }
    return true;
  }

  void returnWithoutResult()
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  void returnResult(String filename)
  {
    Intent data = new Intent();
    Bundle b = new Bundle();
    b.putString("FILE_NAME", filename);
    data.putExtras(b);
    setResult(RESULT_OK, data);
    finish();
  }

  private void fill()
  {
    ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.file_row, mylist);
    this.setListAdapter(directoryList);
  }

  void showSimpleAlert(String alertText)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(alertText)
    .setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  public void showSimpleToast(String toastText)
  {
    Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
  }

  private OnClickListener saveListener = new OnClickListener()
  {
    public void onClick(View v)
    {
      String filename = myText.getText().toString();
      // The order of checks decides which alert appears: bad characters first, then empty, then
      // longer than 10 characters.
      if(!isAlphaNumeric(filename))
        showSimpleAlert(getResources().getString(R.string.file_alert));
      else if(filename.length() < 1)
        showSimpleAlert(getResources().getString(R.string.file_name_empty));
      else if(filename.length() > 10)
        showSimpleAlert(getResources().getString(R.string.file_name_long));
      else
        returnResult(filename);
    }
  };

  private OnClickListener cancelListener = new OnClickListener()
  {
    public void onClick(View v)
    {
      returnWithoutResult();
    }
  };
}
