/*
 * Lets the user pick an instrument from a list and sends the choice back to the calling activity,
 * with an optional short MIDI preview first. onCreate reads the tuning array from the intent and
 * fills the list: a cancel row, the drum set, then the names from resources. A row click stores
 * returnPosition and opens a confirm dialog. The preview button runs createSequence to build a
 * one-track Sequence with one note per beat, writes it to the file named by Tabby.tempFileName and
 * plays it with MediaPlayer. returnResult or finish report the row back as the INST_NAME and
 * INST_SEL extras.
 */
package com.cyraren.TabbyFree;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import com.sun.media.sound.StandardMidiFileWriter;
import javax.sound.midi.Track;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import garvaLio.GarvaLioPackage.ChordSeqData;

public class InstSelect extends ListActivity{
	/**
	 * Adapter rows, each a one-entry map under INST_KEY; a row's index here is the value returned
	 * as INST_SEL.
	 */
	private ArrayList<HashMap<String,String>> mylist;
	private HashMap<String,String> map;
	private SimpleAdapter vBrowseAdapter;
	private final String INST_KEY="instName";
	/**
	 * One Bundle is reused for every result; finish and returnResult both write INST_NAME and
	 * INST_SEL into it before attaching it.
	 */
	private final Bundle b;
	/**
	 * Set by returnResult just before finish, so the finish override keeps the OK result instead
	 * of replacing it with a cancelled one.
	 */
	private boolean resultSet; 
	/**
	 * Note numbers from the INST_TUNS_KEY extra; instrument previews play them last to first.
	 */
	int[] tuns;
	final int [] drumTuns={49,37,46,42,38,35};
	final int ppq=24;
	final int PROGRAM=0xC0; //192;
	final int MICROSECONDS_PER_MINUTE=60000000;// 60*1000*1000; //60,000,000
	final int TEMPO=0x51;//81
	final int NOTEON=0x90;//144;
	final int NOTEOFF=0x80;//128;
	/**
	 * Row of the last click; the dialog buttons fire later and read it, and createSequence picks
	 * channel, notes and program from it.
	 */
	int returnPosition;
	/**
	 * Written by createSequence and added to every status byte in createShortEventAtTick, so it
	 * must be set before any events are built.
	 */
	int channelNum=0;
	final ArrayList<ChordSeqData> chordSeq;
	/**
	 * Built by addChordSeqTrack and read by writeSaveMidiFile; mp holds only the newest preview
	 * player.
	 */
	Sequence sequence=null;
	MediaPlayer mp=null;
	AlertDialog adialog;
	AlertDialog bdialog;

	final int MENU_BACK = 3;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_BACK, Menu.NONE, "cancel");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case MENU_BACK:
			returnWithoutResult();
			break;
		default:
			result = false;
		}
		return result;
	}
	
	public InstSelect(){
		super();
		mylist = new ArrayList<HashMap<String,String>>();	
		b=new Bundle();
		this.resultSet=false;
		chordSeq=new ArrayList<ChordSeqData>();
	}
	
	/** Builds the instrument list (cancel, drum set, then the named instruments) and sets the list adapter */
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);

		// The dialogs exist before any row can be clicked, because onListItemClick only sets their
		// message and shows them.
		zCreateDialog();
		zCreateBDialog();
		Intent intent=this.getIntent();
		Bundle extras=intent.getExtras();
		// Assumes the launching intent carries extras; getExtras returns null when there are none,
		// and this line would then throw.
		tuns=extras.getIntArray("INST_TUNS_KEY");
		
		String [] instList=getResources().getStringArray(R.array.instNames);
		map=new HashMap<String,String>();
		// Row 0 is cancel and row 1 the drum set, so named instruments start at row 2;
		// createSequence relies on this offset for the program number.
		map.put(INST_KEY, "CANCEL");
		mylist.add(map);
		map=new HashMap<String,String>();
		map.put(INST_KEY, "Drum Set");
		mylist.add(map);
		for (int j=0; j<instList.length; j++){
			map=new HashMap<String,String>();
			map.put(INST_KEY, instList[j]);
			mylist.add(map);
		}
		fill();
	}
	
	private void fill(){
		vBrowseAdapter=new SimpleAdapter(this, mylist, R.layout.inst_row
				,new String[]{INST_KEY},new int[]{R.id.INST_ID_CELL});
		setListAdapter(vBrowseAdapter);
	}

	/** Asks to confirm the selected instrument, or to return without selection for the first row */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// Kept in a field because the dialog buttons run after this method has returned.
		returnPosition=position;
		String selectedInst=mylist.get(position).get(INST_KEY);

		// Row 0 gets bdialog with no preview; its ok still calls returnResult(0), which sends
		// RESULT_OK with INST_NAME "CANCEL" and INST_SEL 0.
		if (position>0){
			String setInstTo="set instrument to "+selectedInst;
			adialog.setMessage(setInstTo+"?");
			adialog.show();
			
		} else{
			String setInstTo="return without selection";
			bdialog.setMessage(setInstTo+"?");
			bdialog.show();			
		}
			
	}
	

	void zCreateDialog(){
		DialogInterface.OnClickListener okListener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				returnResult(returnPosition);
			}
		};

		DialogInterface.OnClickListener cancelButtonListener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		};
		
		// The neutral button builds and plays the preview; the dialog closes on any button, so
		// confirming takes another row click.
		DialogInterface.OnClickListener prevListener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				playPreview();
			}
		};
		AlertDialog.Builder builder=new AlertDialog.Builder(this)
				.setPositiveButton("ok", okListener)
				.setNeutralButton("preview", prevListener)
				.setNegativeButton("cancel",cancelButtonListener);
		adialog=builder.create();
	}
	void zCreateBDialog(){
		DialogInterface.OnClickListener okListener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				returnResult(returnPosition);
			}
		};

		DialogInterface.OnClickListener cancelButtonListener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		};
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this)
				.setPositiveButton("ok", okListener)
				.setNegativeButton("cancel",cancelButtonListener);
		bdialog=builder.create();
	}

	void playPreview(){
		// createSequence must run first so that sequence and channelNum match returnPosition;
		// write errors are only printed, and playback is still tried.
		createSequence();
		File MIDI_FILE=new File(Tabby.tempFileName);
		try{
			writeSaveMidiFile(MIDI_FILE,false);
		} catch (Exception e){e.printStackTrace();}
		playMidi(MIDI_FILE);		
	}
	
	@Override
	public void finish(){
		// Any exit without returnResult (back key, cancel menu item) reports RESULT_CANCELED with
		// INST_NAME "none" and INST_SEL 0.
		if (!resultSet){
			Intent data=new Intent();
			String inst="none";
			b.putString("INST_NAME", inst);
			b.putInt("INST_SEL", 0);
			data.putExtras(b);
			setResult(RESULT_CANCELED,data);
		}
		super.finish();
	}

	@Override
	protected void onDestroy(){
		// The last preview's player goes with the screen.
		if (mp!=null) mp.release();
		super.onDestroy();
	}
	
	 void returnResult(int pos){
		this.resultSet=true;
		Intent data=new Intent();
		String inst=mylist.get(pos).get(INST_KEY);
		b.putString("INST_NAME", inst);
		b.putInt("INST_SEL", pos);
		
		data.putExtras(b);
		setResult(RESULT_OK, data);
		
		this.finish();
	} 
	

	
	void returnWithoutResult(){
		// Clearing the flag makes finish send the cancelled result.
		this.resultSet=false;
		this.finish();
	}
	
	void showSimpleAlert(String alertText){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(alertText).setPositiveButton("OK", 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.cancel();
			}
		});
		// A new local dialog, separate from the adialog field.
		AlertDialog adialog=builder.create();
		adialog.show();
	}
	
	public void createSequence(){
		// Instruments play on channel 1; the Drum Set row uses channel 9, the General MIDI
		// percussion channel when counted from zero.
		channelNum=1;
		if (returnPosition==1){
			channelNum=9;
		}
		int v=100;
		int t;
		chordSeq.clear();
		if (returnPosition!=1){
			for (int j=0; j<tuns.length; j++){
				// Reads from the end: with six tuns, j=0 plays tuns[5] at tick 0 and j=5 plays
				// tuns[0] at tick 120.
				t=tuns[tuns.length-1-j];
				chordSeq.add(new ChordSeqData(t,j,1f,v));
				chordSeq.get(chordSeq.size()-1).tick=j*ppq;
			}
		}else{
			for (int j=0; j<drumTuns.length; j++){
				t=drumTuns[drumTuns.length-1-j];
				chordSeq.add(new ChordSeqData(t,j,1f,v));
				chordSeq.get(chordSeq.size()-1).tick=j*ppq;
			}
		}
		// addChordSeqTrack subtracts 1 again, so the program is row minus 2: row 2 gets program 0
		// and row 3 program 1.
		addChordSeqTrack(chordSeq, returnPosition-1);
	}

	
	private void addChordSeqTrack(final ArrayList<ChordSeqData> chordsequence, int inst){
		
		try {
			// Division type 0.0f is PPQ timing, here 24 ticks per quarter note; if construction
			// fails, the previous sequence is kept and nothing is added.
			sequence=new Sequence(0.0f,ppq);// PPQ division
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
			return;
		}
		Track track=sequence.createTrack();
		programChange(track,inst-1);
		
		int tmpo=120;
		int curTickPos=0;
		addTempoChange(track, tmpo,curTickPos);
		
		for (int i=0; i<chordsequence.size(); i++){
			curTickPos=chordsequence.get(i).tick;
			// With beatDuration 1 the note lasts 24 ticks: a note at tick 48 ends at 72, the tick
			// where the next one starts.
			int offTick=curTickPos+Math.round(chordsequence.get(i).beatDuration*ppq);
			int n=chordsequence.get(i).note;
			int v=chordsequence.get(i).velocity;
			createShortEventAtTick(track, NOTEON,n,v,curTickPos);
			createShortEventAtTick(track, NOTEOFF,n,v,offTick);
		}
	}
	

	public void createShortEventAtTick(Track track,int type,
				int numd1,int vd2, long tick)
	{
		ShortMessage message=new ShortMessage();
		
		try {
			// The status byte is type plus channel, e.g. NOTEON 0x90 + 1 = 0x91; if setMessage
			// rejects a value, the error is printed and the event is skipped.
			message.setMessage(channelNum+type,numd1,vd2);
			MidiEvent event=new MidiEvent(message, tick);
			track.add(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void programChange(Track track,int inst){
		
		createShortEventAtTick(track,PROGRAM,inst,127,0);
	}

	private void addTempoChange(Track track,int tmpo, int tck){
		// At 120 bpm this gives 60,000,000/120 = 500,000 microseconds per quarter note, stored
		// big-endian as 0x07 0xA1 0x20.
		int tempoInMPQ=MICROSECONDS_PER_MINUTE/tmpo;
		byte[] data=new byte[]{
			(byte)((tempoInMPQ>>(8*2))&0xff),
			(byte)((tempoInMPQ>>(8*1))&0xff),
			(byte)((tempoInMPQ)&0xff)
		};
		
		addEvent(track,TEMPO, data,tck);
	}
	
	private void addEvent(Track track,int type,byte[] data, long tick){

		MetaMessage message=new MetaMessage();
		try {
			message.setMessage(type,data,data.length);
			MidiEvent event=new MidiEvent(message,tick);
			track.add(event);
			
		} catch (InvalidMidiDataException e) {
			
			e.printStackTrace();
		}
	}
	
	public void writeSaveMidiFile(File file, boolean toast) throws Exception{
		StandardMidiFileWriter midiWriter= new StandardMidiFileWriter();
        
        // Needs a sequence from createSequence; it writes in the first file type the writer
        // supports and returns silently if there is none.
        int[] fileTypes=midiWriter.getMidiFileTypes(sequence);
        if (fileTypes.length==0){
          return;
        }else if (midiWriter.write(sequence,fileTypes[0], file)==-1){
        	throw new IOException("Problems writing to file");
        	
        }
		
	}
	
	void playMidi(File mFile) {
		// Stops and releases any earlier preview before the next one starts; only the newest
		// player is kept.
		if(mp!=null){
			if (mp.isPlaying()) mp.stop();
			mp.release();
		}

		mp=null;
		if (mFile!=null){
			mp=new MediaPlayer();
			mp.setVolume(1, 1);
			// Failures are ignored and mp stays set, so the next preview or onDestroy still
			// releases it.
			try{
				mp.setDataSource(
						mFile.getAbsolutePath());
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e){

			} catch (IllegalStateException e){

			} catch (IOException e){
			}
		
		} 
	}
}
