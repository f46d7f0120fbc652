/*
 * Shows a list of file paths handed in by the calling activity, keeps those that pass a
 * TabFileFilter, and returns the user's choice as an activity result. A tap or a long press opens
 * the same context menu. selPos carries the chosen row into onContextItemSelected and is reset
 * when the menu closes. Open and Delete both end the activity through returnSelection, which sends
 * back the path, a request type and the fast flag it received. Cancel just closes the menu.
 */
package com.cyraren.TabbyFree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class AndroidFileBrowser extends ListActivity{
    /**
     * Backs the list adapter, so its indices match list positions; fill rebuilds it and the
     * context menu handlers read it by position.
     */
    private List<String> directoryEntries = new ArrayList<String>();
    String[] fileList;
    private FileFilter filter;
    ListView lv;

    private boolean fast;

    final int MENU_DEL = 3;
    final int MENU_OPEN = 1;
    final int MENU_CAN = 2;

    private TextView titleTV = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        titleTV = (TextView)findViewById(R.id.browser_title);

        //Get data from the calling activity
        Bundle b = getIntent().getExtras();
        // The fast flag is only passed through and sent back unchanged in the result.
        fast = b.getBoolean("SAVE_FAST_KEY");
        fileList = b.getStringArray("ROOT_FOLDER_KEY");
        // An empty array leaves the list unfilled and adds the empty-folder note to the title.
        if(fileList.length > 0)
            titleTV.setText(getResources().getString(R.string.browser_files)+" - "+b.getString("DIR_NAME")+":");
        else
            titleTV.setText(getResources().getString(R.string.browser_files)+" - "+b.getString("DIR_NAME")+": "+getResources().getString(R.string.empty_folder));

        filter = new TabFileFilter();
        if(fileList.length > 0) fill(fileList);
    }

    /**
     * Row chosen for the context menu, or -1 when none; set by a tap or a long press, cleared when
     * the menu closes.
     */
    int selPos = -1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_OPEN, 0, "Open");
        menu.add(0, MENU_DEL, 0, "Delete");
        menu.add(0, MENU_CAN, 0, "Cancel");

        // Only a long press reaches here with selPos at -1; after a tap, the position set in
        // onListItemClick is kept.
        if (v instanceof ListView && selPos < 0) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selPos = info.position;
        }
    }

    @Override
    public void onContextMenuClosed(final Menu menu) {
        selPos = -1;
    }

    /** When a context menu item is selected */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = 0;
        // With no recorded row, the first entry is used.
        if(selPos>-1)
            pos = selPos;
        String fileName = directoryEntries.get(pos);
        switch (item.getItemId()) {
            case MENU_OPEN:
                // Open sends request type 5 and Delete sends type 4 back to the caller.
                returnSelection( fileName, 5 );
                return true;
            case MENU_DEL:
                returnSelection( fileName, 4 );
                return true;
            case MENU_CAN:
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Fills the list with the files accepted by the filter
     *
     * @param files The files to display
     */
    private void fill(String[] files) {
        directoryEntries.clear();
        try{
            Thread.sleep(10);
        }
        catch(InterruptedException ex){}

        // Paths are checked one by one; only accepted ones reach the adapter, in input order.
        for (String file : files) {
            File f = new File(file);
            if(filter.accept(f))
                directoryEntries.add(file);
        }

        ArrayAdapter<String> directoryList =
                new ArrayAdapter<String>(this, R.layout.file_row, directoryEntries);
        setListAdapter(directoryList);
        lv = getListView();
        // Registering here lets a long press on any row raise the menu built in
        // onCreateContextMenu.
        registerForContextMenu(lv);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        //opens the same menu as a long click on a file
        selPos = position;
        openContextMenu(lv);
    }

    void returnSelection(String tabFile, int fileReqType){
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putBoolean( "SAVE_FAST_KEY", fast );
        bundle.putString( "RETURNED_FILE_KEY", tabFile );
        bundle.putInt( "FILE_REQUEST_KEY", fileReqType);

        resultIntent.putExtras( bundle );
        // RESULT_OK is set before finish so the caller receives the bundle.
        setResult( RESULT_OK, resultIntent );
        this.finish();
    }

    public void showSimpleToast(String toastText){
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
    }

    void showSimpleAlert(String alertText){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog adialog = builder.create();
        adialog.show();

    }

}
